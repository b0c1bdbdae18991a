/*
 * Encrypts decrypted message and alarm beans on a background worker thread and writes the
 * ciphertext back to their database rows. Callers queue beans with addObjectForEncryption, and the
 * worker thread started by the constructor takes them oldest first under a shared lock. For each
 * bean it dispatches by type, encrypts the decrypted map with the password, updates the row and
 * reads it back. For one application type the result is also sent as a permission-protected
 * broadcast. stopEncryption clears the flag that the worker loop checks; the queue and that flag
 * are shared between callers and the worker.
 */
package com.sytetix.service.managers.encryption;

import android.content.Intent;
import android.database.Cursor;

import com.sytetix.library.SytetixLibraryConstants;
import com.sytetix.library.beans.DecryptedAlarm;
import com.sytetix.library.beans.DecryptedMessage;
import com.sytetix.library.beans.SytetixAlarm;
import com.sytetix.library.beans.SytetixMessage;
import com.sytetix.library.crypto.Crypto;
import com.sytetix.library.crypto.CryptoHelper;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.persistence.bean.Bean;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.SytetixService;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixAlarmsDb;
import com.sytetix.service.newpersistence.SytetixMessagesDb;
import com.sytetix.service.utils.DBUtils;

import java.util.ArrayList;

public class BeanEncryptionManager {
	private static final String SOURCE = BeanEncryptionManager.class.getSimpleName();
	/**
	 * Key handed to Crypto.encryptHashMap for every bean this instance encrypts; it is set once in
	 * the constructor.
	 */
	private String password;
	/**
	 * Loop flag for the worker; it stays true until stopEncryption is called.
	 */
	private boolean continueEncryption = true;
	/**
	 * Monitor that guards sytetixData and carries the wait/notify handshake between the callers
	 * that queue beans and the worker.
	 */
	private Object lock = new Object();

	/**
	 * Pending beans in arrival order; only DecryptedMessage and DecryptedAlarm instances are
	 * admitted, and the worker removes index 0 so the oldest goes first.
	 */
	private ArrayList<Bean> sytetixData = new ArrayList<>();

