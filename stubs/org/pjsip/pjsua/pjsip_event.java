/*
 * Stand-in for org.pjsip.pjsua.pjsip_event of the pjsip SWIG Java bindings (the native SIP stack, not served by
 * any package registry). The event behind a call state change, handed to Callback.on_call_state.
 */
package org.pjsip.pjsua;

public class pjsip_event {
	pjsip_event() {
	}
}
