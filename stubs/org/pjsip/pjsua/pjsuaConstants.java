/*
 * Stand-in for org.pjsip.pjsua.pjsuaConstants of the pjsip SWIG Java bindings (the native SIP stack, not served by
 * any package registry). The constants interface that pjsua implements (values as in pjlib).
 */
package org.pjsip.pjsua;

public interface pjsuaConstants {
	public final static int PJ_SUCCESS = 0;
	public final static int PJ_TRUE = 1;
	public final static int PJ_FALSE = 0;
	public final static pjsua_callback WRAPPER_CALLBACK_STRUCT = new pjsua_callback();
}
