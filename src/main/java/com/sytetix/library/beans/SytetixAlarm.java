/*
 * Holds one alarm's fields for the persistence layer, with string fields defaulting to empty, a
 * display time and creation time captured when the object is built, and the record id as its Bean
 * identity. Its answer choices live in one string: createChoicesFromObject serializes
 * SytetixAlarmChoice objects into it, joined by that class's CHOICE_DELIMITER, and getChoicesArray
 * splits it back into per-choice strings that SytetixAlarmChoice.newChoiceFromDBString can parse.
 * Apart from these, toString and getIdentity, the methods are plain accessors with no checks.
 */
package com.sytetix.library.beans;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.sytetix.library.persistence.bean.Bean;

import java.util.Date;

public class SytetixAlarm implements Bean {
	/**
	 * Numeric record id; stays 0 until setId, and getIdentity reports it as text.
	 */
	private long id;
	private String iqFrom = "";
	private String location = "";
	private String iqIdentity = "";
	private String content = "";
	private String title = "";
	private String ringTone = "";
	private String priorityText = "";
	private String priorityLevel = "";
	private String choices = "";

	private String type = "";
	private String callbackNumber = "";
	private String url = "";
	private String titleKey = "";
	private String cipherText = "";
	private String alertID = "";

	/**
	 * Wall-clock time at construction formatted with Android's "h:mm" pattern, a 12-hour hour
	 * without leading zero, so 14:05 becomes "2:05"; the full-argument constructor overwrites it.
	 */
	private String timeStamp = DateFormat.format("h:mm", new java.util.Date())
			.toString();
	/**
	 * Defaults to the construction time; the full-argument constructor replaces it with its
	 * argument, which may be null.
	 */
	private Date responseTimeStamp = new Date();
	private int readReceiptRequired;
	private int deliveryReceiptRequired;
	private int read;
	private int responded = 0;
	private int highPriority;
	private int priorityValue;
	/**
	 * Epoch milliseconds at construction; neither constructor sets it, so it keeps this value
	 * until setActualTimestamp.
	 */
	private long actualTimestamp = new Date().getTime();
	private String responseText = "";
	private int escalation;
	private int expirationSeconds;
	private int muteIfBusy;
	private int sequenceNumber;

	/**
	 * Unlike the other string fields, these three start as null, not empty.
	 */
	private String metadata;
	private String metadataType;
	private String metadataEncoding;

	/**
	 * Starts at -1; neither constructor sets it, so it stays -1 until setEncryptionState.
	 */
	private int encryptionState = -1;

	/**
	 * Public, static and not final, so any code can reassign it; createChoicesFromObject appends
	 * every non-null choice without checking it.
	 */
	public static int MAXIMUM_ALARM_CHOICES = 10;

	public String getAlertID() {
		return alertID;
	}

	public void setAlertID(String alertID) {
		this.alertID = alertID;
	}

	public SytetixAlarm() {

	}

