/*
 * Immutable name and value of a root attribute; the namespace argument is dropped, so Stanza
 * matches attributes by name alone.
 */
package com.googlecode.tellenix;

/**
 * An attribute of a stanza's root element.
 */
public class Attribute {

	private final String name;
	private final String value;

	/**
	 * The namespace is not written: attributes of stanza roots are unqualified, and callers pass
	 * null.
	 */
	public Attribute(String name, String namespace, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

}
