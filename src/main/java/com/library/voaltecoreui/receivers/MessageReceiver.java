/*
 * Turns each message broadcast from the service into a SytetixMessage and routes it by kind.
 * "wait" messages go only to listeners. Delivery and read receipts update every stored message
 * whose uuid equals the id extra, then go to listeners. Any other message is appended to the
 * per-sender list in the app's user message map and sent to listeners. Unless it carries a chat
 * state, it is then shown as a notification after a user lookup on a background thread. Listeners
 * live in one static list shared by every instance.
 */
package com.library.voaltecoreui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.listeners.MessageReceivedListener;
import com.library.voaltecoreui.managers.SytetixNotificationManager;
import com.library.voaltecoreui.util.ArrayListMessages;
import com.sytetix.library.SytetixLibraryConstants;
import com.sytetix.library.beans.SytetixMessage;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.newpersistence.DbUtilHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Will be used to receive messages from the broadcast sent by the service
 */
public class MessageReceiver extends BroadcastReceiver {
	
	private static final String SOURCE = MessageReceiver.class.getSimpleName();
	
	private static final List<MessageReceivedListener> listeners = new ArrayList<MessageReceivedListener>();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String jidSender = intent.getStringExtra("com.sytetix.library.extraFrom");
		String type = intent.getStringExtra("com.sytetix.library.extraType");
		String customer = intent.getStringExtra("com.sytetix.library.communicator");
		String body = intent.getStringExtra("com.sytetix.library.extraBody");
		String id = intent.getStringExtra("com.sytetix.library.id");
		int outboundType = intent.getIntExtra("com.sytetix.library.extraOutboundType",-1);
		// A missing timestamp defaults to the device's current date; a missing read receipt
		// timestamp defaults to 0, which becomes the epoch Date.
		long timeStamp = intent.getLongExtra("com.sytetix.library.extraTimeStamp", SytetixCoreApp.getDeviceCurrentDate().getTime());// use device date
		long readReceiptTimeStamp = intent.getLongExtra("com.sytetix.library.extraReadReceiptTimeStamp",0L);
		boolean offlineMessage = intent.getBooleanExtra("com.sytetix.library.messageOffline", false);
		boolean deliveryReceipt = intent.getBooleanExtra("com.sytetix.library.deliveryReceipt", false);
		boolean readReceipt = intent.getBooleanExtra("com.sytetix.library.deliveryReadReceipt", false);
		String stateChatString = intent.getStringExtra("com.sytetix.library.chatState");
		Logger.info(SOURCE, "received new message from " + jidSender + " type " + type + " id " + id + " offline " + offlineMessage +" time "+new Date(timeStamp).toLocaleString()+ " readReceipt " +readReceipt +" deliveryReceipt "+deliveryReceipt +new Date(readReceiptTimeStamp).toLocaleString());

		//One chat message has all information about message that was received.
		SytetixMessage chatMessage = new SytetixMessage();
		chatMessage.setUuid(id);
		chatMessage.setCommunicator(jidSender);
		chatMessage.setContent(body);
		chatMessage.setMessageTimeStamp(new Date(timeStamp));
		chatMessage.setReadTimeStamp(new Date(readReceiptTimeStamp));
		// The thread id is the sender jid, so each sender has one conversation thread.
		chatMessage.setChatThreadId(jidSender);

