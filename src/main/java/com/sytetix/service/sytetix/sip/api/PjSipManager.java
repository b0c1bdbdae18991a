/*
 * Drives the native pjsua SIP stack. It loads the JNI library, then sipStart builds the stack in a
 * fixed order: create, init with call, log, media and extension configs, add transports, start,
 * then set codec priorities. sipStop tears it down again. Call actions such as answer, hold, dial,
 * DTMF, transfer and hang-up go to pjsua, while call sessions are read from the UserAgentCallback,
 * which lives exactly while sipStackCreated is true. A hung-up call gets an EndTimerTask on a
 * shared static Timer that forces the disconnect, writes the call log and broadcasts if the stack
 * has not ended the call within two seconds. sipStart registers this object for network changes
 * and sipStop removes it; losing the network during a call starts alert and disconnect timers that
 * decide what reconnection does.
 */
package com.sytetix.service.sytetix.sip.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.googlecode.tellenix.XmppAccount;
import com.sytetix.library.SytetixLibraryConstants;
import com.sytetix.library.beans.SytetixCall;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.library.sip.MediaState;
import com.sytetix.library.sip.SipCallSession;
import com.sytetix.library.sip.SipUri;
import com.sytetix.service.SytetixService;
import com.sytetix.service.communication.framework.util.IntentReceiver;
import com.sytetix.service.listeners.ConnectionListener;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixCallsDb;
import com.sytetix.service.utils.DBUtils;
import com.sytetix.service.utils.NetworkUtils;
import com.sytetix.service.sytetix.sip.api.network.AbstractNetworkConfig;

import java.io.File;
import java.io.FileFilter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pjsip.pjsua.csipsimple_config;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjmedia_srtp_use;
import org.pjsip.pjsua.pjsip_timer_setting;
import org.pjsip.pjsua.pjsip_transport_type_e;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsuaConstants;
import org.pjsip.pjsua.pjsua_call_flag;
import org.pjsip.pjsua.pjsua_config;
import org.pjsip.pjsua.pjsua_logging_config;
import org.pjsip.pjsua.pjsua_media_config;
import org.pjsip.pjsua.pjsua_transport_config;

public class PjSipManager implements ConnectionListener{

	static private final String SOURCE = PjSipManager.class.getSimpleName();
	
	/**
	 * Loaded by absolute path from the app's data directory under "lib", not through
	 * System.loadLibrary.
	 */
	private final static String SIP_LIBRARY_NAME = "libpjsipjni.so";

	/**
	 * Milliseconds an EndTimerTask waits after a hang-up before it forces the disconnect itself.
	 */
	private static final long AUTOMATICALLY_END_TIMEOUT = 2000L;
	/**
	 * Milliseconds of lost connection, with calls active, before the lost-communication tone plays
	 * and recovery state 1 is broadcast.
	 */
	private static final int ANNOUNCE_CALL_RECOVERY_TIMER = 2500;
	/**
	 * Milliseconds (40 s) of lost connection after which calls are marked to be hung up on
	 * reconnect and recovery state 3 is broadcast.
	 */
	private static final int DISCONNECT_TIMER = 40000;
	/**
	 * Along with TOO_MANY_OBJECTS_ERROR, a status from call_make_call that makes makeCall restart
	 * the SIP manager and end every call.
	 */
	private static final int OUT_OF_MEMORY = 70007;
	private static final int TOO_MANY_OBJECTS_ERROR = 70010;
	
	
	/** Have we loaded the sip stack */
	private boolean sipStackLoaded = false;
	/** Have we created the sip stack */
	private boolean sipStackCreated = false;
	
	/**
	 * Control message sent to UA
	 * 
	 */
	private UserAgentCallback userAgentReceiver = null; 

	/**
	 * Not used directly here; it is handed on to each UserAgentCallback that setUserAgentCallback
	 * builds.
	 */
	private AbstractNetworkConfig networkConfig;
	
	/** The id of the call that can be transferred **/
	private int transferableCallerId = -1;
	/**
	 * Id of the call the user hung up through hangUpCall, or -1. saveCallToDB uses it to record an
	 * unanswered incoming call as answeredState 1 instead of 0.
	 */
	private int userHungUpCallId = -1;
	/** The timer to remove hanged up call */
	private ArrayList<EndTimerTask> endCallTimerQueue = new ArrayList<EndTimerTask>();
	/**
	 * Static, so all instances share one Timer thread; endCall creates it on first use.
	 */
	private static Timer timer;
	/**
	 * Address seen when the stack was last built. sipStart compares it with the current one to
	 * decide on a rebuild, and createTransport compares it with the resolved server-side address.
	 */
	private String localIpAddress = "0.0.0.0";
	
	/**
	 * Provide beep tones to be played at certain action
	 */
	private PjSipBeepToneGenerator beepToneGenerator;
	/**
	 * Id of the VoIP call put on hold because a GSM call went off-hook; null when none, so
	 * returning to idle only resumes a call this class held.
	 */
	private Integer hasBeenHoldByGSM;
	
	/**
	 * DTMF-after-dial state: processCallee sets this flag, dtmfString and phoneNumber when the
	 * dialled string has a comma, and sendAutomaticallyDtmf consumes them once the matching call
	 * is active.
	 */
	private boolean sendDTMF = false;
	private CharSequence dtmfString = null;
	private String phoneNumber = "";
	/**
	 * Supplies server, port and domain. makeCall, callXfer and (on KitKat) createTransport
	 * dereference it, so it must be set before they run.
	 */
	private XmppAccount account;
	
	// Transfer part
	/** Is currently making call for transfer ? */
    private boolean isTransferInitiate;
    /**
     * Transport ids returned by createTransport, null until a transport is created.
     */
    private Integer tcpTranportId;
    private Integer udpTranportId;
    
    /**
     * Set by the alert timer after a drop; on reconnect it decides whether the "recovered" state
     * and tone are sent.
     */
    private boolean lostCommunication = false;
    /**
     * Set by the 40 s disconnect timer; on reconnect it makes onConnectionChange end all calls
     * instead of re-announcing incoming ones.
     */
    private boolean hangUpOnReconnect = false;
    private Timer callLostAlertTimer;
    private Timer disconnectTimer;
    /**
     * Asked to look users up by phone number when getContact finds no jabber id in the database.
     */
    private PjsipListener listener;
    
    public interface PjsipListener {

    	public void filterUsers(String field, String value);
    	
    	}
    
	/**
	 * Captures the local IP at construction so the first sipStart has a baseline to compare
	 * against.
	 */
	public PjSipManager(PjsipListener listener, AbstractNetworkConfig networkConfig) {
		Logger.trace(SOURCE, "PjSipManager()");

		localIpAddress = NetworkUtils.getLocalIpAddress();
		Logger.debug(SOURCE, "WiFi IP Address " + localIpAddress);
		this.listener = listener;
		this.networkConfig = networkConfig;
	}

