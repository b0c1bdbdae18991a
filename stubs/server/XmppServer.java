// Stands in for the app's server: the XMPP part of the stub server (stubs/server). Plain TCP on 127.0.0.1, STARTTLS
// only when asked for (StubServer.offerStartTls) and no compression; SASL PLAIN against the data file's users; bind;
// the iqs the app sends (time, disco#info, device map, scope subscriptions, roster as a directory event, ping, client
// state, alarm status); <message> routing by JID with the server's receipt and offline storage; presence fan-out to
// subscribers and to the others of the user's unit.
// Stanzas are written without whitespace between elements (notes/protocol.md §2).
package server;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

final class XmppServer {

    private static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    private static final String NS_TLS = "urn:ietf:params:xml:ns:xmpp-tls";
    private static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
    private static final String NS_STREAMS = "urn:ietf:params:xml:ns:xmpp-streams";
    private static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    private static final String NS_DISCO = "http://jabber.org/protocol/disco#info";
    private static final String NS_SCOPE = "http://sytetix.com/subscriber/scope";
    private static final String NS_PASSTHROUGH = "http://sytetix.com/protocol/presence_passthrough";
    private static final String[] FEATURES = {
        "http://sytetix.com/version/2.1", "urn:xmpp:receipts", "http://jabber.org/protocol/chatstates",
        NS_PASSTHROUGH, NS_DISCO, "urn:xmpp:ping", "urn:xmpp:time"};

    private final StubServer owner;
    private final Directory dir;
    private final String domain;
    private final ServerSocket serverSocket;
    /** Offered through STARTTLS when set. */
    private final SSLContext tls;
    private final Set<Session> sessions = new HashSet<>();
    /** Bare JID to messages kept until the user is available again. */
    private final Map<String, List<Xml.El>> offline = new LinkedHashMap<>();
    /** Bare JID to the last presence its user sent. */
    private final Map<String, Xml.El> lastPresence = new LinkedHashMap<>();
    private volatile boolean running;

