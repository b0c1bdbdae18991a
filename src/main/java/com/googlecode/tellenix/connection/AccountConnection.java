/*
 * Drives one account's XMPP login. A Connecting transition creates an Attempt and runs connect on
 * a new daemon thread, which opens TCP to the first reachable host, reads features, switches to
 * TLS when offered, authenticates through the JDK SASL client, restarts the stream, binds a
 * resource and starts a session when required. The instance lock guards attempt and the publishing
 * of connection and state, so only the current, uncancelled Attempt may report to the listener or
 * install its Connection, and a replaced or cancelled attempt ends silently. Cancelling an Attempt
 * closes its socket, which makes the blocked connecting thread fail and stop. After binding, a
 * ConnectionPullToSinkPushThread reads the stream while the listener hears onConnectionConnected.
 */
package com.googlecode.tellenix.connection;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.StanzaSink;
import com.googlecode.tellenix.XMLUtils;
import com.googlecode.tellenix.XMPPUtils;
import com.googlecode.tellenix.XmppAccount;
import com.googlecode.tellenix.XmppException;
import com.googlecode.tellenix.connection.impl.AccountCallbackHandler;
import com.googlecode.tellenix.connection.impl.ConnectionPullToSinkPushThread;
import com.googlecode.tellenix.connection.impl.XmppInputStream;
import com.sytetix.library.logging.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import org.apache.harmony.javax.security.auth.callback.NameCallback;
import org.apache.harmony.javax.security.sasl.RealmCallback;
import org.w3c.dom.Node;

/**
 * The XMPP session of one account and the state it is in.
 * <p>
 * {@link #transition(State)} moves to a state and does what the state means: Connecting opens a
 * new connection on its own thread (TCP, stream, SASL, stream restart, resource binding) and
 * reports the outcome to the {@link ConnectionStateChangeListener}; Reconnect, Failed and Logout
 * close the connection. {@link #setCurrentState(State)} only records a state. Once connected, a
 * {@link ConnectionPullToSinkPushThread} pushes every incoming stanza to the {@link StanzaSink}.
 * </p>
 */
public class AccountConnection {

	/**
	 * States of the account's connection.
	 */
	public enum State {
		/**
		 * Only Start, Connecting, Login_Succeded, Reconnect, Failed and Logout do work in
		 * transition; the others are only recorded. The connecting thread also sets Connected and
		 * Failed itself.
		 */
		Start, Connecting, Connected, Validating, Login_Succeded, Logging_off, Logout, Reconnect, Failed
	}

	private static final String SOURCE = AccountConnection.class
			.getSimpleName();

	/** Message of the failure reported when the server's stream features can not be used. */
	private static final String CANT_NEGOTIATE = "Can't negotiate features";

	private static final String STREAMS_NAMESPACE = "http://etherx.jabber.org/streams";
	private static final String TLS_NAMESPACE = "urn:ietf:params:xml:ns:xmpp-tls";
	private static final String SASL_NAMESPACE = "urn:ietf:params:xml:ns:xmpp-sasl";
	private static final String BIND_NAMESPACE = "urn:ietf:params:xml:ns:xmpp-bind";
	private static final String SESSION_NAMESPACE = "urn:ietf:params:xml:ns:xmpp-session";

	/** SASL mechanisms this client uses, best first. */
	private static final String[] MECHANISMS = { "DIGEST-MD5", "PLAIN" };

	private static final int DEFAULT_PORT = 5222;
	/**
	 * Applies to each host separately, so three unreachable hosts can take up to 90 seconds before
	 * the attempt fails.
	 */
	private static final int CONNECT_TIMEOUT_MILLIS = 30000;
	/** Read timeout while the stream is negotiated; the session itself reads without one. */
	private static final int NEGOTIATION_TIMEOUT_MILLIS = 60000;

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private final StanzaSink sink;
	private final ConnectionStateChangeListener listener;
	private volatile XmppAccount account;
	/**
	 * Volatile because the caller of transition and the connecting thread both write it, and any
	 * thread may read it.
	 */
	private volatile State currentState = State.Start;
	/**
	 * Set only by the connecting thread once binding is done, and cleared by disconnect or by a
	 * new attempt.
	 */
	private volatile Connection connection;
	/** The connection attempt in progress, null when none; guarded by this. */
	private Attempt attempt;

