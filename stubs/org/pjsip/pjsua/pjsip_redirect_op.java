/*
 * Stand-in for org.pjsip.pjsua.pjsip_redirect_op of the pjsip SWIG Java bindings (the native SIP stack, not served by
 * any package registry). SWIG typesafe enum of the answers to a 3xx redirect (value as in pjsip).
 */
package org.pjsip.pjsua;

public final class pjsip_redirect_op {
	public final static pjsip_redirect_op PJSIP_REDIRECT_ACCEPT = new pjsip_redirect_op(1);

	private final int swigValue;

	private pjsip_redirect_op(int swigValue) {
		this.swigValue = swigValue;
	}

	public final int swigValue() {
		return swigValue;
	}
}
