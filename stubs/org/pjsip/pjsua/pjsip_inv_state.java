/*
 * Stand-in for org.pjsip.pjsua.pjsip_inv_state of the pjsip SWIG Java bindings (the native SIP stack, not served by
 * any package registry). SWIG typesafe enum of the INVITE session states (values as in pjsip: 1 calling ... 6 disconnected),
 * read from pjsua_call_info by PjSipCalls.
 */
package org.pjsip.pjsua;

/**
 * Lacks pjsip's states 2 to 5, confirmed among them.
 */
public final class pjsip_inv_state {
	public final static pjsip_inv_state PJSIP_INV_STATE_CALLING = new pjsip_inv_state(1);
	public final static pjsip_inv_state PJSIP_INV_STATE_DISCONNECTED = new pjsip_inv_state(6);

	private final int swigValue;

	private pjsip_inv_state(int swigValue) {
		this.swigValue = swigValue;
	}

	public final int swigValue() {
		return swigValue;
	}
}
