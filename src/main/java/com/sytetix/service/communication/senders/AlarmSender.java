/*
 * Answers alarms and sends read receipts for them through the RequestManager, and records each
 * outcome in the alarms database. respond submits a response request, then stores the response
 * text, a timestamp and a responded flag for the alarm. sendReadReceipt marks one alarm read,
 * notifies observers of the user-message URI and then submits a read response. sendReadReceipts
 * finds unread alarms on a background thread and calls sendReadReceipt for each one.
 */
package com.sytetix.service.communication.senders;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.RemoteException;

import com.googlecode.tellenix.XmppAccount;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.SytetixService;
import com.sytetix.service.communication.framework.RequestManager;
import com.sytetix.service.communication.framework.util.ServiceRegistry;
import com.sytetix.service.communication.xmpp.request.AlarmRequestFactory;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixAlarmsDb;

import java.util.Date;

public class AlarmSender {

	private static final String SOURCE = AlarmSender.class.getSimpleName();

	/**
	 * The request is submitted before the database update, so it has already gone out if the
	 * update throws; that exception is not caught here and reaches the caller once the database
	 * has been closed.
	 */
	public void respond(XmppAccount account, String returnValue, int returnStatus, String alarmValue, String alarmId) {
		Logger.debug(SOURCE, "respond " + returnValue + " for alarm " + alarmId);
		RequestManager requestManager = ServiceRegistry.getService(RequestManager.class);
		requestManager.submitRequest(AlarmRequestFactory.getAlarmResponseRequest(account,
				returnValue, returnStatus, alarmId));

		ContentValues values = new ContentValues();
		// The stored text comes from alarmValue, while returnValue only picks the request content
		// and the flag below.
		values.put("responseText", alarmValue);
		values.put("responseTimeStamp", new Date().getTime());

		// Only "*NAK", compared ignoring case so "*nak" also matches, sets the flag to 1; any
		// other value, including an empty string, sets it to 2.
		if (returnValue.equalsIgnoreCase("*NAK")) {
			values.put("responded", 1);
		} else {
			values.put("responded", 2);
		}

		// Starts as null so closeDb in the finally block gets null if getInstance or open throws.
		SytetixAlarmsDb db = null;
		try {
			db = SytetixAlarmsDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();

			db.updateAlarm(values, alarmId);
		} finally {
			DbUtilHelper.closeDb(db);
		}
	}

	public void sendReadReceipt(XmppAccount account, String iqAlarmId) {
		SytetixAlarmsDb dbAlarms = null;
		try {
			dbAlarms = SytetixAlarmsDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();

			dbAlarms.setRead(iqAlarmId);
			SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.UserMessageColumns.CONTENT_URI, null);
			
		} catch (Exception e) {
			Logger.exception(SOURCE, e);
		} finally {
			DbUtilHelper.closeDb(dbAlarms);
		}

		RequestManager requestManager = ServiceRegistry.getService(RequestManager.class);
		requestManager.submitRequest(AlarmRequestFactory.getAlarmReadResponse(account, iqAlarmId));
	}

	public void sendReadReceipts(final XmppAccount account) throws RemoteException {
		final String[] ALARM_PROJECTION = new String[] {
				"_id",
				"iqIdentity",
				"read"
		};

		// The query and the receipts run on a new thread, so this method returns before any
		// receipt is sent.
		Thread alarmsReadReceipts = new Thread(new Runnable() {
			@Override
			public void run() {
				Cursor alarmCursor = null;
				try {
					alarmCursor = SytetixService.sInstance.getContentResolver().query(SytetixColumns.AlarmsColumns.CONTENT_URI,
																							ALARM_PROJECTION,
																							"read = ? ",
																							new String[] { String.valueOf(0) },
																							null);
					// moveToFirst is false for an empty result, so nothing is sent; do-while is
					// used because the cursor already sits on the first row.
					if (alarmCursor != null && alarmCursor.moveToFirst()) {
						Logger.debug(SOURCE, "sendReadReceipts for " + alarmCursor.getCount() + " alarms");
						do {
							// Each alarm opens and closes its own database connection inside
							// sendReadReceipt.
							sendReadReceipt(account, alarmCursor.getString(alarmCursor.getColumnIndex("iqIdentity")));
						} while (alarmCursor.moveToNext());
					}
				} finally {
					DbUtilHelper.closeCursor(alarmCursor);
				}
			}
		});

		alarmsReadReceipts.start();
	}
}