	/**
	 * Loads the library only once and then returns the cached flag. UnsatisfiedLinkError is an
	 * Error, not an Exception, so it needs its own catch. sipStart refuses to run until this has
	 * returned true.
	 */
	public boolean tryLoadingStack() {
		if (!sipStackLoaded) {
			Context ctx = SytetixService.getContext();

			try {
				System.load(ctx.getApplicationInfo().dataDir + File.separator
						+ "lib" + File.separator + SIP_LIBRARY_NAME);
				sipStackLoaded = true;
			} catch (Exception e) {
				Logger.exception(SOURCE, e);
				sipStackLoaded = false;
			} catch (UnsatisfiedLinkError e) {
				Logger.error(SOURCE, "Cannot load sip stack: " + e.getMessage());
				sipStackLoaded = false;
			}
		}
		return sipStackLoaded;
	}
	
	public boolean sipStart() {
	    Logger.trace(SOURCE, "sipStart()");

		if (!sipStackLoaded) {
			Logger.error(SOURCE, "We can't start because we don't have sip stack");
			return false;
		}
		IntentReceiver.addConnectionListener(this);
		
		// With the stack already up, it is rebuilt only when the local IP changed: active calls
		// are ended, the stack is stopped, and control falls through to a fresh build. An
		// unchanged address returns true at once, and a null stored address also skips the
		// rebuild.
		if (sipStackCreated) {
			Logger.debug(SOURCE, "Sip stack is already created");

			String currentIpAddress ="";
			// A null current address becomes "" so that losing the address still counts as a
			// change against a non-null stored one.
			if(NetworkUtils.getLocalIpAddress()==null){
				currentIpAddress = "";
			}else{
				currentIpAddress = NetworkUtils.getLocalIpAddress();
			}
			Logger.debug(SOURCE, "WiFi IP Address " + localIpAddress);
			Logger.debug(SOURCE, "Current ip address is " + currentIpAddress + " Old ip address is " + localIpAddress);
			if(localIpAddress != null  && !localIpAddress.equalsIgnoreCase(currentIpAddress) ){
				if(userAgentReceiver != null && userAgentReceiver.activeCallCount() > 0){
					endAllCalls();
					userAgentReceiver.getCallNotification().cancelCallNotification();
				}
				sipStop();
				localIpAddress = NetworkUtils.getLocalIpAddress();
			}else {
				return true;
			}
		}
		
		// The timer wrapper is created before the native stack and destroyed first in sipStop.
		CSSTimerWrapper.create(SytetixService.getContext());
		
		// Reuses the existing callback if there is one; sipStop nulls it, so each full restart
		// gets a new UserAgentCallback.
		setUserAgentCallback();
		
		if (!createUserAgent()) {			
			return false;
		}
		
		// Each value is unboxed by cast, so a missing key or null Integer throws
		// NullPointerException, and a missing string throws at its first equalsIgnoreCase.
		Map<String, Object> settings = SytetixService.sInstance.getPjsipSettings();
		int quality = (Integer) settings.get("KEY_QUALITY");
		int echoTailLength = (Integer) settings.get("KEY_ECHO_TAIL_LENGTH");
		int jbInitPrefetch = (Integer) settings.get("KEY_JB_INITIAL_PREFETCH");
		int jbMinPrefetch = (Integer) settings.get("KEY_JB_MIN_PREFETCH");
		int jbMaxPrefetch = (Integer) settings.get("KEY_JB_MAX_PREFETCH");
		int jbMaxDelay = (Integer) settings.get("KEY_JB_MAX_DELAY");
		String uplinkCodec = (String) settings.get("KEY_UPLINK_CODEC");
		String pjsipEchoCanceler = (String) settings.get("KEY_PJSIP_ECHO_CANCELER");
		String ittiamState = (String) settings.get("KEY_ITTIAM_STATE");
		
		pjsua_media_config mediaConfig = configureMedia(quality, echoTailLength, jbInitPrefetch, jbMinPrefetch, jbMaxPrefetch, jbMaxDelay, uplinkCodec, pjsipEchoCanceler);
		
		// Every failure after pjsua.create destroys the native stack and leaves sipStackCreated
		// false, so a later sipStart begins from scratch.
		if (!initCss(mediaConfig)) { 
			pjsua.csipsimple_destroy();
			return false;
		}
		if (!setupTransport()) {
			pjsua.csipsimple_destroy();
			return false;
		}
		if (!startUserAgent()) {
			pjsua.csipsimple_destroy();
			return false;
		}
		
		int useIttiam = 0;
		// Case-insensitive "ON" selects in-call audio mode 3; any other value selects 0.
		if(ittiamState.equalsIgnoreCase("ON")){
			useIttiam = 3;
		}else{
			useIttiam = 0;
		}
		userAgentReceiver.getMediaManager().setInCallAudioMode(useIttiam);
		// Codec priorities are set only after pjsua.start succeeded, using the same uplink codec
		// string that set the media clock rate.
		initCodecs(uplinkCodec);
		
		sipStackCreated = true;
		
		return true;
	}
	
	/**
	 * Stop the service and sip stack
	 */
	public boolean sipStop() {
	    Logger.trace(SOURCE, "sipStop()");

		if (sipStackCreated) {
			CSSTimerWrapper.destroy();

			stopBeepGenerator();
			pjsua.csipsimple_destroy();
			for (EndTimerTask task : endCallTimerQueue) {
				task.cancel();
			}
			endCallTimerQueue.clear();
			
			if(userAgentReceiver != null) {
				userAgentReceiver.stopService();
				userAgentReceiver = null;
			}
			sipStackCreated = false;
		}
		
		IntentReceiver.removeConnectionListener(this);
		return true;
	}

	/**
	 * Creates and prepares the generator lazily; stopBeepGenerator nulls it, so the next tone
	 * builds a fresh one.
	 */
	public void playBeepTone(int type) {
		if (beepToneGenerator == null) {
			beepToneGenerator = new PjSipBeepToneGenerator();
			beepToneGenerator.createTones();
		}
		beepToneGenerator.playBeepTone(type);
	}

	/**
	 * Builds all four config objects on each call and reports success only for PJ_SUCCESS.
	 */
	private boolean initCss(pjsua_media_config mediaConfig) {
		int status = pjsua.csipsimple_init(createConfiguration(),
				createPjsipLogLevel(), mediaConfig,
				createCssConfig());
		return status == pjsuaConstants.PJ_SUCCESS;
	}

	private boolean startUserAgent() {
		int status = pjsua.start();
		return status == pjsuaConstants.PJ_SUCCESS;
	}
	