	private Runnable encryptionRunnable = new Runnable() {
		@Override
		public void run() {
			// After stopEncryption, at most the bean taken in the current pass is encrypted; any
			// beans still queued stay in the list.
			do {
				Bean next = null;
				synchronized (lock) {
					// Waits only when nothing is queued and the worker should still run; a bean
					// added before the worker reaches this point is taken without waiting.
					if (sytetixData.size() <= 0 && continueEncryption) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							Logger.exception(SOURCE, e);
						}
					}
					// Checked again after waking, because stopEncryption also notifies with an
					// empty queue; next then stays null and the loop condition ends the thread.
					if (sytetixData.size() > 0) {
						next = sytetixData.remove(0);
					}
				}
				// Encryption runs outside the lock, so callers can keep queuing while the database
				// work is in progress.
				if (next != null) {
					encryptData(next);
				}
			} while (continueEncryption);
		}
	};

	public BeanEncryptionManager(String password) {
		this.password = password;
		// Each instance starts its own worker at construction, so it is waiting for beans as soon
		// as the constructor returns.
		Thread encryptionThread = new Thread(encryptionRunnable);
		encryptionThread.start();
	}

	private void encryptData(Bean sytetixObject) {
		// Dispatches on runtime type; any other type does nothing here, and addObjectForEncryption
		// already rejects other types.
		if (sytetixObject instanceof DecryptedMessage) {
			encryptSytetixMessage((DecryptedMessage) sytetixObject);
		}
		else if (sytetixObject instanceof DecryptedAlarm) {
			encryptSytetixAlarm((DecryptedAlarm) sytetixObject);
		}
	}

	public void addObjectForEncryption(Bean object) {
		// Other bean types are logged and dropped rather than queued.
		if (object instanceof DecryptedMessage || object instanceof DecryptedAlarm) {
			synchronized (lock) {
				sytetixData.add(object);
				// notify wakes the single worker if it is waiting, and it must be called while
				// holding lock.
				lock.notify();
			}
		}
		else {
			Logger.error(SOURCE, "Invalid object added for encryption");
		}
	}

	private void encryptSytetixMessage(DecryptedMessage decryptedMessage) {

		Logger.debug(SOURCE, "encryptSytetixMessage " + decryptedMessage.getIdentity());

		SytetixMessagesDb db = null;
		Cursor cursor = null;
		// Columns read back from the updated row to build the message that is broadcast.
		String[] projection = {"uuid", "sender", "timestamp", "readtimestamp", "communicator", "outbound"};

		try {
			// Opening adds to the shared open count on the database.
			db = SytetixMessagesDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
			String decTextAES = Crypto.encryptHashMap(password, decryptedMessage.getDecryptedMap());

			// Writes the ciphertext with encryption state 0 to the row matching the identity and
			// returns a cursor over that row using the projection above.
			cursor = db.updateEncryptedData(decTextAES, 0, decryptedMessage.getIdentity(), projection);

			if (cursor.moveToNext()) {
				SytetixMessage sytetixMessage = DBUtils.readSytetixMessage(cursor);
				// The decrypted map kept in memory is handed to CryptoHelper together with the row
				// just read, before any broadcast.
				CryptoHelper.unpackDecryptedMessage(sytetixMessage, decryptedMessage.getDecryptedMap());
				// Only one application type gets the broadcast; the row update and the change
				// notification happen for every type.
				if (SytetixService.getApplicationType() == SytetixLibraryConstants.APPLICATION_CERNER) {
					broadcastEncryptedMessage(sytetixMessage);
				}
			}
			else {
				// No row came back for the identity, so nothing is broadcast, but observers are
				// still notified below.
				Logger.error(SOURCE, "Encrypted message missing from DB " + decryptedMessage.getIdentity());
			}
			// Observers of the message content URI are notified whether or not the row was read
			// back.
			SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.UserMessageColumns.CONTENT_URI, null);
			Logger.debug(SOURCE, "Encrypted message " + decryptedMessage.getIdentity());
		}
		catch (Exception e) {
			Logger.exception(SOURCE, e);
		}
		finally {
			// Runs on every path, including after a logged exception.
			DbUtilHelper.closeCursor(cursor);
			DbUtilHelper.closeDb(db);
		}
	}

	/**
	 * Only receivers holding ACCESS_SYTETIX_RECEIVERS get this. FLAG_INCLUDE_STOPPED_PACKAGES also
	 * reaches packages in the stopped state.
	 */
	private void broadcastEncryptedMessage(SytetixMessage message) {
		Intent intent = new Intent("com.sytetix.library.newMessageEncrypted");

		intent.putExtra("com.sytetix.library.id", message.getUuid());
		intent.putExtra("com.sytetix.library.extraFrom", message.getSender());
		intent.putExtra("com.sytetix.library.extraBody", message.getContent());
		// Timestamps go out as strings. A null timestamp throws here, and encryptSytetixMessage
		// logs it.
		intent.putExtra("com.sytetix.library.extraTimeStamp", message.getMessageTimeStamp().toString());
		intent.putExtra("com.sytetix.library.extraReadReceiptTimeStamp", message.getReadTimeStamp().toString());

		intent.putExtra("com.sytetix.library.communicator", message.getCommunicator());
		intent.putExtra("com.sytetix.library.extraOutboundType", message.getOutbound());
		intent.putExtra("com.sytetix.library.messageMetadata", message.getMetadata());

		// The message broadcast reuses the alarm encryption-state extra key.
		intent.putExtra("com.sytetix.library.extraAlarmEncryptonState", message.getEncryptionState());

		// FLAG_RECEIVER_FOREGROUND runs receivers at foreground priority; setFlags replaces any
		// flags already on the intent.
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES | Intent.FLAG_RECEIVER_FOREGROUND);
		SytetixService.getContext().sendBroadcast(intent, "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
	}

	private void encryptSytetixAlarm(DecryptedAlarm decryptedAlarm) {

		Logger.debug(SOURCE, "encryptSytetixAlarm " + decryptedAlarm.getIdentity());

		SytetixAlarmsDb db = null;
		Cursor cursor = null;
		// Only these columns come back from the row after the update; cipherText is not among
		// them.
		String[] projection = {"iqIdentity", "ringTone", "titleKey", "type", "actualTimestamp", "priorityLevel", "priorityText", "encryptionState", "alertId", "metadataType", "metadataEncoding", "choices", "callbackNumber", "deliveryReceiptRequired", "readReceiptRequired", "escalation", "expirationSeconds", "url", "sequenceNumber", "muteIfBusy"};

		try {
			db = SytetixAlarmsDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
			final String decTextAES = Crypto.encryptHashMap(password, decryptedAlarm.getDecryptedMap());

			// Writes ciphertext with state 0 and, through getAlarms, returns an AsyncCursorWrapper
			// over the row that holds its own open count on the database until it is closed.
			cursor = db.updateEncryptedData(decTextAES, 0, decryptedAlarm.getIdentity(), projection);

			// Unlike the message path, observers of the alarm URI are notified right after the
			// update, before the row is read back or broadcast.
			SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.AlarmsColumns.CONTENT_URI, null);

			if (cursor.moveToNext()) {
				SytetixAlarm sytetixAlarm = DBUtils.readSytetixAlarm(cursor);
				CryptoHelper.unpackDecryptedAlarm(sytetixAlarm, decryptedAlarm.getDecryptedMap());
				if (SytetixService.getApplicationType() == SytetixLibraryConstants.APPLICATION_CERNER) {
					broadcastEncryptedAlarm(sytetixAlarm);
				}
			}
			else {
				Logger.error(SOURCE, "Encrypted alarm missing from DB " + decryptedAlarm.getIdentity());
			}

			Logger.debug(SOURCE, "Encrypted alarm " + decryptedAlarm.getIdentity());
		}
		catch (Exception e) {
			// Failures are logged and the alarm is dropped; nothing is retried.
			Logger.exception(SOURCE, e);
		}
		finally {
			// Closing the wrapper cursor hands its real close and database release to a background
			// task, so the database can stay open briefly after this returns.
			DbUtilHelper.closeCursor(cursor);
			DbUtilHelper.closeDb(db);
		}
	}

	public void stopEncryption() {
		// The flag is cleared before notifying, so a woken worker sees false and leaves its loop;
		// a worker busy encrypting stops after that bean.
		continueEncryption = false;
		synchronized (lock) {
			lock.notify();
		}
	}

	/**
	 * Copies the alarm fields from the bean into intent extras under the alarm keys and sends them
	 * to receivers holding the receivers permission, stopped packages included.
	 */
	private void broadcastEncryptedAlarm(SytetixAlarm sytetixAlarm) {
		Intent intent = new Intent("com.sytetix.library.newAlarmEncrypted");

		intent.putExtra("com.sytetix.library.extraAlarmId", sytetixAlarm.getIqIdentity());
		intent.putExtra("com.sytetix.library.extraAlarmRingtone", sytetixAlarm.getRingTone());
		intent.putExtra("com.sytetix.library.extraAlarmMessageTitle", sytetixAlarm.getTitle());
		intent.putExtra("com.sytetix.library.extraAlarmType", sytetixAlarm.getType());
		intent.putExtra("com.sytetix.library.extraAlarmLocation", sytetixAlarm.getLocation());
		// The alarm time is passed as returned by the bean, not turned into a string as in the
		// message broadcast.
		intent.putExtra("com.sytetix.library.extraAlarmTime", sytetixAlarm.getActualTimestamp());
		intent.putExtra("com.sytetix.library.extraAlarmMessageBody", sytetixAlarm.getContent());
		intent.putExtra("com.sytetix.library.extraAlarmPriority", sytetixAlarm.getPriorityLevel());
		intent.putExtra("com.sytetix.library.extraAlarmPriorityText", sytetixAlarm.getPriorityText());
		intent.putExtra("com.sytetix.library.extraAlarmEncryptonState", sytetixAlarm.getEncryptionState());
		intent.putExtra("com.sytetix.library.extraAlarmAlertId", sytetixAlarm.getAlertID());
		intent.putExtra("com.sytetix.library.extraAlarmMetadata", sytetixAlarm.getMetadata());
		intent.putExtra("com.sytetix.library.extraAlarmMetadataType", sytetixAlarm.getMetadataType());
		intent.putExtra("com.sytetix.library.extraAlarmMetadataEncoding", sytetixAlarm.getMetadataEncoding());

		intent.putExtra("com.sytetix.library.extraAlarmMessageChoices", sytetixAlarm.getChoices());
		intent.putExtra("com.sytetix.library.extraAlarmCallbackNumber", sytetixAlarm.getCallBackNumber());
		intent.putExtra("com.sytetix.library.extraAlarmDeliveryReceiptRequired", sytetixAlarm.getDeliveryReceiptRequired());
		intent.putExtra("com.sytetix.library.extraAlarmReadReceiptRequired", sytetixAlarm.getReadReceiptRequired());
		intent.putExtra("com.sytetix.library.extraAlarmEscalation", sytetixAlarm.getEscalation());
		intent.putExtra("com.sytetix.library.extraAlarmExpirationSeconds", sytetixAlarm.getExpirationSeconds());
		intent.putExtra("com.sytetix.library.extraAlarmURL", sytetixAlarm.getUrl());
		intent.putExtra("com.sytetix.library.extraAlarmSequenceNumber", sytetixAlarm.getSequenceNumber());
		intent.putExtra("com.sytetix.library.extraAlarmMuteIfBusy", sytetixAlarm.getMuteIfBusy());

		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES | Intent.FLAG_RECEIVER_FOREGROUND);
		SytetixService.getContext().sendBroadcast(intent, "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
	}
}