	public AccountConnection(StanzaSink sink,
			ConnectionStateChangeListener listener) {
		this.sink = sink;
		this.listener = listener;
	}

	public XmppAccount getAccount() {
		return account;
	}

	public void setAccount(XmppAccount account) {
		this.account = account;
	}

	/**
	 * The open connection, or null before the stream is bound and after a disconnect.
	 */
	public Connection getConnection() {
		return connection;
	}

	public State getCurrentState() {
		return currentState;
	}

	/**
	 * Records the state without doing anything else.
	 */
	public void setCurrentState(State state) {
		Logger.debug(SOURCE, "setCurrentState() " + currentState + " -> "
				+ state);
		currentState = state;
	}

	/**
	 * Moves to the state and does its work. The listener is called on this thread, except for the
	 * outcome of Connecting, which comes from the connecting thread.
	 */
	public void transition(State state) {
		Logger.debug(SOURCE, "transition() " + currentState + " -> " + state);
		switch (state) {
		case Start:
			currentState = state;
			listener.onConnectionStart(this);
			break;
		case Connecting:
			// Read once, so the connecting thread works with the account seen now even if
			// setAccount is called later.
			XmppAccount connectingAccount = account;
			// startAttempt cancels any earlier attempt and closes the open connection before the
			// listener hears Connecting.
			Attempt started = startAttempt();
			currentState = state;
			listener.onConnectionConnecting(this);
			if (connectingAccount == null) {
				// With no account, the failure is reported at once on this thread, right after
				// onConnectionConnecting.
				failed(started, null, new XmppException("No account to connect"));
			} else {
				connectInBackground(started, connectingAccount);
			}
			break;
		case Login_Succeded:
			currentState = state;
			listener.onLoginSucceeded(this);
			break;
		case Reconnect:
		case Failed:
			currentState = state;
			// Reconnect and Failed only close the connection; the listener is not told.
			disconnect();
			break;
		case Logout:
			currentState = state;
			disconnect();
			listener.onLogout();
			break;
		default:
			// Connected, Validating and Logging_off change nothing on the wire.
			currentState = state;
		}
	}

	/**
	 * Stops a connection attempt in progress and closes the connection, without reports to the
	 * listener or the sink. The state is left as it is.
	 */
	public void disconnect() {
		Connection closing;
		// The fields are swapped under the lock, but the connection is closed outside it, so a
		// slow close can not block the connecting thread's finish or publish step, which need the
		// same lock.
		synchronized (this) {
			if (attempt != null) {
				attempt.cancel();
				attempt = null;
			}
			closing = connection;
			connection = null;
		}
		if (closing != null) {
			Logger.debug(SOURCE, "disconnect() closing " + closing.getResourceJid());
			closing.close();
		}
	}

	/**
	 * Back to Start with no connection; the account is kept.
	 */
	public void reset() {
		disconnect();
		// Unlike transition(Start), this does not call onConnectionStart.
		currentState = State.Start;
	}

	private synchronized Attempt startAttempt() {
		if (attempt != null) {
			// Closing the old attempt's socket makes its thread fail at its next read, and since
			// that attempt is no longer current it reports nothing.
			attempt.cancel();
		}
		Connection previous = connection;
		connection = null;
		if (previous != null) {
			previous.close();
		}
		attempt = new Attempt();
		return attempt;
	}

