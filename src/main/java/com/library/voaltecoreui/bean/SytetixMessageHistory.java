/*
 * Pairs a message with its sender and an unread count for a message history list. Identity rests
 * on the message alone: two entries for the same message with different users or counts are equal
 * and share a hash.
 */
package com.library.voaltecoreui.bean;

import com.sytetix.library.beans.SytetixMessage;
import com.sytetix.library.beans.SytetixUser;

public class SytetixMessageHistory {
	private SytetixMessage message;
	private SytetixUser user;
	/**
	 * Kept as given; the class does no range check on the count.
	 */
	private int unreadMessagesNumber;
	
	public SytetixMessageHistory(SytetixMessage message, SytetixUser user, int unreadMessagesNumber){
		this.message = message;
		this.user = user;
		this.unreadMessagesNumber = unreadMessagesNumber;
	}
	
	public SytetixMessage getMessage() {
		return message;
	}
	public void setMessage(SytetixMessage message) {
		this.message = message;
	}
	public SytetixUser getUser() {
		return user;
	}
	public void setUser(SytetixUser user) {
		this.user = user;
	}
	public int getUnreadMessagesNumber() {
		return unreadMessagesNumber;
	}
	public void setUnreadMessagesNumber(int unreadMessagesNumber) {
		this.unreadMessagesNumber = unreadMessagesNumber;
	}
	/**
	 * The message's hash, as equals compares only the message; the user and the unread count are
	 * left out.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((message == null) ? 0 : message.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means a subclass instance never equals an instance of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		SytetixMessageHistory other = (SytetixMessageHistory) obj;
		// A null message matches only another entry whose message is also null.
		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		return true;
	}
	
	
	
	

}
