/*
 * Stand-in for org.pjsip.pjsua.pjsua_config of the pjsip SWIG Java bindings (the native SIP stack, not served by
 * any package registry). The core pjsua settings given to pjsua.csipsimple_init(); the stand-in uses max_calls
 * (number of call slots) and cb (whether callbacks reach the Callback object).
 */
package org.pjsip.pjsua;

public class pjsua_config {
	int thread_cnt;
	int max_calls;
	int hangup_forked_call;
	int force_lr;
	int nat_type_in_sdp;
	pjmedia_srtp_use use_srtp;
	pj_str_t user_agent;
	pjsua_callback cb;
	pjsip_timer_setting timer_setting = new pjsip_timer_setting();

	public pjsua_config() {
	}

	public void setThread_cnt(int value) {
		thread_cnt = value;
	}

	public void setMax_calls(int value) {
		max_calls = value;
	}

	public void setHangup_forked_call(int value) {
		hangup_forked_call = value;
	}

	public void setForce_lr(int value) {
		force_lr = value;
	}

	public void setNat_type_in_sdp(int value) {
		nat_type_in_sdp = value;
	}

	public void setUse_srtp(pjmedia_srtp_use value) {
		use_srtp = value;
	}

	public void setUser_agent(pj_str_t value) {
		user_agent = value;
	}

	public void setCb(pjsua_callback value) {
		cb = value;
	}

	/**
	 * Like the SWIG getter of an embedded struct, this returns a view of the struct held here, so changes to it
	 * show in this config.
	 */
	public pjsip_timer_setting getTimer_setting() {
		return timer_setting;
	}

	public void setTimer_setting(pjsip_timer_setting value) {
		timer_setting.min_se = value.min_se;
		timer_setting.sess_expires = value.sess_expires;
	}
}