	/**
	 * Creates UDP on port 5060, then TCP on port 0, which lets the socket bind any free port. A
	 * local account is added after each transport. It returns false as soon as either transport
	 * fails, and sipStart then destroys the stack.
	 */
	private boolean setupTransport() {
		//Handle UDP transport
		pjsip_transport_type_e t = pjsip_transport_type_e.PJSIP_TRANSPORT_UDP;
	    udpTranportId = createTransport(t, 5060);
		if (udpTranportId != null) {
			int[] accId = new int[1];
			pjsua.acc_add_local(udpTranportId, pjsuaConstants.PJ_FALSE, accId);
		} else {
			return false;
		}
	    
	    
		//Handle TCP transport
        pjsip_transport_type_e type = pjsip_transport_type_e.PJSIP_TRANSPORT_TCP;
        tcpTranportId = createTransport(type, 0);
		if (tcpTranportId != null) {
			int[] p_acc_id = new int[1];
			pjsua.acc_add_local(udpTranportId, pjsuaConstants.PJ_FALSE, p_acc_id);
		} else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * The clock rate comes from the digits after the last "/" in uplinkCodec, because the .* is
	 * greedy. "name/16000" gives 16000, while "name/16000/1" gives 1. A string without "/digits"
	 * leaves the rate at 0 and logs an error.
	 */
	private pjsua_media_config configureMedia(int quality, int echoTailLength, int jbInitPrefetch, int jbMinPrefetch, int jbMaxPrefetch, int jbMaxDelay, String uplinkCodec, String pjsipEchoCanceler) {
		pjsua_media_config mediaCfg = new pjsua_media_config();
		pjsua.media_config_default(mediaCfg);

		int samplingRate = 0;
		Matcher m = Pattern.compile("(.*)/(\\d+)").matcher(uplinkCodec);
		if (!m.find()) {
			Logger.error(SOURCE, "couldn't parse the sampling rate from uplinkCodec string: " + uplinkCodec);
		}
		else {
			samplingRate = Integer.valueOf(m.group(2));
		}
		Logger.debug(SOURCE, "using sampling rate: " + samplingRate);
		
		// An unrecognised canceler name keeps the default of 2, the echo suppressor, after
		// logging.
		int useEchoCanceler = 2; //2 - echo suppressor, 1 - Speex AEC, 3 - WebRTC AEC
		if (pjsipEchoCanceler.equalsIgnoreCase("Echo Suppressor")) {
			useEchoCanceler = 2;
		}
		else if (pjsipEchoCanceler.equalsIgnoreCase("Speex AEC")) {
			useEchoCanceler = 1;
		}
		else if (pjsipEchoCanceler.equalsIgnoreCase("WebRTC AEC")) {
			useEchoCanceler = 3;
		}
		else {
			Logger.error(SOURCE, "Unknown pjsip echo canceler: " + pjsipEchoCanceler);
		}
	
		mediaCfg.setEc_options(useEchoCanceler);
		mediaCfg.setEc_tail_len(echoTailLength);
		mediaCfg.setChannel_count(1);
		mediaCfg.setSnd_auto_close_time(1);
		mediaCfg.setNo_vad(1);
		
		mediaCfg.setQuality(quality);
		mediaCfg.setClock_rate(samplingRate);
		// The sound device always runs at 48000 Hz, while the media clock follows the codec rate
		// parsed above.
		mediaCfg.setSnd_clock_rate(48000);
		
		mediaCfg.setJb_init(jbInitPrefetch);
		mediaCfg.setJb_min_pre(jbMinPrefetch);
		mediaCfg.setJb_max_pre(jbMaxPrefetch);
		mediaCfg.setJb_max(jbMaxDelay);		
		
		return mediaCfg;
	}
	
	/**
	 * Create the pjsip logging from configuration
	 * 
	 * @return the logging config object
	 */
	private pjsua_logging_config createPjsipLogLevel() {
		// Maps the app logger level to pjsip's 0–6 scale, for example DEBUG to 4. Levels not
		// listed, including any WARN-like level, give 0. The same level is used for console and
		// file.
		int pjsip_logging_level = 0; // 1 logs very few, 6 logs lot 

		switch ( Logger.getLevel() ) {
		case ALL : pjsip_logging_level = 6; break;
		case TRACE : pjsip_logging_level = 5; break;
		case DEBUG : pjsip_logging_level = 4; break;
		case INFO : pjsip_logging_level = 3; break;
		case ERROR : pjsip_logging_level = 2; break;
		default : pjsip_logging_level = 0;
		}
		
		Logger.debug(SOURCE, "Using pjsip logging level: " + pjsip_logging_level);
				
		pjsua_logging_config logCfg = new pjsua_logging_config();
		pjsua.logging_config_default(logCfg);
		logCfg.setConsole_level(pjsip_logging_level);
		logCfg.setLevel(pjsip_logging_level);
		logCfg.setMsg_logging(pjsuaConstants.PJ_TRUE);
		return logCfg;
	}

	/**
	 * Create the CSS config object from configuration
	 */
	private csipsimple_config createCssConfig() {
		// Starts from pjsua defaults, then uses compact SDP but full-form headers, suppresses
		// UPDATE and disables ZRTP.
		csipsimple_config cssCfg = new csipsimple_config();
		pjsua.csipsimple_config_default(cssCfg);
								
    	cssCfg.setUse_compact_form_headers(pjsuaConstants.PJ_FALSE);
    	
    	cssCfg.setUse_compact_form_sdp(pjsuaConstants.PJ_TRUE);
		cssCfg.setUse_no_update(pjsuaConstants.PJ_TRUE);
		
		cssCfg.setUse_zrtp(pjsuaConstants.PJ_FALSE);
		
		return cssCfg;
	}
	
	/**
	 * The callback must be registered with pjsua before init, so native events reach the current
	 * UserAgentCallback.
	 */
	private void setUserAgentCallback() {
		if(userAgentReceiver == null) {
			Logger.trace(SOURCE, "setUserAgentCallback()");
			userAgentReceiver = new UserAgentCallback(SytetixService.sInstance ,this, networkConfig);
		}
		pjsua.setCallbackObject(userAgentReceiver);
	}
	
	private pjsua_config createConfiguration() {
		pjsua_config cfg = new pjsua_config();
		pjsua.config_default(cfg);
		cfg.setCb(pjsuaConstants.WRAPPER_CALLBACK_STRUCT);
		
		try {
			// The user agent string carries the app versionCode and Build.DEVICE. If the package
			// lookup fails, pjsua's default agent string stays.
			cfg.setUser_agent(pjsua.pj_str_copy(" SytetixOne r" + SytetixService.sInstance.getPackageManager()
					.getPackageInfo( SytetixService.sInstance.getPackageName(), 0).versionCode
					+ " / " + Build.DEVICE + "-10"));
		} catch (PackageManager.NameNotFoundException e) {
			Logger.exception(SOURCE, e);
		}
		
		int coreNumber = getNumCores();
		// One pjsua worker thread per CPU core, as counted by getNumCores.
		cfg.setThread_cnt(coreNumber);
		
		// At most two calls. transfer and abortTransfer rely on this by treating call ids 0 and 1
		// as the only pair.
		cfg.setMax_calls(2);
		cfg.setHangup_forked_call(1);
		cfg.setForce_lr(1);
		cfg.setNat_type_in_sdp(1);
		
    	cfg.setUse_srtp(pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED); 		
		
		pjsip_timer_setting timerSetting = cfg.getTimer_setting();
		// Session timer: minimum session expiry of 90 s and a requested expiry of 1800 s.
		timerSetting.setMin_se(90);
		timerSetting.setSess_expires(1800);
		cfg.setTimer_setting(timerSetting);

		try {
			Logger.debug(SOURCE, SytetixService.sInstance.getPackageManager().getPackageInfo( SytetixService.sInstance.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.exception(SOURCE, e);
		}
		
		return cfg;
	}

	private boolean createUserAgent() {
		int status = pjsua.create();
		return status == pjsuaConstants.PJ_SUCCESS;
	}
	
	/**
	 * Sets every installed codec's priority to 0, then gives uplinkCodec priority 255, so it
	 * should be the only enabled codec. If uplinkCodec matches no installed codec id, the error is
	 * logged and all codecs stay disabled.
	 */
	private void initCodecs(String uplinkCodec) {
		Logger.trace(SOURCE, "initCodecs()");

		Logger.trace(SOURCE, "building list of installed codecs...");
		//get a list of installed codecs
		ArrayList<String> codecs = new ArrayList<String>();
		int nbrCodecs = pjsua.codecs_get_nbr();
		for (int i=0; i<nbrCodecs; i++) {
			String codecId = pjStrToString(pjsua.codecs_get_id(i));
			codecs.add(codecId);
			Logger.debug(SOURCE, "found codec: " + codecId);
		}
		
		pj_str_t codecName;
		
		Logger.trace(SOURCE, "disabling all installed codecs...");
		//disable all codecs
		for (String codec : codecs) {
			codecName = pjsua.pj_str_copy(codec);
			int result = pjsua.codec_set_priority(codecName, (short) 0);
			if (result != pjsuaConstants.PJ_SUCCESS) {
				Logger.error(SOURCE, "couldn't disable codec: " + codec);
			}
			else {
				Logger.debug(SOURCE, "disabled codec: " + codec);
			}
		}
		
		//enable the desired codec with the highest priority
		codecName = pjsua.pj_str_copy(uplinkCodec);
		int result = pjsua.codec_set_priority(codecName, (short) 255);
		if (result != pjsuaConstants.PJ_SUCCESS) {
			Logger.error(SOURCE, "couldn't enable codec: " + uplinkCodec);
		}
		else {
			Logger.debug(SOURCE, "enabled codec: " + uplinkCodec);
		}
		
	}

	/**
	 * Create a transport of the given type on the given port
	 * 
	 * @param type transport type
	 * @param port local port
	 * @return the transport id, or null on failure
	 */
	private Integer createTransport(pjsip_transport_type_e type, int port) {
		pjsua_transport_config transportCfg = new pjsua_transport_config();
		int[] tId = new int[1];

		pjsua.transport_config_default(transportCfg);
		transportCfg.setPort(port);
		// Only on KitKat, and only when getSytetixIPAddress finds an address that differs from the
		// local IP, is that address advertised as the transport's public address.
		if(Build.VERSION.SDK_INT==Build.VERSION_CODES.KITKAT){
			String sytetixIpAddress = getSytetixIPAddress();

			if(!TextUtils.isEmpty(sytetixIpAddress) && ! localIpAddress.contentEquals( getSytetixIPAddress()) ){
				Logger.debug(SOURCE, "Providing Sytetix IP address "+ sytetixIpAddress +" to PJSIP configuration");
				transportCfg.setPublic_addr(pjsua.pj_str_copy( sytetixIpAddress));
			}
		}
		int status = pjsua.transport_create(type, transportCfg, tId);
		Logger.debug(SOURCE, "Transport create status  " + status);

		// The id comes back through a one-element array out-parameter; any non-success status
		// gives null.
		return (status != pjsuaConstants.PJ_SUCCESS) ? null : tId[0];
		
	}	

	private String pjStrToString(pj_str_t str) {
		return str.getPtr();
	}

	/**
	 * Returns the pjsua status, or -1 when the stack is down or the call is unknown or already
	 * disconnected. The in-call flag is set only for a 200 answer when no other call is in
	 * progress, so answering a second call does not reset it.
	 */
	public int answerCall(int callId, int code) {
		if (sipStackCreated) {
			SipCallSession activeCall = userAgentReceiver.getCallInformation(callId);
			// 6 is the disconnected invite session state
			if(activeCall != null && activeCall.getCallState() != 6) {
				Logger.debug(SOURCE, "answerCall() callId: " + callId + " code: " + code);
				if (!userAgentReceiver.areCallsInProgress() && code == 200) {
					userAgentReceiver.setInCall(true);
				}
				return pjsua.call_answer(callId, code, null, null);
			} else {
				Logger.debug(SOURCE, "Canceled call cannot be answered");
			}
		}
		
		return -1;
	}
    
	/**
	 * Like the other stack-guarded wrappers below, this returns -1 without touching pjsua when the
	 * stack is not created.
	 */
	public int hold(int callId) {
		if (!sipStackCreated) return -1;
		
		return pjsua.call_set_hold(callId, null);
	}
	
	public int setSoundDevice(int capture_dev, int playback_dev) {
		if (!sipStackCreated) return -1;

		return pjsua.set_snd_dev(capture_dev, playback_dev);
	}
	
	public int reinvite(int callId){
		int call_reinvite = -1;
		if(sipStackCreated){
			Logger.debug(SOURCE, "Reinvite "+ callId);
			// Re-invites with the UNHOLD flag, so this resumes a held call rather than just
			// refreshing the session.
			call_reinvite = pjsua.call_reinvite(callId, pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue(), null);
		}
		return call_reinvite;
	}
	
	public int callXfer(int callId, String callee) {
		int call_xfer = -1;
		if(sipStackCreated) {
			// Builds "<sip:CALLEE@SERVER:PORT;transport=UDP>" from the account, the same format
			// makeCall uses.
			String finalCallee = "<sip:" + callee + "@" + account.getServer() + ":" + account.getServerPort() + ";transport=UDP" + ">";
			call_xfer = pjsua.call_xfer(callId, pjsua.pj_str_copy(finalCallee) , null);
		} 
		return call_xfer;
	}   

	public int callXferReplace(int callId, int otherCallId, int options) {
		if (!sipStackCreated) return -1;
		
		return pjsua.call_xfer_replaces(callId, otherCallId, options, null);
	}
	
	/**
	 * The key code is mapped through getKeyCodeNumber, so an unmapped code is still sent as "?".
	 * It goes out as in-dialog DTMF through send_dtmf_info.
	 */
	public void sendDtmf(int callId, int keyCode) {
		if (sipStackCreated)
		{
			String keyPressed = getKeyCodeNumber(keyCode);
			pj_str_t pjKeyPressed = pjsua.pj_str_copy(keyPressed);
			//Send DTMF to remote party
			pjsua.send_dtmf_info(callId, pjKeyPressed);
		}

	}


	/**
	 * Make call
	 * @param callee
	 * @param callerId
	 */
	public void makeCall(String callee, int callerId) {
		Logger.trace(SOURCE, "makeCall()");

		List<SipCallSession> calls = getCalls();
		
		for (SipCallSession call : calls) {
			if (call.isBeforeConfirmed()) {
				Logger.debug(SOURCE, "Declining incoming calls for outgoing call");
				endCall(call.getCallId(), 603);				
			}			
		}

		String s = processCallee(callee);
		String finalCallee = "<sip:" + s + "@" + account.getServer() + ":" + account.getServerPort() + ";transport=UDP" + ">";
		
		pj_str_t uri = pjsua.pj_str_copy(finalCallee);
		byte[] userData = new byte[1];
		final int[] callId = new int[1];
		Logger.debug(SOURCE, "makeCall() callee: " + s + " uri: " + uri.getPtr());
		// The in-call flag is set only when this is the first call in progress, before the dial
		// attempt.
		if (!userAgentReceiver.areCallsInProgress()) {
			userAgentReceiver.setInCall(true);
		}
		
		int status = pjsua.call_make_call(callerId, uri, 0, userData, null, callId);
		switch(status){
			// Reset pjsip stack here
			case TOO_MANY_OBJECTS_ERROR:
			case OUT_OF_MEMORY: 
				//Restart the pjsip stack here
				SytetixService.sInstance.restartSipManager();
				//End all active calls
				for (SipCallSession call : getCalls()) {
					endCall(call.getCallId(), 603);				
				}
				break;
			default: 
				break;
		}
		Logger.debug(SOURCE, "makeCall() return from call: " + status);

	}
	
	/**
	 * Splits at the first comma when it is not the first character. "100,,12#" sets phoneNumber
	 * "100" and dtmfString ",,12#", keeping the leading comma, and returns "100". A leading comma
	 * or no comma returns the callee unchanged and leaves sendDTMF as it was.
	 */
	private String processCallee(String callee) {
		final int indexNumber = callee.indexOf(',');

		if(indexNumber > 0 ){
			sendDTMF = true;
			dtmfString = callee.subSequence(indexNumber, callee.length());
			phoneNumber = callee.substring(0, indexNumber);

			callee = phoneNumber;
		}
		
		return callee;
	}

	/**
	 * Runs only if processCallee stored a suffix and the remote contact's user name equals the
	 * stored phoneNumber. The flag is cleared before the thread starts, so the digits go out at
	 * most once per dial. The worker checks isActive only once, at its start.
	 */
	public void sendAutomaticallyDtmf(final SipCallSession callSession) {

		if(sendDTMF){
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (callSession.isActive())  {
                        /* we start at -1 to accomodate the very first ','
                         * subsequent ',' increment sleep by 1
                         */
                        int sleep = -1;
                        for (int i = 0; i < dtmfString.length(); i++) {
                            char ch = dtmfString.charAt(i);

                            if(ch == ',') {
                                sleep++;
                            } else {
                                if(sleep > 0) {
                                    try {
                                        Thread.sleep(sleep * 1000);

                                        // reset sleep to -1
                                        sleep = -1;
                                    } catch (InterruptedException  e) {
                                        Logger.exception(SOURCE, e);
                                    }
                                }
                                int keyCode;
                                if(ch == '#') {
                                    keyCode = KeyEvent.KEYCODE_POUND;
                                } else if(ch == '*') {
                                    keyCode = KeyEvent.KEYCODE_STAR;
                                } else {
                                    int num = Character.getNumericValue(ch);
                                    keyCode = getKeyCode(num);
                                }
                                sendDtmf(callSession.getCallId(), keyCode);
                            }
                        }
                    }
                }
            });
			// Compared by user name only, so the DTMF goes to the call that was dialled with the
			// suffix and not to some other call that becomes active.
			SipUri.SipContactInformation sci = SipUri.parseSipContact( callSession.getRemoteContact());
			String telephoneNumber = sci.userName;
			
			if(phoneNumber.equals( telephoneNumber)){
				sendDTMF = false;
                if (callSession.isActive())  {
                    t.start();
                }
			}
		}
	}

