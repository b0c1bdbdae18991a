/*
 * Carries one call's identifiers, state and timing across process boundaries. writeToParcel and
 * the Parcel constructor walk the twelve fields in one fixed order, sending the boolean as an int,
 * and CREATOR rebuilds a session on the receiving side. The is... predicates read only callState
 * and mediaStatus. They treat the state numbers as an ordered scale, so they hold only while those
 * numbers keep their order.
 */
package com.sytetix.library.sip;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of one SIP call that can be sent across processes as a Parcelable. callState holds the
 * pjsip invite session state: 0 null, 1 calling, 2 incoming, 3 early, 4 connecting, 5 confirmed,
 * 6 disconnected. mediaStatus holds the pjsua call media status: 0 none, 1 active, 2 local hold,
 * 3 remote hold, 4 error. callStart is the time the call was confirmed, 0 while it was not.
 */
public class SipCallSession implements Parcelable {
  private static final int INV_STATE_NULL = 0;
  private static final int INV_STATE_CONFIRMED = 5;
  private static final int INV_STATE_DISCONNECTED = 6;
  private static final int MEDIA_STATUS_LOCAL_HOLD = 2;

  /**
   * Public and without accessors, unlike the other fields; apart from the Parcel constructor, only
   * callers write it.
   */
  public long callStart = 0;

  /**
   * -1 is the value before a setter runs, so a real 0 stays distinct from unset; accId and
   * confPort start the same way.
   */
  private int callId = -1;
  private int accId = -1;
  private int callState = INV_STATE_NULL;
  private int mediaStatus = 0;
  private int confPort = -1;
  private String remoteContact;
  private String sipCallId;
  private boolean incoming = false;
  private int answeredState = 0;
  private long callTimeStamp = 0;
  private long callDuration = 0;

  public SipCallSession() {

  }

  /**
   * The fields must be read in the same order writeToParcel writes them.
   */
  public SipCallSession(Parcel in) {
    callStart = in.readLong();
    callId = in.readInt();
    accId = in.readInt();
    callState = in.readInt();
    mediaStatus = in.readInt();
    confPort = in.readInt();
    remoteContact = in.readString();
    sipCallId = in.readString();
    // Any int other than 1 reads as false; writeToParcel only ever writes 1 or 0.
    incoming = (in.readInt() == 1);
    answeredState = in.readInt();
    callTimeStamp = in.readLong();
    callDuration = in.readLong();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // A new field must go at the same position here and in the Parcel constructor, or every later
    // field is read shifted.
    dest.writeLong(callStart);
    dest.writeInt(callId);
    dest.writeInt(accId);
    dest.writeInt(callState);
    dest.writeInt(mediaStatus);
    dest.writeInt(confPort);
    dest.writeString(remoteContact);
    dest.writeString(sipCallId);
    dest.writeInt(incoming ? 1 : 0);
    dest.writeInt(answeredState);
    dest.writeLong(callTimeStamp);
    dest.writeLong(callDuration);
  }

  /**
   * The platform finds this exact field name when it unparcels a session.
   */
  public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
    @Override
    public SipCallSession createFromParcel(Parcel in) {
      return new SipCallSession(in);
    }

    @Override
    public SipCallSession[] newArray(int size) {
      return new SipCallSession[size];
    }
  };

  /**
   * Calling, incoming, early or connecting: the call exists but has not been answered yet.
   */
  public boolean isBeforeConfirmed() {
    // Example: callState 3 gives true, while 0 and 5 give false.
    return callState > INV_STATE_NULL && callState < INV_STATE_CONFIRMED;
  }

  public boolean isConfirmed() {
    return callState == INV_STATE_CONFIRMED;
  }

  /**
   * The call has reached the disconnected state.
   */
  public boolean isAfterEnded() {
    // Also true for any value above 6; states 0 to 5 give false.
    return callState >= INV_STATE_DISCONNECTED;
  }

  /**
   * Active from the first invite until it is disconnected, whether answered or not.
   */
  public boolean isActive() {
    // Covers 1 to 5, so a confirmed call is active too; isBeforeConfirmed and isConfirmed split
    // this range between them.
    return callState > INV_STATE_NULL && callState < INV_STATE_DISCONNECTED;
  }

  public boolean isLocalHeld() {
    // Only local hold counts; a remote hold, 3, gives false.
    return mediaStatus == MEDIA_STATUS_LOCAL_HOLD;
  }

  public int getCallId() {
    return callId;
  }

  public void setCallId(int callId) {
    this.callId = callId;
  }

  public void setAccId(int accId) {
    this.accId = accId;
  }

  public int getCallState() {
    return callState;
  }

  public void setCallState(int callState) {
    this.callState = callState;
  }

  public int getMediaStatus() {
    return mediaStatus;
  }

  public void setMediaStatus(int mediaStatus) {
    this.mediaStatus = mediaStatus;
  }

  public int getConfPort() {
    return confPort;
  }

  public void setConfPort(int confPort) {
    this.confPort = confPort;
  }

  public String getRemoteContact() {
    return remoteContact;
  }

  public void setRemoteContact(String remoteContact) {
    this.remoteContact = remoteContact;
  }

  public String getSipCallId() {
    return sipCallId;
  }

  public void setSipCallId(String sipCallId) {
    this.sipCallId = sipCallId;
  }

  public boolean isIncoming() {
    return incoming;
  }

  public void setIncoming(boolean incoming) {
    this.incoming = incoming;
  }

  /**
   * Stored as given and carried in the Parcel; no predicate here reads it.
   */
  public void setAnsweredState(int answeredState) {
    this.answeredState = answeredState;
  }

  public long getCallTimeStamp() {
    return callTimeStamp;
  }

  public void setCallTimeStamp(long callTimeStamp) {
    this.callTimeStamp = callTimeStamp;
  }

  public void setCallDuration(long callDuration) {
    this.callDuration = callDuration;
  }
}
