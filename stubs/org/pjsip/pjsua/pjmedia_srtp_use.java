/*
 * Stand-in for org.pjsip.pjsua.pjmedia_srtp_use of the pjsip SWIG Java bindings (the native SIP stack, not served by
 * any package registry). SWIG typesafe enum of the SRTP modes (value as in pjmedia).
 */
package org.pjsip.pjsua;

public final class pjmedia_srtp_use {
	public final static pjmedia_srtp_use PJMEDIA_SRTP_DISABLED = new pjmedia_srtp_use(0);

	private final int swigValue;

	private pjmedia_srtp_use(int swigValue) {
		this.swigValue = swigValue;
	}

	public final int swigValue() {
		return swigValue;
	}
}
