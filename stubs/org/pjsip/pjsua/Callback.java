/*
 * Stand-in for org.pjsip.pjsua.Callback of the pjsip SWIG Java bindings (the native SIP stack, not served by any
 * package registry). The SWIG director class: the app extends it (UserAgentCallback), registers it with
 * pjsua.setCallbackObject(), and the stack calls these methods on its events.
 */
package org.pjsip.pjsua;

/**
 * Every method is abstract here, so a subclass must override all of them. The SWIG director class
 * instead gives each method a concrete body that falls back to the native default.
 */
public abstract class Callback {

	public abstract void on_incoming_call(int acc_id, int call_id, SWIGTYPE_p_pjsip_rx_data rdata);

	public abstract void on_call_state(int call_id, pjsip_event e);

	public abstract void on_buddy_state(int buddy_id);

	public abstract void on_pager(int call_id, pj_str_t from, pj_str_t to, pj_str_t contact, pj_str_t mime_type,
			pj_str_t body);

	public abstract void on_pager_status(int call_id, pj_str_t to, pj_str_t body, pjsip_status_code status,
			pj_str_t reason);

	public abstract void on_reg_state(int acc_id);

	public abstract void on_stream_created(int call_id, SWIGTYPE_p_pjmedia_session sess, long stream_idx,
			SWIGTYPE_p_p_pjmedia_port p_port);

	public abstract void on_stream_destroyed(int call_id, SWIGTYPE_p_pjmedia_session sess, long stream_idx);

	public abstract void on_call_media_state(int call_id);

	public abstract void on_mwi_info(int acc_id, pj_str_t mime_type, pj_str_t body);

	public abstract void on_zrtp_show_sas(pj_str_t sas, int verified);

	public abstract void on_zrtp_secure_on(pj_str_t cipher);

	public abstract void on_zrtp_secure_off();

	public abstract int on_setup_audio(int clock_rate);

	public abstract void on_teardown_audio();

	public abstract pjsip_redirect_op on_call_redirected(int call_id, pj_str_t target);

	public abstract void on_nat_detect(pj_stun_nat_detect_result res);
}
