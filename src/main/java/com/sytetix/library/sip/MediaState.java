/*
 * Holds the in-call microphone-mute and speakerphone flags as a Parcelable, so the pair can travel
 * in a Parcel between components or processes. Each flag is written as an int, 1 for true and 0
 * for false.
 */
package com.sytetix.library.sip;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaState implements Parcelable {
  public boolean isMicrophoneMute = false;
  public boolean isSpeakerphoneOn = false;
  
  public MediaState() {
    
  }

  /**
   * Fields must be read in the order writeToParcel writes them, mute first and then speaker.
   * Swapping the order on either side would load each value into the other field.
   */
  public MediaState(Parcel in) {
    isMicrophoneMute = (in.readInt() == 1);
    isSpeakerphoneOn = (in.readInt() == 1);
  }
  
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(isMicrophoneMute ? 1 : 0);
    dest.writeInt(isSpeakerphoneOn ? 1 : 0);
  }
  
  public static final Parcelable.Creator<MediaState> CREATOR = new Parcelable.Creator<MediaState>() {
    @Override
    public MediaState createFromParcel(Parcel in) {
      return new MediaState(in);
    }

    @Override
    public MediaState[] newArray(int size) {
      return new MediaState[size];
    }
  };

}