	private void connectInBackground(final Attempt current,
			final XmppAccount connectingAccount) {
		Thread thread = new Thread("XMPP connect "
				+ connectingAccount.getFullJid()) {
			@Override
			public void run() {
				connect(current, connectingAccount);
			}
		};
		// Daemon, so a hanging connect does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Opens, negotiates and binds the stream, then hands it to the reader thread and the listener.
	 */
	private void connect(Attempt current, XmppAccount connectingAccount) {
		Connection opened = null;
		try {
			String domain = connectingAccount.getDomain();
			if (domain == null || domain.length() == 0) {
				domain = XMPPUtils.getDomain(connectingAccount.getFullJid());
			}
			boolean byteOrderMark = connectingAccount.isSendByteOrderMark();
			Socket socket = openSocket(current, connectingAccount);
			XmppInputStream input = new XmppInputStream(socket.getInputStream());
			opened = new Connection(socket, input);
			// Registered so that cancel can close it; setConnection throws when the attempt is
			// already cancelled, which stops this thread.
			current.setConnection(opened);

			opened.openStream(domain, byteOrderMark);
			Stanza features = readFeatures(input);
			// TLS is started whenever the server offers it, so the password is not sent in clear
			// over a link that can be secured
			if (XMLUtils.getFirstChild(features.getDocumentNode(), TLS_NAMESPACE,
					"starttls") != null) {
				// TLS runs on a new socket layered over the TCP one, so a new reader and
				// Connection are made on it, the stream is opened again, and the features offered
				// over TLS replace the earlier ones.
				socket = startTls(opened, input, socket);
				current.setSocket(socket);
				input = new XmppInputStream(socket.getInputStream());
				opened = new Connection(socket, input);
				current.setConnection(opened);
				opened.openStream(domain, byteOrderMark);
				features = readFeatures(input);
			}
			// A refused login is reported as onLoginFailed rather than as a connection failure,
			// and only while the attempt is still current.
			if (!authenticate(opened, input, features, connectingAccount,
					domain)) {
				opened.close();
				if (finish(current, State.Failed)) {
					Logger.info(SOURCE, "connect() login refused for "
							+ connectingAccount.getFullJid());
					listener.onLoginFailed(this);
				}
				return;
			}

			// XMPP starts a new stream after SASL success; the reader is restarted before the new
			// header goes out, and the features read after it are the ones bind and startSession
			// use.
			input.restartStream();
			opened.openStream(domain, byteOrderMark);
			features = readFeatures(input);
			// Skipped for a cancelled attempt.
			if (!current.isCancelled()) {
				listener.onServerCapabilitiesSent();
			}
			opened.setResourceJid(bind(opened, input, features,
					connectingAccount.getResource()));
			startSession(opened, input, features);
			// Negotiation read with a 60-second timeout; 0 removes it, so the reader thread can
			// wait for stanzas without limit. After TLS, socket is the TLS socket, whose timeout
			// is the one in effect.
			socket.setSoTimeout(0);

			synchronized (this) {
				// Publishing is the last check: if a disconnect or a newer attempt came during
				// binding, this connection is closed and nothing is reported.
				if (current != attempt || current.isCancelled()) {
					opened.close();
					return;
				}
				// Cleared so that a later disconnect does not cancel an attempt that has already
				// finished.
				attempt = null;
				connection = opened;
				currentState = State.Connected;
			}
			Logger.info(SOURCE, "connect() bound " + opened.getResourceJid()
					+ " secure: " + opened.isSecure());
			// The reader thread starts before onConnectionConnected, so the sink may receive
			// stanzas before the listener hears of the connection.
			new ConnectionPullToSinkPushThread(opened, input, sink).start();
			listener.onConnectionConnected(this);
		} catch (XmppException e) {
			failed(current, opened, e);
		} catch (IOException e) {
			failed(current, opened, new XmppException(
					"Connection failed: " + e.getMessage(), e));
		} catch (RuntimeException e) {
			// Runtime failures, for example from DOM lookups, are reported like any other failure
			// instead of ending the thread without a report.
			failed(current, opened, new XmppException(
					"Connection failed: " + e, e));
		}
	}

	/**
	 * Ends the attempt in the given state, unless it was cancelled or replaced.
	 * 
	 * @return whether the attempt was still the current one
	 */
	private synchronized boolean finish(Attempt current, State state) {
		// A thread whose attempt was replaced or cancelled gets false here, so it never overwrites
		// the newer attempt's state and never reports to the listener.
		if (current != attempt || current.isCancelled()) {
			return false;
		}
		attempt = null;
		currentState = state;
		return true;
	}

	private void failed(Attempt current, Connection opened, XmppException e) {
		if (opened != null) {
			opened.close();
		}
		// Also closes a bare socket when the failure came before any Connection existed, such as
		// in getInputStream right after connect.
		current.cancelSocket();
		if (finish(current, State.Failed)) {
			Logger.error(SOURCE, "connect() failed: " + e.getMessage());
			listener.onConnectionFailed(this, e);
		}
	}

	/**
	 * Connects to the server, then to the alternative IP address, then to the host of the
	 * connection URI, on the server port (5222 when not set).
	 */
	private Socket openSocket(Attempt current, XmppAccount connectingAccount)
			throws XmppException {
		int port = DEFAULT_PORT;
		String serverPort = connectingAccount.getServerPort();
		// A blank port means 5222, " 5300 " is trimmed to 5300, and text such as "abc" fails the
		// attempt.
		if (serverPort != null && serverPort.trim().length() > 0) {
			try {
				port = Integer.parseInt(serverPort.trim());
			} catch (NumberFormatException e) {
				throw new XmppException("Invalid server port " + serverPort, e);
			}
		}
		// Hosts are trimmed and each is tried once: server "host " and alternative "host" give a
		// single entry.
		List<String> hosts = new ArrayList<String>();
		addHost(hosts, connectingAccount.getServer());
		addHost(hosts, connectingAccount.getAlternativeConnectionIpAddress());
		addHost(hosts, connectionHost(connectingAccount.getConnection()));
		if (hosts.isEmpty()) {
			throw new XmppException("No server to connect to");
		}
		IOException lastFailure = null;
		for (String host : hosts) {
			Socket socket = new Socket();
			try {
				// Registered before connecting so that a cancel can close it and end the blocking
				// connect; if the attempt is already cancelled this throws XmppException, which
				// leaves the loop.
				current.setSocket(socket);
				Logger.debug(SOURCE, "openSocket() " + host + ":" + port);
				socket.connect(new InetSocketAddress(host, port),
						CONNECT_TIMEOUT_MILLIS);
				// During negotiation a read fails after 60 seconds of silence instead of waiting
				// forever.
				socket.setSoTimeout(NEGOTIATION_TIMEOUT_MILLIS);
				return socket;
			} catch (IOException e) {
				Logger.info(SOURCE, "openSocket() " + host + ":" + port
						+ " failed: " + e.getMessage());
				lastFailure = e;
				try {
					socket.close();
				} catch (IOException closeFailure) {
					// ignore
				}
				// A failure caused by cancel stops the search instead of moving on to the next
				// host.
				if (current.isCancelled()) {
					break;
				}
			}
		}
		throw new XmppException("Unable to connect to " + hosts + ":" + port,
				lastFailure);
	}

	private static void addHost(List<String> hosts, String host) {
		if (host != null && host.trim().length() > 0
				&& !hosts.contains(host.trim())) {
			hosts.add(host.trim());
		}
	}

	/**
	 * The host of a connection URI: "xmpp:example.org" gives "example.org".
	 */
	private static String connectionHost(String uri) {
		if (uri == null) {
			return null;
		}
		String host = uri.startsWith("xmpp:") ? uri.substring(5) : uri;
		while (host.startsWith("/")) {
			host = host.substring(1);
		}
		int end = host.indexOf('/');
		if (end >= 0) {
			host = host.substring(0, end);
		}
		int colon = host.lastIndexOf(':');
		// Only a single colon is cut off as a port, so an IPv6 literal with several colons is kept
		// whole.
		if (colon >= 0 && host.indexOf(':') == colon) {
			host = host.substring(0, colon);
		}
		return host;
	}

	/**
	 * Reads the stream features that follow a stream header.
	 */
	private Stanza readFeatures(XmppInputStream input) throws XmppException {
		Stanza features = nextNegotiationStanza(input);
		// Anything other than stream:features in the streams namespace ends the attempt.
		if (!"features".equals(features.getName())
				|| !STREAMS_NAMESPACE.equals(features.getNamespace())) {
			throw new XmppException("Expected stream features, got "
					+ features.getName());
		}
		return features;
	}

	/**
	 * The next element during negotiation; a stream error or the end of the stream fails it.
	 */
	private Stanza nextNegotiationStanza(XmppInputStream input)
			throws XmppException {
		Stanza stanza = input.nextStanza();
		// A null stanza is taken as the end of the stream.
		if (stanza == null) {
			throw new XmppException("Stream closed by the server");
		}
		if ("error".equals(stanza.getName())
				&& STREAMS_NAMESPACE.equals(stanza.getNamespace())) {
			throw new XmppException("Stream error: "
					+ errorCondition(stanza.getDocumentNode()));
		}
		return stanza;
	}

	/**
	 * Asks the server to start TLS and, once it agrees, runs the handshake over the open socket.
	 * The certificate must name the host connected to, as for the REST calls.
	 */
	private Socket startTls(Connection opened, XmppInputStream input, Socket socket)
			throws XmppException, IOException {
		opened.send(new Stanza("starttls", TLS_NAMESPACE, null, "<starttls xmlns=\""
				+ TLS_NAMESPACE + "\"/>", null));
		// Any answer other than proceed, such as failure, ends the attempt with CANT_NEGOTIATE.
		Stanza reply = nextNegotiationStanza(input);
		if (!"proceed".equals(reply.getName())) {
			Logger.error(SOURCE, "startTls() refused: " + reply.getName());
			throw new XmppException(CANT_NEGOTIATE);
		}
		// getHostString gives the name or literal used to connect, without a reverse lookup, and
		// the certificate is checked against that name.
		String host = ((InetSocketAddress) socket.getRemoteSocketAddress())
				.getHostString();
		// autoClose is true, so closing the TLS socket also closes the TCP socket beneath it.
		SSLSocket secure = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory
				.getDefault()).createSocket(socket, host, socket.getPort(), true);
		secure.setSoTimeout(NEGOTIATION_TIMEOUT_MILLIS);
		secure.startHandshake();
		// Runs after the handshake; a name mismatch throws an SSLException, which is an
		// IOException, so connect reports it as a failure.
		org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
				.verify(host, secure);
		return secure;
	}

