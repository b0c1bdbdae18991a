/*
 * Requests and releases transient audio focus for the voice-call stream through an AudioManager
 * passed to init, which must run before focus or unfocus. The isFocused flag means repeated
 * focus() calls issue at most one request, and unfocus() only abandons focus after a request has
 * been made. The focus-change listener only logs the change; it never updates isFocused.
 */
package com.sytetix.service.sytetix.sip.api;

import android.media.AudioManager;

import com.sytetix.library.logging.Logger;

/**
 * This class manage audio focus.
 *
 */
public class AudioFocus {
	private final static String SOURCE = AudioFocus.class.getSimpleName();

	/**
	 * Set as soon as requestAudioFocus is called, since its return value is not read; only unfocus
	 * clears it.
	 */
	private boolean isFocused = false;
    private AudioManager audioManager;

    /**
     * The same listener instance goes to both requestAudioFocus and abandonAudioFocus, so the
     * abandon call matches the earlier request.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangedListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            String desc;
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    desc = "loss";
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    desc = "gain";
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    desc = "loss transient";
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    desc = "loss transient can duck";
                    break;
                default:
                    desc = "unknown";
            }
            Logger.debug(SOURCE, "onAudioFocusChange() received focusChange: " + desc);
        }
    };

    public void init(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public void focus() {
        Logger.trace(SOURCE, "focus()");
        if (!isFocused) {
            Logger.debug(SOURCE, "requesting audio focus");
            // Transient gain on STREAM_VOICE_CALL asks the system for focus for the length of a
            // call.
            audioManager.requestAudioFocus(focusChangedListener, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            isFocused = true;
        }
    }

    public void unfocus() {
        Logger.trace(SOURCE, "unfocus()");
        if (isFocused) {
            Logger.debug(SOURCE, "giving up audio focus");
            audioManager.abandonAudioFocus(focusChangedListener);
            isFocused = false;
        }
    }

}
