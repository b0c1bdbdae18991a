/*
 * Stand-in for org.pjsip.pjsua.pjsua_call_media_status of the pjsip SWIG Java bindings (the native SIP stack, not served by
 * any package registry). SWIG typesafe enum of a call's media status (value as in pjsua.h), read from pjsua_call_info
 * by PjSipCalls.
 */
package org.pjsip.pjsua;

public final class pjsua_call_media_status {
	public final static pjsua_call_media_status PJSUA_CALL_MEDIA_NONE = new pjsua_call_media_status(0);

	private final int swigValue;

	private pjsua_call_media_status(int swigValue) {
		this.swigValue = swigValue;
	}

	public final int swigValue() {
		return swigValue;
	}
}
