/*
 * Stand-in for org.pjsip.pjsua.pjsua of the pjsip SWIG Java bindings (the native SIP stack and its Android wrapper,
 * not served by any package registry; the real class calls into a native library). This one keeps the stack's
 * state in Java: create/init/start, the transports and local accounts it hands ids out for, the codec priorities,
 * the conference bridge slots, the memory pools and the call slots with their states, and it reports call state
 * changes to the registered Callback. It opens no socket and no sound device and sends no SIP message, so no
 * remote party ever answers: a call it places stays in the calling state until it is hung up.
 */
package org.pjsip.pjsua;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class pjsua implements pjsuaConstants {
	/* Status codes of pjlib (pj/errno.h). */
	private static final int PJ_EINVAL = 70004;
	private static final int PJ_ENOTFOUND = 70006;
	private static final int PJ_ETOOMANY = 70010;
	private static final int PJ_EINVALIDOP = 70013;

	/* Limits of pjsua.h / pjmedia. */
	private static final int PJSUA_MAX_CALLS = 32;
	private static final int PJSUA_MAX_ACC = 8;
	private static final int PJSUA_MAX_CONF_PORTS = 254;
	private static final int PJMEDIA_TONEGEN_MAX_DIGITS = 32;
	private static final int PJSUA_INVALID_ID = -1;
	private static final int PJSIP_INV_STATE_CONFIRMED = 5;

	/* Codecs the stack registers at init, with pjmedia's normal priority. */
	private static final String[] BUILT_IN_CODECS = { "PCMU/8000/1", "PCMA/8000/1", "G722/16000/1", "SILK/8000/1",
			"SILK/16000/1" };
	private static final short PJMEDIA_CODEC_PRIO_NORMAL = 128;

	private static class Call {
		pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_CALLING;
		final String remoteInfo;
		final String sipCallId = UUID.randomUUID().toString();

		Call(String remoteInfo) {
			this.remoteInfo = remoteInfo;
		}
	}

	private static final Object lock = new Object();
	private static Callback callback;
	private static boolean created;
	private static boolean initialised;
	private static boolean started;
	private static boolean callbacksWired;
	private static Call[] calls = new Call[0];
	private static final List<pjsip_transport_type_e> transports = new ArrayList<pjsip_transport_type_e>();
	private static final List<Integer> accounts = new ArrayList<Integer>();
	private static final Map<String, Short> codecs = new LinkedHashMap<String, Short>();
	private static final Map<Integer, pjmedia_port> confSlots = new LinkedHashMap<Integer, pjmedia_port>();

	public static void setCallbackObject(Callback callbackObject) {
		synchronized (lock) {
			callback = callbackObject;
		}
	}

	/**
	 * Starts from a clean stack each time, as after csipsimple_destroy().
	 */
	public static int create() {
		synchronized (lock) {
			reset();
			created = true;
			return PJ_SUCCESS;
		}
	}

	public static void config_default(pjsua_config cfg) {
		cfg.thread_cnt = 1;
		cfg.max_calls = 4;
		cfg.hangup_forked_call = PJ_TRUE;
		cfg.force_lr = PJ_TRUE;
		cfg.nat_type_in_sdp = 1;
		cfg.use_srtp = pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED;
		cfg.user_agent = null;
		cfg.cb = null;
		cfg.timer_setting.min_se = 90;
		cfg.timer_setting.sess_expires = 1800;
	}

	public static void logging_config_default(pjsua_logging_config cfg) {
		cfg.console_level = 4;
		cfg.level = 5;
		cfg.msg_logging = PJ_TRUE;
	}

	public static void media_config_default(pjsua_media_config cfg) {
		cfg.clock_rate = 16000;
		cfg.snd_clock_rate = 0;
		cfg.channel_count = 1;
		cfg.quality = 8;
		cfg.ec_options = 0;
		cfg.ec_tail_len = 200;
		cfg.snd_auto_close_time = 1;
		cfg.no_vad = 0;
		cfg.jb_init = -1;
		cfg.jb_min_pre = -1;
		cfg.jb_max_pre = -1;
		cfg.jb_max = -1;
	}

	public static void csipsimple_config_default(csipsimple_config cfg) {
		cfg.use_compact_form_headers = PJ_FALSE;
		cfg.use_compact_form_sdp = PJ_FALSE;
		cfg.use_no_update = PJ_FALSE;
		cfg.use_zrtp = PJ_FALSE;
	}

	public static void transport_config_default(pjsua_transport_config cfg) {
		cfg.port = 0;
		cfg.public_addr = null;
	}

	/**
	 * Sets up the call slots (max_calls of cfg), the codecs and the conference bridge, whose slot 0 is the sound
	 * device port. Callbacks reach the Callback object only when cfg's callback table is WRAPPER_CALLBACK_STRUCT.
	 */
	public static int csipsimple_init(pjsua_config cfg, pjsua_logging_config logCfg, pjsua_media_config mediaCfg,
			csipsimple_config cssCfg) {
		synchronized (lock) {
			if (!created || initialised) {
				return PJ_EINVALIDOP;
			}
			if (cfg == null || logCfg == null || mediaCfg == null || cssCfg == null || cfg.max_calls < 1
					|| cfg.max_calls > PJSUA_MAX_CALLS) {
				return PJ_EINVAL;
			}
			calls = new Call[cfg.max_calls];
			callbacksWired = (cfg.cb == WRAPPER_CALLBACK_STRUCT);
			for (String codec : BUILT_IN_CODECS) {
				codecs.put(codec, PJMEDIA_CODEC_PRIO_NORMAL);
			}
			confSlots.put(0, new pjmedia_port());
			initialised = true;
			return PJ_SUCCESS;
		}
	}

	public static int start() {
		synchronized (lock) {
			if (!initialised) {
				return PJ_EINVALIDOP;
			}
			started = true;
			return PJ_SUCCESS;
		}
	}

	/**
	 * Drops every call, transport, account, codec and conference slot, without reporting the calls' end.
	 */
	public static int csipsimple_destroy() {
		synchronized (lock) {
			reset();
			return PJ_SUCCESS;
		}
	}

	private static void reset() {
		created = false;
		initialised = false;
		started = false;
		callbacksWired = false;
		calls = new Call[0];
		transports.clear();
		accounts.clear();
		codecs.clear();
		confSlots.clear();
	}

	/**
	 * Hands out the next transport id; nothing is bound.
	 */
	public static int transport_create(pjsip_transport_type_e type, pjsua_transport_config cfg, int[] p_id) {
		synchronized (lock) {
			if (!initialised) {
				return PJ_EINVALIDOP;
			}
			if (type == null || cfg == null || cfg.port < 0 || cfg.port > 65535) {
				return PJ_EINVAL;
			}
			transports.add(type);
			if (p_id != null) {
				p_id[0] = transports.size() - 1;
			}
			return PJ_SUCCESS;
		}
	}

	/**
	 * Hands out the next account id for a local account on transport tid.
	 */
	public static int acc_add_local(int tid, int is_default, int[] p_acc_id) {
		synchronized (lock) {
			if (!initialised) {
				return PJ_EINVALIDOP;
			}
			if (tid < 0 || tid >= transports.size()) {
				return PJ_EINVAL;
			}
			if (accounts.size() >= PJSUA_MAX_ACC) {
				return PJ_ETOOMANY;
			}
			// is_default is ignored here, while pjsua makes the new account the default one when
			// it is nonzero.
			accounts.add(tid);
			if (p_acc_id != null) {
				p_acc_id[0] = accounts.size() - 1;
			}
			return PJ_SUCCESS;
		}
	}

	public static int codecs_get_nbr() {
		synchronized (lock) {
			return codecs.size();
		}
	}

	public static pj_str_t codecs_get_id(int codec_id) {
		synchronized (lock) {
			if (codec_id < 0 || codec_id >= codecs.size()) {
				return null;
			}
			return new pj_str_t(new ArrayList<String>(codecs.keySet()).get(codec_id));
		}
	}

	/**
	 * As in pjmedia, the id matches every codec whose id starts with it, ignoring case ("SILK/8000" matches
	 * "SILK/8000/1"). Priority 0 disables a codec.
	 */
	public static int codec_set_priority(pj_str_t codec_id, short priority) {
		synchronized (lock) {
			if (!initialised) {
				return PJ_EINVALIDOP;
			}
			if (codec_id == null || codec_id.getPtr() == null || priority < 0 || priority > 255) {
				return PJ_EINVAL;
			}
			String prefix = codec_id.getPtr().toLowerCase();
			int found = 0;
			for (Map.Entry<String, Short> codec : codecs.entrySet()) {
				if (codec.getKey().toLowerCase().startsWith(prefix)) {
					codec.setValue(priority);
					found++;
				}
			}
			return (found == 0) ? PJ_ENOTFOUND : PJ_SUCCESS;
		}
	}

	public static pj_str_t pj_str_copy(String str) {
		return new pj_str_t(str);
	}

	/**
	 * Takes a free call slot (one never used or whose call has ended) and puts a call to uri in it in the calling
	 * state; PJ_ETOOMANY when every slot holds a live call.
	 */
	public static int call_make_call(int acc_id, pj_str_t dst_uri, long options, byte[] user_data,
			SWIGTYPE_p_pjsua_msg_data msg_data, int[] p_call_id) {
		Callback notify;
		int callId = PJSUA_INVALID_ID;
		synchronized (lock) {
			if (!started) {
				return PJ_EINVALIDOP;
			}
			// A destination with only a sips: scheme fails this check, while pjsua accepts any SIP
			// URI it can parse.
			if (acc_id < 0 || acc_id >= accounts.size() || dst_uri == null || dst_uri.getPtr() == null
					|| !dst_uri.getPtr().contains("sip:")) {
				return PJ_EINVAL;
			}
			for (int i = 0; i < calls.length; i++) {
				if (calls[i] == null || calls[i].state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
					callId = i;
					break;
				}
			}
			if (callId == PJSUA_INVALID_ID) {
				return PJ_ETOOMANY;
			}
			calls[callId] = new Call(dst_uri.getPtr());
			if (p_call_id != null) {
				p_call_id[0] = callId;
			}
			notify = callbacksWired ? callback : null;
		}
		if (notify != null) {
			notify.on_call_state(callId, new pjsip_event());
		}
		return PJ_SUCCESS;
	}

	/**
	 * Every call here is one the app placed, so there is none to answer.
	 */
	public static int call_answer(int call_id, long code, pj_str_t reason, SWIGTYPE_p_pjsua_msg_data msg_data) {
		synchronized (lock) {
			if (liveCall(call_id) == null) {
				return PJ_EINVAL;
			}
			return PJ_EINVALIDOP;
		}
	}

	/**
	 * Ends a live call: it goes to the disconnected state, which it keeps (and call_get_info reports) until its
	 * slot is reused.
	 */
	public static int call_hangup(int call_id, long code, pj_str_t reason, SWIGTYPE_p_pjsua_msg_data msg_data) {
		Callback notify;
		synchronized (lock) {
			Call call = liveCall(call_id);
			if (call == null) {
				return PJ_EINVAL;
			}
			call.state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
			notify = callbacksWired ? callback : null;
		}
		if (notify != null) {
			notify.on_call_state(call_id, new pjsip_event());
		}
		return PJ_SUCCESS;
	}

	public static int call_set_hold(int call_id, SWIGTYPE_p_pjsua_msg_data msg_data) {
		synchronized (lock) {
			return checkConfirmed(call_id);
		}
	}

	public static int call_reinvite(int call_id, int options, SWIGTYPE_p_pjsua_msg_data msg_data) {
		synchronized (lock) {
			return checkConfirmed(call_id);
		}
	}

	public static int call_xfer(int call_id, pj_str_t dest, SWIGTYPE_p_pjsua_msg_data msg_data) {
		synchronized (lock) {
			if (dest == null || dest.getPtr() == null) {
				return PJ_EINVAL;
			}
			return checkConfirmed(call_id);
		}
	}

	public static int call_xfer_replaces(int call_id, int dest_call_id, long options,
			SWIGTYPE_p_pjsua_msg_data msg_data) {
		synchronized (lock) {
			int status = checkConfirmed(call_id);
			if (status != PJ_SUCCESS) {
				return status;
			}
			return checkConfirmed(dest_call_id);
		}
	}

	public static int send_dtmf_info(int call_id, pj_str_t digits) {
		synchronized (lock) {
			if (digits == null || digits.getPtr() == null) {
				return PJ_EINVAL;
			}
			return checkConfirmed(call_id);
		}
	}

	/**
	 * Fills info with the call in slot call_id, live or ended; PJ_EINVAL for a slot never used.
	 */
	public static int call_get_info(int call_id, pjsua_call_info info) {
		synchronized (lock) {
			if (call_id < 0 || call_id >= calls.length || calls[call_id] == null || info == null) {
				return PJ_EINVAL;
			}
			Call call = calls[call_id];
			info.state = call.state;
			// Media is set up only once the remote party answers, which never happens here.
			info.media_status = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
			info.conf_slot = PJSUA_INVALID_ID;
			info.remote_info = new pj_str_t(call.remoteInfo);
			info.call_id = new pj_str_t(call.sipCallId);
			return PJ_SUCCESS;
		}
	}

	/**
	 * The ringback tone starts on a 180 from the remote party, which never comes here, so none is playing.
	 */
	public static void ring_stop() {
	}

	private static Call liveCall(int call_id) {
		if (call_id < 0 || call_id >= calls.length || calls[call_id] == null
				|| calls[call_id].state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
			return null;
		}
		return calls[call_id];
	}

	/**
	 * Hold, re-INVITE, transfer and DTMF need a confirmed call, as in pjsua.
	 */
	private static int checkConfirmed(int call_id) {
		Call call = liveCall(call_id);
		if (call == null) {
			return PJ_EINVAL;
		}
		// Calls here only ever hold the calling or disconnected state, so a live call always gets
		// PJ_EINVALIDOP. pjsua goes ahead once the remote party has answered and the call is
		// confirmed.
		return (call.state.swigValue() == PJSIP_INV_STATE_CONFIRMED) ? PJ_SUCCESS : PJ_EINVALIDOP;
	}

	/**
	 * No sound device is opened: the bridge runs without one either way.
	 */
	public static int set_snd_dev(int capture_dev, int playback_dev) {
		synchronized (lock) {
			if (!initialised) {
				return PJ_EINVALIDOP;
			}
			return (capture_dev < -2 || playback_dev < -2) ? PJ_EINVAL : PJ_SUCCESS;
		}
	}

	/**
	 * Returns the bridge's master port, slot 0 (null before init).
	 */
	public static pjmedia_port set_no_snd_dev() {
		synchronized (lock) {
			return confSlots.get(0);
		}
	}

	public static pj_pool_t pjsua_pool_create(String name, long init_size, long increment) {
		synchronized (lock) {
			if (!created) {
				return null;
			}
			return new pj_pool_t();
		}
	}

	public static void pj_pool_release(pj_pool_t pool) {
		if (pool != null) {
			pool.released = true;
		}
	}

	/**
	 * Makes p_port a tone generator port of the given format (16-bit samples, as pjmedia requires).
	 */
	public static int pjmedia_tonegen_create2(pj_pool_t pool, pj_str_t name, long clock_rate, long channel_count,
			long samples_per_frame, long bits_per_sample, long options, pjmedia_port p_port) {
		if (pool == null || pool.released || p_port == null || clock_rate <= 0 || channel_count <= 0
				|| samples_per_frame <= 0 || bits_per_sample != 16) {
			return PJ_EINVAL;
		}
		p_port.toneGenerator = true;
		return PJ_SUCCESS;
	}

	/**
	 * Accepts count tones for the generator as pjmedia does; with no sound device pulling frames from the bridge
	 * nothing is heard.
	 */
	public static int pjmedia_tonegen_play(pjmedia_port port, long count, pjmedia_tone_desc[] tones, long options) {
		if (port == null || !port.toneGenerator || tones == null || count <= 0 || count > tones.length) {
			return PJ_EINVAL;
		}
		// No tones are queued here, so repeated plays never add up. pjmedia also counts the tones
		// still queued against the limit of 32.
		return (count > PJMEDIA_TONEGEN_MAX_DIGITS) ? PJ_ETOOMANY : PJ_SUCCESS;
	}

	public static int conf_add_port(pj_pool_t pool, pjmedia_port port, int[] p_slot) {
		synchronized (lock) {
			if (!initialised) {
				return PJ_EINVALIDOP;
			}
			if (pool == null || pool.released || port == null) {
				return PJ_EINVAL;
			}
			for (int slot = 1; slot < PJSUA_MAX_CONF_PORTS; slot++) {
				if (!confSlots.containsKey(slot)) {
					confSlots.put(slot, port);
					if (p_slot != null) {
						p_slot[0] = slot;
					}
					return PJ_SUCCESS;
				}
			}
			return PJ_ETOOMANY;
		}
	}

	public static int conf_connect(int source, int sink) {
		synchronized (lock) {
			// Only checks that both slots are in use. No link is recorded, unlike pjsua, which
			// starts sending the source's audio to the sink.
			return (confSlots.containsKey(source) && confSlots.containsKey(sink)) ? PJ_SUCCESS : PJ_EINVAL;
		}
	}

	public static int conf_remove_port(int slot) {
		synchronized (lock) {
			if (slot == 0 || confSlots.remove(slot) == null) {
				return PJ_EINVAL;
			}
			return PJ_SUCCESS;
		}
	}

	public static int conf_adjust_rx_level(int slot, float level) {
		synchronized (lock) {
			// The level is checked but not stored, so nothing changes for the slot.
			return (confSlots.containsKey(slot) && level >= 0) ? PJ_SUCCESS : PJ_EINVAL;
		}
	}
}
