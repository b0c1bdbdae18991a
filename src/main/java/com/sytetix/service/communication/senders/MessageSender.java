/*
 * Stores outgoing chat messages locally, hands them to the encryption manager, submits them
 * through the RequestManager and sends read receipts for incoming ones. Each send path calls
 * createRecord first, which skips a uuid that is already stored, so a repeated send does not add a
 * second row. The timer field holds at most one resend schedule per instance: startResendTimer
 * cancels the old one before creating a new one. ResenderTask runs on that timer, resubmits rows
 * whose outbound column equals OUTBOUND_CHAT_SENT, and stops the timer when the app is not logged
 * in or no such rows remain. stopResendTimer and the task's checks lock this instance.
 */
package com.sytetix.service.communication.senders;

import android.database.Cursor;

import com.googlecode.tellenix.XmppAccount;
import com.sytetix.library.SytetixLibraryConstants;
import com.sytetix.library.beans.DecryptedMessage;
import com.sytetix.library.beans.SytetixMessage;
import com.sytetix.library.crypto.Crypto;
import com.sytetix.library.crypto.CryptoHelper;
import com.sytetix.library.events.SytetixEventAuthentication;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.SytetixService;
import com.sytetix.service.communication.framework.RequestManager;
import com.sytetix.service.communication.framework.util.ServiceRegistry;
import com.sytetix.service.communication.xmpp.request.RequestFactory;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixMessagesDb;
import com.sytetix.service.utils.DBUtils;
import com.sytetix.service.utils.UidUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MessageSender {

    /**
     * Times are in milliseconds: the first resend runs 5 s after the timer starts, then every 30
     * s.
     */
    private static final long INITIAL_TIMER_DELAY = 5000;
    private static final long TIMER_PERIOD = 30000;

    private static final String SOURCE = MessageSender.class.getSimpleName();
    /**
     * These columns are the ones the resend task reads back through DBUtils.readSytetixMessage.
     */
    private static final String[] SYTETIX_MESSAGE_PROJECTION = new String[] {
            "communicator",
            "chatThreadId",
            "cipherText",
            "uuid",
            "timestamp",
            "outbound",
            "encryptionState",
            "readtimestamp" };

    /**
     * Null when no resend is scheduled.
     */
    private Timer timer;

    /**
     * Because the old timer is cancelled first, each call resets the schedule, so the first resend
     * comes 5 s after the latest call.
     */
    public void startResendTimer() {
        // Cancel any timer that is already running
        stopResendTimer();

        timer = new Timer();

        Logger.debug(SOURCE, "Starting resending of unsent messages in " + INITIAL_TIMER_DELAY + " milliseconds");

        timer.schedule(new ResenderTask(), INITIAL_TIMER_DELAY, TIMER_PERIOD);
    }

    /**
     * Synchronized on the same monitor as ResenderTask's blocks. cancel stops future runs, purge
     * drops the cancelled tasks, and null marks that nothing is scheduled.
     */
    private synchronized void stopResendTimer() {
        if (timer != null) {
            Logger.debug(SOURCE, "Stopping resending of unsent messages");
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

	public void sendReadReceipts(final String jabberId) {
		// Runs on a new thread and passes false for the support check, so a receipt goes to every
		// matching message.
		new Thread(new Runnable() {
			@Override
			public void run() {
                SytetixMessagesDb db = null;
                Cursor messageCursor = null;
                try {
                    db = SytetixMessagesDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
                    String[] projection = new String[] { "communicator",
                                                            "readtimestamp",
                                                            "outbound",
                                                            "uuid" };

                    StringBuilder whereSelection = new StringBuilder("chatThreadId")
                                                            .append(" = ? AND ")
                                                            .append("readtimestamp")
                                                            .append(" = ? AND ")
                                                            .append("outbound")
                                                            .append(" = ?");

					// Values follow the placeholder order: the thread id, readtimestamp "0" and
					// outbound 2.
					String[] whereSelectionArgs = { jabberId, "0", String.valueOf(2) };

					messageCursor = db.getMessages(projection, whereSelection.toString(), whereSelectionArgs);

					// A fresh cursor sits before the first row, so the moveToNext loop visits
					// every row.
					if (messageCursor != null && messageCursor.getCount() > 0) {
						while (messageCursor.moveToNext()) {
							sendReadReceipt(jabberId, messageCursor.getString(messageCursor.getColumnIndex("uuid")), false);
						}
					}
				} finally {
					DbUtilHelper.closeCursor(messageCursor);
					DbUtilHelper.closeDb(db);
				}
			}
		}).start();
	}

	/**
	 * The message is marked read locally before anything is sent. A database failure is only
	 * logged, and the receipt is still sent.
	 */
	public void sendReadReceipt(final String jabberId, String uid, boolean checkForReceiptSupport) {
		SytetixMessagesDb db = null;
		try {
			db = SytetixMessagesDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
			
			db.updateReadState(0, new Date(System.currentTimeMillis()), uid, jabberId);
			SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.UserMessageColumns.CONTENT_URI, null);
			
		} catch (Exception e) {
			Logger.exception(SOURCE, e);
		} finally {
			DbUtilHelper.closeDb(db);
		}

		// The support lookup runs only when checkForReceiptSupport is true; with false the receipt
		// is sent unconditionally.
		if (checkForReceiptSupport && !supportsReadReceipts(jabberId)) {
			Logger.debug(SOURCE, "Jabber id " + jabberId + " does not support receipts.  Not sending read receipt");
			return;
		}

		// Send read receipt
		RequestManager requestManager = ServiceRegistry.getService(RequestManager.class);
		// The receipt request has an empty body and null metadata, uses type 3 and is not a group
		// request.
		requestManager.submitRequest(RequestFactory.getMessageRequest("", null, jabberId, uid, 3, false));

		Logger.debug(SOURCE, "Sent read receipt to jabber id " + jabberId + " for message id " + uid);
	}

	/**
	 * Returns false when there is no row or the query fails. Otherwise Boolean.parseBoolean is
	 * applied to the stored text, so "TRUE" gives true and "1" gives false.
	 */
	private boolean supportsReadReceipts(String jabberId) {
		Cursor cursor = null;
		boolean supports = false;
        try {
    		String[] projection = new String[] { "jabberId", "capabilitiesHash", "capsHash", "supportReceipts" };
			cursor = SytetixService.getContext().getContentResolver().query(	SytetixColumns.UsersColumns.CONTENT_URI_USER_DETAIL, projection, "jabberId=?", new String[] { jabberId}, null);

			if (cursor != null && cursor.moveToFirst()) {
				supports = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("supportReceipts")));
			}
		} catch (Exception e) {
            Logger.exception(SOURCE, e);
		} finally {
			DbUtilHelper.closeCursor(cursor);
		}

		return supports;
	}

    /**
     * For example, a toJabberId that splits into two jids makes isGroup true and type 4. One
     * record is stored under the full toJabberId, and one request is submitted for each recipient.
     * Unlike send, it submits without checking the login state and always starts the resend timer.
     */
    public void sendWithMetadata(XmppAccount xmppAccount, String plainTextBody, String toJabberId, String metadata, String uuid, String chatThreadId, long time) {
        String[] recipients = UidUtils.getSeparatedJIds(toJabberId);

        boolean isGroup = (recipients.length > 1);

        int messageType = 0;

        if (isGroup) {
            Logger.debug(SOURCE, "Message id " + uuid + " is group message so no receipts");
            messageType = 4;
        }
        createRecord(xmppAccount, messageType, 0, toJabberId, uuid, plainTextBody, chatThreadId, time, metadata);

        RequestManager requestManager = ServiceRegistry.getService(RequestManager.class);

        for (String recipient : recipients) {
            requestManager.submitRequest(RequestFactory.getMessageRequest(plainTextBody, metadata, recipient, uuid, 1, isGroup));
        }

        startResendTimer();
    }

    /**
     * Always stores type 4 with empty metadata and marks every request as a group request. No
     * resend timer is started.
     */
    public void sendGroup(XmppAccount xmppAccount, String plainTextBody, String toJabberId, String uuid, String chatThreadId, long time) {
        String[] recipients = UidUtils.getSeparatedJIds(toJabberId);

        createRecord(xmppAccount, 4, 0, toJabberId, uuid, plainTextBody, chatThreadId, time, "");

        RequestManager requestManager = ServiceRegistry.getService(RequestManager.class);

        for (String recipient : recipients) {
            requestManager.submitRequest(RequestFactory.getMessageRequest(plainTextBody, null, recipient, uuid, 1, true));
        }
    }

    /**
     * The record is stored even when the app is not logged in. In that case nothing is submitted
     * and no timer is started.
     */
    public void send(XmppAccount xmppAccount, String plainTextBody, String toJabberId, String uuid, String chatThreadId, long time) {
        createRecord(xmppAccount, 0, 0, toJabberId, uuid, plainTextBody, chatThreadId, time, "");

        Logger.debug(SOURCE, "[text] send Message to " + toJabberId + " timestamp " + time + " uuid= " + uuid);
        Logger.debug(SOURCE, "Chatting with " + toJabberId);

        if (SytetixService.sInstance.getCurrentState() == SytetixEventAuthentication.LOGIN_SUCCESSFUL) {
            RequestManager requestManager = ServiceRegistry.getService(RequestManager.class);

            requestManager.submitRequest(RequestFactory.getMessageRequest(plainTextBody, null, toJabberId, uuid, 1, false));

            startResendTimer();
        }
    }

    /**
     * When the uuid is already stored, it returns early with no insert, no encryption queueing and
     * no change notification; the finally block still closes the cursor and database.
     */
    private void createRecord(XmppAccount xmppAccount, int type, int read, String toJabberId, String uuid, String plainTextBody, String chatThreadId, long time, String metadata) {
        SytetixMessagesDb db = null;
        Cursor messageCursor = null;
        try {
            db = SytetixMessagesDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();

            messageCursor = db.getMessageId(uuid);

            if (messageCursor != null && messageCursor.getCount() > 0) {
                // Message is already stored
                return;
            }

            SytetixMessage tmpMessage = new SytetixMessage(type, 0, 0,
                    read, 0, 0, 0,
                    uuid, chatThreadId, plainTextBody, new Date(time), 2);

            tmpMessage.setCommunicator(toJabberId);

            // strip off resource if found in jid
            tmpMessage.setSender(!xmppAccount.getFullJid().contains("/") ? xmppAccount.getFullJid() : xmppAccount.getFullJid().substring(0,
                    xmppAccount.getFullJid().indexOf("/")).toLowerCase(Locale.US));

            tmpMessage.setMetadata(metadata);

            db.add(tmpMessage);

            // The row is stored first, then its packed fields are queued for encryption under the
            // message uuid.
            HashMap<String, String> packedData = CryptoHelper.packDecryptedMessage(tmpMessage);

            SytetixService.sInstance.getEncryptionManager().addObjectForEncryption(new DecryptedMessage(tmpMessage.getUuid(), packedData));

            // Observers of the user-message URI are told to reload so the new message shows up.
            SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.UserMessageColumns.CONTENT_URI, null);
        } finally {
            DbUtilHelper.closeCursor(messageCursor);
            DbUtilHelper.closeDb(db);
        }
    }

    private class ResenderTask extends TimerTask {
        @Override
        public void run() {
            SytetixMessagesDb dbMessages;
            Cursor messageCursor;
            // The login check holds the same lock as stopResendTimer. When the app is not logged
            // in, the task cancels its own timer and returns without touching the database.
            synchronized (MessageSender.this) {
                if (SytetixService.sInstance.getCurrentState() != SytetixEventAuthentication.LOGIN_SUCCESSFUL) {
                    Logger.debug(SOURCE, "App is not in the logged in state. Skipping resending unsent messages");

                    stopResendTimer();
                    return;
                }

				dbMessages = null;
				messageCursor = null;
            }
			try {
				// Are there outbound messages that have not been received yet ?
				dbMessages = SytetixMessagesDb.getInstance(SytetixService.getContext()).open();
				// Selects every message whose outbound value equals OUTBOUND_CHAT_SENT.
				messageCursor = dbMessages.getMessages(SYTETIX_MESSAGE_PROJECTION, "outbound = ?", new String[] { String.valueOf(SytetixLibraryConstants.OUTBOUND_CHAT_SENT) });

				if (messageCursor != null && messageCursor.getCount() > 0) {
					Logger.debug(SOURCE, "Resending messages");
					while (messageCursor.moveToNext()) {
						SytetixMessage message = DBUtils.readSytetixMessage(messageCursor);
						synchronized (MessageSender.this) {
							// Only rows with encryptionState 0 are decrypted with the service
							// password and resubmitted as non-group requests; other rows are
							// skipped.
							if (message.getEncryptionState() == 0) {
								HashMap<String, String> map = Crypto.decryptToHashMap(SytetixService.getPassword(), message.getCipherText());
								CryptoHelper.unpackDecryptedMessage(message, map);
								RequestManager requestManager = ServiceRegistry.getService(RequestManager.class);
								requestManager.submitRequest(RequestFactory.getMessageRequest(message.getContent(), message.getMetadata(), message.getCommunicator(), message.getUuid(), 1, false));
							}
						}
					}
					Logger.debug(SOURCE, "Encrypted messages have been resent");
				} else {
					// An empty result cancels the timer; the next startResendTimer call starts it
					// again.
					Logger.debug(SOURCE, "No messages to re-send. Stopping!");
					stopResendTimer();
				}
			} catch (Exception e) {
				// Any exception, including a failed decrypt, ends this run and skips the remaining
				// rows; the timer keeps its schedule and tries again on the next period.
				Logger.exception(SOURCE, e);
			} finally {
				DbUtilHelper.closeCursor(messageCursor);
				DbUtilHelper.closeDb(dbMessages);
			}
		}
	}
}
