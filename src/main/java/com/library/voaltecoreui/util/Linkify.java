/*
 * Gives only static access, since the private constructor blocks instances. The nested MatchFilter
 * subtype is also the platform's filter type, so callers' filters go straight into the platform
 * call.
 */
package com.library.voaltecoreui.util;

import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * Turns the matches of a pattern in a text view into links. The platform's
 * {@link android.text.util.Linkify} does the work; this class keeps the names the adapters use.
 */
public final class Linkify {

	/**
	 * Decides whether a match of the pattern becomes a link.
	 */
	public interface MatchFilter extends android.text.util.Linkify.MatchFilter {
	}

	private Linkify() {
	}

	/**
	 * Makes each match of pattern that matchFilter accepts a link to scheme + the matched text
	 * (as transformed by transformFilter, when one is given).
	 */
	public static void addLinks(TextView text, Pattern pattern, String scheme, MatchFilter matchFilter,
			android.text.util.Linkify.TransformFilter transformFilter) {
		// Passes every argument through unchanged; the scheme is prepended to each match's text.
		android.text.util.Linkify.addLinks(text, pattern, scheme, matchFilter, transformFilter);
	}
}
