package com.googlecode.tellenix.connection.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Inflater input stream that reports no available bytes while the inflater
 * is waiting for more input.
 */
public class ZLibInputStream extends InflaterInputStream {

	public ZLibInputStream(InputStream in) throws IOException {
		// Uses a 512-byte input buffer.
		super(in, new Inflater(), 512);
	}

	/**
	 * Reports 0 while the inflater has no compressed input left, so callers do not expect data
	 * without a blocking read.
	 */
	public int available() throws IOException {
		return inf.needsInput() ? 0 : super.available();
	}

}
