/*
 * Stand-in for org.pjsip.pjsua.SWIGTYPE_p_pjsua_msg_data of the pjsip SWIG Java bindings (the native SIP stack, not served by
 * any package registry). Opaque pointer to extra message data of the call requests; the app always passes null.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_pjsua_msg_data {
}