		if(stateChatString != null){
			// A chat-state message gets a uuid from the current millis instead of the id extra.
			// SytetixMessage.ChatState.valueOf throws if the uppercased state names no constant.
			chatMessage.setUuid(String.valueOf(System.currentTimeMillis()));
			chatMessage.setState(SytetixMessage.ChatState.valueOf(stateChatString.toUpperCase()));
		}
		// This check comes first, so a wait message is never stored or treated as a receipt, even
		// with receipt flags set.
		if("wait".equalsIgnoreCase(type)){
			for (MessageReceivedListener l : listeners) {
				l.onMessageWaitReceived(chatMessage);
			}
		}else{
			// Both flags can be true in one broadcast; delivery handling then runs before read
			// handling, and listeners get both callbacks with the same chatMessage.
			if(deliveryReceipt || readReceipt){
				if(deliveryReceipt){
					chatMessage.setOutbound(outboundType);
					// Delivery receipts look up the stored list by the communicator extra, while
					// read receipts below look it up by the sender jid. Here each matching message
					// gets the outbound type and a read timestamp taken from timeStamp.
					List<SytetixMessage> listMsg = SytetixCoreApp.getUserMessages().get(customer);
					if(listMsg != null){
						for (SytetixMessage message : listMsg) {
							if(message.getUuid() != null && message.getUuid().equals(id)){
								message.setOutbound(outboundType);
								message.setReadTimeStamp(new Date(timeStamp));
							}
						}
					}
					for (MessageReceivedListener l : listeners) {
						l.onReceiptReceived(chatMessage);
					}
				}
				if(readReceipt){
					// Here the read timestamp comes from the read receipt extra instead; stored
					// messages with a null uuid are skipped.
					List<SytetixMessage> listMsg = SytetixCoreApp.getUserMessages().get(jidSender);
					if(listMsg != null){
						for (SytetixMessage message : listMsg) {
							if(message.getUuid() != null && message.getUuid().equals(id)){
								message.setReadTimeStamp(new Date(readReceiptTimeStamp));
							}
						}
					}
					for (MessageReceivedListener l : listeners) {
						l.onReadReceiptReceived(chatMessage);
					}
				}
			}else{
				// Every other outbound value, including the -1 default, is stored as
				// OUTBOUND_CHAT_RECEIVED; presence and sent types keep their value.
				if(outboundType == SytetixLibraryConstants.OUTBOUND_SYSTEM_MESSAGE_RECEIVED){
					chatMessage.setCommunicator("System Message");
					chatMessage.setOutbound(SytetixLibraryConstants.OUTBOUND_SYSTEM_MESSAGE_RECEIVED);
					// Because jidSender is reassigned, the message is stored under "System
					// Message", and the notification lookup also uses that key instead of the real
					// sender.
					jidSender = "System Message";
				}else if(outboundType == SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED){
					chatMessage.setOutbound(outboundType);
				}else if(outboundType == SytetixLibraryConstants.OUTBOUND_CHAT_SENT){
					chatMessage.setOutbound(outboundType);
				}else{					
					chatMessage.setOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_RECEIVED);
				}

				chatMessage.setEncryptionState(1);
				// The first message from a sender creates a new ArrayListMessages under its key;
				// later ones append, so each list keeps arrival order.
				if(SytetixCoreApp.getUserMessages().get(jidSender) != null){
					SytetixCoreApp.getUserMessages().get(jidSender).add(chatMessage);
				}else{
					ArrayListMessages arrayListMessages = new ArrayListMessages();
					arrayListMessages.add(chatMessage);
					SytetixCoreApp.getUserMessages().put(jidSender, arrayListMessages);
				}
				for (MessageReceivedListener l : listeners) {
					l.onMessageReceived(chatMessage);
				}
				// Chat-state messages are stored and sent to listeners but never notified.
				if(chatMessage.getState() != null){
					return;
				}
				// notifyMessage returns at once, and the notification is posted later from its own
				// thread.
				notifyMessage(context, jidSender, id, body, offlineMessage);
			}
		}
	}

	/**
	 * The user lookup runs on a new thread so the provider query stays off the broadcast thread.
	 */
	private void notifyMessage(final Context context, final String jidSender, final String id,final String body,final boolean isOffline){
		Thread notifyMessageReceived = new Thread(new Runnable(){

			@Override
			public void run() {
				String displayNameTmp ="";
				String unitNameTmp ="";
				String titleNameTmp ="";
				String whereClause = "jabberId= ? ";
				Cursor c = null;
				// If the query throws or finds no row, the names stay empty; any exception is
				// logged and the notification still goes out.
				try{
					c = context.getContentResolver().query(SytetixColumns.UsersColumns.CONTENT_URI, 
							new String[]{"displayName","unit","title"}, 
							whereClause, 
							new String[]{jidSender}, 
							null);
					if(c.moveToFirst()){

						displayNameTmp =c.getString(c.getColumnIndex("displayName"));
						unitNameTmp =c.getString(c.getColumnIndex("unit"));
						titleNameTmp =c.getString(c.getColumnIndex("title"));
					}
				}catch(Exception e){
					Logger.exception(SOURCE, e);
				}finally{
					DbUtilHelper.closeCursor(c);
				}
				// An unknown sender, or one with an empty display name, is shown by its jid.
				if(TextUtils.isEmpty(displayNameTmp)){
					displayNameTmp = jidSender;
				}
				SytetixNotificationManager.getInstance().notifyMessageReceived(titleNameTmp, unitNameTmp,displayNameTmp, jidSender, id,isOffline,body);
			}

		});
		notifyMessageReceived.start();

	}

	/**
	 * A listener stays registered until removeMessageListener is called; adding it twice gives two
	 * callbacks per message.
	 */
	public static void addMessageListener(MessageReceivedListener listener){
		listeners.add(listener);
	}

	public static void removeMessageListener(MessageReceivedListener listener){
		listeners.remove(listener);
	}
}
