/*
 * Stand-in for org.pjsip.pjsua.SWIGTYPE_p_p_pjmedia_port of the pjsip SWIG Java bindings (the native SIP stack, not served by
 * any package registry). Opaque pointer to a media port pointer; only passed to Callback.on_stream_created.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_p_pjmedia_port {
}
