/*
 * Receives pjsua call callbacks and keeps a map of SipCallSession objects, keyed by pjsua call id
 * and refreshed from pjsip on each event. Each synchronized callback holds a reference-counted
 * partial wake lock while it hands work to the service executor. That task refreshes the session
 * and posts a message to WorkerHandler on a dedicated HandlerThread, which shows notifications,
 * sends broadcasts and starts or stops ringing. On disconnect, disconnectCall writes a call-log
 * row whose answered state depends on duration, direction and whether the local user hung up. Once
 * stopService has nulled the worker, disconnects can only be handled inline in on_call_state, and
 * only while the XMPP resolver reports it is logged in.
 */
package com.sytetix.service.sytetix.sip.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.sytetix.library.SytetixLibraryConstants;
import com.sytetix.library.beans.SytetixCall;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.library.sip.MediaState;
import com.sytetix.library.sip.SipCallSession;
import com.sytetix.service.SytetixService;
import com.sytetix.service.communication.xmpp.XMPPRequestResolver;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixCallsDb;
import com.sytetix.service.utils.CallNotification;
import com.sytetix.service.utils.Threading;
import com.sytetix.service.sytetix.sip.api.network.AbstractNetworkConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjsua.SWIGTYPE_p_p_pjmedia_port;
import org.pjsip.pjsua.SWIGTYPE_p_pjmedia_session;
import org.pjsip.pjsua.SWIGTYPE_p_pjsip_rx_data;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pj_stun_nat_detect_result;
import org.pjsip.pjsua.pjsip_event;
import org.pjsip.pjsua.pjsip_redirect_op;
import org.pjsip.pjsua.pjsip_status_code;
import org.pjsip.pjsua.pjsua;

/**
 * Subclass of the pjsua SWIG Callback whose overridden methods pjsua invokes; the three call
 * callbacks are synchronized on this instance, as is the state write in setCallDisconnected.
 */
public class UserAgentCallback extends org.pjsip.pjsua.Callback {
    private static final String SOURCE = UserAgentCallback.class.getSimpleName();

    /**
     * Values for Message.what, each matched by a case in WorkerHandler.handleMessage.
     */
    private static final int ON_INCOMING_CALL = 1;
    private static final int ON_CALL_STATE = 2;
    private static final int ON_MEDIA_STATE = 3;
    private static final int ON_REGISTRATION_STATE = 4;
    private static final int ON_PAGER = 5;

    /**
     * Sessions keyed by pjsua call id; updateCallInfo and getCallInformation access it under
     * synchronized(callList).
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Integer, SipCallSession> callList = new HashMap<Integer, SipCallSession>();
    /**
     * Ids of calls whose log entry was already written, as for busy-declined calls; disconnectCall
     * skips logging an id found here and removes it, so each id suppresses exactly one later
     * disconnect.
     */
    private final ArrayList<Integer> disconnectedCallList = new ArrayList<Integer>();
    /**
     * Monitor guarding toneAsRingtoneTask and toneAsRingtoneTimer so a start and a cancel cannot
     * interleave.
     */
    private final Object lockRingtoneTask = new Object();
    private CallNotification callNotification;
    private HandlerThread handlerThread;
    private MediaManager mediaManager;
    private WorkerHandler msgHandler;
    // To play disconnect sound
    private AudioManager audioManager;
    /**
     * Reference counted, so every acquire in lockCpu has to be matched by a release in unlockCpu
     * or the CPU stays awake.
     */
    private PowerManager.WakeLock eventLock;
    /**
     * Not reference counted, so one release frees it however many times it was acquired; it is
     * released on disconnect, on media state change and in the early or connecting states whenever
     * it is held.
     */
    private PowerManager.WakeLock incomingCallLock;

    private PjSipManager pjSipManager;
    /**
     * Guards against overlapping disconnect beeps; set by playDisconnectionSound and
     * on_call_state, cleared by a new incoming call and when the beep sequence ends.
     */
    private boolean playingDisconnect;

    private SytetixService pjService;
    private TimerTask toneAsRingtoneTask = null;
    private Timer toneAsRingtoneTimer = null;
    /**
     * Counts lockCpu acquisitions not yet released; used only in the unlockCpu log line.
     */
    private int eventLockCount = 0;
    private AbstractNetworkConfig networkConfig;

    /**
     * networkConfig is stored before init because setInCall relies on it to start and stop the
     * traffic stream.
     */
    public UserAgentCallback(SytetixService vs, PjSipManager sipManager, AbstractNetworkConfig networkConfig) {
        Logger.trace(SOURCE, "UserAgentCallback()");
        this.networkConfig = networkConfig;
        init(vs, sipManager);
    }

