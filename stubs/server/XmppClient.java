// Stands in for the app's server: the stub server's tiny XMPP client (stubs/server), a second user for tests. It
// logs in with SASL PLAIN, binds, sends presence, sends messages, receipts and chat states, and keeps what arrives;
// as a phone with VoIP it announces its capabilities and answers disco#info queries for them.
package server;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

public final class XmppClient implements Closeable {

    private static final AtomicLong IDS = new AtomicLong();
    private static final String NS_DISCO = "http://jabber.org/protocol/disco#info";

    private final String host;
    private final int port;
    private final String domain;
    private Socket socket;
    private Writer out;
    private Xml.StreamReader in;
    private String fullJid;
    private volatile boolean autoDeliveryReceipts = true;
    private volatile boolean closed;
    /** The disco#info query this client answers with (its entity capabilities), or null. */
    private volatile Xml.El capabilities;
    /** Everything received after login, in order. */
    private final List<Xml.El> received = new ArrayList<>();

    public XmppClient(String host, int port, String domain) {
        this.host = host;
        this.port = port;
        this.domain = domain;
    }

    /** Connects, authenticates, binds the resource and sends an available presence. Throws if the login fails. */
    public XmppClient login(String user, String password, String resource) throws IOException {
        socket = new Socket(host, port);
        socket.setSoTimeout(10000);
        out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        in = new Xml.StreamReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        openStream();
        expect("features");
        String plain = "\u0000" + user + "\u0000" + password;
        write("<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"PLAIN\">"
                + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8)) + "</auth>");
        Xml.El answer = in.next();
        if (answer == null || !answer.localName().equals("success")) {
            close();
            throw new IOException("login of " + user + " failed: " + answer);
        }
        openStream();
        expect("features");
        write("<iq type=\"set\" id=\"bind_1\"><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><resource>"
                + Xml.escText(resource) + "</resource></bind></iq>");
        Xml.El bind = in.next();
        Xml.El jid = bind == null || bind.child("bind") == null ? null : bind.child("bind").child("jid");
        if (jid == null) {
            close();
            throw new IOException("bind failed: " + bind);
        }
        fullJid = jid.text();
        socket.setSoTimeout(0);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "stub-xmpp-client-" + user);
        reader.setDaemon(true);
        reader.start();
        write("<presence/>");
        return this;
    }

    private void openStream() throws IOException {
        write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><stream:stream xmlns:stream=\"http://etherx.jabber.org/streams\""
                + " xmlns=\"jabber:client\" version=\"1.0\" to=\"" + domain + "\">");
        if (in.readHeader() == null) {
            throw new IOException("no stream from the server");
        }
    }

    private void expect(String name) throws IOException {
        Xml.El e = in.next();
        if (e == null || !e.localName().equals(name)) {
            throw new IOException("expected " + name + ", got " + e);
        }
    }

    private void readLoop() {
        try {
            Xml.El e;
            while ((e = in.next()) != null) {
                Xml.El query = e.child("query", NS_DISCO);
                if (capabilities != null && e.localName().equals("iq") && "get".equals(e.attr("type")) && query != null) {
                    Xml.El answer = new Xml.El("iq").attr("type", "result").attr("id", e.attr("id")).attr("to", e.attr("from"));
                    Xml.El info = capabilities.copy().attr("node", query.attr("node"));
                    send(answer.add(info));
                }
                if (autoDeliveryReceipts && e.localName().equals("message") && e.child("request") != null
                        && e.attr("id") != null && e.attr("from") != null) {
                    sendDeliveryReceipt(e.attr("from"), e.attr("id"));
                }
                synchronized (received) {
                    received.add(e);
                    received.notifyAll();
                }
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            closed = true;
            synchronized (received) {
                received.notifyAll();
            }
        }
    }

    public String jid() {
        return fullJid;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Answer a peer's receipt request on arrival (on by default, as the app does). */
    public XmppClient autoDeliveryReceipts(boolean on) {
        autoDeliveryReceipts = on;
        return this;
    }

    private String to(String userOrJid) {
        return userOrJid.indexOf('@') >= 0 ? userOrJid.toLowerCase(Locale.ROOT)
                : userOrJid.toLowerCase(Locale.ROOT) + "@" + domain;
    }

    public synchronized void write(String xml) throws IOException {
        out.write(xml);
        out.flush();
    }

    public void send(Xml.El stanza) throws IOException {
        write(stanza.toXml());
    }

    /** Sends a chat message asking for a receipt; returns its id. */
    public String sendMessage(String to, String body) throws IOException {
        String id = "c" + IDS.incrementAndGet() + "-" + System.nanoTime();
        Xml.El m = new Xml.El("message").attr("type", "chat").attr("id", id).attr("to", to(to));
        m.sub("body").text(body);
        m.sub("request").attr("xmlns", "urn:xmpp:receipts");
        send(m);
        return id;
    }

    public void sendDeliveryReceipt(String to, String id) throws IOException {
        Xml.El m = new Xml.El("message").attr("to", to(to));
        m.sub("received").attr("xmlns", "urn:xmpp:receipts").attr("id", id);
        send(m);
    }

    public void sendReadReceipt(String to, String id) throws IOException {
        Xml.El m = new Xml.El("message").attr("to", to(to));
        m.sub("received").attr("xmlns", "urn:xmpp:receipts").attr("id", id);
        m.sub("read").attr("time", StubServer.utcNow());
        send(m);
    }

    /** state: active, composing or paused. */
    public void sendChatState(String to, String state) throws IOException {
        Xml.El m = new Xml.El("message").attr("type", "chat").attr("to", to(to));
        m.sub(state).attr("xmlns", "http://jabber.org/protocol/chatstates");
        send(m);
    }

    /** show: null (available), "chat", "dnd", ...; status: free text (URL-encoded, as the app reads it). */
    public void sendPresence(String show, String status) throws IOException {
        Xml.El p = new Xml.El("presence");
        if (show != null) {
            p.sub("show").text(show);
        }
        if (status != null) {
            p.sub("status").text(java.net.URLEncoder.encode(status, "UTF-8"));
        }
        send(p);
    }

    /**
     * From now on this client is a phone with VoIP, as a handset of the calling app: its presence carries its entity
     * capabilities (XEP-0115: a SHA-1 over its identity, features and form) and it answers disco#info queries with them,
     * among them the form field voice_capabilities = voip.
     */
    public XmppClient voicePhone() throws IOException {
        Xml.El query = new Xml.El("query").attr("xmlns", NS_DISCO);
        query.sub("identity").attr("category", "client").attr("type", "phone").attr("name", "SytetixOne");
        String[] features = {"http://jabber.org/protocol/caps", NS_DISCO, "urn:xmpp:receipts"};
        for (String f : features) {
            query.sub("feature").attr("var", f);
        }
        Xml.El form = query.sub("x").attr("xmlns", "jabber:x:data").attr("type", "result");
        form.sub("field").attr("var", "FORM_TYPE").attr("type", "hidden").sub("value").text("urn:xmpp:dataforms:softwareinfo");
        form.sub("field").attr("var", "voice_capabilities").sub("value").text("voip");
        // the verification string: identities, sorted features, form type, then the fields by name with their values
        StringBuilder s = new StringBuilder("client/phone//SytetixOne<");
        java.util.Arrays.sort(features);
        for (String f : features) {
            s.append(f).append('<');
        }
        s.append("urn:xmpp:dataforms:softwareinfo<voice_capabilities<voip<");
        String ver;
        try {
            ver = Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-1")
                    .digest(s.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        capabilities = query;
        Xml.El p = new Xml.El("presence");
        p.sub("c").attr("xmlns", "http://jabber.org/protocol/caps").attr("hash", "sha-1")
                .attr("node", "http://" + domain + "/phone").attr("ver", ver);
        send(p);
        return this;
    }

    /** Subscribes to a user's presence (as the app's scope iq does). */
    public void subscribe(String userOrJid) throws IOException {
        Xml.El iq = new Xml.El("iq").attr("type", "set").attr("id", "sub" + IDS.incrementAndGet())
                .attr("to", "subscriber." + domain);
        iq.sub("scope").attr("xmlns", "http://sytetix.com/subscriber/scope").attr("action", "subscribe")
                .attr("type", "jid").attr("name", to(userOrJid));
        send(iq);
    }

    /** Everything received so far. */
    public List<Xml.El> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits for a received stanza (past or future) that matches; null on timeout. */
    public Xml.El await(Predicate<Xml.El> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (Xml.El e : received) {
                    if (match.test(e)) {
                        return e;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0 || closed) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    /** Waits for a chat message with a body from this sender (a user id or JID); null on timeout. */
    public Xml.El awaitMessageFrom(final String from, long timeoutMs) throws InterruptedException {
        final String bare = to(from);
        return await(new Predicate<Xml.El>() {
            @Override
            public boolean test(Xml.El e) {
                return e.localName().equals("message") && e.child("body") != null && e.attr("from") != null
                        && XmppServer.bare(e.attr("from")).equals(bare);
            }
        }, timeoutMs);
    }

    /** Waits for a receipt (received id=...) for a message id: from the server (domain) or from the peer. */
    public Xml.El awaitReceipt(final String messageId, final boolean fromServer, long timeoutMs)
            throws InterruptedException {
        return await(new Predicate<Xml.El>() {
            @Override
            public boolean test(Xml.El e) {
                Xml.El r = e.child("received");
                return e.localName().equals("message") && r != null && messageId.equals(r.attr("id"))
                        && domain.equals(e.attr("from")) == fromServer;
            }
        }, timeoutMs);
    }

    @Override
    public void close() {
        if (socket == null) {
            return;
        }
        try {
            if (!closed) {
                write("</stream:stream>");
            }
        } catch (IOException e) {
            // closing anyway
        }
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
        closed = true;
    }
}
