/*
 * Decorates another SSLSocketFactory so that the sockets it creates negotiate only with suites
 * from a given list. Every createSocket overload delegates first and then passes the socket to
 * prepare. prepare intersects the list with what that socket supports and enables the result in
 * the list's order. getDefaultCipherSuites reports the same intersection, taken over the
 * delegate's supported suites. An empty intersection leaves the delegate's own choices in place,
 * so a socket is never left with no suite enabled. NaiveTrustManager is independent of the
 * factory: it is an X509TrustManager that hands server checks to the platform's default trust
 * store.
 */
package com.sytetix.service.communication.comm.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Wraps an SSLSocketFactory and enables, on every socket it creates, the preferred cipher suites
 * the socket supports, in the order given. When the socket supports none of them its own defaults
 * are kept.
 */
public class PreferredCipherSuiteSSLSocketFactory extends SSLSocketFactory {

    /**
     * Suites with forward secrecy and authenticated encryption first, then the CBC suites of the
     * same key exchanges for servers that offer nothing newer.
     */
    public static final String[] SECURE_DEFAULT_CIPHERS = {
            "TLS_AES_128_GCM_SHA256",
            "TLS_AES_256_GCM_SHA384",
            "TLS_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
            "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA"
    };

    /**
     * Creates every socket; this class only changes which suites are enabled on the sockets it
     * returns.
     */
    private final SSLSocketFactory delegate;
    /**
     * Its order decides the order of the enabled suites, since supportedPreferredSuites walks this
     * array.
     */
    private final String[] preferredCipherSuites;

    public PreferredCipherSuiteSSLSocketFactory(SSLSocketFactory delegate, String[] preferredCipherSuites) {
        this.delegate = delegate;
        this.preferredCipherSuites = preferredCipherSuites;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Example: preferred {A, B, C} with the delegate supporting {C, X, A} gives {A, C}. When
        // none of A, B or C is supported, the delegate's own defaults are returned instead.
        String[] preferred = supportedPreferredSuites(delegate.getSupportedCipherSuites());
        return preferred.length > 0 ? preferred : delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The socket is not connected yet, but the suites set now apply to the handshake that
        // follows the connect.
        return prepare(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return prepare(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return prepare(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return prepare(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return prepare(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return prepare(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket prepare(Socket socket) {
        // A plain socket from the delegate is returned untouched.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // Matches against the socket's own supported list, not the factory's.
            String[] preferred = supportedPreferredSuites(sslSocket.getSupportedCipherSuites());
            // On an empty match the socket keeps its default enabled suites, because enabling an
            // empty array would leave nothing to negotiate.
            if (preferred.length > 0) {
                sslSocket.setEnabledCipherSuites(preferred);
            }
        }
        return socket;
    }

    /**
     * The preferred suites that are in the supported list, in the preferred order.
     */
    private String[] supportedPreferredSuites(String[] supported) {
        // Each preferred suite is looked up by a linear scan, so the cost grows with the length of
        // both lists.
        List<String> supportedList = Arrays.asList(supported);
        List<String> result = new ArrayList<String>(preferredCipherSuites.length);
        // Walking the preferred list rather than the supported one is what makes the result follow
        // the preferred order.
        for (String suite : preferredCipherSuites) {
            if (supportedList.contains(suite)) {
                result.add(suite);
            }
        }
        // May be empty, never null.
        return result.toArray(new String[result.size()]);
    }

    /**
     * Checks server certificates against the platform's trusted certificate authorities. Used by
     * the photo loader, which connects to the server's photo store.
     */
    public static class NaiveTrustManager implements X509TrustManager {

        /**
         * Resolved when each NaiveTrustManager is constructed, so a platform without an X509
         * manager makes construction fail with IllegalStateException.
         */
        private final X509TrustManager platform = platformTrustManager();

        private static X509TrustManager platformTrustManager() {
            try {
                // Initialising with a null KeyStore loads the platform's default trusted
                // certificate authorities.
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                // The first X509TrustManager the factory returns is used.
                for (TrustManager tm : factory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                // Checked security exceptions are rethrown unchecked, so they surface from the
                // constructor.
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("No X509TrustManager available");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // Throws CertificateException when the chain does not lead to a trusted authority, and
            // that ends the handshake.
            platform.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // The issuers reported are the platform's trusted authorities.
            return platform.getAcceptedIssuers();
        }
    }
}