	/**
	 * Maps 0–9 to the Android digit key codes; any other value, including the -1 from
	 * Character.getNumericValue, returns -1.
	 */
	public int getKeyCode(int num) {
		int code = -1;
		switch (num) {
		case 0:
			code = KeyEvent.KEYCODE_0;
			break;
		case 1:
			code = KeyEvent.KEYCODE_1;
			break;
		case 2:
			code = KeyEvent.KEYCODE_2;
			break;
		case 3:
			code = KeyEvent.KEYCODE_3;
			break;
		case 4:
			code = KeyEvent.KEYCODE_4;
			break;
		case 5:
			code = KeyEvent.KEYCODE_5;
			break;
		case 6:
			code = KeyEvent.KEYCODE_6;
			break;
		case 7:
			code = KeyEvent.KEYCODE_7;
			break;
		case 8:
			code = KeyEvent.KEYCODE_8;
			break;
		case 9:
			code = KeyEvent.KEYCODE_9;
			break;
		}
		return code;
	}

	/**
	 * @param keyCode the key code of a dial pad key
	 * @return the DTMF character for the key, or "?" if unknown
	 */
	public String getKeyCodeNumber(int keyCode) {
		String keyPressed;
		switch (keyCode) {
			case KeyEvent.KEYCODE_1: 
				keyPressed = "1";
				break;
			case KeyEvent.KEYCODE_2: 
				keyPressed = "2";
				break;
			case KeyEvent.KEYCODE_3: 
				keyPressed = "3";
				break;
			case KeyEvent.KEYCODE_4: 
				keyPressed = "4";
				break;
			case KeyEvent.KEYCODE_5: 
				keyPressed = "5";
				break;
			case KeyEvent.KEYCODE_6: 
				keyPressed = "6";
				break;
			case KeyEvent.KEYCODE_7: 
				keyPressed = "7";
				break;
			case KeyEvent.KEYCODE_8: 
				keyPressed = "8";
				break;
			case KeyEvent.KEYCODE_9: 
				keyPressed = "9";
				break;
			case KeyEvent.KEYCODE_0: 
				keyPressed = "0";
				break;
			case KeyEvent.KEYCODE_STAR: 
				keyPressed = "*";
				break;
			case KeyEvent.KEYCODE_POUND: 
				keyPressed = "#";
				break;
			default: 
				keyPressed = "?";
				Logger.error(SOURCE, "Invalid numeric keycode of " + String.valueOf(keyCode));
				break;
		}
		return keyPressed;
	}
	
