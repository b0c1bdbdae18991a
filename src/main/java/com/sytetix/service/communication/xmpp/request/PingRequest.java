/*
 * Sends an XMPP ping iq to the account's server domain and waits for its answer with a one-shot 30
 * second timer. The resolver calls prepareRequest to build the stanza, then calls initAckTimer
 * just before sending. On any reply, handleResponse sets answered and cancels the timer. If the
 * timer fires first, onAnswerTimeout reports the disconnect, but only when the connection captured
 * at timer start is still the current one in the resolver's state. The fields answered and
 * answerTimer are shared between the resolver's threads and the timer thread, so they are read and
 * written under the object's lock.
 */
package com.sytetix.service.communication.xmpp.request;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.connection.AccountConnection;
import com.googlecode.tellenix.connection.Connection;
import com.sytetix.library.events.SytetixEventUIFlow;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.communication.xmpp.XMPPRequestResolver;
import com.sytetix.service.communication.xmpp.listeners.XmppDisconnectListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * XMPP ping (urn:xmpp:ping) to the server, sent after each keep-alive. Any answer, a result or an
 * error, shows the stream is alive. When none arrives in time on the connection the ping went out
 * on, the disconnect listener is told the connection is lost (20001, with reconnect).
 */
public class PingRequest extends XMPPRequest {

    private static final String SOURCE = PingRequest.class.getSimpleName();

    /**
     * How long after initAckTimer the answer may come: a ping sent at 0 ms with no reply by 30000
     * ms counts as unanswered.
     */
    private static final long ANSWER_TIMEOUT_MILLIS = 30000L;

    private final String id;
    private final XmppDisconnectListener disconnectListener;
    private Timer answerTimer;
    private boolean answered;

    /**
     * @param id                 the stanza id
     * @param disconnectListener told when no answer comes
     */
    public PingRequest(String id, XmppDisconnectListener disconnectListener) {
        super(ApplicationEvents.PING_XMPP_REQUEST);
        this.id = id;
        this.disconnectListener = disconnectListener;
        // The resolver's current account connection state, read once here. prepareRequest takes
        // the server domain from it, and the timeout compares its connection against the pinged
        // one.
        this.state = XMPPRequestResolver.getInstance().getState();
    }

    @Override
    public void prepareRequest() {
        List<Attribute> attributes = new ArrayList<Attribute>(3);
        attributes.add(new Attribute("type", null, "get"));
        attributes.add(new Attribute("id", null, id));
        // Addressed to the bare server domain, so the server itself answers rather than a contact.
        attributes.add(new Attribute("to", null, state.getAccount().getDomain()));
        stanza = new Stanza("iq", "", "", "<iq><ping xmlns=\"urn:xmpp:ping\"/></iq>", attributes);
        Logger.debug(SOURCE, "prepareRequest " + stanza.getXml());
    }

    /**
     * Starts waiting for the answer; the resolver calls it just before sending.
     */
    @Override
    public synchronized void initAckTimer() {
        // Captured now, before the timer starts, so a timeout can tell whether the connection was
        // replaced in between.
        final Connection pingedConnection = state.getConnection();
        // A second call restarts the wait: the earlier timer is cancelled so only one timeout can
        // fire for this ping.
        if (answerTimer != null) {
            answerTimer.cancel();
        }
        // A daemon timer thread, so a pending wait never keeps the process alive.
        answerTimer = new Timer(SOURCE, true);
        answerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onAnswerTimeout(pingedConnection);
            }
        }, ANSWER_TIMEOUT_MILLIS);
    }

    @Override
    public synchronized void handleResponse(Stanza stanza, AccountConnection state) {
        Logger.debug(SOURCE, "handleResponse " + stanza.getAttributeValue("type") + " for ping " + id);
        // Any type counts, result or error, since either proves the stream carries traffic.
        // Setting answered also covers a timer task that has already begun running.
        answered = true;
        if (answerTimer != null) {
            answerTimer.cancel();
            answerTimer = null;
        }
    }

    private void onAnswerTimeout(Connection pingedConnection) {
        synchronized (this) {
            // Cleared under the lock so a later handleResponse finds no timer to cancel. The
            // disconnect itself is reported outside the lock, after answered has been read.
            answerTimer = null;
            if (answered) {
                return;
            }
        }
        // A ping sent with no connection, or on a connection that was closed or replaced since,
        // says nothing about the current one.
        if (pingedConnection == null || pingedConnection != state.getConnection()) {
            Logger.debug(SOURCE, "No answer to ping " + id + " on a connection no longer in use");
            return;
        }
        Logger.error(SOURCE, "No answer to ping " + id + " in " + ANSWER_TIMEOUT_MILLIS + " ms, disconnecting");
        disconnectListener.onDisconnected(true, false, SytetixEventUIFlow.USER_DISCONNECTED);
    }
}
