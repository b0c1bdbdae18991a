/*
 * Stand-in for org.pjsip.pjsua.pjsua_transport_config of the pjsip SWIG Java bindings (the native SIP stack, not
 * served by any package registry). Local port and advertised address of a transport for pjsua.transport_create().
 */
package org.pjsip.pjsua;

public class pjsua_transport_config {
	int port;
	pj_str_t public_addr;

	public pjsua_transport_config() {
	}

	public void setPort(int value) {
		port = value;
	}

	public void setPublic_addr(pj_str_t value) {
		public_addr = value;
	}
}
