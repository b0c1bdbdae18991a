// Stands in for the app's server: a small working server on 127.0.0.1 for the app and its tests (stubs/server).
// It serves the HTTPS autoconfig, XMPP (SASL PLAIN, bind, the gateway iqs, routing, presence) and the REST API
// under /rest/1.0, all computed from its data file (data.txt) and what clients send. JDK only.
package server;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

/**
 * Use: {@code StubServer s = new StubServer(StubServer.DEFAULT_DATA).start(0, 0, 0);} (0 = a free port), then
 * {@link #autoconfigPort()}, {@link #xmppPort()}, {@link #restPort()}; {@link #stop()} at the end. Run for the app
 * it listens on 443 (autoconfig, HTTPS), 5222 (XMPP) and 8080 (REST, plain HTTP because the XMPP link offers no TLS).
 */
public final class StubServer {

    public static final String HOST = "127.0.0.1";
    public static final String DEFAULT_DATA = "stubs/server/data.txt";
    public static final int AUTOCONFIG_PORT = 443;
    public static final int XMPP_PORT = 5222;
    public static final int REST_PORT = 8080;
    /** The private-data path under /rest/1.0 that the autoconfig names (pds_url_path). */
    public static final String PDS_PATH = "/pds/";

    /** One feedback the app posted. */
    public static final class Feedback {
        public final String user;
        public final String jid;
        public final String desc;
        public final String subject;

        Feedback(String user, String jid, String desc, String subject) {
            this.user = user;
            this.jid = jid;
            this.desc = desc;
            this.subject = subject;
        }

        @Override
        public String toString() {
            return user + " (" + jid + "): " + desc;
        }
    }

    final Directory dir;
    final Keys keys;
    private boolean restHttps;
    private boolean xmppStartTls;
    volatile boolean verbose = Boolean.getBoolean("stubserver.verbose");

    private XmppServer xmpp;
    private RestServer rest;

    private final AtomicLong ids = new AtomicLong();
    private final SecureRandom random = new SecureRandom();

    // What the server keeps and records.
    private final Map<String, List<String>> quickMessages = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> privateData = new LinkedHashMap<>();
    private final List<Feedback> feedback = new ArrayList<>();
    /** sid to user id. */
    private final Map<String, String> sessionIds = new LinkedHashMap<>();
    /** device id to user id. */
    private final Map<String, String> devices = new LinkedHashMap<>();
    /** sid to the device id it was given to. */
    private final Map<String, String> sessionDevices = new LinkedHashMap<>();
    /** The session ids the app asked the server to check (GET /rest/1.0/sid/<sid>), in order. */
    private final List<String> sidChecks = new ArrayList<>();
    /** user id to the push notification type its last device map named. */
    private final Map<String, String> pushTypes = new LinkedHashMap<>();
    private final Map<String, Integer> keepAlives = new LinkedHashMap<>();
    private final Map<String, List<String>> alarmReplies = new LinkedHashMap<>();
    private final List<Xml.El> messages = new ArrayList<>();
    private final List<String> searches = new ArrayList<>();

    public StubServer(String dataFile) throws IOException {
        this(new File(dataFile), Keys.defaultDir());
    }

