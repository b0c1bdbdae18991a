/*
 * Runs AccountConnection against a StubServer that is started fresh for each test and stopped
 * afterwards. Recording implementations of StanzaSink and ConnectionStateChangeListener capture
 * what the connection reports. Each test moves the connection to Start, sets the account, then
 * moves to Connecting, which starts the login. Results are awaited through latches and a blocking
 * queue fed from the connection's threads, bounded by TIMEOUT_SECONDS. The three tests cover a
 * successful login with traffic both ways, a refused password, and the StartTLS upgrade.
 */
package com.googlecode.tellenix.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.StanzaSink;
import com.googlecode.tellenix.XMLUtils;
import com.googlecode.tellenix.XmppAccount;
import com.googlecode.tellenix.XmppException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Node;

import server.StubServer;
import server.Xml;
import server.XmppClient;

/**
 * Logs in to the stub server's XMPP part on 127.0.0.1 (SASL PLAIN, bind) through
 * {@link AccountConnection} the way XMPPRequestResolver.performXmppLogin drives it, and exchanges
 * messages with a second user of the stub server.
 */
public class AccountConnectionTest {

	private static final long TIMEOUT_SECONDS = 10;

	private StubServer server;
	private final List<XmppClient> clients = new ArrayList<XmppClient>();
	private AccountConnection accountConnection;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(StubServer.DEFAULT_DATA).start(0, 0, 0);
	}

	@After
	public void stopServer() {
		// Null if a test failed before creating the connection. The client side is disconnected
		// and closed before the server is stopped.
		if (accountConnection != null) {
			accountConnection.disconnect();
		}
		for (XmppClient client : clients) {
			client.close();
		}
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void logsInAndDeliversStanzasBothWays() throws Exception {
		RecordingSink sink = new RecordingSink();
		RecordingListener listener = new RecordingListener();
		accountConnection = new AccountConnection(sink, listener);
		XmppAccount account = account("alice", password("alice"));
		account.setSendByteOrderMark(true);

		// Connecting is the step that starts the login, so the account must already be set when it
		// is entered.
		accountConnection.transition(AccountConnection.State.Start);
		accountConnection.setAccount(account);
		accountConnection.transition(AccountConnection.State.Connecting);

		assertTrue("onConnectionConnected not called",
				listener.connected.await(TIMEOUT_SECONDS, TimeUnit.SECONDS));
		// Zero login failures plus the Start and Connecting flags show that the success path
		// passed through both states before Connected.
		assertEquals(0, listener.loginFailures);
		assertTrue(listener.started);
		assertTrue(listener.connecting);
		assertEquals(AccountConnection.State.Connected,
				accountConnection.getCurrentState());
		Connection connection = accountConnection.getConnection();
		assertNotNull(connection);
		// The bound full JID is the bare JID plus the account's resource "android".
		assertEquals(server.jid("alice") + "/android", connection.getResourceJid());
		// The default server does not offer StartTLS, so the stream stays plain. The third test
		// shows the opposite case.
		assertFalse(connection.isSecure());

		// out: the app's initial presence, then a chat message the server routes to bob
		XmppClient bob = server.connect("bob");
		clients.add(bob);
		// awaitOnline is checked only after this presence is sent, so bob's later message goes to
		// an alice the server already lists as online.
		connection.send(new Stanza("presence", "", connection.getResourceJid(),
				"<presence/>", null));
		assertTrue(server.awaitOnline("alice", TIMEOUT_SECONDS * 1000));
		List<Attribute> attributes = new ArrayList<Attribute>();
		attributes.add(new Attribute("type", null, "chat"));
		attributes.add(new Attribute("id", null, "m-1"));
		attributes.add(new Attribute("to", null, server.jid("bob")));
		// The body is already escaped XML. "&amp;" in the stanza reaches bob as a literal "&",
		// which the assertion on the body text checks.
		connection.send(new Stanza("message", "", connection.getResourceJid(),
				"<message><body>ward 3 &amp; ward 4</body></message>", attributes));
		Xml.El atBob = bob.awaitMessageFrom("alice", TIMEOUT_SECONDS * 1000);
		assertNotNull("bob got no message from alice", atBob);
		assertEquals("ward 3 & ward 4", atBob.child("body").text());
		assertEquals("m-1", atBob.attr("id"));

		// in: bob's message reaches the sink from the reader thread, tagged with the bound JID
		bob.sendMessage("alice", "on my way");
		// Stanzas queued before bob's message, such as presence, are skipped. awaitMessageFrom
		// accepts only messages whose "from" starts with the bare JID followed by "/".
		Stanza fromBob = sink.awaitMessageFrom(server.jid("bob"));
		assertNotNull("no message from bob reached the sink", fromBob);
		// getVia carries the JID of the connection that received the stanza.
		assertEquals(connection.getResourceJid(), fromBob.getVia());
		assertEquals("chat", fromBob.getAttributeValue("type"));
		// The body is looked up in the jabber:client namespace, which the parsed node carries for
		// client stanzas.
		Node body = XMLUtils.getFirstChild(fromBob.getDocumentNode(),
				"jabber:client", "body");
		assertNotNull(fromBob.getXml(), body);
		assertEquals("on my way", body.getTextContent());
		// The sink's connectionFailed counter stays at zero through the whole exchange.
		assertEquals(0, sink.failures);
	}

	@Test
	public void refusedLoginReachesTheFailurePath() throws Exception {
		RecordingSink sink = new RecordingSink();
		RecordingListener listener = new RecordingListener();
		accountConnection = new AccountConnection(sink, listener);

		accountConnection.transition(AccountConnection.State.Start);
		// Appending "-wrong" to the real password gives a password the server refuses.
		accountConnection.setAccount(account("alice", password("alice") + "-wrong"));
		accountConnection.transition(AccountConnection.State.Connecting);

		assertTrue("onLoginFailed not called",
				listener.loginFailed.await(TIMEOUT_SECONDS, TimeUnit.SECONDS));
		assertEquals(AccountConnection.State.Failed,
				accountConnection.getCurrentState());
		// A refused login leaves no connection. onConnectionConnected never fired, so its latch is
		// still at 1. onConnectionFailed was not used for the refusal, and alice never came
		// online.
		assertNull(accountConnection.getConnection());
		assertEquals(1, listener.connected.getCount());
		assertNull(listener.failure);
		assertFalse(server.isOnline("alice"));
	}

	@Test
	public void startsTlsBeforeTheLoginWhenTheServerOffersIt() throws Exception {
		// The server from setUp is replaced by one that offers StartTLS. Because the field is
		// reassigned, stopServer stops the new server.
		server.stop();
		server = new StubServer(StubServer.DEFAULT_DATA).offerStartTls(true).start(0, 0, 0);
		RecordingListener listener = new RecordingListener();
		accountConnection = new AccountConnection(new RecordingSink(), listener);

		accountConnection.transition(AccountConnection.State.Start);
		accountConnection.setAccount(account("alice", password("alice")));
		accountConnection.transition(AccountConnection.State.Connecting);

		assertTrue("onConnectionConnected not called",
				listener.connected.await(TIMEOUT_SECONDS, TimeUnit.SECONDS));
		// isSecure being true shows the stream was upgraded to TLS.
		assertTrue(accountConnection.getConnection().isSecure());
	}

	/**
	 * The password comes from the stub server's own user directory, so the tests follow whatever
	 * data it was started with.
	 */
	private String password(String user) {
		return server.directory().user(user).password;
	}

	/** The account as UICommunicationEngine.connect and loginUser fill it. */
	private XmppAccount account(String user, String password) {
		XmppAccount account = new XmppAccount();
		// Connection, domain, host and port all point at the local stub server. The port is read
		// from the running server.
		account.setConnection("xmpp:" + server.domain());
		account.setDomain(server.domain());
		account.setAlternativeConnectionIpAddress(StubServer.HOST);
		account.setResource("android");
		account.setServer(StubServer.HOST);
		account.setServerPort(String.valueOf(server.xmppPort()));
		account.setFullJid(XMLUtils.xmlEscape(user + "@" + server.domain()
				+ "/android"));
		// jid holds only the user part; the domain is carried separately by setDomain.
		account.setJid(XMLUtils.xmlEscape(user));
		account.setPassword(password);
		return account;
	}

	/**
	 * Stanzas arrive here on the connection's reader thread. A thread-safe queue hands them over
	 * to the test thread, which polls it.
	 */
	private static final class RecordingSink implements StanzaSink {

		private final LinkedBlockingQueue<Stanza> received = new LinkedBlockingQueue<Stanza>();
		/**
		 * volatile because connectionFailed runs on a connection thread while the test thread
		 * reads the value.
		 */
		volatile int failures;

		public void receive(Stanza stanza) {
			received.add(stanza);
		}

		public void connectionFailed(Connection connection,
				XmppException exception) {
			failures++;
		}

		Stanza awaitMessageFrom(String bareJid) throws InterruptedException {
			// One deadline covers the whole search, so skipped stanzas do not extend it. Each poll
			// waits only for the remaining time, clamped to at least 1 ms. Example: with 3 s left,
			// a non-matching stanza arrives after 1 s, so the next poll waits about 2 s. The
			// method returns null once a poll times out.
			long end = System.currentTimeMillis() + TIMEOUT_SECONDS * 1000;
			while (true) {
				Stanza stanza = received.poll(
						Math.max(1, end - System.currentTimeMillis()),
						TimeUnit.MILLISECONDS);
				if (stanza == null) {
					return null;
				}
				String from = stanza.getAttributeValue("from");
				if ("message".equals(stanza.getName()) && from != null
						&& from.startsWith(bareJid + "/")) {
					return stanza;
				}
			}
		}
	}

	private static final class RecordingListener implements
			ConnectionStateChangeListener {

		/**
		 * The latches let the test thread block until callbacks arrive on the connection's
		 * threads. The plain fields are volatile for the same cross-thread reads.
		 */
		final CountDownLatch connected = new CountDownLatch(1);
		final CountDownLatch loginFailed = new CountDownLatch(1);
		volatile boolean started;
		volatile boolean connecting;
		volatile int loginFailures;
		volatile XmppException failure;

		public void onConnectionStart(AccountConnection accountConnection) {
			started = true;
		}

		public void onConnectionConnecting(AccountConnection accountConnection) {
			connecting = true;
		}

		public void onConnectionConnected(AccountConnection accountConnection) {
			connected.countDown();
		}

		public void onConnectionFailed(AccountConnection accountConnection,
				XmppException exception) {
			failure = exception;
		}

		/**
		 * Both counts the failure and releases the latch, so the success test can assert that no
		 * login failure happened.
		 */
		public void onLoginFailed(AccountConnection accountConnection) {
			loginFailures++;
			loginFailed.countDown();
		}

		public void onLoginSucceeded(AccountConnection accountConnection) {
		}

		public void onLogout() {
		}

		public void onServerCapabilitiesSent() {
		}
	}

}
