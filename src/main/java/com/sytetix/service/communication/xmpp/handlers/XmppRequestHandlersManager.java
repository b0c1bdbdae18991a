/*
 * Dispatches incoming XMPP stanzas to one handler per kind, each created on first use and reused
 * after that. Every call goes through prepareHandler, which hands the current account and REST
 * manager to the handler again, so setXmppAccount and setRestManager must run before stanzas
 * arrive or handlers receive null. The two presence clear methods act only if a presence handler
 * already exists, so they never create one along with its worker thread.
 */
package com.sytetix.service.communication.xmpp.handlers;

import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XmppAccount;
import com.sytetix.service.communication.framework.rest.manager.RestCommunicationManager;

/**
 * Manager that controls the xmpp request handlers
 *
 */
public class XmppRequestHandlersManager {

    /**
     * Selects which handler class prepareHandler builds.
     */
    private enum HandlerType {

        ALARM, MISSED_CALLS, PRESENCE, MESSAGE, INCOMING_CALL,
    }
    private AlarmHandler alarmHandler = null;
    private MissedCallsHandler missedCallsHandler = null;
    private PresenceHandler presenceHandler = null;
    private MessageHandler messageHandler = null;
    private IncomingCallHandler incomingCallHandler = null;
    
    private XmppAccount xmppAccount;
    private RestCommunicationManager restManager;


    public void handleAlarms(Stanza stanza) {
        alarmHandler = (AlarmHandler) prepareHandler(alarmHandler, HandlerType.ALARM);
        alarmHandler.handle(stanza);
    }

    public void handleMissedCalls(Stanza stanza) {
        missedCallsHandler = (MissedCallsHandler) prepareHandler(missedCallsHandler, HandlerType.MISSED_CALLS);
        missedCallsHandler.handle(stanza);
    }

    /**
     * Sender and unit are set on the shared message handler before each handle call and stay set
     * until the next message.
     */
    public void handleMessage(Stanza stanza, String from, String loggedInUsersUnit) {
        messageHandler = (MessageHandler) prepareHandler(messageHandler, HandlerType.MESSAGE);
        messageHandler.setFrom(from);
        messageHandler.setLoggedInUsersUnit(loggedInUsersUnit);
        messageHandler.handle(stanza);
    }
    
    public void handleIncomingCall(Stanza stanza) {
        incomingCallHandler = (IncomingCallHandler) prepareHandler(incomingCallHandler, HandlerType.INCOMING_CALL);
        incomingCallHandler.handle(stanza);
    }
    /**
     * fullJid is unused; the presence handler reads the sender from the stanza and queues it for
     * its worker.
     */
    public void  handlePresence(Stanza stanza, String fullJid) {
        presenceHandler = (PresenceHandler) prepareHandler(presenceHandler, HandlerType.PRESENCE);
        presenceHandler.handle(stanza);
    } 
    
    /**
     * Creates the presence handler if needed, so calling this before any presence only finds an
     * empty buffer.
     */
    public void updatePresenceReceivedBeforeRoster(){
        presenceHandler = (PresenceHandler) prepareHandler(presenceHandler, HandlerType.PRESENCE);
        presenceHandler.updatePresenceReceivedBeforeRoster();
    }

    public void clearPresenceQueues() {
        if (presenceHandler != null) {
            presenceHandler.clearQueues();
        }
    }
    
    public void clearUnknownVerificationQueues() {
        if (presenceHandler != null) {
            presenceHandler.clearUnknownVerificationQueues();
        }
    }
    
    /**
     * Builds a handler only when the given one is null; the switch covers every HandlerType.
     * Account and REST manager are set on each call, so a later setXmppAccount reaches existing
     * handlers on their next use.
     */
    private AbstractXmppHandler prepareHandler(AbstractXmppHandler handler, HandlerType type) {
        if (handler == null) {
            switch (type) {
                case ALARM:
                    handler = new AlarmHandler();
                    break;
                case MISSED_CALLS:
                    handler = new MissedCallsHandler();
                    break;
                case PRESENCE:
                    handler = new PresenceHandler();
                    break;
                case MESSAGE:
                    handler = new MessageHandler();
                    break;
                case INCOMING_CALL:
                    handler = new IncomingCallHandler();
                    break;
            }
        }
        // Set the necessary components
        handler.setXmppAccount(xmppAccount);
        handler.setRestManager(restManager);
        return handler;
    }
    
    /**
     * Creates the presence handler, and with it its worker thread, if none exists yet.
     */
    public PresenceHandler getPresenceHandler() {
        presenceHandler = (PresenceHandler) prepareHandler(presenceHandler, HandlerType.PRESENCE);
        return presenceHandler;
    }

    public void setXmppAccount(XmppAccount xmppAccount) {
        this.xmppAccount = xmppAccount;
    }

    public RestCommunicationManager getRestManager() {
        return restManager;
    }

    public void setRestManager(RestCommunicationManager restManager) {
        this.restManager = restManager;
    }
    
}
