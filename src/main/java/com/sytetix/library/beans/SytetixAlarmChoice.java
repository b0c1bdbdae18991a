/*
 * Represents one alarm answer option and converts it to and from a bracketed, ";;;"-separated text
 * record, the form SytetixAlarm stores joined by CHOICE_DELIMITER.
 */
package com.sytetix.library.beans;

import android.text.TextUtils;

public class SytetixAlarmChoice {
	private String value;
	private String return_value;
	private int return_status;
	private String action_uri;
	private String content;

	private static final String SPLIT_TOKEN = ";;;";
	public static final String CHOICE_DELIMITER = "%%%";

	public SytetixAlarmChoice(String value, String returnValue,
			int returnStatus, String actionUri, String content) {
		this.value = value;
		this.return_value = returnValue;
		this.return_status = returnStatus;
		this.action_uri = actionUri;
		this.content = content;
	}

	/**
	 * Layout is "[value;;;returnValue;;;status;;;actionUri;;;content]". SytetixAlarm joins several
	 * of these with CHOICE_DELIMITER.
	 */
	public String toDBString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(value);
		sb.append(SPLIT_TOKEN);
		sb.append(return_value);
		sb.append(SPLIT_TOKEN);
		sb.append(return_status);
		sb.append(SPLIT_TOKEN);
		// An empty action URI or content is written as a single space; since String.split drops
		// trailing empty strings, an empty last field would otherwise leave only four tokens for
		// the parser.
		sb.append(TextUtils.isEmpty(action_uri) ? " " : action_uri);
		sb.append(SPLIT_TOKEN);
		sb.append(TextUtils.isEmpty(content) ? " " : content);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Drops the first and last characters, expected to be the brackets, then splits on
	 * SPLIT_TOKEN; "[yes;;;Y;;;1;;; ;;; ]" yields value "yes", return value "Y", status 1, and a
	 * single space for action URI and content, which are not turned back into empty strings. A
	 * status that is not an integer throws NumberFormatException, and fewer than five tokens throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static SytetixAlarmChoice newChoiceFromDBString(String dbString) {
		String strippedString = dbString
				.substring(1, dbString.length() - 1);
		String[] tokens = strippedString.split(SPLIT_TOKEN);
		return new SytetixAlarmChoice(tokens[0], tokens[1],
				Integer.parseInt(tokens[2]), tokens[3], tokens[4]);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getReturnValue() {
		return return_value;
	}

	public void setReturnValue(String returnValue) {
		this.return_value = returnValue;
	}

	public int getReturnStatus() {
		return return_status;
	}

	public void setReturnStatus(int returnStatus) {
		this.return_status = returnStatus;
	}

	public String getActionUri() {
		return action_uri;
	}

	public void setActionUri(String actionUri) {
		this.action_uri = actionUri;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Leaves out the action URI and content.
	 */
	@Override
	public String toString() {
		return "SytetixAlarmChoice [value=" + value + ", return_value="
				+ return_value + ", return_status=" + return_status + "]";
	}

}
