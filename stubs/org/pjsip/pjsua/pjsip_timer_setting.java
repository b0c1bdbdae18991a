/*
 * Stand-in for org.pjsip.pjsua.pjsip_timer_setting of the pjsip SWIG Java bindings (the native SIP stack, not
 * served by any package registry). The session timer settings held in pjsua_config.
 */
package org.pjsip.pjsua;

public class pjsip_timer_setting {
	int min_se;
	int sess_expires;

	pjsip_timer_setting() {
	}

	public void setMin_se(int value) {
		min_se = value;
	}

	public void setSess_expires(int value) {
		sess_expires = value;
	}
}
