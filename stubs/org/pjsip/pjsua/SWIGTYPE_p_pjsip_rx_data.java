/*
 * Stand-in for org.pjsip.pjsua.SWIGTYPE_p_pjsip_rx_data of the pjsip SWIG Java bindings (the native SIP stack, not served by
 * any package registry). Opaque pointer to a received SIP message; only passed to Callback.on_incoming_call.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_pjsip_rx_data {
}
