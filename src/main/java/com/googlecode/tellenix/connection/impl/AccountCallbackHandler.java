/*
 * Supplies SASL credentials from an XmppAccount by filling each name, password and realm callback
 * as it appears in the array; the account is read again on every call. Any other callback type is
 * logged and rejected with UnsupportedCallbackException.
 */
package com.googlecode.tellenix.connection.impl;

import com.googlecode.tellenix.XMPPUtils;
import com.googlecode.tellenix.XmppAccount;
import com.sytetix.library.logging.Logger;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.harmony.javax.security.auth.callback.NameCallback;
import org.apache.harmony.javax.security.sasl.RealmCallback;

/**
 * Answers SASL callbacks from the account: the user part of the full JID as the name, the account
 * password, and the JID's domain as the realm.
 */
public class AccountCallbackHandler implements CallbackHandler {

	/**
	 * Tag passed to Logger so error lines show this class.
	 */
	private static final String SOURCE = AccountCallbackHandler.class
			.getSimpleName();

	private final XmppAccount account;

	public AccountCallbackHandler(XmppAccount account) {
		this.account = account;
	}

	/**
	 * Any other callback type is logged and aborts the whole call, so callbacks after it in the
	 * array are left unset.
	 */
	public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException {
		for (Callback cb : callbacks) {
			if (cb instanceof NameCallback) {
				NameCallback nameCallback = (NameCallback) cb;
				// Derived from the full JID on each call, not stored.
				nameCallback.setName(XMPPUtils.getUser(account.getFullJid()));
				continue;
			}
			if (cb instanceof PasswordCallback) {
				PasswordCallback passwordCallback = (PasswordCallback) cb;
				// A new char array is built from the password on each call.
				passwordCallback.setPassword(account.getPassword()
						.toCharArray());
				continue;
			}
			if (cb instanceof RealmCallback) {
				RealmCallback realmCallback = (RealmCallback) cb;
				// The realm and the name come from the same full JID, so they always refer to one
				// account.
				realmCallback.setText(XMPPUtils.getDomain(account.getFullJid()));
				continue;
			}
			Logger.error(SOURCE, "Unsupported callback: " + cb);
			// Throwing leaves the loop, so the caller sees the whole callback set as unsupported.
			throw new UnsupportedCallbackException(cb);
		}
	}

}
