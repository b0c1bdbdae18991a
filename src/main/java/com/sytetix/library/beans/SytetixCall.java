/*
 * Carries one call record's fields for the persistence layer as a Bean whose identity is the SIP
 * UUID string rather than the numeric id, so two records share an identity only when their sipUUID
 * values match. Apart from getIdentity, every method is a plain getter or setter.
 */
package com.sytetix.library.beans;

import com.sytetix.library.persistence.bean.Bean;

import java.util.Date;

public class SytetixCall implements Bean {
	/**
	 * Fields are package-private, so code in this package can read and write them without the
	 * setters.
	 */
	long id;
	long duration;
	int incoming;
	int answered;
	int seen;
	int rating;
	String sipUUID;
	String telephoneNumber;
	Date timeStamp;

	String callerIDName;
	int caller;
	String callerJabberId;

	/**
	 * Leaves every field at its Java default: numbers 0 and references, including timeStamp and
	 * sipUUID, null, so getIdentity returns null until setSipUUID is called.
	 */
	public SytetixCall() {

	}

	/**
	 * Sets every field except id, which remains 0 until setId.
	 */
	public SytetixCall(long duration, int incoming, int answered, int seen,
			int rating, String sipUUID, String telephoneNumber,
			Date timeStamp, String callerIDName, int caller,
			String callerJabberId) {
		this.duration = duration;
		this.incoming = incoming;
		this.answered = answered;
		this.seen = seen;
		this.rating = rating;
		this.sipUUID = sipUUID;
		this.telephoneNumber = telephoneNumber;
		this.timeStamp = timeStamp;
		this.callerIDName = callerIDName;
		this.caller = caller;
		this.callerJabberId = callerJabberId;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getIncoming() {
		return incoming;
	}

	public void setIncoming(int incoming) {
		this.incoming = incoming;
	}

	public int getAnswered() {
		return answered;
	}

	public void setAnswered(int answered) {
		this.answered = answered;
	}

	public int getSeen() {
		return seen;
	}

	public void setSeen(int seen) {
		this.seen = seen;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public String getSipUUID() {
		return sipUUID;
	}

	public void setSipUUID(String sipUUID) {
		this.sipUUID = sipUUID;
	}

	public String getTelephoneNumber() {
		return telephoneNumber;
	}

	public void setTelephoneNumber(String telephoneNumber) {
		this.telephoneNumber = telephoneNumber;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getCallerIDName() {
		return callerIDName;
	}

	public void setCallerIDName(String callerIDName) {
		this.callerIDName = callerIDName;
	}

	public int getCaller() {
		return caller;
	}

	public void setCaller(int caller) {
		this.caller = caller;
	}

	/**
	 * Returns sipUUID as stored, which is null when it was never set.
	 */
	@Override
	public String getIdentity() {
		return sipUUID;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCallerJabberId() {
		return callerJabberId;
	}

	public void setCallerJabberId(String callerJabberId) {
		this.callerJabberId = callerJabberId;
	}

}
