/*
 * Downloads images over HTTP(S) with Basic authentication and decodes them into Android bitmaps
 * for the image cache. A single shared loader is created through getInstance, and its credentials,
 * listener, stop flag and failed-URL list are static, so every caller shares them. getImage opens
 * a GET connection with an Authorization header from getParameters, sets timeouts and a custom TLS
 * socket factory for https, then maps the status code. On 200, parseResponse decodes the stream.
 * On 400 or 404, the URL is remembered so it is skipped next time. On 401, authorizationFailure
 * tells the listener and stops all further downloads.
 */
package com.alronex.imgcache.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.alronex.imgcache.AbstractImageLoader;
import com.alronex.imgcache.ImageCacheListener;
import com.alronex.imgcache.ImageLoader;
import com.sytetix.service.communication.comm.ssl.PreferredCipherSuiteSSLSocketFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SytetixImageHttpLoader extends AbstractImageLoader {
    private static final String TAG = SytetixImageHttpLoader.class.getSimpleName();

    /**
     * Holds the one shared loader. It is created only once, so credentials passed to later
     * getInstance calls are ignored until clearAll resets it.
     */
    private static ImageLoader instance;

    /**
     * Receives the authentication-failure callback. When it is null, a 401 neither notifies anyone
     * nor stops downloads.
     */
    private static ImageCacheListener imageListener = null;

    protected StringBuilder response;

    protected String uri;

    public static String userName;
    private static String password;

    private Map<String, String> queryParameters;

    private HttpURLConnection conn;

    /**
     * URLs that answered 400 or 404 or raised FileNotFoundException. getImage returns null for
     * them without a request until clearChecked removes them or a new instance clears the list.
     */
    private static List<String> alreadyCheckedUrls = new ArrayList<String>();
    /**
     * Cleared by authorizationFailure, after which every getImage returns null. Only the
     * constructor sets it back to true.
     */
    private static boolean getImages = true;

    static {
        // verify host names on HTTPS connections
        HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    }

    /**
     * Writes static state through instance syntax, so building a new loader replaces the shared
     * credentials and listener. It also re-enables downloads and forgets earlier failed URLs.
     */
    private SytetixImageHttpLoader(String username, String password, ImageCacheListener listener) {
        SytetixImageHttpLoader.userName = username;
        this.password = password;
        this.imageListener = listener;
        this.getImages = true;
        alreadyCheckedUrls.clear();
    }

    /**
     * Opens a connection to the given URL and adds the given parameters as request properties.
     */
    public void connect(String url, String httpmethod, String contenttype, Map<String, String> queryParameters)
        throws Exception {

        // Replaces any connection already kept in conn; nothing is sent until the caller reads
        // from or connects this connection. A null key or value in queryParameters throws a
        // NullPointerException at toString.
        URL url1 = new URL(url);
        this.conn = (HttpURLConnection) url1.openConnection();
        this.conn.setRequestMethod(httpmethod);
        this.conn.addRequestProperty("Content-type", contenttype);

        if (queryParameters != null && (queryParameters.size() > 0)) {
            Iterator it = queryParameters.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();

                this.conn.addRequestProperty(pairs.getKey().toString(), pairs.getValue().toString());

            }
        }

    }

    /**
     * Downloads and decodes the image at the given URL; returns null if it could not be loaded.
     */
    @Override
    public Bitmap getImage(final String resourceUrl) {
        Bitmap iconDecoded = null;

        final String urlRequest = resourceUrl;
        // An empty URL, or a loader stopped after an authentication failure, returns null without
        // any network access.
        if (!"".equalsIgnoreCase(urlRequest) && getImages) {
            if (alreadyCheckedUrls.contains(resourceUrl)) {
                Log.d(TAG, "Image not loaded: the file was not found in a previous request");
            } else {
                Log.e(TAG, "     resolveRequest() > Http url: " + urlRequest);
                InputStream in = null;
                try {
                    URL url = new URL(urlRequest);
                    this.conn = (HttpURLConnection) url.openConnection();
                    this.conn.setRequestMethod("GET");
                    // Supplies only the Authorization header built from the shared credentials;
                    // the URL argument does not change the result.
                    this.queryParameters = getParameters(urlRequest);
                    this.conn.addRequestProperty("Content-type", "application/json");

                    if (this.queryParameters != null && (this.queryParameters.size() > 0)) {

                        Iterator it = this.queryParameters.entrySet().iterator();

                        while (it.hasNext()) {
                            Map.Entry pairs = (Map.Entry) it.next();

                            this.conn.addRequestProperty(pairs.getKey().toString(), pairs.getValue().toString());

                        }
                    }
                    // Both limits are in milliseconds, so a connect or a read gives up after 60
                    // seconds with an IOException that is caught below.
                    this.conn.setConnectTimeout(60000);
                    this.conn.setReadTimeout(60000);

                    // The socket factory must be set before getResponseCode, because that call
                    // opens the connection. The factory wraps a TLS context initialised with the
                    // trust manager below and the listed cipher suites.
                    if (url.getProtocol().equals("https")) {
                        final SSLContext sslContext = SSLContext.getInstance("TLS");
                        final PreferredCipherSuiteSSLSocketFactory.NaiveTrustManager trustManager =
                            new PreferredCipherSuiteSSLSocketFactory.NaiveTrustManager();
                        final TrustManager[] trustManagers = {trustManager};
                        sslContext.init(null, trustManagers, null);
                        final javax.net.ssl.SSLSocketFactory factory =
                            new PreferredCipherSuiteSSLSocketFactory(sslContext.getSocketFactory(),
                                PreferredCipherSuiteSSLSocketFactory.SECURE_DEFAULT_CIPHERS);
                        ((HttpsURLConnection) this.conn).setSSLSocketFactory(factory);

                    }
                    // Every exception listed below is caught and logged, so getImage never throws
                    // for these cases and returns null instead.
                    final int httpStatusCode = this.conn.getResponseCode();
                    if (httpStatusCode == HttpURLConnection.HTTP_OK) {

                        Log.d("", "get image request succeed");
                        in = this.conn.getInputStream();
                        iconDecoded = parseResponse(in, urlRequest);
                    } else {

                        // Only 400 and 404 mark the URL as failed. A 304, a 401 or any other
                        // status returns null and leaves the URL free to be requested again.
                        if (httpStatusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                            Log.d(TAG, " get image BAD request ");
                            alreadyCheckedUrls.add(resourceUrl);
                        } else if (httpStatusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            Log.d(TAG, " get image only etag ");
                        } else if (httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            authorizationFailure();

                        } else if (httpStatusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            Log.d(TAG, " get image file not found ");
                            alreadyCheckedUrls.add(resourceUrl);
                        }

                    }

                } catch (final MalformedURLException e) {
                    Log.d(TAG, "Incorrect image URL", e);
                } catch (final SocketException e) {
                    Log.d(TAG, "Error while reading", e);
                } catch (final FileNotFoundException e) {
                    alreadyCheckedUrls.add(resourceUrl);
                    Log.d(TAG, "Error file not found", e);
                } catch (final IOException e) {
                    Log.d(TAG, "Error while reading", e);
                    // Matches only when the whole exception message equals this text, ignoring
                    // case. Any other IOException is just logged.
                    if ("java.io.IOException: No authentication challenges found".equalsIgnoreCase(e.getMessage())) {
                        authorizationFailure();
                    }
                } catch (final NoSuchAlgorithmException e) {
                    Log.d(TAG, "Error file not found", e);
                } catch (final KeyManagementException e) {
                    Log.d(TAG, "Error file not found", e);
                } finally {
                    // The connection itself is not disconnected; only the response stream is
                    // closed, and a failure while closing is ignored.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception exception) {
                        }
                    }

                }
            }
        }
        return iconDecoded;
    }

    /**
     * Returns null for a null stream, for data BitmapFactory cannot decode, since decodeStream
     * then gives null and the instanceof check fails, and for any exception thrown while decoding.
     */
    private Bitmap parseResponse(final InputStream inputStream, String url) {

        Bitmap iconDecoded = null;

        if (inputStream == null) {
            iconDecoded = null;
        } else {
            try {

                Object decoded = BitmapFactory.decodeStream(inputStream);

                if (decoded instanceof Bitmap) {
                    iconDecoded = (Bitmap) decoded;
                } else {
                    iconDecoded = null;
                }
                return iconDecoded;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return iconDecoded;
    }

    public final Map<String, String> getParameters(final String url) {

        Map<String, String> parameters = new HashMap<String, String>();

        // A null userName or password becomes the text "null" through string concatenation.
        final String authString = userName + ":" + password;

        // For example, userName "ann" and password "pw" give "ann:pw", which encodes to the header
        // "Basic YW5uOnB3". NO_WRAP keeps the value on one line, and getBytes uses the platform
        // default charset.
        final String authHeader = ("Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP)).trim();

        parameters.put("Authorization", authHeader);

        return parameters;
    }

    @Override
    public void clearChecked(final String url) {
        Log.d(TAG, "remove from checked list " + url);
        // Lets a URL that earlier failed with 400 or 404 be requested again.
        alreadyCheckedUrls.remove(url);
    }

    public static ImageLoader getInstance(String username, String password, ImageCacheListener listener) {
        if (null == instance) {
            instance = new SytetixImageHttpLoader(username, password, listener);
        }
        return instance;
    }

    @Override
    public void clearAll() {
        // Only drops the shared reference. The static credentials, listener, stop flag and
        // failed-URL list stay as they are until the next getInstance builds a new loader.
        instance = null;
    }

    /**
     * Helper method to call when auth exception is occurred
     */
    private void authorizationFailure() {
        Log.e(TAG, "REST Authorization Failure");
        if (imageListener != null) {
            imageListener.onRestAuthenticationFailure();
            // Stops all later downloads, but only when a listener was registered to be told about
            // it.
            getImages = false;
        }
    }
}
