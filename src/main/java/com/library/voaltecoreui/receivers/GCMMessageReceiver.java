/*
 * Copies the sender, sound, body and badge string extras from the broadcast and passes them
 * straight to the notification manager; any missing extra arrives as null.
 */
package com.library.voaltecoreui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.library.voaltecoreui.managers.SytetixNotificationManager;

public class GCMMessageReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		String jidSender = intent.getStringExtra("com.sytetix.library.extraFrom");
		String soundMsg = intent.getStringExtra("com.sytetix.library.extraSound");
		String commandMessage = intent.getStringExtra("com.sytetix.library.extraBody");
		String badgeMessage = intent.getStringExtra("com.sytetix.library.extraBadge");
		// The argument order is body first, then sender, sound and badge.
		SytetixNotificationManager.getInstance().notifyGCMMessageReceived(commandMessage, jidSender, soundMsg, badgeMessage);
	}

}
