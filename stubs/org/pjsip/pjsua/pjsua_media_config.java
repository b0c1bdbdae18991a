/*
 * Stand-in for org.pjsip.pjsua.pjsua_media_config of the pjsip SWIG Java bindings (the native SIP stack, not
 * served by any package registry). Media settings (echo canceller, clock rates, jitter buffer) given to
 * pjsua.csipsimple_init().
 */
package org.pjsip.pjsua;

public class pjsua_media_config {
	int ec_options;
	int ec_tail_len;
	int channel_count;
	int snd_auto_close_time;
	int no_vad;
	int quality;
	int clock_rate;
	int snd_clock_rate;
	int jb_init;
	int jb_min_pre;
	int jb_max_pre;
	int jb_max;

	public pjsua_media_config() {
	}

	public void setEc_options(int value) {
		ec_options = value;
	}

	public void setEc_tail_len(int value) {
		ec_tail_len = value;
	}

	public void setChannel_count(int value) {
		channel_count = value;
	}

	public void setSnd_auto_close_time(int value) {
		snd_auto_close_time = value;
	}

	public void setNo_vad(int value) {
		no_vad = value;
	}

	public void setQuality(int value) {
		quality = value;
	}

	public void setClock_rate(int value) {
		clock_rate = value;
	}

	public void setSnd_clock_rate(int value) {
		snd_clock_rate = value;
	}

	public void setJb_init(int value) {
		jb_init = value;
	}

	public void setJb_min_pre(int value) {
		jb_min_pre = value;
	}

	public void setJb_max_pre(int value) {
		jb_max_pre = value;
	}

	public void setJb_max(int value) {
		jb_max = value;
	}
}
