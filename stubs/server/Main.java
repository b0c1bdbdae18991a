// Stands in for the app's server: starts the stub server (stubs/server) from the command line and keeps it
// running until the process is stopped.
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class Main {

    private Main() {
    }

    private static final String USAGE = "usage: java -cp CLASSES server.Main [--data FILE] [--keys DIR]"
            + " [--autoconfig-port N] [--xmpp-port N] [--rest-port N] [--rest-https] [--verbose]\n"
            + "  defaults: --data " + StubServer.DEFAULT_DATA + " --keys " + Keys.defaultDir()
            + " --autoconfig-port " + StubServer.AUTOCONFIG_PORT + " --xmpp-port " + StubServer.XMPP_PORT
            + " --rest-port " + StubServer.REST_PORT + "; a port of 0 takes a free one";

    public static void main(String[] args) throws Exception {
        String data = StubServer.DEFAULT_DATA;
        File keys = Keys.defaultDir();
        int autoconfigPort = StubServer.AUTOCONFIG_PORT;
        int xmppPort = StubServer.XMPP_PORT;
        int restPort = StubServer.REST_PORT;
        boolean https = false;
        boolean verbose = false;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String next = i + 1 < args.length ? args[i + 1] : null;
            if (a.equals("--data") && next != null) {
                data = next;
                i++;
            } else if (a.equals("--keys") && next != null) {
                keys = new File(next);
                i++;
            } else if (a.equals("--autoconfig-port") && next != null) {
                autoconfigPort = Integer.parseInt(next);
                i++;
            } else if (a.equals("--xmpp-port") && next != null) {
                xmppPort = Integer.parseInt(next);
                i++;
            } else if (a.equals("--rest-port") && next != null) {
                restPort = Integer.parseInt(next);
                i++;
            } else if (a.equals("--rest-https")) {
                https = true;
            } else if (a.equals("--verbose") || a.equals("-v")) {
                verbose = true;
            } else {
                System.err.println(USAGE);
                System.exit(a.equals("--help") || a.equals("-h") ? 0 : 2);
            }
        }
        final StubServer server = new StubServer(new File(data), keys).restOverHttps(https).verbose(verbose)
                .start(autoconfigPort, xmppPort, restPort);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        }));
        System.out.println("[stub-server] autoconfig: " + server.autoconfigUrl("site", "1.0"));
        System.out.println("[stub-server] trust store for the app's JVM: " + server.keys().trustStoreOptions());
        System.out.println("[stub-server] users:");
        for (Directory.User u : server.directory().users.values()) {
            System.out.println("[stub-server]   " + u.jid() + " / " + u.password + "  " + u.displayName() + ", "
                    + u.title + ", " + u.group() + (u.onCall ? ", on call" : ""));
        }
        System.out.println("[stub-server] commands on standard input: " + COMMANDS);
        commands(server);
        Thread.currentThread().join();
    }

    private static final String COMMANDS = "alarm USER PRIORITY TITLE | TEXT [| CHOICE[=RETURN] ...]"
            + "; system USER SUBJECT | BODY; kick USER CONDITION [TEXT]; status";

    /** Reads commands from standard input until it ends: pushes to connected users, and what was recorded. */
    private static void commands(StubServer server) {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        try {
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                String[] w = line.split("\\s+", 4);
                String[] parts = line.split("\\s*\\|\\s*");
                try {
                    if (w[0].equals("alarm") && w.length == 4 && parts.length >= 2) {
                        String title = parts[0].split("\\s+", 4)[3];
                        String[] choices = Arrays.copyOfRange(parts, 2, parts.length);
                        System.out.println("[stub-server] sent " + server.pushAlarm(w[1], title, parts[1], w[2], choices));
                    } else if (w[0].equals("system") && w.length >= 3 && parts.length == 2) {
                        String subject = parts[0].split("\\s+", 3)[2];
                        System.out.println("[stub-server] sent " + server.pushSystemMessage(w[1], subject, parts[1]));
                    } else if (w[0].equals("kick") && w.length >= 3) {
                        String[] k = line.split("\\s+", 4);
                        server.kick(k[1], k[2], k.length > 3 ? k[3] : null);
                    } else if (w[0].equals("status")) {
                        for (Directory.User u : server.directory().users.values()) {
                            System.out.println("[stub-server]   " + u.id + (server.isOnline(u.id) ? " online " : " offline ")
                                    + server.lastPresence(u.id) + " quick messages " + server.quickMessages(u.id)
                                    + " favorites " + server.favorites(u.id));
                        }
                        System.out.println("[stub-server]   feedback " + server.feedback());
                    } else {
                        System.out.println("[stub-server] commands: " + COMMANDS);
                    }
                } catch (RuntimeException e) {
                    System.out.println("[stub-server] " + e.getMessage());
                }
            }
        } catch (IOException e) {
            // standard input closed
        }
    }
}
