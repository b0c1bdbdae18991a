/*
 * Stand-in for org.pjsip.pjsua.pjsip_transport_type_e of the pjsip SWIG Java bindings (the native SIP stack, not served by
 * any package registry). SWIG typesafe enum of the SIP transport types (values as in pjsip).
 */
package org.pjsip.pjsua;

public final class pjsip_transport_type_e {
	public final static pjsip_transport_type_e PJSIP_TRANSPORT_UDP = new pjsip_transport_type_e(1);
	public final static pjsip_transport_type_e PJSIP_TRANSPORT_TCP = new pjsip_transport_type_e(2);

	private final int swigValue;

	private pjsip_transport_type_e(int swigValue) {
		this.swigValue = swigValue;
	}

	public final int swigValue() {
		return swigValue;
	}
}
