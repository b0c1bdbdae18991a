/*
 * Plays one asset sound at a time through a single shared MediaPlayer held by a lazily created
 * singleton. play decides from the current file name and priority whether to start, optionally
 * raises the ring or alarm stream volume, requests transient audio focus and starts playback.
 * Completion, errors, setup failures and stop (while playing) clear playingSound, give up focus
 * and put back any saved volume. playingSound, soundPriority and savedVolume are the state those
 * paths share.
 */
package com.sytetix.service.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.sytetix.library.logging.Logger;
import com.sytetix.service.SytetixService;

import java.io.IOException;
import java.util.Locale;

/**
 * Utility to play sounds for the Service
 *
 */
public class SoundManager {
	public static final String DEFAULT_CALL_RECEIVED_SOUND = "old-swedish-phone-ring 24s.wav";
	public static final String DEFAULT_MESSAGE_RECEIVED_SOUND_VO = "gling.wav";
	public static final String DEFAULT_MESSAGE_RECEIVED_SOUND_VM = "descendingOnce.wav";
	public static final String DEFAULT_ALARM_SOUND = "descendingOnce.wav";
	private static SoundManager instance = null;
	private static final String SOURCE = SoundManager.class.getSimpleName();
	private static final String[] SUPPORTED_FORMATS = {".wav",".mp3"};

	private String playingSound = "";
	private MediaPlayer mediaPlayer;
	/**
	 * -1 means no priority has been recorded yet; it is set on each start and never cleared in
	 * this class.
	 */
	private int soundPriority = -1;
	/**
	 * -1 means the volume was not changed; only values above 0 are restored.
	 */
	private int savedVolume = -1;
	/**
	 * stop restores on this stream, while the listeners restore on the stream type they captured.
	 */
	private int savedStreamType = AudioManager.STREAM_RING;

	private SoundManager() {
		mediaPlayer = new MediaPlayer();
	}