	/**
	 * Authenticates with the best mechanism both sides have, through the JDK's SASL client and the
	 * account's callback handler.
	 * 
	 * @return true on success, false when the server refused the credentials
	 */
	private boolean authenticate(Connection opened, XmppInputStream input,
			Stanza features, XmppAccount connectingAccount, String domain)
			throws XmppException {
		Node featureNode = features.getDocumentNode();
		List<String> offered = new ArrayList<String>();
		Node mechanisms = XMLUtils.getFirstChild(featureNode, SASL_NAMESPACE,
				"mechanisms");
		for (Node child = (mechanisms == null) ? null : mechanisms
				.getFirstChild(); child != null; child = child.getNextSibling()) {
			if ("mechanism".equals(child.getLocalName())) {
				// Offered names are trimmed and upper-cased before they are matched.
				offered.add(child.getTextContent().trim().toUpperCase());
			}
		}
		List<String> usable = new ArrayList<String>();
		// usable follows the order of MECHANISMS, so DIGEST-MD5 comes first when both are offered,
		// and Sasl.createSaslClient tries the mechanisms in the order given.
		for (String mechanism : MECHANISMS) {
			if (offered.contains(mechanism)) {
				usable.add(mechanism);
			}
		}
		Logger.debug(SOURCE, "authenticate() offered " + offered);
		if (usable.isEmpty()) {
			throw new XmppException(CANT_NEGOTIATE);
		}

		SaslClient client = null;
		try {
			Map<String, String> properties = new HashMap<String, String>();
			// Only authentication is requested, with no integrity or privacy layer, so the stream
			// needs no SASL wrapping after login.
			properties.put(Sasl.QOP, "auth");
			// No authorization id; the protocol "xmpp" and the domain make up the server identity
			// SASL uses.
			client = Sasl.createSaslClient(usable.toArray(new String[usable
					.size()]), null, "xmpp", domain, properties,
					new HarmonyCallbacks(new AccountCallbackHandler(
							connectingAccount)));
			// Null when the JDK has no client for any of the listed mechanisms.
			if (client == null) {
				throw new XmppException(CANT_NEGOTIATE);
			}
			String initialResponse = "";
			if (client.hasInitialResponse()) {
				byte[] response = client.evaluateChallenge(new byte[0]);
				// an empty initial response is sent as "="
				initialResponse = (response == null || response.length == 0) ? "="
						: Base64.getEncoder().encodeToString(response);
			}
			Logger.debug(SOURCE, "authenticate() " + client.getMechanismName());
			opened.send(saslElement("auth", " mechanism=\""
					+ client.getMechanismName() + "\"", initialResponse));
			while (true) {
				Stanza reply = nextNegotiationStanza(input);
				if (!SASL_NAMESPACE.equals(reply.getNamespace())) {
					throw new XmppException("Unexpected " + reply.getName()
							+ " during authentication");
				}
				// The element's text is base64 data, "=", or empty.
				String data = reply.getDocumentNode().getTextContent().trim();
				if ("challenge".equals(reply.getName())) {
					// decode turns "" or "=" into an empty byte array before the client sees it.
					byte[] response = client.evaluateChallenge(decode(data));
					opened.send(saslElement("response", "",
							(response == null) ? "" : Base64.getEncoder()
									.encodeToString(response)));
				} else if ("success".equals(reply.getName())) {
					// additional data with the success, e.g. DIGEST-MD5's rspauth, is checked
					if (!client.isComplete() && data.length() > 0) {
						client.evaluateChallenge(decode(data));
					}
					return true;
				} else if ("failure".equals(reply.getName())) {
					Logger.info(SOURCE, "authenticate() failure: "
							+ errorCondition(reply.getDocumentNode()));
					// Refused credentials return false instead of throwing, so connect reports
					// onLoginFailed.
					return false;
				} else {
					throw new XmppException("Unexpected " + reply.getName()
							+ " during authentication");
				}
			}
		} catch (SaslException e) {
			throw new XmppException("Authentication failed: "
					+ e.getMessage(), e);
		} finally {
			// Disposed on every path, including success and refusal.
			if (client != null) {
				try {
					client.dispose();
				} catch (SaslException e) {
					// ignore
				}
			}
		}
	}