	/**
	 * Null when no callback exists. endAllCalls, makeCall and hangUpCall iterate the result
	 * directly.
	 */
	public List<SipCallSession> getCalls() {
		return (userAgentReceiver == null) ? null : userAgentReceiver.getCalls();
	}
	
	/**
	 * End a call by its id
	 * @param callId
	 */
	public int endCall(final int callId, int callStatusCode) {	
		//First send the HangUp message
        int rez =  pjsua.call_hangup(callId, callStatusCode, null, null);
        List<SipCallSession> calls = userAgentReceiver.getCalls();
        
        //Start a timer. If call is not disconnected after this seconds, we forcibly disconnect the call.
        // If is already disconnected, we do nothing
        //In the case the call is put on hold we fire the disconnect event "onCallDisconnected" immediately to notify above status.
        for (SipCallSession call : calls) {
            if(call.getCallId() != callId) {
            	if (call.isLocalHeld()) {
            		//Fire the disconnect if state is "Hold"
            		userAgentReceiver.setCallDisconnected(callId);
            		return rez; 
            	}
            } 
        }
        
        // If there is timer already created, we do nothing
        if (timer == null) {
        	timer =  new Timer();
        }
 
        EndTimerTask endTimerTask = new EndTimerTask(callId);
        
        //If the timer task already exists in the queue, do nothing.
        if(!endCallTimerQueue.contains(endTimerTask))  
        {
        	timer.schedule(endTimerTask, AUTOMATICALLY_END_TIMEOUT);
        
        	//Add timer task into the queue for later cancel
        	synchronized (endTimerTask) {
        		endCallTimerQueue.add(endTimerTask);
        	}
        }
        
        return rez;
	}	
	
