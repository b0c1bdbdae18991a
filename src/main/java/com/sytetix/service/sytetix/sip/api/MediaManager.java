/*
 * Coordinates call audio: builds a RingerManager and an AudioFocus, switches the AudioManager mode
 * when a call starts or ends, and tracks the user's mute and speaker choices. The constructor also
 * reapplies stored system audio settings, but only when a preference flag marks them as saved.
 * setMicrophoneMute and setSpeakerphoneOn compare against cached flags, so the AudioManager is
 * called only on a change, and getCurrentMediaState reports those cached flags instead of querying
 * the system. Volume calls pass straight to AudioManager, while setSoftwareVolume goes to the
 * pjsua conference bridge.
 */
package com.sytetix.service.sytetix.sip.api;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import com.sytetix.library.logging.Logger;
import com.sytetix.library.sip.MediaState;
import com.sytetix.service.ServicePreferencesManager;
import com.sytetix.service.SytetixService;

import org.pjsip.pjsua.pjsua;

/**
 * This class manage the audio and tones.
 *
 */
public class MediaManager {
	private final static String SOURCE = MediaManager.class.getSimpleName();

	private ServicePreferencesManager preferencesManager;
	private SytetixService service;
	private AudioManager audioManager;
	private RingerManager ringerManager;
	private AudioFocus audioFocus;

	/**
	 * Mode applied by setInCall(true); a value set through setInCallAudioMode takes effect on the
	 * next setInCall call.
	 */
	private int inCallAudioMode = AudioManager.MODE_IN_COMMUNICATION;

	/**
	 * Both flags start false, so a first call such as setSpeakerphoneOn(false) leaves the
	 * AudioManager untouched even if the system speaker is already on.
	 */
	private boolean userWantSpeaker = false;
	private boolean userWantMicrophoneMute = false;
	
	public MediaManager(SytetixService service) {
		Logger.trace(SOURCE, "MediaManager()");
		this.service = service;
		
		this.preferencesManager = service.getPreferencesManager();
		this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		this.ringerManager = new RingerManager(service);

		// The null check inside startService means a later call keeps the existing AudioFocus
		// instead of replacing it.
		startService();
		restoreDefaultAudioSettings(0);
	}

	/**
	 * Set mode used during in call
	 */
	public void setInCallAudioMode(int mode) {
		inCallAudioMode = mode;
	}

	public void startService() {
		Logger.trace(SOURCE, "startService()");
		if (audioFocus == null) {
            audioFocus = new AudioFocus();
            audioFocus.init(audioManager);
        }
	}

	public void stopService() {
		Logger.trace(SOURCE, "stopService()");
		stopRinging();
	}

	/**
	 * Set in call audio mode according given parameter
	 */
	public synchronized void setInCall(boolean inCall) {
		// Only entering a call stops the ringer; leaving a call changes the mode alone.
		if (inCall) {
			stopRinging();
		}

		// For example, setInCall(false) gives MODE_NORMAL, and setInCall(true) with the default
		// gives MODE_IN_COMMUNICATION.
		int mode = inCall ? inCallAudioMode : AudioManager.MODE_NORMAL;
		audioManager.setMode(mode);
		Logger.trace(SOURCE, "Audio mode was set to " + mode);
	}

	public void startRinging() {
		ringerManager.startRinging();
	}

	public void stopRinging() {
		Logger.trace(SOURCE, "stopRinging()");
		ringerManager.stopRinging();
	}

	public boolean isRinging() {
		return ringerManager.isRinging();
	}

	/**
	 * Reset audio settings.
	 */
	public void resetSettings() {
		setMicrophoneMute(false);
		setSpeakerphoneOn(false);
	}

	/**
	 * Toggle mute
	 */
	public void toggleMute() {
		// Flips the cached flag, e.g. false becomes setMicrophoneMute(true), which then reaches
		// the AudioManager because the value differs.
		setMicrophoneMute(!userWantMicrophoneMute);
	}

	/**
	 * Set microphone mute on/off
	 * 
	 * @param on
	 *            is on or off
	 */
	public void setMicrophoneMute(boolean on) {
		// Skipping equal values keeps the AudioManager from being called when nothing changes, and
		// keeps the cache and the system in step only as long as no other code changes the mute
		// state.
		if (on != userWantMicrophoneMute) {
			userWantMicrophoneMute = on;
			audioManager.setMicrophoneMute(on);
		}
	}

	/**
	 * Set speakerphone on/off
	 * 
	 * @param on
	 *            is on or off
	 */
	public void setSpeakerphoneOn(boolean on) {
		if (on != userWantSpeaker) {
			userWantSpeaker = on;
			audioManager.setSpeakerphoneOn(on);
		}
	}

	public void setSoftwareVolume() {
		// Sets the receive level of conference slot 0 to 1.0, which pjsua treats as unchanged
		// gain.
		pjsua.conf_adjust_rx_level(0, 1f);
	}

	public void setStreamVolume(int streamType, int index, int flags) {
		audioManager.setStreamVolume(streamType, index, flags);
	}

	public void adjustStreamVolume(int streamType, int direction, int flags) {
		audioManager.adjustStreamVolume(streamType, direction, flags);
	}

	public boolean isUserWantMicrophoneMute() {
		return userWantMicrophoneMute;
	}

	/**
	 * Get current media state
	 * 
	 * @return current media state
	 */
	public MediaState getCurrentMediaState() {
		// Returns a new snapshot, so later mute or speaker changes are not reflected in an object
		// already returned.
		MediaState ms = new MediaState();
		ms.isMicrophoneMute = this.userWantMicrophoneMute;
		ms.isSpeakerphoneOn = this.userWantSpeaker;
		return ms;
	}

	private void restoreDefaultAudioSettings(int oldMode) {
		// Without this flag set, nothing is restored and the system settings stay as they are.
		boolean isAudioSet = preferencesManager.getBoolean("key_preferences_audio_settings_set");
		if (!isAudioSet) {
			return;
		}

		int wifiSleepPolicy = preferencesManager.getInt("key_preferences_audio_wifi_sleep_policy");
		int vibrateTypeRingerSetting = preferencesManager.getInt("key_preferences_audio_vibrate_type_ringer_setting");
		int vibrateTypeNotificationSetting = preferencesManager.getInt("key_preferences_audio_vibrate_type_notification_setting");
		int ringerMode = preferencesManager.getInt("key_preferences_audio_ringer_mode");
		boolean isSpeakerOn = preferencesManager.getBoolean("key_preferences_audio_speaker_on");

		// Restores the Wi-Fi sleep policy, the normal mode, both vibrate settings, the ringer mode
		// and the speaker in that order, all from stored preferences.
		Settings.System.putInt(service.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
									wifiSleepPolicy);
		audioManager.setMode(AudioManager.MODE_NORMAL);

		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
				vibrateTypeRingerSetting);
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
				vibrateTypeNotificationSetting);
		audioManager.setRingerMode(ringerMode);
		// Calls the AudioManager directly, so userWantSpeaker stays false here even when
		// isSpeakerOn is true.
		audioManager.setSpeakerphoneOn(isSpeakerOn);

		Logger.info(SOURCE, "Restored the default audio settings from preferences");
	}
}