	/**
	 * Synchronized so concurrent first calls create only one instance and one MediaPlayer.
	 */
	public synchronized static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	public void play(AssetFileDescriptor afd,String fileName, final int priority, boolean useAlarmAudio, int temporaryVolume) throws IllegalStateException, IOException 
	{
		// Starts when nothing is playing, or when a different name is requested that either
		// differs from the current one only in letter case or has a higher priority. For example,
		// with priority 2 playing, a request at 5 passes, while a request at 1 or 2 is dropped
		// silently.
		if ("".equals(playingSound) 
				|| (!playingSound.equals(fileName) && (playingSound.equalsIgnoreCase(fileName) || shouldSoundBePlayedForPriority(priority))))
		{
		    	
			// A higher-priority request resets the player first, so the current sound stops and
			// setDataSource can be called again.
			if (shouldSoundBePlayedForPriority(priority)) {
				Logger.debug(SOURCE, "ignoring play request because priority is too low; resetting mediaPlayer");
				mediaPlayer.reset();
				playingSound = "";
			}  

			final int streamType;
			if (useAlarmAudio) {
				streamType = AudioManager.STREAM_ALARM;
			} else {
				streamType = AudioManager.STREAM_RING;
			}
			String streamSelected= ""; 
			if(streamType == AudioManager.STREAM_ALARM){
				streamSelected="alarm ";
			} else{
				streamSelected="ring";
			}
			 playingSound = fileName;
	        soundPriority = priority;

			final AudioManager audioManager = (AudioManager)SytetixService.sInstance.getSystemService(Context.AUDIO_SERVICE);
			
			
			final int maxVolume = audioManager.getStreamMaxVolume(streamType);
			int volume = audioManager.getStreamVolume(streamType);
			Logger.debug(SOURCE,"checking stream "+streamSelected+" current volume "+volume);
			
			// Change the volume if a level specified and it is not the current level.
			if( temporaryVolume > 0 && temporaryVolume != volume ) {
				if( temporaryVolume > maxVolume ) {
					temporaryVolume = maxVolume;
				}
				savedVolume = volume;
				savedStreamType = streamType;
				volume = temporaryVolume;
				Logger.debug(SOURCE, "Changing volume from "+savedVolume+" to "+volume);
				audioManager.setStreamVolume(streamType, volume, 0);
			}

			try
			{
				
				mediaPlayer.setAudioStreamType(streamType);
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				
				// Focus is requested with a null listener and the result is only logged; playback
				// starts whether or not focus was granted.
				int requestResult = audioManager.requestAudioFocus(null, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
				mediaPlayer.prepare();
				mediaPlayer.start();
				
				boolean focusSuccess = requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
				
				Logger.debug(SOURCE,"Starting to play " + fileName + " on stream: " + streamSelected +
						" volume: " + volume + " max volume: " + maxVolume +
						" has audio focus " + focusSuccess);	 	


				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					
					@Override
					public boolean onError(MediaPlayer player, int what, int extra)
					{
						Logger.error(SOURCE,"Media player error "+what+" code "+extra);
						playingSound = "";
						audioManager.abandonAudioFocus(null);
						
						// Return volume to saved volume.
						if( savedVolume > 0 ) {
							int currentVolume = audioManager.getStreamVolume(streamType);
							Logger.debug(SOURCE, "Sound error - returning volume from "+currentVolume+" to "+savedVolume);
							audioManager.setStreamVolume(streamType, savedVolume, 0);
							savedVolume = -1;
						}
						
						// Returning false makes MediaPlayer also call the completion listener,
						// which then resets the player.
						return false;
					}
				});	
				
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					public void onCompletion(MediaPlayer mp)
					{
						Logger.debug(SOURCE,"mediaPlayer.onCompletion() called; resetting mediaPlayer. Finished playing " + fileName);
						playingSound = "";
						mediaPlayer.reset();
						audioManager.abandonAudioFocus(null);
						
						// Return volume to saved volume.
						if( savedVolume > 0 ) {
							int currentVolume = audioManager.getStreamVolume(streamType);
							Logger.debug(SOURCE, "Sound complete - Returning volume from "+currentVolume+" to "+savedVolume);
							audioManager.setStreamVolume(streamType, savedVolume, 0);
							savedVolume = -1;
						}
					}
				});
			}
			catch (IllegalStateException e)
			{
				// Setup failures undo the state set above and rethrow to the caller.
				playingSound = "";
				mediaPlayer.reset();
				audioManager.abandonAudioFocus(null);
				if( savedVolume > 0 ) {
					audioManager.setStreamVolume(streamType, savedVolume, 0);
					savedVolume = -1;
				}
				throw e;
			}
			catch (IOException e)
			{
				playingSound = "";
				mediaPlayer.reset();
				audioManager.abandonAudioFocus(null);
				if( savedVolume > 0 ) {
					audioManager.setStreamVolume(streamType, savedVolume, 0);
					savedVolume = -1;
				}
				throw e;
			}
		}	
	}

	private boolean shouldSoundBePlayedForPriority(int priority)
	{
		// True only when a priority is recorded and the new one is strictly higher.
		return (priority != soundPriority && soundPriority != -1 && soundPriority < priority);
	}

	public void stop() {
		// Acts only while the player is playing; otherwise playingSound and the saved volume are
		// left as they are.
		if (mediaPlayer.isPlaying()) {
			Logger.debug(SOURCE,"stop() called; resetting mediaPlayer");
			mediaPlayer.reset();
			playingSound = "";
			AudioManager audioManager = (AudioManager)SytetixService.sInstance.getSystemService(Context.AUDIO_SERVICE);
			audioManager.abandonAudioFocus(null);
			if( savedVolume > 0 ) {
				audioManager.setStreamVolume(savedStreamType, savedVolume, 0);
			}
			savedVolume = -1;
		}
	}
	
	/**
	 * Matches by suffix ignoring case, so Ring.MP3 passes, while null or any other extension gives
	 * false.
	 */
	public boolean isSupported(String filename) {
		boolean result = false;
		if( filename != null ) {
			String lcFileName = filename.toLowerCase(Locale.US);
			for( String format: SUPPORTED_FORMATS) {
				String lcFormat = format.toLowerCase(Locale.US);
				if( lcFileName.endsWith(lcFormat)) {
					return true;
				}
			}
		}
		return result;
	}
}