	/**
	 * Declines every known call with 603, then stops announcing through the callback.
	 */
	private void endAllCalls() {
	   for (SipCallSession call : getCalls()) {
		   endCall(call.getCallId(), 603);
	   }
	   stopAnnouncing();
	}
	
	/**
	 * Cancel the above by remove the end timer task from the queue
	 * @param callId
	 */
	public void cancelTask(int callId) {
		 EndTimerTask task = null;
		 
		 for(int i = 0; i < endCallTimerQueue.size(); i++) {
			 task = endCallTimerQueue.get(i);
			 if(task.callId == callId) {
				 task.cancel();
				 break;
			 } else {
				 task = null;
			 }
		 }
		 
         if(task != null) {
         		synchronized (endCallTimerQueue) {
					endCallTimerQueue.remove(task);
				}
         }
         
	}

	/**
	 * Runs on the shared Timer thread. If the call is still listed and not ended, it marks it
	 * disconnected, cancels the notification, saves the log, fires the disconnect and broadcasts
	 * CALL_CHANGED under the library permission. It dequeues itself whenever the callback still
	 * exists.
	 */
	class EndTimerTask extends TimerTask {
		private int callId = -1;
		
		public EndTimerTask(int callId) {
			this.callId = callId;
		}
		
		private SipCallSession getCallInfo() {
			SipCallSession foundCallInfo = null;

			List<SipCallSession> callsInfo = userAgentReceiver.getCalls();				
			for (SipCallSession sipCall : callsInfo) {
				if (sipCall.getCallId() == callId) {
					foundCallInfo = sipCall;
					break;
				}
			}				
			return foundCallInfo;
		} 
		
		@Override
		public void run() {
			if(userAgentReceiver != null){
				final SipCallSession callInfo = getCallInfo();
				if (callInfo != null && !callInfo.isAfterEnded()) {
					userAgentReceiver.addDisconnectedCall(callInfo.getCallId());
					
					userAgentReceiver.getCallNotification().cancelCallNotification();
					
					// if the state is not updated to disconnected => we hang up the call => Save in DB
					saveCallToDB(callInfo);
					//Fire the disconnect when pjsip disconnect event is not fired
					userAgentReceiver.setCallDisconnected(callId);
					
					Intent callStateIntent = new Intent("com.sytetix.library.service.CALL_CHANGED");
					callStateIntent.putExtra("com.sytetix.library.extra.callInfo", callInfo);
					callStateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					SytetixService.sInstance.sendBroadcast(callStateIntent, "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
				} 
				
				//Dequeue this task belong to callId
				synchronized (endCallTimerQueue) {
					endCallTimerQueue.remove(this);
				}
				
			}
		} 

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = prime + callId;
			return result;
		}

		@Override
		public boolean equals(Object obj) {	
			boolean equal = true;
			if (this == obj)
				return equal;
			if (obj == null)
				return !equal;
			if (getClass() != obj.getClass())
				return !equal;
			EndTimerTask other = (EndTimerTask) obj;
			if (callId != other.callId)
				return !equal;
			
			return equal;
		}
		
		
	}
	
	
	/**
	 * A positive callStart gives duration = now − callStart; otherwise duration is 0 and the start
	 * time is now. Any duration gives answeredState 2. With no duration, an outgoing call gets 1,
	 * an incoming call the user hung up gets 1, and any other incoming call gets 0 with seenState
	 * 1. Note that incoming is stored as 0 and outgoing as 1.
	 */
	private void saveCallToDB(SipCallSession callInfo) {
		long duration, startTime;
		int seenState = 0;
		int answeredState;
		
		if(callInfo.callStart > 0) {
			duration = System.currentTimeMillis() - callInfo.callStart;
		} else {
			duration = 0;
		}
    	
    	if(callInfo.callStart > 0 ) {
    		startTime = callInfo.callStart;
    	} else {
    		startTime = System.currentTimeMillis();
    	}
    	
    	int incoming = callInfo.isIncoming() ? 0 : 1;
    	if(duration > 0) {
    		answeredState = 2; 
    	} else {
    		if(callInfo.isIncoming()) { 
		    	if(callInfo.getCallId() ==  userHungUpCallId){
		    		answeredState = 1; 
		    	}else{
		    		answeredState = 0; 
		    		seenState = 1;
		    	}
    		}else{
    			answeredState = 1; 
    		}
    	}
    	
    	// Nothing is written when the remote contact yields no phone number, and the session
    	// fields are then left untouched too.
    	Contact contact = getContact(callInfo);
		if(TextUtils.isEmpty(contact.phoneNumber)) {
			Logger.error(SOURCE, "PJSIP contact is null");
			return;
		}

		SytetixCall calllog = new SytetixCall(duration, incoming, answeredState, seenState, 0, callInfo.getSipCallId(), contact.phoneNumber, new Date(startTime), contact.displayName, 0, contact.jabberId);
    	

		// Save the call to DB through the service
		SytetixCallsDb dbCalls = null;
		try {
			dbCalls = SytetixCallsDb.getInstance(SytetixService.getContext()).open();
			dbCalls.add(calllog);
			
			SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.CallsColumns.CONTENT_URI, null);
		} finally {
			DbUtilHelper.closeDb(dbCalls);
		}	
		