	private static Stanza saslElement(String name, String attributes,
			String content) {
		// content is not escaped, since base64 and "=" hold no XML special characters; attributes
		// is raw text that starts with a space or is empty.
		return new Stanza(name, SASL_NAMESPACE, null, "<" + name + " xmlns=\""
				+ SASL_NAMESPACE + "\"" + attributes + ">" + content + "</"
				+ name + ">", null);
	}

	private static byte[] decode(String data) throws XmppException {
		if (data.length() == 0 || "=".equals(data)) {
			return new byte[0];
		}
		try {
			// The MIME decoder ignores line breaks and other characters outside the base64
			// alphabet.
			return Base64.getMimeDecoder().decode(data.getBytes(UTF_8));
		} catch (IllegalArgumentException e) {
			throw new XmppException("Invalid base64 from the server", e);
		}
	}

	/**
	 * Binds the account's resource (or one the server picks when it has none).
	 * 
	 * @return the full JID the server bound
	 */
	private String bind(Connection opened, XmppInputStream input,
			Stanza features, String resource) throws XmppException {
		if (XMLUtils.getFirstChild(features.getDocumentNode(), BIND_NAMESPACE,
				"bind") == null) {
			Logger.error(SOURCE, "bind() the server offers no resource binding");
			throw new XmppException(CANT_NEGOTIATE);
		}
		// The resource is escaped because it is placed inside element content.
		String request = (resource == null || resource.length() == 0) ? "<bind xmlns=\""
				+ BIND_NAMESPACE + "\"/>"
				: "<bind xmlns=\"" + BIND_NAMESPACE + "\"><resource>"
						+ XMLUtils.xmlEscape(resource) + "</resource></bind>";
		Stanza reply = setIq(opened, input, "bind_1", request);
		// getFirstChild returns null for a null parent, so a reply without a bind element also
		// leaves bound null.
		Node bound = XMLUtils.getFirstChild(XMLUtils.getFirstChild(
				reply.getDocumentNode(), BIND_NAMESPACE, "bind"),
				BIND_NAMESPACE, "jid");
		// An error iq, or a result without a jid, fails the attempt.
		if (!"result".equals(reply.getAttributeValue("type")) || bound == null) {
			throw new XmppException("Resource binding failed: "
					+ errorCondition(reply.getDocumentNode()));
		}
		return bound.getTextContent().trim();
	}

