/*
 * Holds one chat message's fields for the persistence layer; getIdentity returns the uuid, while
 * equals and hashCode combine communicator and uuid, so two messages with the same uuid but
 * different communicators are distinct in hash-based collections. Both constructors start
 * readTimeStamp at the epoch instead of leaving it null, and the nested ChatState enum supplies
 * the lowercase text of each chat state. Apart from isRead, equals and hashCode, the methods are
 * plain accessors.
 */
package com.sytetix.library.beans;

import com.sytetix.library.persistence.bean.Bean;

import java.util.Date;

public class SytetixMessage implements Bean {
	/**
	 * Package-private, unlike the other fields, and set by neither constructor, so it stays 0
	 * until setId.
	 */
	long id;
	private int outbound;
	private int priority;
	private int delayed;
	private int read;
	private int receiptRequest;
	private int receiptClient;
	private int receiptServer;
	private String uuid;
	private String chatThreadId;
	private String content;
	/**
	 * Null until setState; neither constructor sets it.
	 */
	private ChatState state;

	/**
	 * Stays -1 when built with the no-argument constructor; the full constructor takes it as an
	 * argument.
	 */
	private int encryptionState = -1;
	private String communicator;
	private String sender;
	private String cipherText;
	private String encryptedMetadata;
	private String metadata;
	private String callbackUrl;
	private String buttonLabel;

	/**
	 * Null after the no-argument constructor until setMessageTimeStamp is called.
	 */
	Date messageTimeStamp;

	/**
	 * Both constructors set this to new Date(0), the epoch, rather than null, so callers can read
	 * it before any read time is recorded.
	 */
	Date readTimeStamp;

	public SytetixMessage() {
		super();
		readTimeStamp = new Date(0);
	}

	public SytetixMessage(int outbound, int priority, int delayed, int read,
			int receiptRequest, int receiptClient, int receiptServer,
			String uuid, String chatThreadId, String content,
			Date messageTimeStamp, int encryptionState) {
		super();
		this.outbound = outbound;
		this.priority = priority;
		this.delayed = delayed;
		this.read = read;
		this.receiptRequest = receiptRequest;
		this.receiptClient = receiptClient;
		this.receiptServer = receiptServer;
		this.uuid = uuid;
		this.chatThreadId = chatThreadId;
		this.content = content;
		this.messageTimeStamp = messageTimeStamp;
		this.readTimeStamp = new Date(0);
		this.encryptionState = encryptionState;
	}

	public String getChatThreadId() {
		return chatThreadId;
	}

	public void setChatThreadId(String chatThreadId) {
		this.chatThreadId = chatThreadId;
	}

	public int getOutbound() {
		return outbound;
	}

	public void setOutbound(int outbound) {
		this.outbound = outbound;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getDelayed() {
		return delayed;
	}

	public void setDelayed(int delayed) {
		this.delayed = delayed;
	}

	public int getRead() {
		return read;
	}

	/**
	 * True only when read is exactly 1; 0, 2 or a negative value all count as unread.
	 */
	public boolean isRead() {
		return (read == 1);
	}

	public void setRead(int read) {
		this.read = read;
	}

	public int getReceiptRequest() {
		return receiptRequest;
	}

	public void setReceiptRequest(int receiptRequest) {
		this.receiptRequest = receiptRequest;
	}

	public int getReceiptClient() {
		return receiptClient;
	}

	public void setReceiptClient(int receiptClient) {
		this.receiptClient = receiptClient;
	}

	public int getReceiptServer() {
		return receiptServer;
	}

	public void setReceiptServer(int receiptServer) {
		this.receiptServer = receiptServer;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getMessageTimeStamp() {
		return messageTimeStamp;
	}

	public void setMessageTimeStamp(Date messageTimeStamp) {
		this.messageTimeStamp = messageTimeStamp;
	}

	public Date getReadTimeStamp() {
		return readTimeStamp;
	}

	public void setReadTimeStamp(Date readTimeStamp) {
		this.readTimeStamp = readTimeStamp;
	}

	@Override
	public String getIdentity() {
		return uuid;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCommunicator() {
		return communicator;
	}

	public void setCommunicator(String communicator) {
		this.communicator = communicator;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public int getEncryptionState() {
		return encryptionState;
	}

	public void setEncryptionState(int encryptionState) {
		this.encryptionState = encryptionState;
	}

	public String getCipherText() {
		return cipherText;
	}

	public void setCipherText(String cipherText) {
		this.cipherText = cipherText;
	}

	public ChatState getState() {
		return state;
	}

	public void setState(ChatState state) {
		this.state = state;
	}

	/**
	 * toString returns the lowercase word given to each constant, so COMPOSING prints "composing",
	 * while name() still returns the uppercase constant name.
	 */
	public static enum ChatState {
		ACTIVE("active"),
		COMPOSING("composing"),
		PAUSED("paused"),
		INACTIVE("inactive"),
		GONE("gone");

		String state;

		ChatState(String state) {
			this.state = state;
		}

		@Override
		public String toString() {
			return state;
		}
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	public String getEncryptedMetadata() {
		return encryptedMetadata;
	}

	public void setEncryptedMetadata(String metadataEncrypted) {
		this.encryptedMetadata = metadataEncrypted;
	}

	public String getButtonLabel() {
		return buttonLabel;
	}

	public void setButtonLabel(String buttonLabel) {
		this.buttonLabel = buttonLabel;
	}

	public String getCallbackUrl() {
		return callbackUrl;
	}

	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}

	/**
	 * Mixes communicator and uuid, the fields equals compares, with the multiplier 31. A null field
	 * contributes 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((communicator == null) ? 0 : communicator.hashCode());
		// With both fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
		return result;
	}

	/**
	 * Equal only when communicator and uuid both match, with two nulls counting as a match;
	 * because hashCode uses the same two fields, they must not change while the message sits in a
	 * HashSet or serves as a HashMap key.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact same class, so a subclass instance is never equal to a SytetixMessage.
		if (getClass() != obj.getClass()) {
			return false;
		}
		SytetixMessage other = (SytetixMessage) obj;
		// A null communicator matches only another null one.
		if (communicator == null) {
			if (other.communicator != null) {
				return false;
			}
		} else if (!communicator.equals(other.communicator)) {
			return false;
		}
		if (uuid == null) {
			if (other.uuid != null) {
				return false;
			}
		} else if (!uuid.equals(other.uuid)) {
			return false;
		}
		return true;
	}
}