    /**
     * The null checks on the thread, handler and wake locks make a repeated init reuse objects
     * that already exist instead of creating new ones.
     */
    private void init(SytetixService vs, PjSipManager sipManager) {
        Logger.trace(SOURCE, "init()");
        mediaManager = new MediaManager(vs);
        audioManager = (AudioManager) vs.getSystemService(Context.AUDIO_SERVICE);
        pjService = vs;
        callNotification = new CallNotification(vs, SytetixService.getApplicationType() == SytetixLibraryConstants.APPLICATION_CERNER);
        pjSipManager = sipManager;

        // The thread has to be started first, since HandlerThread.getLooper only yields a looper
        // for a live thread.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("UAStateAsyncWorker");
            handlerThread.start();
        }
        if (msgHandler == null) {
            msgHandler = new WorkerHandler(handlerThread.getLooper());
        }

        if (eventLock == null) {
            PowerManager powerManager;
            powerManager = (PowerManager) pjService.getSystemService(Context.POWER_SERVICE);
            eventLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.sytetix.inEventLock");
            eventLock.setReferenceCounted(true);
        }

        if (incomingCallLock == null) {
            PowerManager powerManager;
            powerManager = (PowerManager) pjService.getSystemService(Context.POWER_SERVICE);
            incomingCallLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.sytetix.incomingCallLock");
            incomingCallLock.setReferenceCounted(false);
        }
    }

    /**
     * This method stops all internal threads and resets the state of all managed objects.
     */
    public void stopService() {
        Logger.trace(SOURCE, "stopService()");
        // Nulling msgHandler makes later callbacks skip posting messages, and on_call_state then
        // takes its inline disconnect path.
        Threading.stopHandlerThread(handlerThread, true);
        handlerThread = null;
        msgHandler = null;
        if (eventLock != null) {
            // Loops because the lock is reference counted: a single release would leave
            // outstanding acquisitions from unfinished callbacks held.
            while (eventLock.isHeld()) {
                eventLock.release();
            }
        }
        mediaManager.stopService();
    }

    /**
     * Returns a new list, so callers can iterate it while callbacks keep adding entries to the
     * map.
     */
    public List<SipCallSession> getCalls() {
        List<SipCallSession> callInfo = new ArrayList<SipCallSession>();
        for (Map.Entry<Integer, SipCallSession> callEntry : callList.entrySet()) {
            callInfo.add(callEntry.getValue());
        }
        return callInfo;
    }

    /**
     * Updates the call info from Pjsip.
     *
     * @param callId target call identifier.
     *
     * @return the updated call.
     */
    private SipCallSession updateCallInfo(int callId) {
        // On the first event for an id a new session is fetched from PjSipCalls; afterwards the
        // existing object is refreshed in place. Sessions already posted to the handler therefore
        // see later updates. For example, call 3 gets a new object on its first callback, and
        // every later callback for 3 mutates that same object.
        SipCallSession callInfo;
        synchronized (callList) {
            callInfo = callList.get(callId);
            if (callInfo == null) {
                callInfo = PjSipCalls.getCallInfo(callId);
                callList.put(callId, callInfo);
            } else {
                PjSipCalls.updateSessionFromPj(callInfo);
                callList.put(callId, callInfo);
            }
        }
        return callInfo;
    }

    /**
     * Adds a call identifier to the disconnectedCallList
     *
     * @param callId target call identifier.
     */
    public void addDisconnectedCall(int callId) {
        synchronized (disconnectedCallList) {
            // The contains check keeps each id in the list once, so a single removal clears it.
            if (!disconnectedCallList.contains(callId)) {
                disconnectedCallList.add(callId);
            }
        }
    }

    /**
     * Removes a call identifier from the disconnectedCallList
     *
     * @param callId target call identifier.
     */
    private void removeDisconnectedCall(int callId) {
        synchronized (disconnectedCallList) {
            // Removes by index found with indexOf, because remove(int) on a List<Integer> would
            // treat callId as a position rather than a value.
            int index = disconnectedCallList.indexOf(callId);
            if (index >= 0) {
                disconnectedCallList.remove(index);
            }
        }
    }

    /**
     * Determines if there is a call identifier in the disconnectedCallList
     *
     * @param callId target call identifier.
     */
    private boolean isCallDisconnected(int callId) {
        boolean isDisconnected;
        synchronized (disconnectedCallList) {
            isDisconnected = disconnectedCallList.contains(callId);
        }
        return isDisconnected;
    }

    /*
        Process "Invite" request from an incoming call
     */
    @Override
    public synchronized void on_incoming_call(final int accountId, final int callId, SWIGTYPE_p_pjsip_rx_data sipMessageBuffer) {
        // Cleared so the disconnect of this new call can play its beep even if an earlier beep
        // sequence left the flag set.
        playingDisconnect = false;
        Logger.debug(SOURCE, "on_incoming_call() accountId: " + accountId + " callId: " + callId);
        // The wake lock covers only this synchronous part; the executor task runs after unlockCpu.
        lockCpu();
        List<SipCallSession> calls = getCalls();
        if (!calls.isEmpty()) {
            SipCallSession oldInfos = null;
            for (SipCallSession callInfo : calls) {
                // The new call is busy-rejected when any other call in the map is still before
                // confirmation, whether an incoming call ringing or an outgoing attempt.
                if (callInfo.isBeforeConfirmed() && (callInfo.getCallId() != callId)) {
                    oldInfos = callInfo;
                    break;
                }
            }
            final int callIdToDecline;
            if (oldInfos != null) {
                // An incoming call is already ringing, so the new call is logged as a missed call
                // and then refused.
                if (oldInfos.isIncoming()) {
                    // Being in a current incoming, rejects the new call
                    callIdToDecline = callId;
                    /*
                        Process the message that declines an incoming call and renders the call unanswered
                     */
                    pjService.getExecutor().execute(new Runnable() {
                        public void run() {
                            SipCallSession callInfo = updateCallInfo(callId);
                            Logger.debug(SOURCE, "A new incoming call was received while another incoming call is "
                                    + "currently active. New incoming call info: " + callInfo);
                            if (callInfo != null) {
                                // Since, the new call was declined due to an existing call in progress then the declined call must be set as unanswered
                                callInfo.setIncoming(true);
                                // Answered state 0 is the same value disconnectCall gives an
                                // incoming call that the caller cancelled.
                                callInfo.setAnsweredState(0);
                                callInfo.setCallTimeStamp(System.currentTimeMillis());
                            }
                            // Directly reply with "SIP/2.0 486 Busy Here" do not create any media
                            pjsua.call_hangup(callIdToDecline, 486, null, null);
                            // disconnectCall writes the log entry while the id is not yet in the
                            // disconnected list. Adding the id afterwards makes the later
                            // disconnect callback from pjsua skip a second entry.
                            disconnectCall(callInfo);
                            addDisconnectedCall(callIdToDecline);
                        }
                    });
                } else {
                    // Being in a current outbound attempt, rejects the new call
                    callIdToDecline = callId;
                    // While an outgoing attempt is pending, the new call is refused with 486, and
                    // no session is created or logged for it.
                    pjService.getExecutor().execute(new Runnable() {
                        public void run() {
                            // Directly reply with "SIP/2.0 486 Busy Here" do not create any media
                            pjsua.call_hangup(callIdToDecline, 486, null, null);
                        }
                    });
                }
                // Released before the early return so acquisitions and releases stay balanced.
                unlockCpu();
                return;
            }
        }
        /*
        * Lock call - answer - send event
        */
        pjService.getExecutor().execute(new Runnable() {
            public void run() {
                SipCallSession callInfo = updateCallInfo(callId);
                callInfo.setAccId(accountId);
                // Copying the field into a local keeps a concurrent stopService from nulling it
                // between the check and the send.
                final WorkerHandler handler = msgHandler;
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(ON_INCOMING_CALL, callInfo));
                }
            }
        });
        unlockCpu();
    }

    /*
        Notification when call state has changed
     */
    @Override
    public synchronized void on_call_state(final int callId, pjsip_event pjsipEvent) {
        Logger.trace(SOURCE, "on_call_state()");
        Logger.debug(SOURCE, "call id: " + callId);
        lockCpu();
        pjService.getExecutor().execute(new Runnable() {
            public void run() {
                SipCallSession callInfo = updateCallInfo(callId);
                // The state numbers follow the inline comments: 5 is confirmed and 6 is
                // disconnected.
                int callState = callInfo.getCallState();
                // 6: disconnected
                if(callState == 6) {
                    // The log timestamp becomes the connect time when the call was confirmed,
                    // otherwise the moment of disconnection.
                    if(callInfo.callStart > 0) {
                        callInfo.setCallTimeStamp(callInfo.callStart);
                    } else {
                        callInfo.setCallTimeStamp(System.currentTimeMillis());
                    }
                    // If it is a disconnected incoming/outgoing call it's necessary to cancel the ringing
                    stopAnnouncing(false);
                    // Media settings are reset only after the last active call is gone, so ending
                    // one of two calls leaves audio routing alone.
                    if (activeCallCount() == 0) {
                        mediaManager.resetSettings();
                    }

                    // No beep for the call the local user hung up, and none while a beep sequence
                    // is already playing.
                    if (callInfo.getCallId() != pjSipManager.getUserHungUpCallId() && !playingDisconnect) {
                        playDisconnectionSound();
                        playingDisconnect = true;
                    }

                    // If the end call event is received before call is connected / disconnected - release!
                    if ((incomingCallLock != null) && incomingCallLock.isHeld()) {
                        incomingCallLock.release();
                    }

                    // We no more need timer for this call termination
                    pjSipManager.cancelTask(callId);
                    // sendAutomaticallyDtmf receives the session both on disconnect and on
                    // confirmation.
                    pjSipManager.sendAutomaticallyDtmf(callInfo);

                // 5: confirmed
                } else if (callState == 5) {
                    mediaManager.setMicrophoneMute(false);
                    pjSipManager.sendAutomaticallyDtmf(callInfo);
                }
                // Checked after every state change: ringback stops once no outgoing call is still
                // awaiting confirmation.
                if (outgoingCallCount() == 0) {
                    Logger.trace(SOURCE, "Stopping ringback because there's no active outgoing call.");
                    pjsua.ring_stop();
                }

                /*
                    In case this call is not being handled by a connected service
                 */
                if (msgHandler == null && callState == 6 && XMPPRequestResolver
                        .getInstance().isLogged()) {
                    // Marking the session incoming while another incoming call is pending makes
                    // disconnectCall log it with type 0.
                    if (hasOtherIncomingCall(callInfo.getCallId())) {
                        callInfo.setIncoming(true);
                    }
                    disconnectCall(callInfo);
                    broadcastCallStateChanged(callInfo);
                } else {
                    // When not logged in, the notification for a disconnected call is cancelled
                    // directly; the message below is still posted if a worker exists.
                    if (callState == 6 && !XMPPRequestResolver
                            .getInstance().isLogged()) {
                        callNotification.cancelCallNotification();
                    }
                    if (msgHandler != null) {
                        msgHandler.sendMessage(msgHandler.obtainMessage(ON_CALL_STATE, callInfo));
                    }
                }

            }
        });
        unlockCpu();
    }

    @Override
    public void on_buddy_state(int buddy_id) {
        Logger.trace(SOURCE, "on_buddy_state()");
    }

    @Override
    public void on_pager(int call_id, pj_str_t from, pj_str_t to, pj_str_t contact, pj_str_t mime_type, pj_str_t body) {
        Logger.trace(SOURCE, "on_pager()");
    }

    @Override
    public void on_pager_status(int call_id, pj_str_t to, pj_str_t body, pjsip_status_code status, pj_str_t reason) {
        Logger.trace(SOURCE, "on_pager_status()");
    }

    @Override
    public void on_reg_state(int accountId) {
        Logger.trace(SOURCE, "on_reg_state()");
    }

    @Override
    public void on_stream_created(int call_id, SWIGTYPE_p_pjmedia_session p_pjmedia_session, long stream_idx, SWIGTYPE_p_p_pjmedia_port p_port) {
        lockCpu();
        Logger.trace(SOURCE, "on_stream_created()");
        unlockCpu();
    }

    @Override
    public void on_stream_destroyed(int callId, SWIGTYPE_p_pjmedia_session sess, long streamIdx) {
        Logger.trace(SOURCE, "on_stream_destroyed()");
    }

    @Override
    public synchronized void on_call_media_state(final int callId) {
        Logger.trace(SOURCE, "on_call_media_state()");
        Logger.debug(SOURCE, "call id: " + callId);
        lockCpu();

        if ((incomingCallLock != null) && incomingCallLock.isHeld()) {
            incomingCallLock.release();
        }

        pjService.getExecutor().execute(new Runnable() {
            public void run() {
                SipCallSession callInfo = updateCallInfo(callId);
                // 1: media active
                if (callInfo.getMediaStatus() == 1) {
                    // Connect the call to local audio device
                    Logger.debug(SOURCE, "connecting conference bridge to audio output device");
                    pjsua.conf_connect(callInfo.getConfPort(), 0);
                    Logger.debug(SOURCE, "connecting audio input device to conference bridge");
                    pjsua.conf_connect(0, callInfo.getConfPort());
                }
                final WorkerHandler handler = msgHandler;
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(ON_MEDIA_STATE, callInfo));
                }
            }
        });
        unlockCpu();
    }

    @Override
    public void on_mwi_info(int acc_id, pj_str_t mime_type, pj_str_t body) {
        Logger.trace(SOURCE, "on_mwi_info()");
    }

    @Override
    public void on_zrtp_show_sas(pj_str_t sas, int verified) {
        Logger.trace(SOURCE, "on_zrtp_show_sas()");
    }

    @Override
    public void on_zrtp_secure_on(pj_str_t cipher) {
        Logger.trace(SOURCE, "on_zrtp_secure_on()");
    }

    @Override
    public void on_zrtp_secure_off() {
        Logger.trace(SOURCE, "on_zrtp_secure_off()");
    }

    @Override
    public int on_setup_audio(int clockRate) {
        Logger.trace(SOURCE, "on_setup_audio()");
        Logger.debug(SOURCE, "setting up audio with clockRate: " + clockRate);
        return 0;
    }

    @Override
    public void on_teardown_audio() {
        Logger.trace(SOURCE, "on_teardown_audio()");
        setInCall(false);
    }

    @Override
    public pjsip_redirect_op on_call_redirected(int call_id, pj_str_t target) {
        Logger.trace(SOURCE, "on_call_redirected()");
        return pjsip_redirect_op.PJSIP_REDIRECT_ACCEPT;
    }

    @Override
    public void on_nat_detect(pj_stun_nat_detect_result res) {
        Logger.trace(SOURCE, "on_nat_detect()");
    }

    /**
     * This method locks the CPU in a partial wake state so that the incall
     * events get processes properly.
     * @see unlockCpu method.
     */
    private void lockCpu() {
        // Paired with unlockCpu on every path of each callback and of handleMessage.
        if (eventLock != null) {
            eventLock.acquire();
            eventLockCount++;
        }
    }

    /**
     * This method releases the CPU lock acquired in the lockCpu method.
     * @see lockCpu method.
     */
    private void unlockCpu() {
        // The isHeld check avoids releasing a lock with no outstanding acquisitions, which
        // WakeLock rejects with an under-locked exception.
        if ((eventLock != null) && eventLock.isHeld()) {
            eventLock.release();
            Logger.debug(SOURCE, "unlock CPU " + eventLockCount);
            eventLockCount--;
        }
    }

    /**
     * Called from the worker's disconnected case, from the busy-decline task and from the inline
     * path in on_call_state.
     */
    private void disconnectCall(SipCallSession callInfo) {
        Logger.trace(SOURCE, "disconnectCall()");
        // Stop announcing if there's left any incoming call (this case arise when we declined one incoming)
        stopAnnouncing(false);
        int callId = callInfo.getCallId();
        // If is call has been already disconnected, then no need to save call log.
        if (isCallDisconnected(callId)) {
            callInfo.callStart = 0;
            callInfo.setIncoming(false);
            removeDisconnectedCall(callId);
        } else {
            // Calculate call duration
            long duration;
            // callStart is set by the worker when the call is confirmed. With callStart 10000 and
            // a current time of 70000, the duration is 60000 ms and the call counts as answered.
            if (callInfo.callStart > 0) {
                duration = System.currentTimeMillis() - callInfo.callStart;
            } else {
                duration = 0;
            }

            // Type 0 for incoming and 1 for outgoing calls.
            int type = callInfo.isIncoming() ? 0 : 1;

            int seenState = 0;
            boolean disconnectedByHangUp = false;
            // If an incoming call, and user doesn't hang up the call, then it is regarded as rejected call or canceled call.
            if (callId == pjSipManager.getUserHungUpCallId()) {
                Logger.debug(SOURCE, "disconnect callId is the same as HangUpCallId");
                disconnectedByHangUp = true;
                pjSipManager.clearUserHungUpCallId();
            }
            int answered;
            // Answered state is 2 for any call with a duration; 1 for an unconnected incoming call
            // the user rejected; 0 with seenState 1 for one the caller cancelled; and 1 for an
            // outgoing call that never connected.
            if (duration > 0) {
                answered = 2;
                Logger.debug(SOURCE, "Disconnected call was responded to");
            } else {
                if (callInfo.isIncoming()) {
                    if (disconnectedByHangUp) {
                        answered = 1;
                        Logger.debug(SOURCE, "Disconnected rejected incoming call");
                    } else {
                    Logger.debug(SOURCE, "Disconnected incoming call canceled by caller");
                    // when there is a canceled incoming call, we don't await user to click it.
                    answered = 0;
                    seenState = 1;
                    }
                } else {
                    answered = 1;
                    Logger.debug(SOURCE, "Disconnected by canceled outgoing call");
                }
            }

            PjSipManager.Contact contact = pjSipManager.getContact(callInfo);

            // The notification is refreshed to show a remaining active call, or removed when none
            // is left.
            SipCallSession activeCall = getActiveCall();
            if (activeCall == null) {
                callNotification.cancelCallNotification();
            } else {
                callNotification.showCallNotification(activeCall);
            }
            // If the phoneNumber has an empty value, the call log is not saved.
            if (!TextUtils.isEmpty(contact.phoneNumber)) {
                // A pending transfer is completed with a re-invite before its state is reset.
                if(pjSipManager.isTransferInitiate()) {
                    pjSipManager.reinviteTransferableCall();
                    pjSipManager.resetTransferValues();
                }
                String sipUUID = callInfo.getSipCallId();
                SytetixCall calllog = new SytetixCall(duration, type, answered, seenState, 0, sipUUID, contact.phoneNumber,
                        new Date(callInfo.getCallTimeStamp()), contact.displayName, 0, contact.jabberId);
                SytetixCallsDb dbCalls = null;
                // The finally block closes the database even if add throws.
                try {
                    dbCalls = SytetixCallsDb.getInstance(SytetixService.getContext()).open();
                    dbCalls.add(calllog);
                } finally {
                    DbUtilHelper.closeDb(dbCalls);
                }
                Logger.debug(SOURCE, "Saved call to DB with answered state " + answered + " and seen "
                        + seenState);
                // Observers of the calls content URI are told that a row was added.
                SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.CallsColumns.CONTENT_URI, null);
                // callStart is reset so the same session object cannot reuse an old start time.
                callInfo.callStart = 0;
                callInfo.setCallDuration(duration);
                callInfo.setIncoming(false);
                callInfo.setAnsweredState(answered);
            }
        }
    }

    /**
     * Play an announcing tone repeatedly while another call is in progress.
     */

    private void startToneAsRinger() {
        // A fixed rate with 0 delay and a 10000 ms period beeps at once and then every 10 seconds
        // until cancelled. Each call creates a new Timer thread, so callers cancel any running one
        // first.
        synchronized (lockRingtoneTask) {
            toneAsRingtoneTask = new TimerTask() {
                @Override
                public void run() {
                    SytetixService.sInstance.getSipManager().playBeepTone(1);
                }
            };
            toneAsRingtoneTimer = new Timer();
            toneAsRingtoneTimer.scheduleAtFixedRate(toneAsRingtoneTask, 0, 10000);
        }
    }

    /**
     * Stop the playing of the announcing tone.
     */
    private void cancelToneAsRinger() {
        // Both the timer and the task are cancelled and nulled, so calling this when nothing is
        // running is harmless.
        synchronized (lockRingtoneTask) {
            if (toneAsRingtoneTimer != null) {
                toneAsRingtoneTimer.cancel();
                toneAsRingtoneTimer = null;
            }

            if (toneAsRingtoneTask != null) {
                toneAsRingtoneTask.cancel();
                toneAsRingtoneTask = null;
            }
        }
    }

    /**
     * Counts incoming calls not yet confirmed, that is, calls still ringing.
     */
    private int incomingCallCount() {
        int incomingCount = 0;
        for (SipCallSession call : callList.values()) {
            if (call.isIncoming() && call.isBeforeConfirmed()) {
                incomingCount++;
            }
        }
        return incomingCount;
    }

    /**
     * Same test as incomingCallCount but excludes the given id and stops at the first match.
     */
    private boolean hasOtherIncomingCall(long callId) {
        boolean hasOtherIncomingCall = false;
        for (SipCallSession call : callList.values()) {
            if (call.isIncoming() && call.isBeforeConfirmed() && call.getCallId() != callId) {
                hasOtherIncomingCall = true;
                break;
            }
        }
        return hasOtherIncomingCall;
    }

    /**
     * Counts outgoing calls not yet confirmed, which is what keeps the ringback playing.
     */
    private int outgoingCallCount() {
        int outgoingCount = 0;
        for (SipCallSession call : callList.values()) {
            if (!call.isIncoming() && call.isBeforeConfirmed()) {
                outgoingCount++;
            }
        }
        return outgoingCount;
    }

    /**
     * Collects sessions whose isActive is true; the count, presence and single-call helpers below
     * all derive from this list.
     */
    private List<SipCallSession> getActiveCalls() {
        List<SipCallSession> activeCalls = new ArrayList<SipCallSession>();
        for (SipCallSession callInfo : callList.values()) {
            if (callInfo.isActive()) {
                activeCalls.add(callInfo);
            }
        }
        return activeCalls;
    }

    public boolean haveActiveCalls() {
        return !getActiveCalls().isEmpty();
    }

    public boolean areCallsInProgress() {
        return (numberOfCallsInProgress() != 0);
    }

    public boolean haveIncomingCalls() {
        return (incomingCallCount() != 0);
    }

    public boolean haveOutgoingCalls() {
        return (outgoingCallCount() != 0);
    }

    /**
     * Counts confirmed calls; startAnnouncing uses this to choose between beep and ringtone.
     */
    public int numberOfCallsInProgress() {
        int numberOfCallsInProgress = 0;
        for (SipCallSession call : callList.values()) {
            if (call.isConfirmed()) {
                numberOfCallsInProgress++;
            }
        }
        return numberOfCallsInProgress;
    }

    /**
     * With several active calls the result depends on HashMap iteration order, which is not
     * defined.
     */
    public SipCallSession getActiveCall() {
        List<SipCallSession> activeCalls = getActiveCalls();
        return activeCalls.isEmpty() ? null : activeCalls.get(0);
    }

    public int activeCallCount() {
        return getActiveCalls().size();
    }

    /**
     * Returns null for an id that no callback has stored yet.
     */
    public SipCallSession getCallInformation(int callId) {
        synchronized (callList) {
            final SipCallSession callInfo = callList.get(callId);
            return callInfo;
        }
    }

    public void setMicrophoneMute(boolean on) {
        mediaManager.setMicrophoneMute(on);
    }

    public void setSpeakerphoneOn(boolean on) {
        mediaManager.setSpeakerphoneOn(on);
    }

    // Extended Unique Callback Methods

    private void broadcastCallStateChanged(SipCallSession callInfo) {
        // Only receivers holding the library permission get the session.
        Intent callStateIntent = new Intent("com.sytetix.library.service.CALL_CHANGED");
        callStateIntent.putExtra("com.sytetix.library.extra.callInfo", callInfo);
        callStateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SytetixService.sInstance.sendBroadcast(callStateIntent, "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
    }

    /**
     * FLAG_INCLUDE_STOPPED_PACKAGES also delivers the intent to apps in the stopped state.
     */
    private void broadcastIncomingCall(SipCallSession callInfo) {
        // Broadcast the incoming call
        Intent callStateIntent = new Intent("com.sytetix.library.phone.action.INCALL");
        callStateIntent.putExtra("com.sytetix.library.extra.callInfo", callInfo);
        callStateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        pjService.sendBroadcast(callStateIntent, "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
    }


    /**
     * Play three short beep tones.
     */
    public void playDisconnectionSound() {
        // Setting the flag before handing off to the executor stops a second caller from starting
        // another sequence.
        if (!playingDisconnect) {
            playingDisconnect = true;
            Logger.trace(SOURCE, "playDisconnectionSound()");
            pjService.getExecutor().execute(new Runnable() {
                public void run() {
                    // Volume is scaled to a percentage: a stream volume of 3 out of a maximum of 5
                    // gives 60.
                    int volume =
                            (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * 100) / audioManager
                                    .getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                    ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, volume);
                    tg.startTone(ToneGenerator.TONE_PROP_BEEP);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Logger.error(SOURCE, e.getMessage());
                    }
                    // If no call is active after the first beep, in-call mode ends early; it is
                    // set again after the third beep with a further 200 ms wait.
                    if (!haveActiveCalls()) {
                        setInCall(false);
                    }
                    tg.startTone(ToneGenerator.TONE_PROP_BEEP);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Logger.error(SOURCE, e.getMessage());
                    }
                    tg.startTone(ToneGenerator.TONE_PROP_BEEP);
                    if (!haveActiveCalls()) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            Logger.error(SOURCE, e.getMessage());
                        }
                        setInCall(false);
                    }
                    // Cleared only after all three beeps so the next disconnect can play.
                    playingDisconnect = false;
                }
            });
        }
    }

    public MediaState getCurrentMediaState() {
        return mediaManager.getCurrentMediaState();
    }

    public MediaManager getMediaManager() {
        return mediaManager;
    }

    /**
     * Synchronized on this, the same monitor as the synchronized callbacks, so the state change
     * cannot interleave with them.
     */
    public void setCallDisconnected(int callId) {
        final SipCallSession callSession = getCallInformation(callId);
        synchronized (UserAgentCallback.this) {
            // 6: disconnected
            callSession.setCallState(6);
        }
    }

    public CallNotification getCallNotification() {
        return callNotification;
    }

    public boolean isRinging() {
        return mediaManager.isRinging();
    }

    /**
     * Media mode and the network traffic stream always switch together.
     */
    public void setInCall(boolean inCall) {
        mediaManager.setInCall(inCall);
        if (inCall) {
            networkConfig.startTrafficStream();
        } else {
            networkConfig.stopTrafficStream();
        }
    }

    public void startAnnouncing() {
        // When a call is already connected, a periodic beep replaces the ringtone so the ongoing
        // call is not drowned out; an existing beep timer is cancelled before a new one starts.
        if (areCallsInProgress()) {
            if (toneAsRingtoneTimer != null) {
                cancelToneAsRinger();
            }
            startToneAsRinger();
        } else {
            mediaManager.startRinging();
        }
    }

    public void stopAnnouncing(boolean forceStop) {
        // Without force, announcing stops only once no incoming call is still ringing, so ending
        // one of two ringing calls keeps the other audible.
        if (incomingCallCount() == 0 || forceStop) {
            mediaManager.stopRinging();
            cancelToneAsRinger();
            pjSipManager.stopBeepGenerator();
        }
    }

    /*
    Handles SIP request or state

     */

    private class WorkerHandler extends Handler {

        /**
         * Runs on the HandlerThread looper created in init, so messages are handled one at a time
         * in the order they were posted.
         */
        public WorkerHandler(Looper looper) {
            super(looper);
            Logger.trace(SOURCE, "Create async worker !!!");
        }

        @Override
        public void handleMessage(Message msg) {
            // Handling is wrapped in lockCpu and unlockCpu because the posting callback already
            // released its own hold.
            lockCpu();

            switch (msg.what) {
                case ON_INCOMING_CALL:
                /*
                    Process the incoming call
                */
                    Logger.trace(SOURCE, "handleMessage() ON_INCOMING_CALL");
                    SipCallSession callInfo = (SipCallSession) msg.obj;
                    int callId = callInfo.getCallId();
                    callInfo.setIncoming(true);
                    // 180 Ringing
                    pjSipManager.answerCall(callId, 180);
                    pjSipManager.getContact(callInfo);

                    callNotification.showCallNotification(callInfo);
                    broadcastIncomingCall(callInfo);
                    startAnnouncing();
                    break;
                case ON_REGISTRATION_STATE:
                    Logger.trace(SOURCE, "handleMessage() ON_REGISTRATION_STATE");
                    break;
                case ON_CALL_STATE:
                    SipCallSession sessionInfo = (SipCallSession) msg.obj;

                    switch (sessionInfo.getCallState()) {
                        // calling
                        case 1:
                        // incoming
                        case 2:
                            Logger.trace(SOURCE, "handleMessage() ON_CALL_STATE INCOMING OR CALLING");
                            callNotification.showCallNotification(sessionInfo);
                            pjSipManager.getContact(sessionInfo);
                            // A leftover hung-up id that matches this call is cleared at its
                            // start.
                            if(sessionInfo.getCallId() == pjSipManager.getUserHungUpCallId()) {
                                pjSipManager.clearUserHungUpCallId();
                            }
                            break;

                        // early
                        case 3:
                        // connecting
                        case 4:
                            Logger.trace(SOURCE, "handleMessage() ON_CALL_STATE EARLY OR CONNECTING");
                            int callCallId = sessionInfo.getCallId();
                            // An outgoing call the user hung up while it was connecting is ended
                            // again with 487. Its break leaves only this inner switch, so the
                            // state broadcast below still happens.
                            if(callCallId == pjSipManager.getUserHungUpCallId()) {
                                // This case to MT for dialog was closed at the same time
                                if(!sessionInfo.isIncoming()) {
                                    Logger.debug(SOURCE, "This caller hung up at the same time callee " +
                                            "connected, hang up again to close dialog");
                                    // Hang up with 487 Request Terminated
                                    pjSipManager.hangUpCall(callCallId, 487);
                                    break;
                                }
                                pjSipManager.clearUserHungUpCallId();
                            }
                            // Be sure the incoming lock is released
                            if ((incomingCallLock != null) && incomingCallLock.isHeld()) {
                                incomingCallLock.release();
                            }
                            callNotification.showCallNotification(sessionInfo);
                            break;

                        // confirmed
                        case 5:
                            Logger.trace(SOURCE, "handleMessage() ON_CALL_STATE CONFIRMED");
                            stopAnnouncing(false);
                            // Set only once, so repeated confirmed events keep the first connect
                            // time used for the duration.
                            if (sessionInfo.callStart == 0) {
                                sessionInfo.callStart = System.currentTimeMillis();
                            }
                            break;

                        // disconnected
                        case 6:
                            Logger.trace(SOURCE, "handleMessage() DISCONNECTED");
                            // Marking the session incoming while another incoming call is pending
                            // makes disconnectCall log it with type 0.
                            if (hasOtherIncomingCall(sessionInfo.getCallId())) {
                                sessionInfo.setIncoming(true);
                            }
                            disconnectCall(sessionInfo);
                            break;
                    }
                    // Sent for every call-state message, whichever case ran.
                    broadcastCallStateChanged(sessionInfo);
                    break;
                    case ON_MEDIA_STATE:
                        Logger.trace(SOURCE, "handleMessage() ON_MEDIA_STATE");
                        SipCallSession sipCallSession = (SipCallSession) msg.obj;
                        // The status is copied from the posted session onto the map entry, and the
                        // notification is refreshed only for an active call that is not held
                        // locally.
                        SipCallSession mediaCallInfo = getCallInformation(sipCallSession.getCallId());

                        mediaCallInfo.setMediaStatus(sipCallSession.getMediaStatus());
                        if(mediaCallInfo.isActive() && !mediaCallInfo.isLocalHeld()){
                            callNotification.showCallNotification(mediaCallInfo);
                        }

                        broadcastCallStateChanged(mediaCallInfo);
                        break;
                case ON_PAGER:
                    Logger.trace(SOURCE, "handleMessage() ON_PAGER");
                    break;
                default:
                    // Unknown codes are logged, and unlockCpu below still balances the lock.
                    Logger.error(SOURCE, "handleMessage() unknown message type: " + msg.what);
                    break;
            }
            unlockCpu();
        }
    }
}
