/*
 * Stand-in for org.pjsip.pjsua.csipsimple_config of the pjsip SWIG Java bindings (the native SIP stack, not served
 * by any package registry). The extra settings of the Android wrapper around pjsua, given to
 * pjsua.csipsimple_init().
 */
package org.pjsip.pjsua;

public class csipsimple_config {
	int use_compact_form_headers;
	int use_compact_form_sdp;
	int use_no_update;
	int use_zrtp;

	public csipsimple_config() {
	}

	public void setUse_compact_form_headers(int value) {
		use_compact_form_headers = value;
	}

	public void setUse_compact_form_sdp(int value) {
		use_compact_form_sdp = value;
	}

	public void setUse_no_update(int value) {
		use_no_update = value;
	}

	public void setUse_zrtp(int value) {
		use_zrtp = value;
	}
}
