/*
 * Parses characters from a UTF-8 reader through a 4096-char buffer, one at a time via read().
 * readStanza skips stray text and markup until it meets a start tag. Before a header, that tag
 * must be a stream tag, whose namespace declarations are stored. After the header, each start tag
 * goes to readElement, which copies the element verbatim while counting depth and then adds the
 * header namespaces it uses. The peer's end tag and the owner's close() both set `closed`, which
 * turns end of input and read errors into a null result. restartStream clears inStream, so the
 * next start tag must be a fresh header.
 */
package com.googlecode.tellenix.connection.impl;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XMLUtils;
import com.googlecode.tellenix.XmppException;
import com.googlecode.tellenix.XmppMalformedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Blocking pull reader of an XMPP stream: reads the stream header, then hands out each child of
 * the stream root as a {@link Stanza} holding the element's text as it arrived.
 * <p>
 * A stanza's XML stands alone: namespaces it uses from the stream header (the default
 * "jabber:client", the "stream" prefix) are declared on its root element, so it parses by
 * itself. Text between stanzas (whitespace keep-alives) is skipped; text inside a stanza is kept
 * as it is. Only one thread reads at a time.
 * </p>
 */
public class XmppInputStream {

	private final Reader reader;
	/**
	 * Unread characters are buffer[position, limit); read() refills it once position reaches
	 * limit.
	 */
	private final char[] buffer = new char[4096];
	private int position;
	private int limit;
	/**
	 * Volatile because close() is called from another thread while this one blocks in read().
	 */
	private volatile boolean closed;
	/**
	 * False until a header is read and after restartStream; decides whether a start tag is a
	 * header or a stanza.
	 */
	private boolean inStream;
	/** Namespaces declared on the stream header, by prefix ("" for the default namespace). */
	private final Map<String, String> streamNamespaces = new HashMap<String, String>();

	public XmppInputStream(InputStream in) {
		this.reader = new InputStreamReader(in, Charset.forName("UTF-8"));
	}

