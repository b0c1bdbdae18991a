/*
 * Turns one incoming XMPP message stanza into local database changes and app-wide broadcasts. The
 * caller sets the sender with setFrom and then calls handle, which walks the stanza's child
 * elements to collect flags and values. After the walk, handle picks one path: a new chat message
 * (with /me and /ping handling), a read or delivery receipt applied to a stored message, a
 * chat-state change, a server system message, or an error. The database helpers open and close
 * their own connections and notify content observers. Every path that changes something ends in
 * one or more broadcastMessage intents.
 */
package com.sytetix.service.communication.xmpp.handlers;

import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Base64;

import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XmppMalformedException;
import com.sytetix.library.SytetixLibraryConstants;
import com.sytetix.library.beans.DecryptedMessage;
import com.sytetix.library.beans.SytetixMessage;
import com.sytetix.library.beans.SytetixUser;
import com.sytetix.library.crypto.CryptoHelper;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.SytetixService;
import com.sytetix.service.communication.UICommunicationEngine;
import com.sytetix.service.communication.framework.rest.manager.RestCommunicationManager;
import com.sytetix.service.communication.framework.util.DateUtils;
import com.sytetix.service.communication.xmpp.request.RequestFactory;
import com.sytetix.service.communication.xmpp.request.SytetixSubscribe;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixMessagesDb;
import com.sytetix.service.newpersistence.SytetixUsersDb;
import com.sytetix.service.utils.DBUtils;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MessageHandler extends AbstractXmppHandler {
	private static final String SOURCE = MessageHandler.class.getSimpleName();
	// Prefix of a status message; replaced by the sender's display name.
	private static final String ME_STATUS_COMMAND = "/me";
	// Prefix of a ping message; the rest of its content is echoed back to the sender.
	private static final String PING_MSG_COMMAND = "/ping";
	
	/**
	 * Receives server-originated stanzas that carry a directory element or have no subject; its
	 * rest manager and account are wired in setRestManager.
	 */
	private DynamicUpdatesHandler updateHandler = new DynamicUpdatesHandler();	
	/**
	 * Sender JID for the current stanza. handle rewrites it to the bare, lowercased form, and
	 * every helper compares stored communicators against this field rather than a parameter, so it
	 * must be set before each handle call.
	 */
	private String from;
	/**
	 * Unit of the signed-in user, used by checkForUserInDB to decide on auto-subscription; if
	 * never set, equalsIgnoreCase(null) is false, so the unit test always passes.
	 */
	private String loggedInUsersUnit;
	
	public void setFrom(String from) {
		this.from = from;
	}	
	
	/**
	 * Needs a space after the prefix: "/me waves" matches, "/meow" does not.
	 */
	private boolean checkMessageForMECommand(SytetixMessage message) {
		return message.getContent().startsWith(ME_STATUS_COMMAND + " ");
	}
	
	/**
	 * No separator is required, so both "/ping hello" and "/pingtest" match.
	 */
	private boolean checkMessageForPingCommand(SytetixMessage message){
		return message.getContent().startsWith(PING_MSG_COMMAND);
	}

	/**
	 * Create a message to reply to the ping command
	 */
	SytetixMessage createCommandReplyMessage(SytetixMessage prevMessage, boolean isOffline){
		// The reply takes the thread and metadata of the incoming message and reuses its content,
		// which the caller has already stripped of the ping prefix; its id and uuid are the
		// current millisecond time.
		SytetixMessage commandReply = new SytetixMessage();
		Date localCurrentDate = new Date();
		localCurrentDate.setTime(System.currentTimeMillis());
		
		commandReply = new SytetixMessage();
		commandReply.setOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_SENT);
		long replyMessageID = System.currentTimeMillis();
		commandReply.setId(replyMessageID);
       	commandReply.setChatThreadId(prevMessage.getChatThreadId());
       	commandReply.setMessageTimeStamp(localCurrentDate);
       	// The delayed flag mirrors whether the triggering message arrived from offline storage (1)
       	// or live (0).
       	commandReply.setDelayed(isOffline ? 1 : 0);
       	commandReply.setUuid( String.valueOf(System.currentTimeMillis()));
       	commandReply.setContent(prevMessage.getContent());
       	commandReply.setMetadata(prevMessage.getMetadata());
       	return commandReply;
	}	

	/**
	 * Classification depends on the order of child elements: a delay before the body cannot retime
	 * the message, and a receipts-namespace received after a read still counts as a delivery
	 * receipt. After the walk, a read receipt wins over a delivery receipt, and either replaces
	 * the message variable.
	 */
	@Override
	public void handle(Stanza stanza) {
		
		try {
			NodeList childrenNodes = stanza.getDocumentNode().getChildNodes();
			int size = childrenNodes.getLength();
			// Strips the resource: "user1@host/phone" becomes "user1@host"; lowercasing happens
			// only when a resource was present.
			if (from.indexOf("/") != - 1){
				from = from.substring(0, from.indexOf("/")).toLowerCase();
			}

			String type = stanza.getAttributeValue("type");
			String id = stanza.getAttributeValue("id");
			String idMessage = "";
			String body = "";
			String metadata = "";
			String subject = null;
			boolean hasDirectory = false;
			// Default timestamp; replaced by the delay stamp when one follows the body.
			Date date = SytetixService.getDeviceCurrentDate();
			boolean isOffline = false;
			SytetixMessage message = null;
			SytetixMessage messageChatState = null;
			SytetixMessage commandReply = null;
			
			boolean newMessage = false;
			boolean deliveryReceipt = false;
			boolean readReceipt = false;
			boolean chatStateReceived = false;
			String readReceiptTime = "";
			boolean messageFromServer = false;
			
			//A reply to a ping command has been sent back
			boolean isReplySent = false;
					
			// A sender equal to the account's domain marks a server message, whose body is not
			// treated as a chat message.
			if (from != null && from.equalsIgnoreCase(getXmppAccount().getDomain())){
				//message from XMPP server - i.e.: System message
				messageFromServer = true;
			}

			if("error".equalsIgnoreCase(type) ){
				Logger.debug(SOURCE, stanza.getXml());
				// Error stanzas skip the whole child walk and broadcast only through
				// handleErrorMessage.
				handleErrorMessage(childrenNodes, id, from);
			}else {
				for (int i = 0; i < size; i++) {
					String childElement = childrenNodes.item(i).getLocalName();
					// Text and whitespace nodes have no local name and are skipped.
					if (childElement == null)
						continue;
					if( childElement.equalsIgnoreCase("body") && ! messageFromServer) {
						idMessage = id;
						body = childrenNodes.item(i).getTextContent();
						// processBodyElement returns null for a duplicate already stored from this
						// sender, so newMessage stays false and nothing is stored again.
						message = processBodyElement(idMessage, date);
						if (message != null){
							newMessage = true;
						}
					}else if(childElement.equalsIgnoreCase("body")){
						body = childrenNodes.item(i).getTextContent();
					}else if( childElement.equalsIgnoreCase("metadata") ) {
						Node payload = childrenNodes.item(i).getAttributes().getNamedItem("payload");
						if ( payload != null ) {
							String base64Metadata = payload.getNodeValue();
							// The payload attribute holds Base64 text; the decoded bytes are read
							// as UTF-8 into metadata.
							byte[] data = Base64.decode(base64Metadata, Base64.DEFAULT);
							try {
								metadata = new String(data,"UTF-8");
							} catch (UnsupportedEncodingException e) {
								Logger.exception(SOURCE, e);
							}
						}
					}else if(childElement.equalsIgnoreCase("received")) {
						idMessage = childrenNodes.item(i).getAttributes().getNamedItem("id").getNodeValue();
						if(childrenNodes.item(i).getAttributes().getNamedItem("xmlns").getNodeValue()
								.equalsIgnoreCase("urn:xmpp:receipts")) {
							// With the receipts namespace, a read element seen earlier in the same
							// stanza suppresses the delivery flag; any other namespace always sets
							// it.
							if (! readReceipt){	//read receipt takes precedence over status update message
								deliveryReceipt = true;
							}
						}else{
							deliveryReceipt = true;
						}
					}else if(childElement.equalsIgnoreCase("request")){
						// Uses the body collected so far, so a request element placed before the
						// body submits an empty string.
						requestManager.submitRequest(RequestFactory.getMessageRequest(body, null, from, id, 2, false));
					}else if(childElement.equalsIgnoreCase("delay")){
						if("Offline Storage".equalsIgnoreCase(childrenNodes.item(i).getTextContent())) {
							isOffline = true;
						}
						// Only a delay after a body can retime a new message; an earlier delay
						// only sets the offline flag.
						if (newMessage) {
							Date d = DateUtils.generateDateFromUTCString(
									childrenNodes.item(i).getAttributes().getNamedItem("stamp").getNodeValue());
							// The server stamp is shifted by the service's time difference, e.g.
							// stamp 12:00:10 with a difference of 10000 ms gives 12:00:00.
							date = new Date(d.getTime() - SytetixService.getTimeDifference()) ;
							message.setMessageTimeStamp(date);
						}
					}else if(childElement.equalsIgnoreCase("directory")){
						//Linker message
						hasDirectory = true;
					}else if (childElement.equalsIgnoreCase("subject")){
						//system message
						subject = childrenNodes.item(i).getTextContent();
					}else if(childElement.equalsIgnoreCase("read")){
						readReceipt = true;
						readReceiptTime = childrenNodes.item(i).getAttributes().getNamedItem("time").getNodeValue();
					}else if(childElement.equalsIgnoreCase(SytetixMessage.ChatState.ACTIVE.toString()) 
							|| childElement.equalsIgnoreCase(SytetixMessage.ChatState.COMPOSING.toString())
							|| childElement.equalsIgnoreCase(SytetixMessage.ChatState.PAUSED.toString())){
						chatStateReceived = true;
						// The element name picks the ChatState constant, so "composing" maps to
						// COMPOSING.
						messageChatState = processChatStateElement(childElement);
					}
				}
				if(readReceipt){
					// Precedence: read first, else delivery. Both look up the stored message by
					// the id from the received element, and both return null when it is not
					// stored.
					message = processReadReceiptElement(readReceiptTime, idMessage);
					Logger.trace(SOURCE,stanza.getXml());
				}else if (deliveryReceipt) {
					Logger.trace(SOURCE,stanza.getXml());
					message = processReceivedElement(idMessage);
				}
				if (newMessage) {
					//save message
					message.setChatThreadId(message.getCommunicator());
					message.setEncryptionState(2);
					message.setContent(body);
					if (checkMessageForMECommand(message)){
						message.setOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED);
						// replace substitutes every "/me" in the body with the sender's display
						// name, or with the bare JID if the user is unknown.
						body = body.replace(ME_STATUS_COMMAND, getSenderNameFromDB(from));
						message.setContent( body );
					}else if (checkMessageForPingCommand(message)){
						// Everything after the prefix is echoed back: "/ping hello" yields "
						// hello", including the leading space.
						StringBuffer replyMessage = new StringBuffer(message.getContent().substring(PING_MSG_COMMAND.length()));
						Date localCurrentDate = new Date();
						
						localCurrentDate.setTime(System.currentTimeMillis());
						//Strip the command prefix from the content
						message.setContent(replyMessage.toString());
						//Need to send the message before it gets updated in the db 
						try {
							// The reply goes out before storeMessage runs, and isReplySent is set
							// only if sendMessage did not throw, which gates the extra broadcast
							// below.
							commandReply = createCommandReplyMessage(message, isOffline);
							UICommunicationEngine.getInstance().sendMessage(replyMessage.toString(), from, 
									commandReply.getUuid(),
									message.getChatThreadId(), 
									localCurrentDate.getTime());
							isReplySent = true;
						} catch (RemoteException e) {
							Logger.exception(SOURCE, e);
						}
					}
					message.setMetadata(metadata);
					storeMessage(message);				
				}
				// Server messages that carry no delivery receipt either go to the dynamic-updates
				// handler (directory present or no subject) or become a stored system message;
				// both early returns skip every broadcast.
				if ( !deliveryReceipt && messageFromServer ) {
					if (hasDirectory || subject == null) {
						updateHandler.handle(stanza);
						return;
					}else {
						if ("".equalsIgnoreCase(body)){
							return;
						} else {
							// A system message gets a fresh millisecond id and the fixed thread
							// and communicator "System Message", so all such messages share one
							// thread.
							idMessage = String.valueOf(System.currentTimeMillis());
							message = new SytetixMessage();
							message.setOutbound(SytetixLibraryConstants.OUTBOUND_SYSTEM_MESSAGE_RECEIVED);	//system message
							message.setRead(1);
							message.setUuid(idMessage);
							message.setMessageTimeStamp(new Date(System.currentTimeMillis()));
							message.setCommunicator("System Message");
							message.setSender(from);
							message.setChatThreadId("System Message");
							message.setEncryptionState(2);
							message.setDelayed(isOffline ? 1 : 0);
							message.setContent(body);
							message.setMetadata(metadata);
							storeMessage(message);
							newMessage = true;
						}
					}
				}
				String loggerInfo = null;
				if (message != null) {
					loggerInfo = "[!!text] received from " + message.getSender()
							+ " uuid " + message.getUuid() + " time " + message.getMessageTimeStamp();
				}
			
				if ( newMessage || deliveryReceipt || readReceipt || chatStateReceived) {
					// Epoch zero stays as the read time when no message was resolved, e.g. a
					// stanza carrying only a chat state.
					Date dateReadReceipt = new Date(0l);
					if (message != null) {
						dateReadReceipt = message.getReadTimeStamp();
						if (readReceipt) {
							loggerInfo = "Received Message " + message.getUuid() + " READ receipt timestamp "
									+ dateReadReceipt;
						}else if(deliveryReceipt){
							if (message.getOutbound() == SytetixLibraryConstants.OUTBOUND_CHAT_SERVER_RECEIVED)
								loggerInfo = "Received Message " + message.getUuid() + " SERVER receipt timestamp "
										+ dateReadReceipt;
							else
								loggerInfo = "Received Message " + message.getUuid() + " DELIVERY receipt timestamp "
										+ dateReadReceipt;
						}
					}
					
					if ( messageChatState != null){
						// The chat-state broadcast sends outbound -1 whenever message is null,
						// which is the usual case for a state-only stanza.
						broadcastMessage(from, type, idMessage, body, isOffline,
								date.getTime(), dateReadReceipt.getTime(), deliveryReceipt, readReceipt,
								 message == null ? -1:messageChatState.getOutbound(), 
								 messageChatState.getState(), message == null ? "" : message.getCommunicator(), null);
					}
					
					if ( message != null ) {
						broadcastMessage(from, type, idMessage, body, isOffline,
								date.getTime(), dateReadReceipt.getTime(), deliveryReceipt, readReceipt,
								 message.getOutbound(), message.getState(), message.getCommunicator(), message.getMetadata());
						if (isReplySent){
							broadcastMessage(from, type, commandReply.getUuid(), commandReply.getContent(), isOffline,
									date.getTime(), dateReadReceipt.getTime(), false, false,
									 commandReply.getOutbound(), null, commandReply.getCommunicator(), commandReply.getMetadata());
						}
					}
				}
				if (loggerInfo != null) {
					Logger.debug(SOURCE, loggerInfo);
				}
			}
		} catch (XmppMalformedException e) {
			Logger.exception(SOURCE, e);
		}

	}

	/**
	 * Builds an unsaved message that only carries the typing state; checkForUserInDB may start a
	 * user fetch or subscription as a side effect.
	 */
	private SytetixMessage processChatStateElement(String childElement) {
		SytetixMessage message = new SytetixMessage();
		message.setUuid(String.valueOf(System.currentTimeMillis()));
		message.setOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_RECEIVED);
		message.setCommunicator(from);
		message.setState(SytetixMessage.ChatState.valueOf(childElement.toUpperCase()));
		checkForUserInDB(from);
		message.setSender(from);
		return message;
	}

	private SytetixMessage processReadReceiptElement(String timeStamp, String idMessage) {
		SytetixMessagesDb dbMessages = null;
		Cursor messageCursor = null;
		try {
			dbMessages = SytetixMessagesDb.getInstance(SytetixService.getContext()).open();
			SytetixMessage sytetixMessage;
			try {
				messageCursor = dbMessages.getMessage(idMessage);
				// An unknown id returns null, and the finally blocks still close the cursor and
				// the database.
				if(messageCursor.getCount() <= 0) {
					return null;
				}
				messageCursor.moveToFirst();
				sytetixMessage = DBUtils.readSytetixMessage(messageCursor);
			}finally {
				DbUtilHelper.closeCursor(messageCursor);
			}
			Date date = DateUtils.generateDateFromUTCString(timeStamp);
			sytetixMessage.setReadTimeStamp(date);
			// The outbound state changes to read-receipt-received only when the stored message's
			// communicator is this sender; otherwise only the read time is stored.
			if(sytetixMessage.getCommunicator().equalsIgnoreCase(from)){
				//if communicator (the other side) already read the message 
				//before the server delivery status update, then opt for the latter
				sytetixMessage.setOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_READ_RECEIPT_RECEIVED);
				dbMessages.updateReadTimeStampAndOutbound(date, SytetixLibraryConstants.OUTBOUND_CHAT_READ_RECEIPT_RECEIVED, idMessage);
			}else{
				dbMessages.updateReadTimeStamp(date, idMessage);
			}
			// Notifying the messages URI makes content observers reload the changed row.
			SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.UserMessageColumns.CONTENT_URI,null);
			return sytetixMessage;
		}finally {
			DbUtilHelper.closeDb(dbMessages);
		}
	}

	/**
	 * Reads the type attribute of the error child and looks for a service-unavailable element
	 * inside it. Only cancel with service-unavailable, or any wait, causes a broadcast; other
	 * error types are dropped.
	 */
	private void handleErrorMessage(NodeList childs, String idMessage, String from) {
		int size = childs.getLength();
		String errorType = "";
		boolean serviceIsUnavailable = false;
		for (int i = 0; i < size; i++) {
			String childElement  = childs.item(i).getLocalName();
			if("error".equalsIgnoreCase(childElement)) {
				 errorType  = childs.item(i).getAttributes().getNamedItem("type").getNodeValue();
				 NodeList secondsChilds = childs.item(i).getChildNodes();
				 for (int j = 0; j < secondsChilds.getLength(); j++) {
					 if("service-unavailable".equalsIgnoreCase(secondsChilds.item(j).getLocalName())) {
						 serviceIsUnavailable = true;
					 }
				}
			}
		}
		if (serviceIsUnavailable && "cancel".equalsIgnoreCase(errorType)) {
			processErrorCancelElement(idMessage);
			// Sent as offline with a delivery receipt and outbound 1, after
			// processErrorCancelElement has possibly downgraded the stored message.
			broadcastMessage(from, "error", idMessage, "", true, 0, 0, true, false, 1, null, "", null);
		}else if("wait".equalsIgnoreCase(errorType)) {
			broadcastMessage(from, "wait", idMessage, "", true, 0, 0, false, false, 1, null, "", null);
		}
		
	}

	/**
	 * Packs all values into one intent. Null metadata becomes an empty string, the chat state is
	 * added only when present, and encryptionState is always 1.
	 */
	private void broadcastMessage(String from, String type, String idMessage, String body,
			boolean isOffline, long time, long readReceiptTime, boolean deliveryReceipt, boolean readReceipt,
			int outBoundType, SytetixMessage.ChatState state, String comunicator, String metadata) {
		Intent intent = new Intent("com.sytetix.library.newMessageReceived");
		intent.putExtra("com.sytetix.library.extraType", type);
		intent.putExtra("com.sytetix.library.extraFrom", from);
		intent.putExtra("com.sytetix.library.id", idMessage);
		intent.putExtra("com.sytetix.library.extraBody", body);
		intent.putExtra("com.sytetix.library.messageOffline", isOffline);
		intent.putExtra("com.sytetix.library.extraTimeStamp", time);
		intent.putExtra("com.sytetix.library.extraReadReceiptTimeStamp", readReceiptTime);
		intent.putExtra("com.sytetix.library.communicator", comunicator);
		intent.putExtra("com.sytetix.library.extraOutboundType", outBoundType);
		intent.putExtra("com.sytetix.library.messageMetadata", metadata == null ? "": metadata);
		intent.putExtra("com.sytetix.library.deliveryReceipt", deliveryReceipt);
		intent.putExtra("com.sytetix.library.deliveryReadReceipt", readReceipt);
		intent.putExtra("com.sytetix.library.encryptionState", 1);
		if(state != null)
			intent.putExtra("com.sytetix.library.chatState", state.toString());
		// FLAG_INCLUDE_STOPPED_PACKAGES also reaches apps in the stopped state; the permission
		// argument limits delivery to receivers that hold it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		SytetixService.getContext().sendBroadcast(intent, "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
	}

	/**
	 * Updates a stored message on a received element: delivery-received when the receipt comes
	 * from the message's communicator, server-received otherwise.
	 */
	private SytetixMessage processReceivedElement(String idMessage) {
		SytetixMessagesDb dbMessages = null;
		Cursor messageCursor = null;
		try {
			dbMessages = SytetixMessagesDb.getInstance(SytetixService.getContext()).open();
			SytetixMessage sytetixMessage;
			try {
				messageCursor = dbMessages.getMessage(idMessage);
				if(messageCursor.getCount() <= 0) {
					return null;
				}
				messageCursor.moveToFirst();
				sytetixMessage = DBUtils.readSytetixMessage(messageCursor);
			}finally {
				DbUtilHelper.closeCursor(messageCursor);
			}
			int outbound = -1;
			if (sytetixMessage.getCommunicator().equalsIgnoreCase(from)){
				outbound = SytetixLibraryConstants.OUTBOUND_CHAT_DELIVERY_RECEIVED;
			}else if(!sytetixMessage.getCommunicator().equalsIgnoreCase(from)){
				outbound = SytetixLibraryConstants.OUTBOUND_CHAT_SERVER_RECEIVED;
			}
			// The receipt time is the device clock corrected by the service time difference, e.g.
			// a difference of 5000 ms stores a time 5 s earlier.
			Date date = new Date(System.currentTimeMillis() - SytetixService.getTimeDifference());
			if (outbound != -1){
				sytetixMessage.setOutbound(outbound);
				dbMessages.updateReadTimeStampAndOutbound(date, outbound, idMessage);
			}else {
				dbMessages.updateReadTimeStamp(date, idMessage);
			}
			sytetixMessage.setReadTimeStamp(date);
			SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.UserMessageColumns.CONTENT_URI,null);
			return sytetixMessage;
		}finally {
			DbUtilHelper.closeDb(dbMessages);
		}
	}

	private SytetixMessage processBodyElement(String idMessage, Date date) {
		SytetixMessage receivedMessage = null;
		SytetixMessage message = null;
		SytetixMessagesDb dbMessages = null;
		Cursor messageCursor = null;
		try {
			dbMessages = SytetixMessagesDb.getInstance(SytetixService.getContext()).open();
			messageCursor = dbMessages.getMessage(idMessage);
			// A missing cursor or empty result leaves receivedMessage null, so the body counts as
			// new.
			if (messageCursor != null && messageCursor.getCount() > 0){
				messageCursor.moveToFirst();
				receivedMessage = DBUtils.readSytetixMessage(messageCursor);
			}
			// already stored from this sender: not a new message
			if (receivedMessage != null && receivedMessage.getSender().equals(from)){
				return null;
			}
		}finally {
			DbUtilHelper.closeCursor(messageCursor);
			DbUtilHelper.closeDb(dbMessages);
		}
		message = new SytetixMessage();
		message.setOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_RECEIVED);
		// Incoming messages are stored with the read flag set to 1.
		message.setRead(1);
		message.setUuid(idMessage);
		message.setMessageTimeStamp(date);
		message.setCommunicator(from);
		checkForUserInDB(from);
		message.setSender(from);
		return message;
	}

	/**
	 * Makes sure the sender is known locally. An unknown user triggers a REST lookup; a known user
	 * who is not a favourite, is in another unit and is not yet subscribed triggers a
	 * subscription.
	 */
	private void checkForUserInDB(String from) {
		SytetixUsersDb db = null;
		Cursor cursor = null;
		try {
			db = SytetixUsersDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
			cursor = db.getUsers(from);
			SytetixUser user = null;
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				user = DBUtils.readSytetixUser(cursor);
			}
			if (user == null) {
				processUnsubscribedUser(from);
			}else if(user.getIsFavorite()==0 && !user.getUnit().equalsIgnoreCase(loggedInUsersUnit) 
					&& user.getSubscribed() == 0){
				subscribeUser(from);
			}
		} finally {
			DbUtilHelper.closeCursor(cursor);
			DbUtilHelper.closeDb(db);
		}

	}

	/**
	 * Falls back to the JID itself when no user row exists.
	 */
	private String getSenderNameFromDB(String from) {
		SytetixUsersDb db = null;
		Cursor cursor = null;
		String retValue = from;
		try {
			db = SytetixUsersDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
			cursor = db.getUsers(from);
			SytetixUser user = null;
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				user = DBUtils.readSytetixUser(cursor);
			}
			if (user != null){
				retValue = user.getDisplayName();
			}
		} finally {
			DbUtilHelper.closeCursor(cursor);
			DbUtilHelper.closeDb(db);
		}
		return retValue;

	}
	/**
	 * Downgrades a stored message to server-received, but only when its communicator is the sender
	 * of the error.
	 */
	private void processErrorCancelElement(String idMessage) {
		SytetixMessagesDb dbMessages = null;
		Cursor messageCursor = null;
		try {
			dbMessages = SytetixMessagesDb.getInstance(SytetixService.getContext()).open();
			messageCursor = dbMessages.getMessage(idMessage);
			if (messageCursor.getCount() <= 0){
				return;
			}else {
				messageCursor.moveToFirst();
				SytetixMessage receivedMessage = DBUtils.readSytetixMessage(messageCursor);
				if (receivedMessage.getCommunicator().equalsIgnoreCase(from)) {
					receivedMessage.setOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_SERVER_RECEIVED);
					dbMessages.updateOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_SERVER_RECEIVED, idMessage);
					SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.UserMessageColumns.CONTENT_URI,null);

				}
			}
		}finally {
			DbUtilHelper.closeCursor(messageCursor);
			DbUtilHelper.closeDb(dbMessages);
		}
	}

	/**
	 * The callback ignores its arguments and sets the subscribed flag for the captured jabberId;
	 * observers of the users URI are notified only if a row was updated.
	 */
	private void subscribeUser(String jabberId) {
		restManager.subscribeToUser(jabberId, true, new SytetixSubscribe.SubscribeListener() {
			
			@Override
			public void onUserSubscribed(String jid, boolean subscribed) {
				SytetixUsersDb db = null;
				try{
					db = SytetixUsersDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
					boolean updated = db.updateUserSubscribed(1, jabberId);
					if (updated){
						SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.UsersColumns.CONTENT_URI,null);
					}
				}finally {
					DbUtilHelper.closeDb(db);
				}
			}
		});
	}
	
	/**
	 * The JID must contain '@'; "user1@host" is looked up as "user1".
	 */
	private void processUnsubscribedUser(String from){
		//fetch the details of a user not yet in the local database
		String username = from.substring(0,from.indexOf("@"));
		restManager.retrieveUserDetail(username);
	}

	public String getLoggedInUsersUnit() {
		return loggedInUsersUnit;
	}

	public void setLoggedInUsersUnit(String loggedInUsersUnit) {
		this.loggedInUsersUnit = loggedInUsersUnit;
	}
	
	/**
	 * The delegate receives the xmppAccount value the field holds at this moment, so the account
	 * should be set before the rest manager.
	 */
	@Override
	public void setRestManager(RestCommunicationManager restManager) {
		
		updateHandler.setRestManager(restManager);
		updateHandler.setXmppAccount(xmppAccount);
		super.setRestManager(restManager);
	}
	
	/**
	 * Inserts the row first, then queues the packed plaintext fields with the encryption manager
	 * under the message uuid, then notifies observers of the messages URI.
	 */
	public void storeMessage(SytetixMessage message){
		SytetixMessagesDb dbMessages = null;
		try {
			dbMessages = SytetixMessagesDb.getInstance(SytetixService.getContext()).open();
			dbMessages.add(message);
			HashMap<String, String> decryptedMap = CryptoHelper.packDecryptedMessage(message);
			SytetixService.sInstance.getEncryptionManager().addObjectForEncryption(
					new DecryptedMessage(message.getUuid(), decryptedMap));
			SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.UserMessageColumns.CONTENT_URI,null);
		}finally {
			DbUtilHelper.closeDb(dbMessages);
		}
	}

}
