/*
 * Stand-in for org.pjsip.pjsua.pjmedia_port of the pjsip SWIG Java bindings (the native SIP stack, not served by
 * any package registry). A media port: the caller makes an empty one and pjsua.pjmedia_tonegen_create2() makes it
 * a tone generator, or pjsua.set_no_snd_dev() returns the conference bridge's master port. No audio is rendered.
 */
package org.pjsip.pjsua;

public class pjmedia_port {
	boolean toneGenerator;

	public pjmedia_port() {
	}
}
