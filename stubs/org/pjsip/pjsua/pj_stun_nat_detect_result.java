/*
 * Stand-in for org.pjsip.pjsua.pj_stun_nat_detect_result of the pjsip SWIG Java bindings (the native SIP stack, not served by
 * any package registry). Result of NAT type detection; only passed to Callback.on_nat_detect.
 */
package org.pjsip.pjsua;

public class pj_stun_nat_detect_result {
}