	/**
	 * Reads the next top-level element of the stream, first reading a stream header when none has
	 * been read since the start or the last {@link #restartStream()}.
	 * 
	 * @return the stanza, or null when the stream was ended by the peer (then
	 *         {@link #isClosed()} is true) or closed on this side
	 * @throws XmppException
	 *             when reading fails or the connection ends without the stream's end tag
	 */
	public Stanza nextStanza() throws XmppException {
		try {
			return readStanza();
		} catch (XmppException e) {
			if (closed) {
				return null;
			}
			throw e;
		} catch (IOException e) {
			if (closed) {
				return null;
			}
			throw new XmppException("Reading the stream failed: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * True after the peer ended the stream or {@link #close()} was called.
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Marks the stream closed: reads that fail or end after this return null instead of
	 * throwing. The owner of the socket closes it.
	 */
	public void close() {
		closed = true;
	}

	/**
	 * Expects a new stream header next, as after a successful authentication.
	 */
	public void restartStream() {
		inStream = false;
		streamNamespaces.clear();
	}

	private Stanza readStanza() throws IOException, XmppException {
		while (true) {
			int c = read();
			if (c < 0) {
				return endOfInput();
			}
			if (c != '<') {
				// byte order mark, whitespace keep-alive or other text outside a stanza
				continue;
			}
			c = read();
			if (c < 0) {
				return endOfInput();
			}
			// XML declarations such as the one before the stream header are discarded.
			if (c == '?') {
				readUntil("?>", null);
			} else if (c == '!') {
				readDeclaration(null);
			} else if (c == '/') {
				String endName = readEndTag();
				// Only the stream's own end tag, with any prefix, ends the stream cleanly.
				if (inStream && "stream".equals(localName(endName))) {
					closed = true;
					return null;
				}
				// Any other end tag at the top level has no open element to match.
				throw new XmppMalformedException("Unexpected end tag "
						+ endName);
			} else {
				StartTag tag = readStartTag((char) c);
				if (inStream) {
					return readElement(tag);
				}
				if (!"stream".equals(tag.localName)) {
					throw new XmppMalformedException(
							"Expected a stream header, got " + tag.name);
				}
				// The loop continues, so the call returns the first stanza after the header, not
				// the header itself.
				openStream(tag);
			}
		}
	}

	/**
	 * End of input is normal only if the stream was already ended or closed; otherwise the peer
	 * dropped the connection.
	 */
	private Stanza endOfInput() throws XmppException {
		if (closed) {
			return null;
		}
		throw new XmppException("Connection closed by the server");
	}

	private void openStream(StartTag header) throws XmppException {
		// A self-closing header opens and ends the stream at once; inStream stays false, and the
		// next end of input returns null because closed is set.
		if (header.selfClosing) {
			closed = true;
			return;
		}
		// Replaces the declarations of an earlier header, as after a restart.
		streamNamespaces.clear();
		streamNamespaces.putAll(header.declarations());
		inStream = true;
	}

	/**
	 * Reads the rest of an element whose start tag was read, and builds the stanza.
	 */
	private Stanza readElement(StartTag root) throws IOException,
			XmppException {
		// Collects everything after the root start tag as it arrives, including the root's end
		// tag.
		StringBuilder body = new StringBuilder();
		// A sorted set, so the declarations added below come out in a fixed order.
		Set<String> prefixes = new TreeSet<String>();
		root.addPrefixes(prefixes);
		// A self-closing root has no body, and the loop is skipped.
		int depth = root.selfClosing ? 0 : 1;
		while (depth > 0) {
			int c = read();
			if (c < 0) {
				throw new XmppException("Connection closed inside a <"
						+ root.name + "> element");
			}
			if (c != '<') {
				// Text is copied unchanged; entities stay escaped.
				body.append((char) c);
				continue;
			}
			c = read();
			if (c < 0) {
				throw new XmppException("Connection closed inside a <"
						+ root.name + "> element");
			}
			if (c == '/') {
				// The end tag is rewritten from its trimmed name, so "</a >" becomes "</a>". Depth
				// falls by one for any end tag.
				body.append("</").append(readEndTag()).append('>');
				depth--;
			} else if (c == '!') {
				body.append("<!");
				// readUntil consumes the whole comment or CDATA section, so a '<' inside it never
				// changes depth.
				readDeclaration(body);
			} else if (c == '?') {
				body.append("<?");
				readUntil("?>", body);
			} else {
				StartTag tag = readStartTag((char) c);
				tag.addPrefixes(prefixes);
				// Nested tags are copied raw; only their prefixes are gathered, so namespaces they
				// use from the header get declared on the root.
				body.append('<').append(tag.raw).append('>');
				if (!tag.selfClosing) {
					depth++;
				}
			}
		}

		Map<String, String> ownDeclarations = root.declarations();
		StringBuilder xml = new StringBuilder(body.length() + 128);
		xml.append('<').append(root.head);
		// the default namespace first, then the used prefixes in order
		prefixes.add("");
		for (String prefix : prefixes) {
			String uri = streamNamespaces.get(prefix);
			// Skips prefixes the header never declared and those the root declares itself. For
			// example, with a header declaring xmlns="jabber:client", <message
			// to='x'><body>hi</body></message> becomes <message to='x'
			// xmlns="jabber:client"><body>hi</body></message>.
			if (uri == null || ownDeclarations.containsKey(prefix)) {
				continue;
			}
			xml.append(' ').append(
					(prefix.length() == 0) ? "xmlns" : "xmlns:" + prefix);
			xml.append("=\"").append(XMLUtils.xmlEscape(uri)).append('"');
		}
		// head excludes any '/', so the declarations land before "/>" or ">".
		xml.append(root.selfClosing ? "/>" : ">").append(body);

		// The root's prefix resolves first against its own declarations, then against the
		// header's; it stays null if neither declares it.
		String namespace = ownDeclarations.get(root.prefix);
		if (namespace == null) {
			namespace = streamNamespaces.get(root.prefix);
		}
		List<Attribute> attributes = new ArrayList<Attribute>();
		for (String[] attribute : root.attributes) {
			// Namespace declarations are left out of the stanza's attribute list.
			if (!isDeclaration(attribute[0])) {
				attributes.add(new Attribute(attribute[0], null, attribute[1]));
			}
		}
		return new Stanza(root.localName, namespace, null, xml.toString(),
				attributes);
	}

	/**
	 * Reads a start tag up to its '>' (which may stand inside a quoted value) and splits it.
	 */
	private StartTag readStartTag(char first) throws IOException,
			XmppException {
		StringBuilder raw = new StringBuilder();
		raw.append(first);
		// Non-zero while inside a quoted value, so in <a b='x>y'> the first '>' does not end the
		// tag.
		char quote = 0;
		while (true) {
			int c = read();
			if (c < 0) {
				throw new XmppException("Connection closed inside a tag");
			}
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = (char) c;
			} else if (c == '>') {
				// The final '>' is not appended, so raw holds only the text between the brackets.
				return new StartTag(raw.toString());
			}
			raw.append((char) c);
		}
	}

	private String readEndTag() throws IOException, XmppException {
		StringBuilder name = new StringBuilder();
		while (true) {
			int c = read();
			if (c < 0) {
				throw new XmppException("Connection closed inside a tag");
			}
			if (c == '>') {
				// Trimmed so whitespace before '>' is not part of the name.
				return name.toString().trim();
			}
			name.append((char) c);
		}
	}

	/**
	 * Reads a comment or CDATA section after its "<!", copying it to out when out is not null.
	 * Document type declarations are not allowed in XMPP.
	 */
	private void readDeclaration(StringBuilder out) throws IOException,
			XmppException {
		// Only the first character after "<!" is checked: '-' for a comment, '[' for CDATA.
		// readUntil consumes the rest up to its terminator.
		int c = read();
		if (c == '-') {
			if (out != null) {
				out.append('-');
			}
			// For "<!-- a -->" this consumes "- a -->", which ends on the terminator.
			readUntil("-->", out);
		} else if (c == '[') {
			if (out != null) {
				out.append('[');
			}
			readUntil("]]>", out);
		} else {
			throw new XmppMalformedException(
					"Document type declarations are not allowed");
		}
	}

	private void readUntil(String terminator, StringBuilder out)
			throws IOException, XmppException {
		// A sliding window holding the last terminator.length() characters. For "?>", reading
		// "v?>" leaves "?>" and returns.
		StringBuilder tail = new StringBuilder();
		while (true) {
			int c = read();
			if (c < 0) {
				throw new XmppException("Connection closed inside markup");
			}
			if (out != null) {
				out.append((char) c);
			}
			tail.append((char) c);
			if (tail.length() > terminator.length()) {
				tail.deleteCharAt(0);
			}
			if (terminator.contentEquals(tail)) {
				return;
			}
		}
	}

	private int read() throws IOException {
		if (position == limit) {
			int count = reader.read(buffer, 0, buffer.length);
			// A non-positive count is treated as end of input.
			if (count <= 0) {
				return -1;
			}
			position = 0;
			limit = count;
		}
		// Chars convert to 0..65535, so -1 means only end of input; a supplementary character is
		// returned as two surrogates.
		return buffer[position++];
	}

	private static String localName(String qualifiedName) {
		int colon = qualifiedName.indexOf(':');
		return (colon < 0) ? qualifiedName : qualifiedName.substring(colon + 1);
	}

	private static boolean isDeclaration(String attributeName) {
		return "xmlns".equals(attributeName)
				|| attributeName.startsWith("xmlns:");
	}

	/**
	 * Only the four XML whitespace characters count.
	 */
	private static boolean isWhitespace(char c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}

	/**
	 * A start tag: its text between '<' and '>', its name and its attributes (values unescaped).
	 */
	private static final class StartTag {

		final String raw;
		/** raw without the closing '/' of an empty element */
		final String head;
		final String name;
		final String prefix;
		final String localName;
		final boolean selfClosing;
		final List<String[]> attributes = new ArrayList<String[]>();

		StartTag(String raw) throws XmppMalformedException {
			this.raw = raw;
			int end = raw.length();
			// Trailing whitespace is dropped first, so "br /" is still seen as self-closing.
			while (end > 0 && isWhitespace(raw.charAt(end - 1))) {
				end--;
			}
			selfClosing = end > 0 && raw.charAt(end - 1) == '/';
			if (selfClosing) {
				end--;
			}
			// readElement builds the stanza's root tag from head, then appends its own
			// declarations and its own ending.
			head = raw.substring(0, end);
			int p = 0;
			// The name runs up to the first whitespace, or to the end of a tag without attributes.
			while (p < end && !isWhitespace(raw.charAt(p))) {
				p++;
			}
			name = raw.substring(0, p);
			if (name.length() == 0) {
				throw new XmppMalformedException("Tag without a name: <" + raw
						+ ">");
			}
			int colon = name.indexOf(':');
			prefix = (colon < 0) ? "" : name.substring(0, colon);
			// With no colon, colon is -1 and the whole name is kept.
			localName = name.substring(colon + 1);
			while (true) {
				while (p < end && isWhitespace(raw.charAt(p))) {
					p++;
				}
				if (p >= end) {
					break;
				}
				int nameStart = p;
				// An attribute name ends at '=' or at whitespace, so "a = 'v'" is accepted.
				while (p < end && raw.charAt(p) != '='
						&& !isWhitespace(raw.charAt(p))) {
					p++;
				}
				String attributeName = raw.substring(nameStart, p);
				while (p < end && isWhitespace(raw.charAt(p))) {
					p++;
				}
				if (p >= end || raw.charAt(p) != '=') {
					throw new XmppMalformedException("Attribute without value in <"
							+ raw + ">");
				}
				p++;
				while (p < end && isWhitespace(raw.charAt(p))) {
					p++;
				}
				// Zero when nothing follows '=', which fails as unquoted below.
				char quote = (p < end) ? raw.charAt(p) : 0;
				int valueEnd = (quote == '"' || quote == '\'') ? raw.indexOf(
						quote, p + 1) : -1;
				// A missing closing quote, or one past the trimmed content, fails the tag.
				if (valueEnd < 0 || valueEnd > end) {
					throw new XmppMalformedException("Unquoted attribute in <"
							+ raw + ">");
				}
				attributes.add(new String[] { attributeName,
						XMLUtils.xmlUnescape(raw.substring(p + 1, valueEnd)) });
				// Whitespace is skipped but not required before the next attribute, so a='1'b='2'
				// parses as two attributes.
				p = valueEnd + 1;
			}
		}

		/** The namespace declarations of this tag, by prefix ("" for the default). */
		Map<String, String> declarations() {
			Map<String, String> declarations = new HashMap<String, String>();
			for (String[] attribute : attributes) {
				if ("xmlns".equals(attribute[0])) {
					declarations.put("", attribute[1]);
				} else if (attribute[0].startsWith("xmlns:")) {
					// The "xmlns:" part (6 characters) is removed, leaving the prefix; a later
					// duplicate replaces an earlier one.
					declarations.put(attribute[0].substring(6), attribute[1]);
				}
			}
			return declarations;
		}

		/** Adds the prefixes of the element name and the attribute names, except xml and xmlns. */
		void addPrefixes(Set<String> prefixes) {
			if (prefix.length() > 0) {
				prefixes.add(prefix);
			}
			for (String[] attribute : attributes) {
				int colon = attribute[0].indexOf(':');
				// colon > 0 ignores names that start with ':'.
				if (colon > 0) {
					String attributePrefix = attribute[0].substring(0, colon);
					// The xml prefix needs no declaration, and xmlns attributes are declarations
					// themselves.
					if (!"xml".equals(attributePrefix)
							&& !"xmlns".equals(attributePrefix)) {
						prefixes.add(attributePrefix);
					}
				}
			}
		}
	}

}
