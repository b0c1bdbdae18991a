/*
 * Wraps a single HttpURLConnection kept in the conn field, so connect must run before any other
 * method, which all dereference it. connect sets the method and headers and, for https URLs,
 * installs a socket factory built from a default TLS context. A request body is then written
 * through setInput or getConnectionOutputStream. getInputStream sends the request, stores the
 * status code for getStatusCode, and returns either the body or the error stream.
 */
package com.sytetix.service.communication.comm.http;

import com.sytetix.service.communication.comm.ssl.PreferredCipherSuiteSSLSocketFactory;
import com.sytetix.service.communication.framework.http.HttpConnector;
import com.sytetix.service.communication.framework.http.HttpResponseCode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class DefaultHttpConnector implements HttpConnector {

	/**
	 * Replaced on each connect call and null until the first one.
	 */
	private HttpURLConnection conn;
	/**
	 * Written only by getInputStream, so it reads 0 until that runs.
	 */
	private int statusCode;

	@Override
	public void connect(String strUrl, String requestMethod, String contentType,
			Map<String, String> parameters) throws Exception {
		URL url = new URL(strUrl);
		conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(requestMethod);

		conn.addRequestProperty("Content-type", contentType);
		// Asks the server to close the socket after this response.
		conn.setRequestProperty("Connection", "Close");

		// A null or empty map adds nothing; entries are added rather than set, so a key that is
		// already present gains a second value.
		if (parameters != null && parameters.size() > 0) {
			@SuppressWarnings("rawtypes")
			Iterator it = parameters.entrySet().iterator();
			while (it.hasNext()) {
				@SuppressWarnings("rawtypes")
				Map.Entry pairs = (Map.Entry) it.next();
				conn.addRequestProperty(pairs.getKey().toString(),
						pairs.getValue().toString());
			}
		}

		if (url.getProtocol().equals("https")) {
            SSLContext context = SSLContext.getInstance("TLS");
            // Use the platform's default trust managers
            context.init(null, null, null);
            // Wraps the context's socket factory so that handshakes use SECURE_DEFAULT_CIPHERS.
            SSLSocketFactory preferredCipherSuiteSSLSocketFactory = new PreferredCipherSuiteSSLSocketFactory(context.getSocketFactory(),PreferredCipherSuiteSSLSocketFactory.SECURE_DEFAULT_CIPHERS);
			((HttpsURLConnection) conn)
					.setSSLSocketFactory(preferredCipherSuiteSSLSocketFactory);

		}

	}

	@Override
	public URL getURL() throws MalformedURLException {
		return conn.getURL();
	}

	@Override
	public String getRequestMethod() {
		return conn.getRequestMethod();
	}

	@Override
	public void removeHeaders(String key) {
		conn.setRequestProperty(key, null);
	}

	@Override
	public String[] getHeaders(String key) {
		// Reads request properties, not response headers; an unknown key yields an empty array.
		List<String> headerFields = conn.getRequestProperties().get(key);
		if (headerFields == null) {
			return new String[0];
		}
		return headerFields.toArray(new String[headerFields.size()]);
	}

	@Override
	public void addHeader(String key, String value) {
		conn.addRequestProperty(key, value);

	}

	@Override
	public void setInput(byte[] input) throws IOException {
		// Output must be enabled before getOutputStream. Because the buffer matches the input
		// length, the loop copies everything in one pass, and an empty array makes read return -1
		// so nothing is written.
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(input);
		byte[] buffer = new byte[input.length];
		while(byteArrayInputStream.read(buffer)>0)
		{
			out.write(buffer);
			out.flush();
		}
	}

	@Override
	public InputStream getInputStream() throws Exception {
		try {
			// Any failure other than UnknownHostException is swallowed, leaving statusCode at its
			// earlier value. For example, a 404 selects getErrorStream, which may be null.
			statusCode = conn.getResponseCode();
		} catch (Exception ex) {
			if (ex instanceof UnknownHostException) {
				throw ex;
			}
		}
		InputStream is = statusCode == HttpResponseCode.HTTP_RESPONSE_SUCCESS ? conn.getInputStream() : conn
				.getErrorStream();
		return is;
	}

	@Override
	public void setConnectionTimeout(int timeout) {
		conn.setConnectTimeout(timeout);
	}

	@Override
	public int getConnectionTimeout() {
		return conn.getConnectTimeout();
	}

	@Override
	public void setSocketTimeout(int timeout) {
		conn.setReadTimeout(timeout);
	}

	@Override
	public int getSocketTimeout() {
		return conn.getReadTimeout();
	}

	@Override
	public Map getResponseHeaders() {
		return conn.getHeaderFields();
	}

	@Override
	public List getResponseHeaders(String key) {
		return conn.getHeaderFields().get(key);
	}

	@Override
	public int getStatusCode() {
		return statusCode;

	}

	@Override
	public void cancelConnection() {
		conn.disconnect();
	}

	@Override
	public OutputStream getConnectionOutputStream() throws IOException {
		conn.setDoOutput(true);
		// Streams the body in 4096-byte chunks, so its length need not be known; this must happen
		// before the connection opens.
		conn.setChunkedStreamingMode(4096);
		return conn.getOutputStream();
	}

	public InputStream getErrorStream() {
		return conn.getErrorStream();
	}
}
