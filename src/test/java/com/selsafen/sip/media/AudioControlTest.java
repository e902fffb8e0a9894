/*
 * Checks AudioControl's helpers against Robolectric's audio shadows, after starting MainActivity
 * so that its static context is set. Each test drives one helper: manufacturer detection, backing
 * up and restoring the audio and ringer modes, communication mode, the ringback tone, the
 * notification sound and the ringtone. Every MediaPlayer created during a test is collected in
 * players. deviceSound registers a URI as playable media so that those players can start.
 */
package com.selsafen.sip.media;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.*;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.selsafen.ui2.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioControlTest.StoppableToneGenerator.class)
public class AudioControlTest {

	/** Robolectric keeps the started tones only; this counts the stops too. */
	@Implements(ToneGenerator.class)
	public static class StoppableToneGenerator extends ShadowToneGenerator {
		/**
		 * Static, so the count is shared by every ToneGenerator shadow; the ringback test expects
		 * exactly one stop.
		 */
		static int stops;

		@Implementation
		protected void stopTone() {
			stops++;
		}
	}

	AudioManager audioManager;
	List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void startApp() {
		Robolectric.setupActivity(MainActivity.class);
		audioManager = (AudioManager) MainActivity.mContext.getSystemService(Context.AUDIO_SERVICE);
		// Players are recorded in creation order, so players.get(0) is the first one AudioControl
		// made.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** The device's sound behind a URI. */
	void deviceSound(Uri uri) {
		// Without registered media info the shadow player has no data for the URI; 1000 is the
		// duration in milliseconds and 0 the preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MainActivity.mContext, uri),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void isSamsungMatchesManufacturerInAnyCase() {
		// Build.MANUFACTURER is a static final field, so it is set by reflection, and the
		// mixed-case value must still match.
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "SAMSUNG Electronics");
		assertTrue(AudioControl.isSamsung());
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Google");
		assertFalse(AudioControl.isSamsung());
	}

	@Test
	public void restoreBringsBackModesAndLeavesSpeakerphoneOff() {
		// One set of values is stored before the backup and a different set after it, so the
		// asserts pass only if restore brings back the backed-up values.
		audioManager.setMode(AudioManager.MODE_RINGTONE);
		audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		audioManager.setSpeakerphoneOn(true);
		AudioControl.backupAudioState();
		audioManager.setMode(AudioManager.MODE_IN_CALL);
		audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		AudioControl.restoreAudioState();
		assertEquals(AudioManager.MODE_RINGTONE, audioManager.getMode());
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audioManager.getRingerMode());
		// Speakerphone was on when the backup was taken, yet it must be off after restore.
		assertFalse(audioManager.isSpeakerphoneOn());
	}

	@Test
	public void setCallModeEntersCommunicationMode() {
		AudioControl.setCallMode();
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
	}

	@Test
	public void ringbackToneStartsThenStops() {
		AudioControl.calleeRingingStart();
		assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().get(0).type());
		AudioControl.calleeRingingStop();
		assertEquals(1, StoppableToneGenerator.stops);
	}

	@Test
	public void playNotifyPlaysDefaultNotificationSound() {
		deviceSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		audioManager.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		AudioControl.playNotify();
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void ringtonePlaysThenStops() {
		deviceSound(Settings.System.DEFAULT_RINGTONE_URI);
		// Unlike the other helpers, ringing runs on an instance, and stopRinging must stop the
		// same player that startRinging started.
		AudioControl control = new AudioControl();
		control.startRinging();
		assertTrue(players.get(0).isPlaying());
		control.stopRinging();
		assertFalse(players.get(0).isPlaying());
	}
}