    public StubServer(File dataFile, File keyDir) throws IOException {
        dir = new Directory(dataFile);
        keys = new Keys(keyDir);
        for (Map.Entry<String, List<String>> e : dir.userMessages.entrySet()) {
            quickMessages.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
    }

    /** Serve REST over HTTPS (with the same key as the autoconfig) instead of HTTP; call before start. */
    public StubServer restOverHttps(boolean https) {
        restHttps = https;
        return this;
    }

    /** Offer STARTTLS (optional, with the same key) on the XMPP stream; call before start. */
    public StubServer offerStartTls(boolean offer) {
        xmppStartTls = offer;
        return this;
    }

    public StubServer verbose(boolean v) {
        verbose = v;
        return this;
    }

    /** Starts the three listeners on 127.0.0.1; a port of 0 takes a free one. */
    public synchronized StubServer start(int autoconfigPort, int xmppPort, int restPort) throws IOException {
        if (xmpp != null) {
            throw new IllegalStateException("already started");
        }
        SSLContext ctx;
        try {
            ctx = keys.ensure().serverContext();
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot load the server key", e);
        }
        try {
            xmpp = new XmppServer(this, xmppPort, xmppStartTls ? ctx : null);
            rest = new RestServer(this, autoconfigPort, restPort, restHttps, ctx);
        } catch (IOException e) {
            stop();
            throw e;
        }
        xmpp.start();
        rest.start();
        log("listening on " + HOST + ": autoconfig https " + autoconfigPort() + ", xmpp " + xmppPort() + ", rest "
                + (restHttps ? "https " : "http ") + restPort() + "; domain " + dir.domain);
        return this;
    }

    public synchronized void stop() {
        if (rest != null) {
            rest.stop();
            rest = null;
        }
        if (xmpp != null) {
            xmpp.stop();
            xmpp = null;
        }
    }

    public int autoconfigPort() {
        return rest.autoconfigPort();
    }

    public int xmppPort() {
        return xmpp.port();
    }

    public int restPort() {
        return rest.restPort();
    }

    public boolean restIsHttps() {
        return restHttps;
    }

    public Directory directory() {
        return dir;
    }

    public String domain() {
        return dir.domain;
    }

    /** The bare JID of a user id. */
    public String jid(String user) {
        return user.toLowerCase(Locale.ROOT) + "@" + dir.domain;
    }

    public Keys keys() {
        return keys;
    }

    /** The trust store a client JVM needs for the autoconfig (see {@link Keys#trustStoreOptions()}). */
    public String trustStorePath() {
        return keys.trustStore().getPath();
    }

    /** A TLS context that trusts this server, for a test's own HTTPS client. */
    public SSLContext clientSslContext() throws IOException {
        try {
            return keys.clientContext();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The autoconfig URL for a link segment, with this server's port. */
    public String autoconfigUrl(String segment, String versionName) {
        String port = autoconfigPort() == 443 ? "" : ":" + autoconfigPort();
        return "https://" + HOST + port + "/" + segment + "/voalteme/iphone/" + versionName + ".json";
    }

    /**
     * The autoconfig answer: the fields LoginSytetixMeActivity.parseResponse reads, for this server's ports; the data
     * file's settings, with those of the link's segment (null: none) over them.
     */
    Map<String, Object> autoconfig(String segment) {
        Map<String, String> settings = new LinkedHashMap<>(dir.settings);
        if (segment != null && dir.segmentSettings.containsKey(segment)) {
            settings.putAll(dir.segmentSettings.get(segment));
        }
        Map<String, Object> m = Json.obj(
                "xmpp_domain", dir.domain,
                "rest_domain", HOST,
                "xmpp_ip", HOST,
                "xmpp_port", String.valueOf(xmppPort()),
                "rest_url_port", String.valueOf(restPort()),
                "pds_url_path", PDS_PATH,
                "pinlock", "false",
                "use_xmpp_bom", Boolean.FALSE);
        for (Map.Entry<String, String> e : settings.entrySet()) {
            String v = e.getValue();
            if (v.matches("-?[0-9]+")) {
                m.put(e.getKey(), Long.valueOf(v));
            } else if (v.equals("true") || v.equals("false")) {
                m.put(e.getKey(), e.getKey().equals("pinlock") ? v : Boolean.valueOf(v));
            } else {
                m.put(e.getKey(), v);
            }
        }
        return m;
    }

    // ---- pushes and a second user ----

    /**
     * Sends an alarm (wctpgw:event:payload iq) to every session of a connected user and returns its iq id, under
     * which {@link #alarmReplies(String)} records the app's answers. Each choice is "label" or "label=return value";
     * its return_status is its index.
     */
    public String pushAlarm(String user, String title, String text, String priority, String... choices) {
        String id = "alarm-" + ids.incrementAndGet();
        String level = priority == null ? "medium" : priority.toLowerCase(Locale.ROOT);
        String value = level.equals("high") ? "1" : level.equals("low") ? "3" : "2";
        Xml.El iq = new Xml.El("iq").attr("type", "set").attr("id", id).attr("from", "wctpgw." + dir.domain);
        Xml.El event = iq.sub("event").attr("xmlns", "wctpgw:event:payload");
        Xml.El payload = event.sub("payload")
                .attr("display_msg", text).attr("title", title).attr("location", "")
                .attr("priority_level", level).attr("priority_value", value)
                .attr("priority_text", level.substring(0, 1).toUpperCase(Locale.ROOT) + level.substring(1))
                .attr("alert_id", id).attr("type", "alarm").attr("seq_no", "1").attr("escalation", "0")
                .attr("expiry_secs", "3600").attr("mute_if_busy", "false")
                .attr("delv_rcpt_reqd", "true").attr("read_rcpt_reqd", "true")
                .attr("callback", "").attr("url", "").attr("ring_tone", "");
        for (int i = 0; i < choices.length; i++) {
            String label = choices[i];
            String ret = label;
            int eq = label.indexOf('=');
            if (eq >= 0) {
                ret = label.substring(eq + 1);
                label = label.substring(0, eq);
            }
            payload.sub("choice").attr("value", label).attr("return_value", ret)
                    .attr("return_status", String.valueOf(i)).attr("action_uri", "").attr("content", "");
        }
        event.sub("x").attr("timestamp", utcNow());
        synchronized (alarmReplies) {
            alarmReplies.put(id, new ArrayList<String>());
        }
        if (xmpp.sendToUser(user, iq) == 0) {
            throw new IllegalStateException(user + " is not connected");
        }
        log("alarm " + id + " to " + user + ": " + text);
        return id;
    }

    /** Sends a system message (from the domain, with a subject) to a user; kept offline if the user is away. */
    public String pushSystemMessage(String user, String subject, String body) {
        if (dir.user(user) == null) {
            throw new IllegalArgumentException("no user " + user);
        }
        String id = "sys-" + ids.incrementAndGet();
        Xml.El m = new Xml.El("message").attr("from", dir.domain).attr("to", jid(user)).attr("id", id);
        m.sub("subject").text(subject);
        m.sub("body").text(body);
        xmpp.deliver(jid(user), m);
        log("system message " + id + " to " + user + ": " + body);
        return id;
    }

    /**
     * Ends a user's sessions with a stream error: a condition ("conflict", "reset", "system-shutdown",
     * "policy-violation", ...) and an optional text the app reads ("Replaced by new connection", "User unit has
     * changed", "User disconnected", ...).
     */
    public void kick(String user, String condition, String text) {
        xmpp.kick(jid(user), condition, text);
    }

    /** A second user: logs in with the data file's password over XMPP and sends its initial presence. */
    public XmppClient connect(String user) throws IOException {
        Directory.User u = dir.user(user);
        if (u == null) {
            throw new IllegalArgumentException("no user " + user);
        }
        return new XmppClient(HOST, xmppPort(), dir.domain).login(u.id, u.password, "test");
    }

    // ---- what was recorded ----

    public boolean isOnline(String user) {
        return xmpp.isAvailable(jid(user));
    }

    /** Waits until a user has sent an available presence. */
    public boolean awaitOnline(String user, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!isOnline(user)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** The last presence stanza a user sent (with the server's from), or null. */
    public Xml.El lastPresence(String user) {
        return xmpp.lastPresence(jid(user));
    }

    public List<Feedback> feedback() {
        synchronized (feedback) {
            return new ArrayList<>(feedback);
        }
    }

    /** A user's own quick messages (the data file's, or what the app last PUT). */
    public List<String> quickMessages(String user) {
        synchronized (quickMessages) {
            List<String> l = quickMessages.get(user.toLowerCase(Locale.ROOT));
            return l == null ? new ArrayList<String>() : new ArrayList<>(l);
        }
    }

    /** The "private" object the app last POSTed for a user, or null. */
    public Map<String, Object> privateData(String user) {
        synchronized (privateData) {
            return privateData.get(user.toLowerCase(Locale.ROOT));
        }
    }

    /** Stores a user's favorites as private data, as the app's POST would (e.g. from an earlier session). */
    public void storeFavorites(String user, String... favoriteUsers) {
        List<Object> jids = new ArrayList<>();
        for (String f : favoriteUsers) {
            jids.add(jid(f));
        }
        storePrivateData(user.toLowerCase(Locale.ROOT), Json.obj("data", Json.obj("jids", jids, "numbers", new ArrayList<Object>(),
                "quickContacts", new ArrayList<Object>()), "server", dir.domain, "user", user.toLowerCase(Locale.ROOT)));
    }

    /** The favorite JIDs the app last POSTed for a user (private.data.jids). */
    @SuppressWarnings("unchecked")
    public List<String> favorites(String user) {
        Map<String, Object> p = privateData(user);
        List<String> out = new ArrayList<>();
        if (p != null && p.get("data") instanceof Map) {
            Object jids = ((Map<String, Object>) p.get("data")).get("jids");
            if (jids instanceof List) {
                for (Object o : (List<Object>) jids) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    /** The app's answers to an alarm: "delivered", "read", "choice &lt;status_code&gt; &lt;status_text&gt;". */
    public List<String> alarmReplies(String alarmId) {
        synchronized (alarmReplies) {
            List<String> l = alarmReplies.get(alarmId);
            return l == null ? Collections.<String>emptyList() : new ArrayList<>(l);
        }
    }

    /** The session id the device map gave a user last, or null. */
    public String sessionId(String user) {
        String last = null;
        synchronized (sessionIds) {
            for (Map.Entry<String, String> e : sessionIds.entrySet()) {
                if (e.getValue().equals(user.toLowerCase(Locale.ROOT))) {
                    last = e.getKey();
                }
            }
        }
        return last;
    }

    /** The session ids the app had checked (the REST session-id check before a reconnect), in order. */
    public List<String> sidChecks() {
        synchronized (sidChecks) {
            return new ArrayList<>(sidChecks);
        }
    }

    /** The push notification type ("gcm", "none") a user's last device map named, or null. */
    public String pushNotificationType(String user) {
        synchronized (sessionIds) {
            return pushTypes.get(user.toLowerCase(Locale.ROOT));
        }
    }

    /** The IVR number of a user's building (the data file's ivr records), or "" if it has none. */
    public String ivrNumber(String user) {
        Directory.User u = dir.user(user);
        String ivr = u == null ? null : dir.ivrNumbers.get(u.building);
        return ivr == null ? "" : ivr;
    }

    public int keepAlives(String deviceId) {
        synchronized (keepAlives) {
            Integer n = keepAlives.get(deviceId);
            return n == null ? 0 : n;
        }
    }

    /** The search texts the app sent (GET /user/all/?search=), in order. */
    public List<String> searches() {
        synchronized (searches) {
            return new ArrayList<>(searches);
        }
    }

    /** Every message stanza the server accepted for routing, as routed (from = sender's full JID). */
    public List<Xml.El> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    // ---- used by the XMPP and REST parts ----

    String newId(String prefix) {
        return prefix + ids.incrementAndGet();
    }

    String registerDevice(String user, String deviceId, String pushType) {
        byte[] b = new byte[8];
        random.nextBytes(b);
        StringBuilder sid = new StringBuilder();
        for (byte x : b) {
            sid.append(String.format("%02x", x));
        }
        synchronized (sessionIds) {
            devices.put(deviceId, user);
            pushTypes.put(user, pushType);
            sessionIds.put(sid.toString(), user);
            sessionDevices.put(sid.toString(), deviceId);
        }
        return sid.toString();
    }

    /** A user's device logs off: the device is no longer mapped and the session ids given to it are no longer valid. */
    void logoutDevice(String user, String deviceId) {
        synchronized (sessionIds) {
            if (deviceId == null || !user.equals(devices.get(deviceId))) {
                return;
            }
            devices.remove(deviceId);
            for (Map.Entry<String, String> e : new ArrayList<>(sessionDevices.entrySet())) {
                if (e.getValue().equals(deviceId)) {
                    sessionDevices.remove(e.getKey());
                    sessionIds.remove(e.getKey());
                }
            }
        }
        log(user + " logged off device " + deviceId);
    }

    boolean validSessionId(String sid) {
        synchronized (sidChecks) {
            sidChecks.add(sid);
        }
        synchronized (sessionIds) {
            return sessionIds.containsKey(sid);
        }
    }

    boolean keepAlive(String deviceId) {
        synchronized (sessionIds) {
            if (!devices.containsKey(deviceId)) {
                return false;
            }
        }
        synchronized (keepAlives) {
            keepAlives.put(deviceId, keepAlives(deviceId) + 1);
        }
        return true;
    }

    void recordAlarmReply(String alarmId, String reply) {
        synchronized (alarmReplies) {
            List<String> l = alarmReplies.get(alarmId);
            if (l == null) {
                l = new ArrayList<>();
                alarmReplies.put(alarmId, l);
            }
            l.add(reply);
        }
        log("alarm " + alarmId + ": " + reply);
    }

    void recordMessage(Xml.El m) {
        synchronized (messages) {
            messages.add(m.copy());
        }
    }

    void recordSearch(String text) {
        synchronized (searches) {
            searches.add(text);
        }
        log("search " + text);
    }

    void recordFeedback(Feedback f) {
        synchronized (feedback) {
            feedback.add(f);
        }
        log("feedback from " + f);
    }

    void storeQuickMessages(String user, List<String> list) {
        synchronized (quickMessages) {
            quickMessages.put(user, new ArrayList<>(list));
        }
    }

    void storePrivateData(String user, Map<String, Object> p) {
        synchronized (privateData) {
            privateData.put(user, p);
        }
    }

    static String utcNow() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    void log(String msg) {
        System.out.println("[stub-server] " + msg);
    }

    void debug(String msg) {
        if (verbose) {
            log(msg);
        }
    }
}