		//Set the call as finished
		Logger.debug(SOURCE, "Finish call from timer");
		// After saving, callStart is zeroed and incoming cleared, so a repeat save of the same
		// session would record zero duration as an outgoing call.
		callInfo.setCallTimeStamp( startTime );
		callInfo.callStart = 0;
		callInfo.setCallDuration( duration );
		callInfo.setIncoming(false);
		callInfo.setAnsweredState(answeredState);
	}
	
    /**
     * Returns empty fields when there is no remote contact. When the phone number has no cached
     * jabber id, it asks the listener to look one up and returns with jabberId still empty, so the
     * current log entry gets no id.
     */
    public Contact getContact(SipCallSession callInfo) {   
        Logger.trace(SOURCE, "getContact");
        Contact contact = new Contact();
        
		if (callInfo.getRemoteContact() == null) {
			Logger.error(SOURCE, "getContact remote contact is null");
			return contact;
		}
		
		SipUri.SipContactInformation contactInfo = SipUri.parseSipContact(callInfo.getRemoteContact());
		
		contact.phoneNumber = contactInfo.userName;//For PJSIP
		if (contactInfo.displayName != null) {
			contact.displayName = contactInfo.displayName;
		}
		
		if (!TextUtils.isEmpty(contact.phoneNumber)) {
			String jabberId = DBUtils.searchJabberId(contact.phoneNumber);
			if (jabberId == null) {
				Logger.trace(SOURCE, "Requesting jabber id for phone number");
				listener.filterUsers("phone", contact.phoneNumber);
			} else {
				Logger.trace(SOURCE, "Got jabber id from phone number");
				contact.jabberId = jabberId;
			}
		}
		else {
			Logger.error(SOURCE, "Cannot get contact from empty phone number");
		}
			    	    	
        return contact;
    }

	/**
	 * Fields start as empty strings rather than null, and callers test phoneNumber with
	 * TextUtils.isEmpty.
	 */
	public class Contact {
		String jabberId = "";
		String displayName = "";
		String phoneNumber = "";
	}
	
	public void setMicrophoneMute(boolean on) {
		userAgentReceiver.setMicrophoneMute(on);
	}
	
	public void setSpeakerphoneOn(boolean on) {
		userAgentReceiver.setSpeakerphoneOn(on);
	}
	
	public void stopBeepGenerator() {
		if (beepToneGenerator != null) {
			beepToneGenerator.stopToneGenerator();
			beepToneGenerator = null;
		}
	}
	
	/**
	 * On any non-idle GSM state, ringing stops. With a VoIP call active, going off-hook holds it,
	 * releases the sound device and records its id, while a GSM ring only switches the ringer to
	 * vibrate. Back at idle, a call held this way gets devices 0/0 restored, is re-invited with
	 * unhold, and the id is cleared.
	 */
	public void onGSMStateChanged(int state, String incomingNumber) {
		Logger.trace(SOURCE, "onGSMStateChanged()");
		
		if (state != TelephonyManager.CALL_STATE_IDLE
				&& userAgentReceiver != null
				&& userAgentReceiver.getMediaManager() != null) {
			userAgentReceiver.getMediaManager().stopRinging();
		}
			
		if (state != TelephonyManager.CALL_STATE_IDLE
				&& userAgentReceiver != null) {		
	    	SipCallSession currentActiveCall = userAgentReceiver.getActiveCall();
			if (currentActiveCall != null) {
			
				Logger.debug(SOURCE, "we already have an active call");
				AudioManager am = (AudioManager) SytetixService.sInstance.getSystemService(Context.AUDIO_SERVICE);
	    		
				if (state != TelephonyManager.CALL_STATE_RINGING) { 
					Logger.debug(SOURCE, "Has been hold by GSM ");
					hasBeenHoldByGSM = currentActiveCall.getCallId();
					hold(hasBeenHoldByGSM);
					pjsua.set_no_snd_dev();
					Logger.debug(SOURCE, "SETMODE: IN_CALL");
				}
				else {
					am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				}
	    		
			}
			
		} else {	
			if(hasBeenHoldByGSM != null) {
				Logger.debug(SOURCE, "Resume voip call");
				setSoundDevice(0, 0);
				callReinvite(hasBeenHoldByGSM, true);
				hasBeenHoldByGSM = null;
			}
		}
	}
	
	/**
	 * With unhold false the flags are 0, so this is a plain re-INVITE. It does not check
	 * sipStackCreated.
	 */
	public int callReinvite(int callId, boolean unhold) {
		return pjsua.call_reinvite(callId, unhold ? pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue() : 0, null);
	}

	public XmppAccount getAccount() {
		return account;
	}

	public void setAccount(XmppAccount account) {
		this.account = account;
	}

	public MediaState getCurrentMediaState() {
		return userAgentReceiver.getCurrentMediaState();
	}
	
	/**
	 * 
	 * @return <code>true</code> if currently make call for a transfer.
	 */
	public  boolean isTransferInitiate() {
		return isTransferInitiate;
	}
	
	/**
	 * Resumes the call waiting to be transferred, unless it has already ended. A stale id with no
	 * session would throw here.
	 */
	protected void reinviteTransferableCall() {
		if ( transferableCallerId != -1 ){
			SipCallSession sipCallSession = userAgentReceiver.getCallInformation(transferableCallerId);
			
			if ( !sipCallSession.isAfterEnded()) {
				reinvite(transferableCallerId);
			}
		}
	}
	
	public void resetTransferValues() {
		isTransferInitiate = false;
		transferableCallerId = -1;
	}
	
    /**
     * Holds the original call and then dials the target on account id 1. isTransferInitiate is set
     * only after makeCall returns, so code that runs during the dial still sees false.
     */
    public void makeCallAndInitiateTransfer(String callee, int transferableCallerId) {
    	/* Hold the call to be transferred. */
    	hold(transferableCallerId);

    	/* Remember the callId should be transferred. */
    	this.transferableCallerId = transferableCallerId;  	
    	
    	//Start a new call
		makeCall(callee, 1);
		
		isTransferInitiate = true;
		
    }
	
    /**
     * Initiate the transfer to complete all by
     * calling a xfer_replace focusing on the both calls.
     */
    public void transfer() {
    	if(transferableCallerId !=  -1) {
    		
    		int currentCallId;
    		int transfertoCallId;
    		
    		
    		if(transferableCallerId == 0) {
    			currentCallId = 0;
    			transfertoCallId = 1;
    		} else {
    			currentCallId = 1;
    			transfertoCallId = 0;
    		}
    		
    		//This will setup the call transferred and transfer to and the way to merge.
    		if (sipStackCreated) {
    			pjsua.call_xfer_replaces(currentCallId, transfertoCallId, 0, null);
    		}
    		// This is done. Let's finish
        	resetTransferValues();
    		
    	}
    	
    }
    
    /**
     * Abort the transfer by ending the call
     * made to the transfer target.
     */
    public void abortTransfer() {
    	if(transferableCallerId !=  -1) {
    		int transfertoCallId;
    		if(transferableCallerId == 0) {
    			transfertoCallId = 1;
    		} else {
    			transfertoCallId = 0;
    		}
    		
			//End the call to the third party
			endCall(transfertoCallId, 486);
			
    		// This is done. Let's finish
        	resetTransferValues();
    	}
    }
    
    
	public void stopAnnouncing() {
		userAgentReceiver.stopAnnouncing(true);
	}
	
	public int getUserHungUpCallId() {
		return userHungUpCallId;
	}
	
	public void clearUserHungUpCallId() {
		userHungUpCallId = -1;
	}
    
	@Override
	public void onConnectionChange(boolean connected) {
		Logger.trace(SOURCE, "onConnectionChange " + connected);
		
		if(!connected) {
			if(userAgentReceiver.activeCallCount() > 0 ) {
    			resetTimers();
				callLostAlertTimer = new Timer();
				callLostAlertTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						if (!lostCommunication) {
							playLostCommunicationTone(95);
							broadcastRecoveryState(1);
							lostCommunication = true;
						}
					}
				}, ANNOUNCE_CALL_RECOVERY_TIMER);
						
				disconnectTimer = new Timer();
	        	disconnectTimer.schedule(new TimerTask(){

					@Override
					public void run() {
						Logger.debug(SOURCE, "Connection down more than DISCONNECT_TIMER. Hang up calls on reconnect");
						hangUpOnReconnect = true;
						broadcastRecoveryState(3);
						userAgentReceiver.playDisconnectionSound();
					}
	        	}, DISCONNECT_TIMER);
	        	stopAnnouncing();
	        	Logger.trace(SOURCE, "Schedule disconnect timer");
			}
			
		} else {
			
			if(lostCommunication && !hangUpOnReconnect) {
				broadcastRecoveryState(2);
				playLostCommunicationTone(91);
			} 

			lostCommunication = false;
			stopBeepGenerator();
			if(hangUpOnReconnect) {	
					endAllCalls(); 
					hangUpOnReconnect = false;
			} else if (userAgentReceiver.haveIncomingCalls()) {
				userAgentReceiver.startAnnouncing();
			}
			resetTimers();
		}
	}



    /**
     * Counts /sys entries named cpu0 to cpu9, so ten or more cores are undercounted. If listing
     * fails (a null array throws on .length), it falls back to the runtime's processor count.
     */
    public static final int getNumCores() {
        // Private Class to display only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                // Check if filename is "cpu", followed by a single digit number
                return Pattern.matches("cpu[0-9]", pathname.getName());
            }
        }

        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");

            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());

            // Return the number of cores (virtual CPU devices)
            return files.length;
        } catch(Exception e) {
            // Fall back to the processors available to the runtime
            return Runtime.getRuntime().availableProcessors();
        }
    }

	/**
	 * These state queries return false instead of throwing when no callback exists.
	 */
	public boolean isRinging() {
		return userAgentReceiver == null ? false : userAgentReceiver.isRinging();
	}

	public boolean haveIncomingCalls() {
		return userAgentReceiver == null ? false : userAgentReceiver.haveIncomingCalls();
	}
	
	public boolean haveOutgoingCalls() {
		return userAgentReceiver == null ? false : userAgentReceiver.haveOutgoingCalls();
	}
	
	public boolean haveActiveCalls() {
		return userAgentReceiver == null ? false : userAgentReceiver.haveActiveCalls();
	}
	
	public boolean areCallsInProgress() {
		return userAgentReceiver == null ? false : userAgentReceiver.areCallsInProgress();
	}
    
	/**
	 * Plays on the service executor at the stream's volume as a 0–100 percentage by integer
	 * division: level 5 of 7 gives 71.
	 */
	private void playLostCommunicationTone(final int tone) {
        SytetixService.sInstance.getExecutor().execute(new Runnable() {
            
            @Override
            public void run() {
            	Logger.trace(SOURCE, "playLostCommunicationTone() " + tone);
            	AudioManager am = (AudioManager) SytetixService.sInstance.getSystemService(Context.AUDIO_SERVICE);
    			int streamMode = am.getMode();
    			int volume = am.getStreamVolume(streamMode) * 100 / am.getStreamMaxVolume(streamMode);
    			ToneGenerator tg = new ToneGenerator(streamMode,volume);
    			tg.startTone(tone);		
            }
        });
	}
    
	/**
	 * Each timer is cancelled, purged and nulled. A cancelled java.util.Timer cannot schedule
	 * again, so onConnectionChange always creates new ones.
	 */
	private void resetTimers() {
		if(disconnectTimer != null) {
			disconnectTimer.cancel();
			//Delete the canceled timers. 
			disconnectTimer.purge(); 
			disconnectTimer = null;
		}
		
		if(callLostAlertTimer != null) {
			callLostAlertTimer.cancel();
			//Delete the canceled timers. 
			callLostAlertTimer.purge(); 
			callLostAlertTimer = null;
		}
	}
	
	/**
	 * Sent only for one application type. The values used here are 1 for the alert, 2 for
	 * recovered and 3 for the 40 s timeout.
	 */
	private void broadcastRecoveryState(int recoveryState) {
		if(SytetixService.getApplicationType() == SytetixLibraryConstants.APPLICATION_CERNER ) {
			Logger.debug(SOURCE, "Broadcast Call Recovery State " + recoveryState);
			Intent callStateIntent = new Intent("com.sytetix.library.callRecovery");
			callStateIntent.putExtra("com.sytetix.library.extra.callRecovery", recoveryState);
			callStateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SytetixService.sInstance.sendBroadcast(callStateIntent, "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
		}
	}
	
	/**
	 * Records the id for saveCallToDB, marks the database entry rejected for 603 or seen for any
	 * other code, then ends the call through endCall. If several sessions share the id, the last
	 * one found is used.
	 */
	public void hangUpCall(int callId, int callStatusCode) {
		Logger.error(SOURCE, "User Hung UP !!!!!!");
		userHungUpCallId = callId;
		
		SipCallSession callLog = null;
		for (SipCallSession call : getCalls()) {
	    	if(call.getCallId() == callId) {
	    		callLog = call;
	    	}
		}
	
		if(callLog != null) {
			// Save the call to DB through the service
			SytetixCallsDb dbCalls = null;
			try {
				dbCalls = SytetixCallsDb.getInstance(SytetixService.getContext()).open();
				// updateCall  - Set the call as seen
				
				if (callStatusCode == 603) {
					dbCalls.setCallRejected(callLog.getSipCallId());
					Logger.debug(SOURCE, "Set call " + callId + " as rejected");
				}
				else {
					dbCalls.setCallAsSeen(callLog.getSipCallId());
				}
				
				SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.CallsColumns.CONTENT_URI, null);
			} finally {
				DbUtilHelper.closeDb(dbCalls);
			}	
		}
		endCall(callId, callStatusCode);
	}

	/**
	 * For a domain with more than two labels, takes the last two ("a.b.c" gives "b.c"). It then
	 * returns the first interface address whose host name contains that suffix, where getHostName
	 * may do a reverse lookup. It returns "" for shorter domains, when nothing matches, or on
	 * SocketException.
	 */
	private String getSytetixIPAddress() {
		String[] hostName= account.getDomain().split("[.]");
		String sytetixIpAddress ="";
		
		if(hostName.length >2){
			String sytetixHost = hostName[hostName.length-2]+"."+hostName[hostName.length-1];
			try {
				Enumeration<NetworkInterface> networkEnum =   NetworkInterface.getNetworkInterfaces();
				
				while (networkEnum.hasMoreElements()) {
					NetworkInterface n =   networkEnum.nextElement();
					
					Enumeration<InetAddress> ipAddressEnum = n.getInetAddresses();
					
					while (ipAddressEnum.hasMoreElements()) {
						InetAddress i = ipAddressEnum.nextElement();
						if(i.getHostName().contains(sytetixHost)) {
							return i.getHostAddress();
						}
					}
					
				}
			} catch (SocketException e) {
				Logger.exception(SOURCE, e);
			}
		}
		return sytetixIpAddress;
	}
	
}
