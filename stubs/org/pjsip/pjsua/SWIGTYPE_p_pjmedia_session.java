/*
 * Stand-in for org.pjsip.pjsua.SWIGTYPE_p_pjmedia_session of the pjsip SWIG Java bindings (the native SIP stack, not served by
 * any package registry). Opaque pointer to a media session; only passed to the stream callbacks.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_pjmedia_session {
}
