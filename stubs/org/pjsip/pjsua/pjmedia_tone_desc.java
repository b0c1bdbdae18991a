/*
 * Stand-in for org.pjsip.pjsua.pjmedia_tone_desc of the pjsip SWIG Java bindings (the native SIP stack, not served
 * by any package registry). One tone (two mixed frequencies, volume, on/off time) for pjsua.pjmedia_tonegen_play().
 */
package org.pjsip.pjsua;

public class pjmedia_tone_desc {
	short freq1;
	short freq2;
	short on_msec;
	short off_msec;
	short volume;

	public pjmedia_tone_desc() {
	}

	public void setFreq1(short value) {
		freq1 = value;
	}

	public void setFreq2(short value) {
		freq2 = value;
	}

	public void setOn_msec(short value) {
		on_msec = value;
	}

	public void setOff_msec(short value) {
		off_msec = value;
	}

	public void setVolume(short value) {
		volume = value;
	}
}
