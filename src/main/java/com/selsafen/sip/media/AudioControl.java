/*
 * Static helpers switch the device's audio between call and normal use and play ringing or
 * notification sounds, taking the system services from MainActivity.mContext. backupAudioState
 * must run before restoreAudioState, because it fills the shared audioManager field and the saved
 * mode, ringer mode and speaker flag that restore writes back. The ringback tone reuses one lazily
 * created ToneGenerator. The instance methods startRinging and stopRinging own a MediaPlayer,
 * which stopRinging releases and clears.
 */
package com.selsafen.sip.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.selsafen.ui2.MainActivity;

public class AudioControl {

	/**
	 * Set only by backupAudioState; restoreAudioState dereferences it, so restore without a prior
	 * backup throws NullPointerException.
	 */
	static AudioManager audioManager;
	static int savedMode;
	static int savedRingerMode;
	static boolean savedSpeakerphoneOn;
	static ToneGenerator toneGenerator= null;
	public static boolean isSamsung(){
		try {
			String manufacturer = Build.MANUFACTURER;

			// Lower-casing makes the match case-insensitive, so "Samsung" and "SAMSUNG" both
			// return true.
			int index = manufacturer.toLowerCase().indexOf("samsung");
			if (index != -1) {
				return true;
			}
		} catch (Exception e) {

		}
		return false;
		}

	public static void backupAudioState()
	{
		audioManager = (AudioManager)MainActivity.mContext.getSystemService(Context.AUDIO_SERVICE);
		savedMode = audioManager.getMode();
		savedRingerMode = audioManager.getRingerMode();
		savedSpeakerphoneOn=audioManager.isSpeakerphoneOn();
	}
	public static void restoreAudioState()
	{
		// The saved flag is forced to false, so restore always turns the speakerphone off whatever
		// its state was at backup.
		if(savedSpeakerphoneOn)
		{
			savedSpeakerphoneOn=false;
		}
		audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
		audioManager.setMode(savedMode);
		audioManager.setRingerMode(savedRingerMode);
	}
	public static void setCallMode()
	{	
		AudioManager audioManager = (AudioManager)MainActivity.mContext.getSystemService(Context.AUDIO_SERVICE) ;
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION) ;
	}
	public static void calleeRingingStart()
	{
		// Created once and kept, so later ringing starts reuse one generator on the music stream
		// at full volume.
		if(toneGenerator==null)
		toneGenerator=new ToneGenerator(AudioManager.STREAM_MUSIC,ToneGenerator.MAX_VOLUME);
		toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);	
	}
	public static void calleeRingingStop()
	{
		if(toneGenerator!=null)
		toneGenerator.stopTone();
	}
	public static void playNotify(){
		try {
	    	Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    	Ringtone r = RingtoneManager.getRingtone(MainActivity.mContext, uri);
	    	r.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	MediaPlayer ringtonePlayer = null;
	public void startRinging() {
		try {
			// If creating or starting fails, the error is printed and ringtonePlayer may be null
			// or unstarted; stopRinging handles both.
			ringtonePlayer = MediaPlayer.create(MainActivity.mContext, Settings.System.DEFAULT_RINGTONE_URI);
			ringtonePlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopRinging() {
		// Nulling after release makes a second stopRinging call do nothing.
		if ( ringtonePlayer != null) {
			ringtonePlayer.stop();
			ringtonePlayer.release();
			ringtonePlayer = null;
		}
	}
}
