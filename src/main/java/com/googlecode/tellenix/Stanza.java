/*
 * Holds one XMPP element as text, with its name, namespace, the JID it travels through, and a list
 * of root attributes that is mirrored into the root start tag. addAttribute replaces an entry of
 * the same name and calls withAttribute, a small hand scanner of the root start tag that edits or
 * appends the attribute, escaping it with attributeText; rootStart finds that tag past any
 * prologue items. getDocumentNode parses the current text with a shared namespace-aware factory
 * into a fresh DOM on every call. xml and attributes are guarded by the instance lock, while via
 * is volatile and set on its own.
 */
package com.googlecode.tellenix;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * One top-level element of an XMPP stream (iq, message, presence, or a stream-level element such
 * as a stream error), held as XML text.
 * <p>
 * The root attributes are part of the XML: attributes given to the constructor or added later are
 * written into the root start tag, so {@link #getXml()} is the text that goes on the wire.
 * Attribute values are taken as XML text; values the callers already escaped (JIDs, see
 * {@link XMLUtils#xmlEscape(String)}) are not escaped twice.
 * </p>
 */
public class Stanza {

	/**
	 * DocumentBuilderFactory is not guaranteed to be thread-safe, so getDocumentNode calls
	 * newDocumentBuilder under the factory's lock.
	 */
	private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory
			.newInstance();

	static {
		// Local names and namespaces are read from the DOM, and whitespace text is kept as it is.
		FACTORY.setNamespaceAware(true);
	}

	/**
	 * Warnings are dropped; errors and fatal errors are rethrown, so parse fails with a
	 * SAXException that getDocumentNode turns into an XmppMalformedException.
	 */
	private static final ErrorHandler SILENT_ERRORS = new ErrorHandler() {
		public void warning(SAXParseException exception) {
		}

		public void error(SAXParseException exception) throws SAXException {
			throw exception;
		}

		public void fatalError(SAXParseException exception)
				throws SAXException {
			throw exception;
		}
	};

	private final String name;
	private final String namespace;
	private volatile String via;
	/**
	 * Guarded by this; addAttribute rewrites it each time an attribute is set.
	 */
	private String xml;
	private final List<Attribute> attributes = new ArrayList<Attribute>();

	/**
	 * @param name
	 *            local name of the root element ("iq", "message", "presence", ...)
	 * @param namespace
	 *            namespace of the root element, "" or null when it is the stream's default
	 * @param via
	 *            the full JID of the connection the stanza came through or goes through
	 * @param xml
	 *            the element as XML text
	 * @param attributes
	 *            root attributes, written into the root start tag of xml
	 */
	public Stanza(String name, String namespace, String via, String xml,
			List<Attribute> attributes) {
		this.name = name;
		this.namespace = namespace;
		this.via = via;
		this.xml = xml;
		// A null list means no attributes; each attribute goes through addAttribute so that it is
		// also written into the XML.
		if (attributes != null) {
			for (Attribute attribute : attributes) {
				addAttribute(attribute);
			}
		}
	}

	/**
	 * Adds the attribute, or replaces the one of the same name, also in the XML.
	 */
	public synchronized void addAttribute(Attribute attribute) {
		// Only the first entry with the same name is removed and the new one is appended, so a
		// replaced attribute moves to the end of the list.
		for (int i = 0; i < attributes.size(); i++) {
			if (attributes.get(i).getName().equals(attribute.getName())) {
				attributes.remove(i);
				break;
			}
		}
		attributes.add(attribute);
		xml = withAttribute(xml, attribute.getName(), attribute.getValue());
	}

	/**
	 * The root attribute of that name, or null.
	 */
	public synchronized Attribute getAttribute(String attributeName) {
		for (Attribute attribute : attributes) {
			if (attribute.getName().equals(attributeName)) {
				return attribute;
			}
		}
		return null;
	}

	/**
	 * The value of the root attribute of that name, or null when it is absent.
	 */
	public String getAttributeValue(String attributeName) {
		Attribute attribute = getAttribute(attributeName);
		return (attribute == null) ? null : attribute.getValue();
	}

	/**
	 * Parses the XML into a new DOM tree (namespace aware, whitespace kept) and returns its root
	 * element. Each call parses anew, so callers on different threads do not share nodes.
	 */
	public Node getDocumentNode() throws XmppMalformedException {
		String text = getXml();
		if (text == null) {
			throw new XmppMalformedException("Stanza " + name + " has no XML");
		}
		try {
			DocumentBuilder builder;
			synchronized (FACTORY) {
				builder = FACTORY.newDocumentBuilder();
			}
			// Each builder belongs to this call alone, so setting its handler needs no lock.
			builder.setErrorHandler(SILENT_ERRORS);
			return builder.parse(new InputSource(new StringReader(text)))
					.getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new XmppMalformedException(e.getMessage(), e);
		} catch (SAXException e) {
			throw new XmppMalformedException("Malformed stanza: "
					+ e.getMessage(), e);
		} catch (IOException e) {
			throw new XmppMalformedException(e.getMessage(), e);
		}
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getVia() {
		return via;
	}

	public void setVia(String via) {
		this.via = via;
	}

	public synchronized String getXml() {
		return xml;
	}

	@Override
	public String toString() {
		return getXml();
	}

	/**
	 * Sets the attribute in the root start tag of the XML: an attribute already there with the
	 * same value (as written or unescaped) is left alone, one with another value gets the new
	 * value, and a missing one is added before the end of the tag. A null value changes nothing.
	 */
	private static String withAttribute(String xml, String attributeName,
			String value) {
		// Null text, a null value or no root tag leaves the XML as it is.
		int p = (xml == null || value == null) ? -1 : rootStart(xml);
		if (p < 0) {
			return xml;
		}
		int length = xml.length();
		// Steps past '<' and the element name; in "<iq>" this moves from the '<' to the '>' at
		// index 3.
		p++;
		while (p < length && !isWhitespace(xml.charAt(p))
				&& xml.charAt(p) != '/' && xml.charAt(p) != '>') {
			p++;
		}
		// Each pass reads one name="value" pair. Anything the scanner can not read (no '=', no
		// quote, no closing quote, end of text) returns the XML unchanged.
		while (true) {
			while (p < length && isWhitespace(xml.charAt(p))) {
				p++;
			}
			if (p >= length) {
				return xml;
			}
			if (xml.charAt(p) == '/' || xml.charAt(p) == '>') {
				break;
			}
			int nameStart = p;
			while (p < length && xml.charAt(p) != '='
					&& !isWhitespace(xml.charAt(p))) {
				p++;
			}
			String currentName = xml.substring(nameStart, p);
			while (p < length && isWhitespace(xml.charAt(p))) {
				p++;
			}
			// At least one character must follow the '=' so that it can hold the opening quote.
			if (p + 1 >= length || xml.charAt(p) != '=') {
				return xml;
			}
			p++;
			while (p < length && isWhitespace(xml.charAt(p))) {
				p++;
			}
			if (p >= length || (xml.charAt(p) != '"' && xml.charAt(p) != '\'')) {
				return xml;
			}
			char quote = xml.charAt(p);
			int valueStart = p + 1;
			// The value ends at the next quote of the same kind, so the other kind of quote may
			// appear inside it.
			int valueEnd = xml.indexOf(quote, valueStart);
			if (valueEnd < 0) {
				return xml;
			}
			if (currentName.equals(attributeName)) {
				String current = xml.substring(valueStart, valueEnd);
				// Comparing with the unescaped text as well means a value given as "a&b" leaves an
				// existing a&amp;b untouched.
				if (current.equals(value)
						|| XMLUtils.xmlUnescape(current).equals(value)) {
					return xml;
				}
				// Only the text between the quotes is replaced, and the original quote character
				// is kept.
				return xml.substring(0, valueStart)
						+ attributeText(value, quote) + xml.substring(valueEnd);
			}
			p = valueEnd + 1;
		}
		// Reached at '/' or '>', and the new attribute goes right before it. Adding type=set to
		// <iq>x</iq> gives <iq type="set">x</iq>, then adding id=bind_1 gives <iq type="set"
		// id="bind_1">x</iq>, and <iq/> becomes <iq type="set"/>.
		String separator = isWhitespace(xml.charAt(p - 1)) ? "" : " ";
		return xml.substring(0, p) + separator + attributeName + "=\""
				+ attributeText(value, '"') + "\"" + xml.substring(p);
	}

	/**
	 * The index of the '<' of the root element, after any XML declaration, processing instruction
	 * or comment; -1 when there is none.
	 */
	private static int rootStart(String xml) {
		// Jumps from a '<?' block to the next '<' after its '?>', and from a '<!' block to the
		// next '<' after '-->'; "<?xml version='1.0'?><iq/>" gives 21.
		int p = xml.indexOf('<');
		while (p >= 0 && p + 1 < xml.length()) {
			char next = xml.charAt(p + 1);
			if (next == '?') {
				int end = xml.indexOf("?>", p);
				p = (end < 0) ? -1 : xml.indexOf('<', end);
			} else if (next == '!') {
				int end = xml.indexOf("-->", p);
				p = (end < 0) ? -1 : xml.indexOf('<', end);
			} else {
				return p;
			}
		}
		return -1;
	}

	/**
	 * Makes the value safe inside the given quotes: '<' and the quote are escaped, and so is an
	 * '&' that does not start an entity or character reference.
	 */
	private static String attributeText(String value, char quote) {
		// '>' and the other kind of quote are allowed in a quoted value and are kept as they are.
		StringBuilder text = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '<') {
				text.append("&lt;");
			} else if (c == quote) {
				text.append((quote == '"') ? "&quot;" : "&apos;");
			} else if (c == '&' && !startsReference(value, i)) {
				// An existing reference is kept, so "a&amp;b" stays as it is while "a&b" becomes
				// "a&amp;b".
				text.append("&amp;");
			} else {
				text.append(c);
			}
		}
		return text.toString();
	}

	private static boolean startsReference(String value, int ampersand) {
		int end = value.indexOf(';', ampersand);
		// No ';' after the '&', or "&;", is not a reference.
		if (end <= ampersand + 1) {
			return false;
		}
		String reference = value.substring(ampersand + 1, end);
		// "#x" needs at least one hex digit, "#" needs decimal digits, and otherwise the text must
		// be a name: "&#169;" and "&lt;" count, "&a b;" does not.
		if (reference.startsWith("#x")) {
			return reference.length() > 2
					&& reference.substring(2).matches("[0-9a-fA-F]+");
		}
		if (reference.startsWith("#")) {
			return reference.substring(1).matches("[0-9]+");
		}
		return reference.matches("[A-Za-z_][A-Za-z0-9._-]*");
	}

	private static boolean isWhitespace(char c) {
		// The four characters XML counts as whitespace.
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}

}
