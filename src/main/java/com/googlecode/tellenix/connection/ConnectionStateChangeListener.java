package com.googlecode.tellenix.connection;

import com.googlecode.tellenix.XmppException;

/**
 * Hears how the connection of an {@link AccountConnection} comes up, fails and ends. The
 * callbacks of a connection attempt run on its connecting thread; the others run on the thread
 * that made the transition.
 */
public interface ConnectionStateChangeListener {

	/**
	 * The account connection was moved to Start, before a new connection attempt.
	 */
	void onConnectionStart(AccountConnection accountConnection);

	/**
	 * A connection attempt begins; the socket is opened on another thread.
	 */
	void onConnectionConnecting(AccountConnection accountConnection);

	/**
	 * The stream is open, authenticated and bound to a resource, the reader thread runs and
	 * {@link AccountConnection#getConnection()} can send.
	 */
	void onConnectionConnected(AccountConnection accountConnection);

	/**
	 * The attempt failed: the server could not be reached, the stream broke, or the features could
	 * not be negotiated (then the message is "Can't negotiate features").
	 */
	void onConnectionFailed(AccountConnection accountConnection,
			XmppException exception);

	/**
	 * The server refused the credentials.
	 */
	void onLoginFailed(AccountConnection accountConnection);

	/**
	 * The account connection was moved to Login_Succeded.
	 */
	void onLoginSucceeded(AccountConnection accountConnection);

	/**
	 * The account connection was moved to Logout and its connection closed.
	 */
	void onLogout();

	/**
	 * The server sent the features of the authenticated stream.
	 */
	void onServerCapabilitiesSent();

}
