/*
 * Stand-in for org.pjsip.pjsua.pj_str_t of the pjsip SWIG Java bindings (the native SIP stack, not served by
 * any package registry). pjsip's length-counted string; made by pjsua.pj_str_copy().
 */
package org.pjsip.pjsua;

public class pj_str_t {
	private final String ptr;

	pj_str_t(String ptr) {
		this.ptr = ptr;
	}

	public String getPtr() {
		return ptr;
	}
}
