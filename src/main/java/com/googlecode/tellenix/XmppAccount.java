/*
 * Plain mutable holder of one account's login and connection settings, filled through setters and
 * read by AccountConnection when a connection attempt starts. It has no synchronization, and
 * AccountConnection reads its fields on the connecting thread, so values should be set before the
 * transition to Connecting.
 */
package com.googlecode.tellenix;

/**
 * The settings of one XMPP account: who logs in, and where the connection goes.
 * <p>
 * The connection is made to the server (host name or IP address) and server port; when those are
 * not set or can not be reached, to the alternative IP address and then to the host of the
 * connection URI ("xmpp:" followed by the host). The stream is addressed to the domain.
 * </p>
 */
public class XmppAccount {

	private String jid;
	/**
	 * Used for the domain when domain is empty, and in the name of the connecting thread.
	 */
	private String fullJid;
	/**
	 * Sent as the stream's domain and used as the SASL server name; when it is null or empty,
	 * AccountConnection takes the domain part of fullJid.
	 */
	private String domain;
	/**
	 * Requested when binding; null or empty lets the server choose.
	 */
	private String resource;
	private String password;
	private String server;
	/**
	 * Kept as text; AccountConnection trims and parses it, uses 5222 when it is blank, and fails
	 * the attempt when it is not a number.
	 */
	private String serverPort;
	/**
	 * A connection URI such as "xmpp:example.org"; its host is the last one tried.
	 */
	private String connection;
	/**
	 * Tried after server, and skipped when it repeats an earlier host.
	 */
	private String alternativeConnectionIpAddress;
	private String verificationHash;
	/**
	 * Read once at the start of each connection attempt and used for every stream opening within
	 * it.
	 */
	private boolean sendByteOrderMark;

	// Device settings the server hands out with the device map; kept with the account.
	private String defaultRingtoneCall;
	private String defaultRingtonePriorityText;
	private String defaultRingtoneText;
	private boolean autoCorrect;
	private String vlfw_url;

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getFullJid() {
		return fullJid;
	}

	public void setFullJid(String fullJid) {
		this.fullJid = fullJid;
	}

	/**
	 * The full JID without its resource: "ann@example.org/android" gives "ann@example.org".
	 */
	public String getFullJidWithoutResource() {
		if (fullJid == null) {
			return null;
		}
		// Cuts at the first '/', so a resource containing '/' is removed whole, and a JID without
		// '/' comes back unchanged.
		int slash = fullJid.indexOf('/');
		return (slash < 0) ? fullJid : fullJid.substring(0, slash);
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getServerPort() {
		return serverPort;
	}

	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}

	public String getConnection() {
		return connection;
	}

	public void setConnection(String connection) {
		this.connection = connection;
	}

	public String getAlternativeConnectionIpAddress() {
		return alternativeConnectionIpAddress;
	}

	public void setAlternativeConnectionIpAddress(
			String alternativeConnectionIpAddress) {
		this.alternativeConnectionIpAddress = alternativeConnectionIpAddress;
	}

	public void setVerificationHash(String verificationHash) {
		this.verificationHash = verificationHash;
	}

	/**
	 * Whether each stream opening starts with a UTF-8 byte order mark.
	 */
	public boolean isSendByteOrderMark() {
		return sendByteOrderMark;
	}

	public void setSendByteOrderMark(boolean sendByteOrderMark) {
		this.sendByteOrderMark = sendByteOrderMark;
	}

	public void setDefaultRingtoneCall(String defaultRingtoneCall) {
		this.defaultRingtoneCall = defaultRingtoneCall;
	}

	public void setDefaultRingtonePriorityText(String defaultRingtonePriorityText) {
		this.defaultRingtonePriorityText = defaultRingtonePriorityText;
	}

	public void setDefaultRingtoneText(String defaultRingtoneText) {
		this.defaultRingtoneText = defaultRingtoneText;
	}

	public void setAutoCorrect(boolean autoCorrect) {
		this.autoCorrect = autoCorrect;
	}

	public void setVlfw_url(String vlfw_url) {
		this.vlfw_url = vlfw_url;
	}

}
