/*
 * Stand-in for org.pjsip.pjsua.pjsip_status_code of the pjsip SWIG Java bindings (the native SIP stack, not served by
 * any package registry). SIP status code type; only passed to Callback.on_pager_status.
 */
package org.pjsip.pjsua;

public class pjsip_status_code {
}