    XmppServer(StubServer owner, int port, SSLContext tls) throws IOException {
        this.owner = owner;
        this.tls = tls;
        this.dir = owner.dir;
        this.domain = dir.domain;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName(StubServer.HOST), port));
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    void start() {
        running = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        Socket s = serverSocket.accept();
                        Session session = new Session(s);
                        synchronized (XmppServer.this) {
                            sessions.add(session);
                        }
                        Thread st = new Thread(session, "stub-xmpp-" + s.getPort());
                        st.setDaemon(true);
                        st.start();
                    } catch (IOException e) {
                        if (running) {
                            owner.log("xmpp accept failed: " + e);
                        }
                    }
                }
            }
        }, "stub-xmpp-accept");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (Session s : snapshot()) {
            s.close(true);
        }
    }

    private synchronized List<Session> snapshot() {
        return new ArrayList<>(sessions);
    }

    private List<Session> boundSessions(String bareJid) {
        List<Session> out = new ArrayList<>();
        for (Session s : snapshot()) {
            if (s.bound && s.jid.equals(bareJid)) {
                out.add(s);
            }
        }
        return out;
    }

    private List<Session> availableSessions(String bareJid) {
        List<Session> out = new ArrayList<>();
        for (Session s : boundSessions(bareJid)) {
            if (s.available) {
                out.add(s);
            }
        }
        return out;
    }

    private Session sessionOf(String fullJid) {
        for (Session s : snapshot()) {
            if (s.bound && s.fullJid.equalsIgnoreCase(fullJid)) {
                return s;
            }
        }
        return null;
    }

    boolean isAvailable(String bareJid) {
        return !availableSessions(bareJid).isEmpty();
    }

    synchronized Xml.El lastPresence(String bareJid) {
        Xml.El p = lastPresence.get(bareJid);
        return p == null ? null : p.copy();
    }

    /** Sends a stanza to every bound session of a user; returns how many got it. */
    int sendToUser(String user, Xml.El stanza) {
        Directory.User u = dir.user(user);
        if (u == null) {
            throw new IllegalArgumentException("no user " + user);
        }
        int n = 0;
        for (Session s : boundSessions(u.jid())) {
            Xml.El c = stanza.copy().attr("to", s.fullJid);
            s.send(c);
            n++;
        }
        return n;
    }

    /** Delivers a message to a user's available sessions, or keeps it until the user is available. */
    void deliver(String to, Xml.El message) {
        String bare = bare(to);
        Session exact = to.indexOf('/') >= 0 ? sessionOf(to) : null;
        List<Session> targets = new ArrayList<>();
        if (exact != null && exact.available) {
            targets.add(exact);
        } else {
            targets.addAll(availableSessions(bare));
        }
        if (targets.isEmpty()) {
            if (!onlyChatState(message)) {
                synchronized (this) {
                    List<Xml.El> l = offline.get(bare);
                    if (l == null) {
                        l = new ArrayList<>();
                        offline.put(bare, l);
                    }
                    l.add(message.copy());
                }
                owner.debug("kept offline for " + bare + ": " + message);
            }
            return;
        }
        for (Session s : targets) {
            s.send(message.copy());
        }
    }

    private static boolean onlyChatState(Xml.El m) {
        List<Xml.El> els = m.elements();
        if (els.isEmpty()) {
            return false;
        }
        for (Xml.El e : els) {
            String n = e.localName();
            if (!(n.equals("active") || n.equals("composing") || n.equals("paused") || n.equals("inactive")
                    || n.equals("gone"))) {
                return false;
            }
        }
        return true;
    }

    void kick(String bareJid, String condition, String text) {
        for (Session s : boundSessions(bareJid)) {
            s.streamError(condition, text);
        }
    }

    static String bare(String jid) {
        String s = jid.toLowerCase(Locale.ROOT);
        int slash = s.indexOf('/');
        return slash < 0 ? s : s.substring(0, slash);
    }

    private static Xml.El iq(String type, String id, String from, String to) {
        return new Xml.El("iq").attr("type", type).attr("id", id).attr("from", from).attr("to", to);
    }

    /** One client connection. */
    private final class Session implements Runnable {
        private Socket socket;
        private Writer out;
        private boolean closed;
        String user;
        String jid = "";
        String fullJid = "";
        volatile boolean bound;
        volatile boolean available;
        private boolean flushedOffline;
        /** Subscriptions (scope iqs): bare JIDs and "building+unit" groups, lower-cased. */
        private final Set<String> subJids = new HashSet<>();
        private final Set<String> subGroups = new HashSet<>();

        Session(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
                Xml.StreamReader in = new Xml.StreamReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                if (in.readHeader() == null) {
                    return;
                }
                Xml.El mechanisms = new Xml.El("mechanisms").attr("xmlns", NS_SASL)
                        .add(new Xml.El("mechanism").text("PLAIN"));
                Xml.El first = null;
                if (tls != null) {
                    openStream(new Xml.El("stream:features").add(new Xml.El("starttls").attr("xmlns", NS_TLS))
                            .add(mechanisms));
                    first = in.next();
                    if (first != null && first.localName().equals("starttls")) {
                        write(new Xml.El("proceed").attr("xmlns", NS_TLS).toXml());
                        SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, null,
                                socket.getPort(), true);
                        secure.setUseClientMode(false);
                        socket = secure;
                        out = new BufferedWriter(new OutputStreamWriter(secure.getOutputStream(), StandardCharsets.UTF_8));
                        in = new Xml.StreamReader(new InputStreamReader(secure.getInputStream(), StandardCharsets.UTF_8));
                        if (in.readHeader() == null) {
                            return;
                        }
                        first = null;
                        openStream(new Xml.El("stream:features").add(mechanisms));
                    }
                } else {
                    openStream(new Xml.El("stream:features").add(mechanisms));
                }
                while (user == null) {
                    Xml.El e = first != null ? first : in.next();
                    first = null;
                    if (e == null) {
                        return;
                    }
                    owner.debug("in  " + e);
                    authenticate(e);
                    if (closed) {
                        return;
                    }
                }
                if (in.readHeader() == null) {
                    return;
                }
                openStream(new Xml.El("stream:features").add(new Xml.El("bind").attr("xmlns", NS_BIND)));
                Xml.El st;
                while ((st = in.next()) != null) {
                    owner.debug("in  " + fullJid + " " + st);
                    handle(st);
                }
                owner.debug("stream closed by " + (fullJid.isEmpty() ? "client" : fullJid));
            } catch (IOException e) {
                if (!closed) {
                    owner.debug("xmpp connection " + fullJid + " ended: " + e.getMessage());
                }
            } catch (RuntimeException e) {
                owner.log("xmpp session " + fullJid + " failed: " + e);
            } finally {
                close(true);
            }
        }

        private void openStream(Xml.El features) throws IOException {
            Xml.El header = new Xml.El("stream:stream").attr("xmlns", "jabber:client")
                    .attr("xmlns:stream", "http://etherx.jabber.org/streams").attr("id", owner.newId("s"))
                    .attr("from", domain).attr("version", "1.0");
            write("<?xml version='1.0'?>" + header.openTag() + features.toXml());
        }

        private void authenticate(Xml.El e) {
            if (!e.localName().equals("auth")) {
                streamError("not-authorized", null);
                return;
            }
            if (!"PLAIN".equalsIgnoreCase(e.attr("mechanism"))) {
                send(new Xml.El("failure").attr("xmlns", NS_SASL).add(new Xml.El("invalid-mechanism")));
                return;
            }
            String[] parts;
            try {
                parts = new String(Base64.getDecoder().decode(e.text().trim()), StandardCharsets.UTF_8)
                        .split("\u0000", -1);
            } catch (IllegalArgumentException ex) {
                parts = new String[0];
            }
            Directory.User u = parts.length == 3 ? dir.user(parts[1]) : null;
            if (u == null || !u.password.equals(parts[2])) {
                owner.log("sasl failure for " + (parts.length == 3 ? parts[1] : "?"));
                send(new Xml.El("failure").attr("xmlns", NS_SASL).add(new Xml.El("not-authorized")));
                return;
            }
            user = u.id;
            jid = u.jid();
            send(new Xml.El("success").attr("xmlns", NS_SASL));
        }

        private void handle(Xml.El st) {
            String name = st.localName();
            if (!bound && !(name.equals("iq") && st.child("bind", NS_BIND) != null)) {
                if (name.equals("iq")) {
                    send(error(st, "wait", "not-authorized"));
                }
                return;
            }
            if (name.equals("iq")) {
                handleIq(st);
            } else if (name.equals("message")) {
                handleMessage(st);
            } else if (name.equals("presence")) {
                handlePresence(st);
            } else {
                owner.debug("ignored <" + st.name + "> from " + fullJid);
            }
        }

        private Xml.El error(Xml.El st, String type, String condition) {
            Xml.El r = new Xml.El(st.name).attr("type", "error").attr("id", st.attr("id"))
                    .attr("from", st.attr("to") == null ? domain : st.attr("to")).attr("to", fullJid.isEmpty() ? null : fullJid);
            r.sub("error").attr("type", type).add(new Xml.El(condition).attr("xmlns", NS_STANZAS));
            return r;
        }

        private Xml.El result(Xml.El st) {
            return iq("result", st.attr("id"), st.attr("to") == null ? domain : st.attr("to"), fullJid);
        }

        private void handleIq(Xml.El st) {
            String type = st.attr("type");
            String to = st.attr("to");
            Xml.El child = st.first();
            // to another user: route it (a disco#info for caps, or the answer to one)
            if (to != null && dir.user(to) != null && !bare(to).equals(jid)) {
                Session target = to.indexOf('/') >= 0 ? sessionOf(to) : null;
                if (target != null) {
                    target.send(st.copy().attr("from", fullJid));
                } else if ("get".equals(type) || "set".equals(type)) {
                    send(error(st, "cancel", "service-unavailable"));
                }
                return;
            }
            if ("result".equals(type) || "error".equals(type)) {
                if (child != null && child.localName().equals("result")
                        && "wctpgw:result:payload".equals(child.attr("xmlns"))) {
                    owner.recordAlarmReply(st.attr("id"), "choice " + child.attr("status_code") + " "
                            + child.attr("status_text"));
                }
                return;
            }
            if (child == null) {
                send(error(st, "modify", "bad-request"));
                return;
            }
            String ns = child.attr("xmlns") == null ? "" : child.attr("xmlns");
            String ln = child.localName();
            if (ln.equals("bind") && ns.equals(NS_BIND)) {
                bind(st, child);
            } else if (ln.equals("session") && ns.equals(NS_SESSION)) {
                send(result(st));
            } else if (ln.equals("query") && ns.equals("jabber:iq:roster")) {
                roster(st);
            } else if (ln.equals("time") && ns.equals("urn:xmpp:time")) {
                Xml.El r = result(st);
                Xml.El time = r.sub("time").attr("xmlns", "urn:xmpp:time");
                time.sub("tzo").text("+00:00");
                time.sub("utc").text(StubServer.utcNow());
                send(r);
            } else if (ln.equals("query") && ns.equals(NS_DISCO)) {
                Xml.El r = result(st);
                Xml.El q = r.sub("query").attr("xmlns", NS_DISCO);
                q.sub("identity").attr("category", "server").attr("type", "im").attr("name", "ejabberd");
                for (String f : FEATURES) {
                    q.sub("feature").attr("var", f);
                }
                send(r);
            } else if (ln.equals("ping") && ns.equals("urn:xmpp:ping")) {
                send(result(st));
            } else if (ln.equals("event") && ns.equals("wctpgw:event:device_map")) {
                deviceMap(st, child.child("device_map"));
            } else if (ln.equals("event") && ns.equals("wctpgw:event:device_gcm_registration")) {
                Xml.El r = result(st);
                r.sub("result").attr("status_code", "200");
                send(r);
            } else if (ln.equals("event") && ns.equals("wctpgw:event:status")) {
                Xml.El status = child.child("status");
                owner.recordAlarmReply(st.attr("id"), status == null ? "status" : status.attr("type"));
                send(result(st));
            } else if (ln.equals("scope") && ns.equals(NS_SCOPE)) {
                scope(st, child);
            } else if (ln.equals("pt") && ns.equals(NS_PASSTHROUGH)) {
                owner.debug(fullJid + " client state " + child.attr("state"));
                send(result(st));
            } else if (ln.equals("event") && ns.equals("wctpgw:event:logout")) {
                Xml.El logout = child.child("logout");
                owner.logoutDevice(user, logout == null ? null : logout.attr("device_id"));
                send(result(st));
            } else {
                // Any other request to the server is acknowledged.
                owner.debug("acknowledged iq <" + child.name + " xmlns=" + ns + "> from " + fullJid);
                send(result(st));
            }
        }

        private void bind(Xml.El st, Xml.El bind) {
            if (bound) {
                send(error(st, "cancel", "not-allowed"));
                return;
            }
            Xml.El res = bind.child("resource");
            String resource = res == null || res.text().trim().isEmpty() ? owner.newId("r") : res.text().trim();
            String full = jid + "/" + resource;
            Session old = sessionOf(full);
            if (old != null) {
                old.streamError("conflict", "Replaced by new connection");
            }
            fullJid = full;
            Xml.El r = iq("result", st.attr("id"), null, null);
            r.sub("bind").attr("xmlns", NS_BIND).sub("jid").text(fullJid);
            send(r);
            bound = true;
            owner.log(fullJid + " bound");
        }

        private void roster(Xml.El st) {
            Xml.El r = iq("set", st.attr("id"), jid, fullJid);
            Xml.El directory = r.sub("event").attr("xmlns", "wctpgw:event:directory").sub("directory");
            for (Directory.User u : dir.users.values()) {
                if (u.id.equals(user)) {
                    continue;
                }
                directory.sub("item").attr("id", u.jid()).attr("first", u.first).attr("last", u.last)
                        .attr("nick", "").attr("title", u.title).attr("unit", u.unit).attr("tel_no", u.phone);
            }
            send(r);
        }

        private void deviceMap(Xml.El st, Xml.El map) {
            Xml.El r = result(st);
            Xml.El res = r.sub("result");
            if (map == null || map.attr("device_id") == null || map.attr("device_id").isEmpty()) {
                res.attr("status_code", "100");
            } else {
                String sid = owner.registerDevice(user, map.attr("device_id"), map.attr("push_notification_type"));
                res.attr("status_code", "200").attr("sid", sid)
                        .attr("default_ringtone_incoming_call", "").attr("default_ringtone_priority_text", "")
                        .attr("default_ringtone_text", "").attr("default_textfield_autocorrect", "false")
                        // no SIP here: the app copies these into the account's server and port
                        .attr("sip_host", StubServer.HOST).attr("sip_port", String.valueOf(port()))
                        .attr("vlfw_url", "").attr("ivr_number", owner.ivrNumber(user));
                owner.log(user + " registered device " + map.attr("device_id") + " (" + map.attr("device_name")
                        + ", push " + map.attr("push_notification_type") + "), sid " + sid);
            }
            send(r);
        }

        private void scope(Xml.El st, Xml.El scope) {
            boolean sub = "subscribe".equals(scope.attr("action"));
            String kind = scope.attr("type");
            String name = scope.attr("name") == null ? "" : scope.attr("name").toLowerCase(Locale.ROOT);
            List<String> targets = new ArrayList<>();
            synchronized (this) {
                if ("all".equals(kind)) {
                    subJids.clear();
                    subGroups.clear();
                } else if ("jid".equals(kind)) {
                    if (sub) {
                        subJids.add(bare(name));
                        targets.add(bare(name));
                    } else {
                        subJids.remove(bare(name));
                    }
                } else if ("group".equals(kind)) {
                    if (sub) {
                        subGroups.add(name);
                        for (Directory.User u : dir.users.values()) {
                            if (u.group().toLowerCase(Locale.ROOT).equals(name)) {
                                targets.add(u.jid());
                            }
                        }
                    } else {
                        subGroups.remove(name);
                    }
                }
            }
            send(iq("result", st.attr("id"), "subscriber." + domain, fullJid));
            // the current presence of what was subscribed to
            for (String t : targets) {
                // a user's own presence is not sent back to the user
                if (dir.user(t) == null || t.equals(jid)) {
                    continue;
                }
                List<Session> av = availableSessions(t);
                if (av.isEmpty()) {
                    send(new Xml.El("presence").attr("from", t).attr("to", fullJid).attr("type", "unavailable"));
                }
                for (Session s : av) {
                    if (s.lastOwnPresence != null) {
                        send(s.lastOwnPresence.copy().attr("to", fullJid));
                    }
                }
            }
        }

        /** A user's own unit is subscribed by the server itself: the app subscribes only to other units. */
        private synchronized boolean subscribedTo(Directory.User u) {
            return subJids.contains(u.jid()) || subGroups.contains(u.group().toLowerCase(Locale.ROOT))
                    || u.group().equalsIgnoreCase(dir.user(jid).group());
        }

        private volatile Xml.El lastOwnPresence;

        private void handlePresence(Xml.El st) {
            String type = st.attr("type");
            String to = st.attr("to");
            Xml.El p = st.copy().attr("from", fullJid);
            if (to != null) {
                if (dir.user(to) != null) {
                    Session target = to.indexOf('/') >= 0 ? sessionOf(to) : null;
                    if (target != null) {
                        target.send(p);
                    } else {
                        for (Session s : boundSessions(bare(to))) {
                            s.send(p.copy());
                        }
                    }
                }
                return;
            }
            if (type != null && !type.equals("unavailable")) {
                return;
            }
            lastOwnPresence = p.copy().attr("to", null);
            available = type == null;
            synchronized (XmppServer.this) {
                lastPresence.put(jid, lastOwnPresence.copy());
            }
            fanOut(p);
            if (available && !flushedOffline) {
                flushedOffline = true;
                flushOffline();
                // with the first available presence, the current presence of the others of the user's unit
                for (Directory.User u : dir.users.values()) {
                    if (!u.jid().equals(jid) && subscribedTo(u)) {
                        for (Session s : availableSessions(u.jid())) {
                            if (s.lastOwnPresence != null) {
                                send(s.lastOwnPresence.copy().attr("to", fullJid));
                            }
                        }
                    }
                }
            }
        }

        private void fanOut(Xml.El presence) {
            Directory.User me = dir.user(jid);
            for (Session s : snapshot()) {
                if (s.bound && !s.jid.equals(jid) && s.subscribedTo(me)) {
                    s.send(presence.copy().attr("to", s.fullJid));
                }
            }
        }

        private void flushOffline() {
            List<Xml.El> kept;
            synchronized (XmppServer.this) {
                kept = offline.remove(jid);
            }
            if (kept == null) {
                return;
            }
            for (Xml.El m : kept) {
                m.attr("to", fullJid);
                m.sub("delay").attr("xmlns", "urn:xmpp:delay").attr("from", domain)
                        .attr("stamp", StubServer.utcNow()).text("Offline Storage");
                send(m);
            }
        }

        private void handleMessage(Xml.El st) {
            String to = st.attr("to");
            String id = st.attr("id");
            Xml.El m = st.copy().attr("from", fullJid);
            if (to == null || bare(to).equals(domain)) {
                owner.debug("message to the server ignored: " + st);
                return;
            }
            if (dir.user(to) == null) {
                Xml.El err = new Xml.El("message").attr("type", "error").attr("id", id).attr("from", to)
                        .attr("to", fullJid);
                err.sub("error").attr("type", "cancel").add(new Xml.El("service-unavailable").attr("xmlns", NS_STANZAS));
                send(err);
                return;
            }
            owner.recordMessage(m);
            deliver(to, m);
            if (st.child("body") != null && id != null) {
                Xml.El ack = new Xml.El("message").attr("from", domain).attr("to", fullJid);
                ack.sub("received").attr("xmlns", "urn:xmpp:receipts").attr("id", id);
                send(ack);
            }
        }

        void streamError(String condition, String text) {
            Xml.El e = new Xml.El("stream:error").add(new Xml.El(condition).attr("xmlns", NS_STREAMS));
            if (text != null) {
                e.sub("text").attr("xmlns", NS_STREAMS).text(text);
            }
            try {
                write(e.toXml());
            } catch (IOException ex) {
                // the connection is gone already
            }
            close(true);
        }

        void send(Xml.El stanza) {
            try {
                write(stanza.toXml());
            } catch (IOException e) {
                owner.debug("send to " + fullJid + " failed: " + e.getMessage());
                close(false);
            }
        }

        private synchronized void write(String xml) throws IOException {
            if (closed) {
                throw new IOException("closed");
            }
            owner.debug("out " + fullJid + " " + xml);
            out.write(xml);
            out.flush();
        }

        void close(boolean endStream) {
            boolean wasAvailable;
            synchronized (this) {
                if (closed) {
                    return;
                }
                if (endStream && out != null) {
                    try {
                        out.write("</stream:stream>");
                        out.flush();
                    } catch (IOException e) {
                        // the connection is gone already
                    }
                }
                closed = true;
                wasAvailable = available;
                available = false;
                bound = false;
            }
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
            synchronized (XmppServer.this) {
                sessions.remove(this);
            }
            if (wasAvailable) {
                Xml.El gone = new Xml.El("presence").attr("from", fullJid).attr("type", "unavailable");
                if (availableSessions(jid).isEmpty()) {
                    synchronized (XmppServer.this) {
                        lastPresence.put(jid, gone.copy());
                    }
                }
                fanOut(gone);
            }
            if (!fullJid.isEmpty()) {
                owner.log(fullJid + " disconnected");
            }
        }
    }
}
