/*
 * Stores one directory user and does nothing else. Fields are filled either by the column-order
 * constructor or one setter at a time, and getIdentity exposes jabberId as the Bean key. Flags and
 * counts are plain ints stored exactly as given; no setter checks a range or ties one field to
 * another.
 */
package com.sytetix.library.beans;

import com.sytetix.library.persistence.bean.Bean;

/**
 * Directory user, one row of the sytetix_users table. Its identity is the jabberId. The group is
 * stored in the column volateGroup and the caps hash in capabilitiesHash.
 */
public class SytetixUser implements Bean {
	/**
	 * Stays 0 until setId runs; neither constructor sets it.
	 */
	private long id;
	private String jabberId;
	private String firstName;
	private String lastName;
	private String nickname;
	private String displayName;
	private String title;
	private String unit;
	private String group;
	private String telephoneNumber;
	private String imageName;
	/**
	 * The int fields from here on hold whatever value the caller passes; no code in this class
	 * interprets them.
	 */
	private int xmppAvailable;
	private int presence;
	private int lowBattery;
	private int pendingMessages;
	/**
	 * Kept apart from capabilities: setting either one leaves the other unchanged.
	 */
	private String capsHash;
	private int isFavorite;
	private int isQuickContact;
	private String building;
	private int subscribed;
	private int isSearchResult;
	private String status;
	/**
	 * onCall and capabilities are also outside the long constructor and start as false and null.
	 */
	private boolean onCall;
	private SytetixUserCapabilities capabilities;

	/**
	 * Leaves every field at zero, false or null.
	 */
	public SytetixUser() {

	}

	/**
	 * The arguments follow the column order of sytetix_users. capsHash, building, status and the
	 * quick contact, subscribed and search result flags stay unset.
	 */
	public SytetixUser(String jabberId, String firstName, String lastName, String nickname,
			String displayName, String title, String unit, String group, String telephoneNumber,
			String imageName, int xmppAvailable, int presence, int lowBattery, int pendingMessages,
			int isFavorite) {
		// Each argument goes into the field of the same name, unchecked and untrimmed.
		this.jabberId = jabberId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.nickname = nickname;
		this.displayName = displayName;
		this.title = title;
		this.unit = unit;
		this.group = group;
		this.telephoneNumber = telephoneNumber;
		this.imageName = imageName;
		this.xmppAvailable = xmppAvailable;
		this.presence = presence;
		this.lowBattery = lowBattery;
		this.pendingMessages = pendingMessages;
		this.isFavorite = isFavorite;
	}

	/**
	 * Two instances with the same jabberId share an identity even when every other field differs.
	 * It is null for an instance built without arguments until setJabberId runs.
	 */
	@Override
	public String getIdentity() {
		return jabberId;
	}

	public long getId() {
		return id;
	}

	/**
	 * The int argument is widened into the long field.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getJabberId() {
		return jabberId;
	}

	/**
	 * Changes getIdentity as well, since both read this field.
	 */
	public void setJabberId(String jabberId) {
		this.jabberId = jabberId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getTelephoneNumber() {
		return telephoneNumber;
	}

	public void setTelephoneNumber(String telephoneNumber) {
		this.telephoneNumber = telephoneNumber;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public int getXmppAvailable() {
		return xmppAvailable;
	}

	public void setXmppAvailable(int xmppAvailable) {
		this.xmppAvailable = xmppAvailable;
	}

	public int getPresence() {
		return presence;
	}

	public void setPresence(int presence) {
		this.presence = presence;
	}

	public int getLowBattery() {
		return lowBattery;
	}

	public void setLowBattery(int lowBattery) {
		this.lowBattery = lowBattery;
	}

	public int getPendingMessages() {
		return pendingMessages;
	}

	public void setPendingMessages(int pendingMessages) {
		this.pendingMessages = pendingMessages;
	}

	public String getCapsHash() {
		return capsHash;
	}

	public void setCapsHash(String capsHash) {
		this.capsHash = capsHash;
	}

	public int getIsFavorite() {
		return isFavorite;
	}

	public void setIsFavorite(int isFavorite) {
		this.isFavorite = isFavorite;
	}

	public int getIsQuickContact() {
		return isQuickContact;
	}

	public void setIsQuickContact(int isQuickContact) {
		this.isQuickContact = isQuickContact;
	}

	public String getBuilding() {
		return building;
	}

	public void setBuilding(String building) {
		this.building = building;
	}

	public int getSubscribed() {
		return subscribed;
	}

	public void setSubscribed(int subscribed) {
		this.subscribed = subscribed;
	}

	public int getIsSearchResult() {
		return isSearchResult;
	}

	/**
	 * Setter for the field that getIsSearchResult returns, named without the Is.
	 */
	public void setSearchResult(int isSearchResult) {
		this.isSearchResult = isSearchResult;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isOnCall() {
		return onCall;
	}

	public void setOnCall(boolean onCall) {
		this.onCall = onCall;
	}

	public SytetixUserCapabilities getCapabilities() {
		return capabilities;
	}

	/**
	 * Keeps the reference passed in; this method makes no copy.
	 */
	public void setCapabilities(SytetixUserCapabilities capabilities) {
		this.capabilities = capabilities;
	}
}
