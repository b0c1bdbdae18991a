// Stands in for the app's server: the stub server's own TLS key (stubs/server). It runs the JDK's keytool to make
// a self-signed key for 127.0.0.1 (SubjectAltName IP:127.0.0.1) when the key store is missing, and exports a
// trust store that the app's JVM gets through -Djavax.net.ssl.trustStore.
package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class Keys {

    public static final String KEY_STORE = "server-keystore.p12";
    public static final String TRUST_STORE = "truststore.p12";
    public static final String PASSWORD = "changeit";

    /** Where the keys go when no folder is given: &lt;java.io.tmpdir&gt;/stub-server-keys. */
    public static File defaultDir() {
        return new File(System.getProperty("java.io.tmpdir"), "stub-server-keys");
    }

    private final File dir;

    public Keys(File dir) {
        this.dir = dir.getAbsoluteFile();
    }

    public File keyStore() {
        return new File(dir, KEY_STORE);
    }

    public File trustStore() {
        return new File(dir, TRUST_STORE);
    }

    /** The JVM options that make a client JVM trust this server. */
    public String trustStoreOptions() {
        return "-Djavax.net.ssl.trustStore=" + trustStore() + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD
                + " -Djavax.net.ssl.trustStoreType=PKCS12";
    }

    /** Makes the key store and the trust store with keytool unless both exist. */
    public synchronized Keys ensure() throws IOException {
        if (keyStore().isFile() && trustStore().isFile()) {
            return this;
        }
        Files.createDirectories(dir.toPath());
        File tmp = Files.createTempDirectory(dir.toPath(), "gen").toFile();
        try {
            File ks = new File(tmp, KEY_STORE);
            File cer = new File(tmp, "server.cer");
            File ts = new File(tmp, TRUST_STORE);
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", ks.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-alias", "server", "-keystore", ks.getPath(), "-storepass", PASSWORD,
                    "-file", cer.getPath());
            keytool("-importcert", "-noprompt", "-alias", "stub-server", "-file", cer.getPath(), "-storetype", "PKCS12",
                    "-keystore", ts.getPath(), "-storepass", PASSWORD);
            // Another process may be doing the same: the first key store linked in place wins, and its
            // trust store follows it.
            boolean mine;
            try {
                Files.createLink(keyStore().toPath(), ks.toPath());
                mine = true;
            } catch (FileAlreadyExistsException e) {
                mine = false;
            }
            if (mine) {
                Files.move(ts.toPath(), trustStore().toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } else {
                for (int i = 0; i < 100 && !trustStore().isFile(); i++) {
                    sleep(100);
                }
            }
        } finally {
            for (File f : tmp.listFiles()) {
                f.delete();
            }
            tmp.delete();
        }
        if (!keyStore().isFile() || !trustStore().isFile()) {
            throw new IOException("key files missing in " + dir);
        }
        return this;
    }

    private static void sleep(long ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }

    private static void keytool(String... args) throws IOException {
        String tool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
        List<String> cmd = new java.util.ArrayList<>();
        cmd.add(tool);
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out;
        try (InputStream in = p.getInputStream()) {
            out = in.readAllBytes();
        }
        try {
            if (p.waitFor() != 0) {
                throw new IOException("keytool " + args[0] + " failed: " + new String(out, StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while running keytool", e);
        }
    }

    /** The server side: a TLS context with the server's key. */
    public SSLContext serverContext() throws IOException, GeneralSecurityException {
        KeyStore ks = load(keyStore());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** The client side: a TLS context that trusts the server's certificate (for a test's HTTPS client). */
    public SSLContext clientContext() throws IOException, GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(trustStore()));
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    private static KeyStore load(File f) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }
}
