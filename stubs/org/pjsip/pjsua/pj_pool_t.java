/*
 * Stand-in for org.pjsip.pjsua.pj_pool_t of the pjsip SWIG Java bindings (the native SIP stack, not served by
 * any package registry). A memory pool from pjsua.pjsua_pool_create(); the stand-in keeps whether
 * pjsua.pj_pool_release() has released it.
 */
package org.pjsip.pjsua;

public class pj_pool_t {
	boolean released;

	pj_pool_t() {
	}
}
