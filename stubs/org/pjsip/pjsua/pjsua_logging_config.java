/*
 * Stand-in for org.pjsip.pjsua.pjsua_logging_config of the pjsip SWIG Java bindings (the native SIP stack, not
 * served by any package registry). pjsip's log levels, given to pjsua.csipsimple_init().
 */
package org.pjsip.pjsua;

public class pjsua_logging_config {
	int console_level;
	int level;
	int msg_logging;

	public pjsua_logging_config() {
	}

	public void setConsole_level(int value) {
		console_level = value;
	}

	public void setLevel(int value) {
		level = value;
	}

	public void setMsg_logging(int value) {
		msg_logging = value;
	}
}