	/**
	 * Establishes a session when the server offers it and does not mark it optional.
	 */
	private void startSession(Connection opened, XmppInputStream input,
			Stanza features) throws XmppException {
		Node session = XMLUtils.getFirstChild(features.getDocumentNode(),
				SESSION_NAMESPACE, "session");
		// No request is sent when the server offers no session or marks it with an optional child.
		if (session == null
				|| XMLUtils.getFirstChild(session, SESSION_NAMESPACE,
						"optional") != null) {
			return;
		}
		Stanza reply = setIq(opened, input, "session_1", "<session xmlns=\""
				+ SESSION_NAMESPACE + "\"/>");
		if (!"result".equals(reply.getAttributeValue("type"))) {
			throw new XmppException("Session establishment failed: "
					+ errorCondition(reply.getDocumentNode()));
		}
	}

	/**
	 * Sends an iq set and waits for the iq answering it.
	 */
	private Stanza setIq(Connection opened, XmppInputStream input, String id,
			String child) throws XmppException {
		List<Attribute> attributes = new ArrayList<Attribute>();
		attributes.add(new Attribute("type", null, "set"));
		attributes.add(new Attribute("id", null, id));
		// The two attributes are written into the bare <iq> tag, giving <iq type="set"
		// id="bind_1">...</iq> for binding.
		opened.send(new Stanza("iq", "", null, "<iq>" + child + "</iq>",
				attributes));
		// Replies are matched by id only, so an error iq matches too and the caller checks its
		// type; every other stanza is logged and dropped, never passed to the sink.
		while (true) {
			Stanza reply = nextNegotiationStanza(input);
			if ("iq".equals(reply.getName())
					&& id.equals(reply.getAttributeValue("id"))) {
				return reply;
			}
			Logger.debug(SOURCE, "setIq() skipped " + reply.getXml());
		}
	}

