/*
 * Stand-in for org.pjsip.pjsua.pjsua_call_info of the pjsip SWIG Java bindings (the native SIP stack, not served
 * by any package registry). A snapshot of one call, filled in by pjsua.call_get_info(); read by PjSipCalls.
 */
package org.pjsip.pjsua;

public class pjsua_call_info {
	pjsip_inv_state state;
	pjsua_call_media_status media_status;
	int conf_slot;
	pj_str_t remote_info;
	pj_str_t call_id;

	public pjsua_call_info() {
	}

	public pjsip_inv_state getState() {
		return state;
	}

	public pjsua_call_media_status getMedia_status() {
		return media_status;
	}

	public int getConf_slot() {
		return conf_slot;
	}

	public pj_str_t getRemote_info() {
		return remote_info;
	}

	public pj_str_t getCall_id() {
		return call_id;
	}
}
