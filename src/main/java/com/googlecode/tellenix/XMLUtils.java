/*
 * Static helpers for stanza code: xmlEscape and xmlUnescape convert between plain text and XML
 * text for the five predefined entities, with unescape also reading numeric references, and
 * getFirstChild finds a direct child element by namespace and local name in a DOM.
 */
package com.googlecode.tellenix;

import org.w3c.dom.Node;

/**
 * Escaping of text for XML, and lookups in DOM trees of stanzas.
 */
public class XMLUtils {

	private XMLUtils() {
	}

	/**
	 * Escapes the five XML special characters, so the text can go into element content or a
	 * quoted attribute. "a&b" gives "a&amp;b".
	 */
	public static String xmlEscape(String text) {
		// Null passes through unchanged.
		if (text == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&apos;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Replaces the predefined entities and character references by their characters. An unknown
	 * or unterminated reference is kept as it is.
	 */
	public static String xmlUnescape(String text) {
		// Text without any '&' is returned as the same string, without copying.
		if (text == null || text.indexOf('&') < 0) {
			return text;
		}
		StringBuilder plain = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			// A reference runs to the next ';', however far away: in "a & b; c" the candidate is "
			// b", which is unknown, so the '&' is kept and scanning goes on after it.
			int end = (c == '&') ? text.indexOf(';', i) : -1;
			if (end < 0) {
				plain.append(c);
				i++;
				continue;
			}
			String entity = text.substring(i + 1, end);
			String replacement = null;
			if ("amp".equals(entity)) {
				replacement = "&";
			} else if ("lt".equals(entity)) {
				replacement = "<";
			} else if ("gt".equals(entity)) {
				replacement = ">";
			} else if ("quot".equals(entity)) {
				replacement = "\"";
			} else if ("apos".equals(entity)) {
				replacement = "'";
			} else if (entity.startsWith("#")) {
				// Decimal or hex: "&#60;" and "&#x3C;" both give "<".
				try {
					int code = entity.startsWith("#x") ? Integer.parseInt(
							entity.substring(2), 16) : Integer.parseInt(entity
							.substring(1));
					replacement = new String(Character.toChars(code));
				} catch (IllegalArgumentException e) {
					// Catches both the NumberFormatException of a reference such as "&#;" and the
					// IllegalArgumentException Character.toChars throws for an invalid code point,
					// so the reference stays as text.
					replacement = null;
				}
			}
			if (replacement == null) {
				plain.append(c);
				i++;
			} else {
				plain.append(replacement);
				i = end + 1;
			}
		}
		return plain.toString();
	}

	/**
	 * The first child element of parent with the given namespace and local name, or null. A null
	 * namespace matches only elements in no namespace.
	 */
	public static Node getFirstChild(Node parent, String namespace,
			String localName) {
		// A null parent gives null, so calls can be nested without checks between them.
		if (parent == null) {
			return null;
		}
		for (Node child = parent.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			// Only direct children are searched, and non-element nodes such as whitespace text are
			// skipped; localName must not be null.
			if (child.getNodeType() != Node.ELEMENT_NODE
					|| !localName.equals(child.getLocalName())) {
				continue;
			}
			String childNamespace = child.getNamespaceURI();
			// In a namespace-aware DOM an element without a namespace reports null, so passing ""
			// matches nothing.
			if ((namespace == null) ? (childNamespace == null) : namespace
					.equals(childNamespace)) {
				return child;
			}
		}
		return null;
	}

}
