/*
 * Holds the four values taken from an external link as plain mutable fields. All of them stay null
 * until their setters run, and nothing here checks or combines them, so callers decide what a
 * missing button label or callback url means.
 */
package com.library.voaltecoreui.bean;

/**
 * What an external link asks the app to do: the action, its argument and, optionally, the
 * label and url of a button that calls back the app that sent the link.
 */
public class ExternalUriInfo {
	private String action;
	private String argument;
	private String buttonLabel;
	private String callbackUrl;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getArgument() {
		return argument;
	}

	public void setArgument(String argument) {
		this.argument = argument;
	}

	public String getButtonLabel() {
		return buttonLabel;
	}

	public void setButtonLabel(String buttonLabel) {
		this.buttonLabel = buttonLabel;
	}

	public String getCallbackUrl() {
		return callbackUrl;
	}

	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}
}
