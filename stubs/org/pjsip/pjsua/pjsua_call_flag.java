/*
 * Stand-in for org.pjsip.pjsua.pjsua_call_flag of the pjsip SWIG Java bindings (the native SIP stack, not served by
 * any package registry). SWIG typesafe enum of the pjsua_call_flag options (value as in pjsua.h).
 */
package org.pjsip.pjsua;

public final class pjsua_call_flag {
	public final static pjsua_call_flag PJSUA_CALL_UNHOLD = new pjsua_call_flag(1);

	private final int swigValue;

	private pjsua_call_flag(int swigValue) {
		this.swigValue = swigValue;
	}

	public final int swigValue() {
		return swigValue;
	}
}