	/**
	 * The condition of a stream error, SASL failure or iq error: the local name of the first
	 * element child other than text (inside the iq's error element when there is one), or "".
	 */
	private static String errorCondition(Node node) {
		// <failure><not-authorized/></failure> in the SASL namespace gives "not-authorized"; for
		// an iq with an error child the search looks inside that child, skipping any text element.
		Node error = XMLUtils.getFirstChild(node, node.getNamespaceURI(),
				"error");
		Node parent = (error != null && "iq".equals(node.getLocalName())) ? error
				: node;
		for (Node child = parent.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE
					&& !"text".equals(child.getLocalName())) {
				return child.getLocalName();
			}
		}
		return "";
	}

	/**
	 * One connection attempt, cancelled when a newer attempt starts or the account disconnects.
	 * Cancelling closes its socket, which ends a blocking connect or read at once.
	 */
	private static final class Attempt {

		/**
		 * The fields are guarded by this Attempt's own lock, not by the AccountConnection lock.
		 */
		private boolean cancelled;
		private Socket socket;
		private Connection connection;

		synchronized boolean isCancelled() {
			return cancelled;
		}

		synchronized void setSocket(Socket socket) throws XmppException {
			// Throwing here stops the connecting thread at its next step once the attempt is
			// cancelled.
			if (cancelled) {
				throw new XmppException("Connection attempt cancelled");
			}
			this.socket = socket;
		}

		synchronized void setConnection(Connection connection)
				throws XmppException {
			if (cancelled) {
				throw new XmppException("Connection attempt cancelled");
			}
			this.connection = connection;
		}

		void cancel() {
			synchronized (this) {
				cancelled = true;
			}
			// The closing itself happens outside the lock.
			cancelSocket();
		}

		void cancelSocket() {
			Connection opened;
			Socket open;
			synchronized (this) {
				opened = connection;
				open = socket;
			}
			// Closes the Connection when one was made, otherwise the bare socket.
			if (opened != null) {
				opened.close();
			} else if (open != null) {
				try {
					open.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Passes the JDK SASL client's name and realm callbacks to the account's handler as the
	 * Harmony callbacks it answers, and copies the answers back. Other callbacks (the password)
	 * go to the handler as they are.
	 */
	private static final class HarmonyCallbacks implements CallbackHandler {

		private final CallbackHandler handler;

		HarmonyCallbacks(CallbackHandler handler) {
			this.handler = handler;
		}

		public void handle(Callback[] callbacks) throws IOException,
				UnsupportedCallbackException {
			Callback[] passed = new Callback[callbacks.length];
			for (int i = 0; i < callbacks.length; i++) {
				if (callbacks[i] instanceof javax.security.auth.callback.NameCallback) {
					// Harmony callbacks are created at the same positions as the JDK name and
					// realm callbacks, so the answers can be copied back by index.
					passed[i] = new NameCallback();
				} else if (callbacks[i] instanceof javax.security.sasl.RealmCallback) {
					passed[i] = new RealmCallback();
				} else {
					passed[i] = callbacks[i];
				}
			}
			handler.handle(passed);
			for (int i = 0; i < callbacks.length; i++) {
				// The name is always copied back, even null; a realm is copied only when the
				// handler set one, otherwise the JDK callback keeps its own.
				if (passed[i] instanceof NameCallback) {
					((javax.security.auth.callback.NameCallback) callbacks[i])
							.setName(((NameCallback) passed[i]).getName());
				} else if (passed[i] instanceof RealmCallback
						&& ((RealmCallback) passed[i]).getText() != null) {
					((javax.security.sasl.RealmCallback) callbacks[i])
							.setText(((RealmCallback) passed[i]).getText());
				}
			}
		}
	}

}
