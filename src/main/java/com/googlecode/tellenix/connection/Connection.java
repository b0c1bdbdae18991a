/*
 * Serializes every outgoing write (stream openings and stanzas) through one lock onto a UTF-8
 * writer over the socket's buffered output stream, and flushes after each write. The `closed` flag
 * is read under that lock, so each write either completes whole or fails with XmppException.
 * close() sets the flag under the object monitor and marks the input closed, so the reader returns
 * null instead of failing. It then waits up to a second for the lock to send the closing tag, and
 * closes the socket either way.
 */
package com.googlecode.tellenix.connection;

import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XMLUtils;
import com.googlecode.tellenix.XmppException;
import com.googlecode.tellenix.connection.impl.XmppInputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLSocket;

/**
 * The writing side of one XMPP stream over a socket. Sends may come from any thread; each stanza
 * is written whole and flushed.
 */
public class Connection {

	/**
	 * The opening ends just after the open quote of the "to" attribute; openStream appends the
	 * domain, the closing quote and '>'.
	 */
	private static final String STREAM_OPENING = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
			+ "<stream:stream xmlns:stream=\"http://etherx.jabber.org/streams\""
			+ " xmlns=\"jabber:client\" version=\"1.0\" to=\"";

	private static final String STREAM_CLOSING = "</stream:stream>";

	/** How long close() waits for a send in progress before it closes the socket under it. */
	private static final long CLOSE_WAIT_MILLIS = 1000L;

	private final Socket socket;
	private final XmppInputStream input;
	private final Writer writer;
	/**
	 * A ReentrantLock rather than synchronized, so close() can give up after a timed wait.
	 */
	private final ReentrantLock writeLock = new ReentrantLock();
	/**
	 * Set under the object monitor but read under writeLock, so volatile is what makes the new
	 * value visible to write().
	 */
	private volatile boolean closed;
	private volatile String resourceJid;

	Connection(Socket socket, XmppInputStream input) throws IOException {
		this.socket = socket;
		this.input = input;
		// Nothing reaches the socket until write() or close() flushes.
		this.writer = new OutputStreamWriter(new BufferedOutputStream(
				socket.getOutputStream()), Charset.forName("UTF-8"));
	}

	/**
	 * Writes a stream opening addressed to the domain, the first one and each restart after
	 * authentication; a byte order mark first when asked for.
	 */
	void openStream(String to, boolean byteOrderMark) throws XmppException {
		// For example, openStream("example.org", false) ends with to="example.org">, and escaping
		// stops a quote or '&' in the domain from breaking the attribute.
		write((byteOrderMark ? "\uFEFF" : "") + STREAM_OPENING
				+ XMLUtils.xmlEscape(to) + "\">");
	}

	/**
	 * Writes the stanza's XML.
	 * 
	 * @throws XmppException
	 *             when the connection is closed or the write fails
	 */
	public void send(Stanza stanza) throws XmppException {
		write(stanza.getXml());
	}

	private void write(String text) throws XmppException {
		writeLock.lock();
		try {
			// Checked under the lock. A send that already holds the lock finishes before close()
			// can write the closing tag; any later send throws.
			if (closed) {
				throw new XmppException("Connection closed");
			}
			writer.write(text);
			writer.flush();
		} catch (IOException e) {
			// The IOException is kept as the cause.
			throw new XmppException("Sending failed: " + e.getMessage(), e);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Ends the stream and closes the socket. The input is marked closed first, so the reader
	 * thread ends without reporting a failure. Closing twice does nothing.
	 */
	public void close() {
		// The check and the set happen together under the monitor, so only the first caller goes
		// on to close anything.
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
		}
		// This runs before the socket closes, so the reader's resulting IOException becomes a null
		// stanza rather than an error.
		input.close();
		try {
			// A send blocked on a full socket is not waited for: closing the socket ends it.
			if (writeLock.tryLock(CLOSE_WAIT_MILLIS, TimeUnit.MILLISECONDS)) {
				try {
					writer.write(STREAM_CLOSING);
					writer.flush();
				} catch (IOException e) {
					// the peer is gone already
				} finally {
					writeLock.unlock();
				}
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and the socket below is still closed.
			Thread.currentThread().interrupt();
		}
		try {
			socket.close();
		} catch (IOException e) {
			// ignore
		}
	}

	/**
	 * The full JID the server bound this connection to.
	 */
	public String getResourceJid() {
		return resourceJid;
	}

	void setResourceJid(String resourceJid) {
		this.resourceJid = resourceJid;
	}

	/**
	 * Whether the stream runs over TLS.
	 */
	public boolean isSecure() {
		// The socket field is final, so the answer never changes for one instance.
		return socket instanceof SSLSocket;
	}

}
