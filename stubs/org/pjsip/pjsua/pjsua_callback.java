/*
 * Stand-in for org.pjsip.pjsua.pjsua_callback of the pjsip SWIG Java bindings (the native SIP stack, not served by
 * any package registry). The C callback table of pjsua_config; pjsuaConstants.WRAPPER_CALLBACK_STRUCT is the one that routes the
 * callbacks to the Callback object given to pjsua.setCallbackObject().
 */
package org.pjsip.pjsua;

public class pjsua_callback {
	pjsua_callback() {
	}
}