	/**
	 * Sets only the listed fields; id, priorityLevel, choices, type, callbackNumber, url,
	 * cipherText, alertID, responseText, metadata and the escalation, expiry, mute and sequence
	 * values keep their field defaults.
	 */
	public SytetixAlarm(String iqFrom, String location, String iqIdentity,
			String content, String title, String ringTone,
			String priorityText, String timeStamp, Date responseTimeStamp,
			int readReceiptRequired, int deliveryReceiptRequired, int read,
			int responded, int highPriority, int priorityValue, String titleKey) {
		this.iqFrom = iqFrom;
		this.location = location;
		this.iqIdentity = iqIdentity;
		this.content = content;
		this.title = title;
		this.ringTone = ringTone;
		this.priorityText = priorityText;
		this.timeStamp = timeStamp;
		this.responseTimeStamp = responseTimeStamp;
		this.readReceiptRequired = readReceiptRequired;
		this.deliveryReceiptRequired = deliveryReceiptRequired;
		this.read = read;
		this.responded = responded;
		this.highPriority = highPriority;
		this.priorityValue = priorityValue;
		this.titleKey = titleKey;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getIqFrom() {
		return iqFrom;
	}

	public void setIqFrom(String iqFrom) {
		this.iqFrom = iqFrom;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getIqIdentity() {
		return iqIdentity;
	}

	public void setIqIdentity(String iqIdentity) {
		this.iqIdentity = iqIdentity;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRingTone() {
		return ringTone;
	}

	public void setRingTone(String ringTone) {
		this.ringTone = ringTone;
	}

	public String getPriorityText() {
		return priorityText;
	}

	public void setPriorityText(String priorityText) {
		this.priorityText = priorityText;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public Date getResponseTimeStamp() {
		return responseTimeStamp;
	}

	public void setResponseTimeStamp(Date responseTimeStamp) {
		this.responseTimeStamp = responseTimeStamp;
	}

	public int getReadReceiptRequired() {
		return readReceiptRequired;
	}

	public void setReadReceiptRequired(int readReceiptRequired) {
		this.readReceiptRequired = readReceiptRequired;
	}

	public int getDeliveryReceiptRequired() {
		return deliveryReceiptRequired;
	}

	public void setDeliveryReceiptRequired(int deliveryReceiptRequired) {
		this.deliveryReceiptRequired = deliveryReceiptRequired;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public int getResponded() {
		return responded;
	}

	public void setResponded(int responded) {
		this.responded = responded;
	}

	public int getHighPriority() {
		return highPriority;
	}

	public void setHighPriority(int highPriority) {
		this.highPriority = highPriority;
	}

	public int getPriorityValue() {
		return priorityValue;
	}

	public void setPriorityValue(int priorityValue) {
		this.priorityValue = priorityValue;
	}

	/**
	 * Converts the long id to decimal text, so an alarm whose id was never set reports "0" and id
	 * 42 reports "42".
	 */
	@Override
	public String getIdentity() {
		return Long.valueOf(id).toString();
	}

	public int getEscalation() {
		return escalation;
	}

	public void setEscalation(int escalation) {
		this.escalation = escalation;
	}

	public int getExpirationSeconds() {
		return expirationSeconds;
	}

	public void setExpirationSeconds(int expirationSeconds) {
		this.expirationSeconds = expirationSeconds;
	}

	public int getMuteIfBusy() {
		return muteIfBusy;
	}

	public void setMuteIfBusy(int muteIfBusy) {
		this.muteIfBusy = muteIfBusy;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getPriorityLevel() {
		return priorityLevel;
	}

	public void setPriorityLevel(String priorityLevel) {
		this.priorityLevel = priorityLevel;
	}

	public String getChoices() {
		return choices;
	}

	/**
	 * Returns an empty array for a null or empty string; otherwise splits on the delimiter, which
	 * has no regex metacharacters and so matches literally. "[A]%%%[B]" gives {"[A]", "[B]"}, each
	 * ready for SytetixAlarmChoice.newChoiceFromDBString.
	 */
	public String[] getChoicesArray() {
		if (!TextUtils.isEmpty(choices)) {
			return choices.split(SytetixAlarmChoice.CHOICE_DELIMITER);
		} else {
			return new String[0];
		}

	}

	public int getEncryptionState() {
		return encryptionState;
	}

	public void setEncryptionState(int encryptionState) {
		this.encryptionState = encryptionState;
	}

	/**
	 * Appends each non-null choice as delimiter plus its DB string, then removes the leading
	 * delimiter only when the field started empty. With choices empty and two choices A and B, the
	 * text grows to "%%%[A]%%%[B]" and is trimmed to "[A]%%%[B]"; if it already held "[X]", adding
	 * A yields "[X]%%%[A]" with nothing trimmed. The array itself must not be null.
	 */
	public void createChoicesFromObject(SytetixAlarmChoice[] choices) {
		boolean wasEmpty = TextUtils.isEmpty(this.choices);
		for (SytetixAlarmChoice choice : choices) {
			if (choice != null) {
				this.choices += SytetixAlarmChoice.CHOICE_DELIMITER
						+ choice.toDBString();
			}
		}
		// Reached when nothing was appended to an empty field; it turns a null field into an empty
		// string.
		if (TextUtils.isEmpty(this.choices)) {
			this.choices = "";
		} else if (wasEmpty) {
			this.choices = this.choices.substring(
					SytetixAlarmChoice.CHOICE_DELIMITER.length(),
					this.choices.length());
		}
	}

	/**
	 * Leaves out location, content, title, callbackNumber, url, titleKey, cipherText, alertID,
	 * actualTimestamp, responseText, encryptionState and the metadata fields.
	 */
	@Override
	public String toString() {
		return "SytetixAlarm [id="
				+ id
				+ ", iqFrom="
				+ iqFrom
				+ ", iqIdentity="
				+ iqIdentity
				+ ", ringTone="
				+ ringTone
				+ ", priorityText="
				+ priorityText
				+ ", priorityLevel="
				+ priorityLevel
				+ ", choices="
				+ choices
				+ ", type="
				+ type
				+ ", timeStamp="
				+ timeStamp
				+ ", responseTimeStamp="
				+ responseTimeStamp
				+ ", readReceiptRequired="
				+ readReceiptRequired
				+ ", deliveryReceiptRequired="
				+ deliveryReceiptRequired
				+ ", read="
				+ read
				+ ", responded="
				+ responded
				+ ", highPriority="
				+ highPriority
				+ ", priorityValue="
				+ priorityValue
				+ ", escalation="
				+ escalation
				+ ", expirationSeconds="
				+ expirationSeconds
				+ ", muteIfBusy="
				+ muteIfBusy
				+ ", sequenceNumber="
				+ sequenceNumber
				+ "]";
	}

	/**
	 * Stores the string as given; getChoicesArray expects choices joined by CHOICE_DELIMITER.
	 */
	public void setChoices(String choices) {
		this.choices = choices;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCallBackNumber() {
		return callbackNumber;
	}

	public void setCallBackNumber(String callbackNumber) {
		this.callbackNumber = callbackNumber;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCipherText() {
		return cipherText;
	}

	public void setCipherText(String cipherText) {
		this.cipherText = cipherText;
	}

	public long getActualTimestamp() {
		return actualTimestamp;
	}

	public void setActualTimestamp(long actualTimestamp) {
		this.actualTimestamp = actualTimestamp;
	}

	public String getResponseText() {
		return responseText;
	}

	public void setResponseText(String responseText) {
		this.responseText = responseText;
	}

	public String getTitleKey() {
		return titleKey;
	}

	public void setTitleKey(String titleKey) {
		this.titleKey = titleKey;
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	public String getMetadataType() {
		return metadataType;
	}

	public void setMetadataType(String metadataType) {
		this.metadataType = metadataType;
	}

	public String getMetadataEncoding() {
		return metadataEncoding;
	}

	public void setMetadataEncoding(String metadataEncoding) {
		this.metadataEncoding = metadataEncoding;
	}

}
