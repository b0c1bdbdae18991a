/*
 * Copies call state from the native pjsua call info into SipCallSession objects, either into a
 * fresh session or onto an existing one, through one shared update method.
 */
package com.sytetix.service.sytetix.sip.api;

import com.sytetix.library.logging.Logger;
import com.sytetix.library.sip.SipCallSession;

import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsuaConstants;
import org.pjsip.pjsua.pjsua_call_info;

/**
 * Builds and refreshes call sessions from what pjsua reports for a call id.
 */
public class PjSipCalls {
	private static final String SOURCE = PjSipCalls.class.getSimpleName();

	/**
	 * A new session for the call id, filled from pjsua. The Java-side fields (incoming flag,
	 * account, callStart, answered state, times) start at their defaults.
	 */
	public static SipCallSession getCallInfo(int callId) {
		SipCallSession session = new SipCallSession();
		session.setCallId(callId);
		updateSessionFromPj(session);
		return session;
	}

	/**
	 * Refreshes in place what pjsua knows of the session's call: invite state, media status,
	 * conference slot, remote party and SIP Call-ID. The Java-side fields are left as they are. A
	 * call pjsua no longer knows, for example after the stack was destroyed, is marked disconnected.
	 */
	public static void updateSessionFromPj(SipCallSession session) {
		pjsua_call_info info = new pjsua_call_info();
		// call_get_info fills the info struct for the id and returns a pj status; any other status
		// than PJ_SUCCESS means no data was filled.
		int status = pjsua.call_get_info(session.getCallId(), info);
		if (status != pjsuaConstants.PJ_SUCCESS) {
			Logger.error(SOURCE, "No pjsua info for call " + session.getCallId() + ", status: " + status);
			// 6: disconnected
			session.setCallState(6);
			// The other fields keep their previous values, so a session that has lost its call
			// still shows its last known media, port and remote party.
			return;
		}
		// swigValue gives the native enum's integer, the same numbering the failure branch uses
		// for its state.
		session.setCallState(info.getState().swigValue());
		session.setMediaStatus(info.getMedia_status().swigValue());
		session.setConfPort(info.getConf_slot());
		session.setRemoteContact(pjStrToString(info.getRemote_info()));
		session.setSipCallId(pjStrToString(info.getCall_id()));
	}

	private static String pjStrToString(pj_str_t str) {
		// A null native string maps to null rather than to empty text, so callers must handle a
		// missing remote contact or Call-ID.
		return (str == null) ? null : str.getPtr();
	}
}
