/*
 * Drives RtpPlayer through FarEnd's loopback socket, with a microphone that returns 1000 for every
 * sample. The tests check the RTP packets sent and the samples played, and that stop releases the
 * recorder and the track. They also check DTMF event packets, the effects chosen from the default
 * SharedPreferences, the frame size set by the optimization preference, and the volume boosts.
 * hangUp closes the socket and turns both boosts off, because those settings are static and would
 * carry into the next test.
 */
package com.selsafen.sip.media;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;
import android.preference.PreferenceManager;

import com.selsafen.sip.media.RtpPlayer.RtpStreamSenderNew_SDK16;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FarEnd.PlayedTrack.class)
public class RtpPlayerTest {

	FarEnd far;
	SharedPreferences prefs;

	@Before
	public void startApp() throws Exception {
		Robolectric.setupActivity(MainActivity.class);
		prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.mContext);
		far = new FarEnd();
		FarEnd.microphone(n -> 1000);
	}

	@After
	public void hangUp() {
		far.close();
		SettingsActivity.enable_mic_vol_boost = SettingsActivity.enable_spk_vol_boost = false;
	}

	@Test
	public void callSendsMicrophoneAndPlaysPeerUntilStopped() throws Exception {
		RtpPlayer player = far.call();
		player.start();
		byte[] sent = far.receive();
		// One µ-law byte per sample follows the 12-byte header: 800 samples, which is 100 ms at
		// 8000 a second.
		assertEquals(12 + 800, sent.length);
		assertEquals(0, sent[1]); // PCMU
		assertEquals((byte) 0xCE, sent[12]); // µ-law of 1000
		far.send((byte) 0xFF, (byte) 0x80, (byte) 0x00);
		assertTrue(FarEnd.within(() -> FarEnd.played.size() == 3));
		// µ-law 0xFF decodes to 0, 0x80 to 32124 and 0x00 to -32124, and each is played as one
		// short.
		assertEquals(List.of((short) 0, (short) 32124, (short) -32124), FarEnd.played);
		player.stop();
		assertTrue(far.playerPortFreed());
		// Once the port is free, both the recorder and the track have been released.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, player.audioRecord.getState());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, player.audioTrack.getState());
	}

	@Test
	public void stopLeavesRecorderToSenderUntilItsReadEnds() throws Exception {
		// reading tells the test that the sender is blocked inside a read; answer holds that read
		// until the test lets it return.
		CountDownLatch reading = new CountDownLatch(1), answer = new CountDownLatch(1);
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				reading.countDown();
				try {
					answer.await();
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		RtpPlayer player = far.call();
		player.start();
		reading.await();
		player.stop();
		// stop returns while the sender is still inside its read, and the recorder must still be
		// initialized then; releasing it is left to the sender.
		assertEquals(AudioRecord.STATE_INITIALIZED, player.audioRecord.getState());
		answer.countDown();
		assertTrue(far.playerPortFreed());
		// After the read returns, the sender finishes and releases the recorder; the freed port
		// shows that it has done so.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, player.audioRecord.getState());
	}

	@Test
	public void sendDtmfSendsFirstQueuedDigitAsSixEvents() throws Exception {
		RtpPlayer player = far.call();
		// dtmfString is static, so it is cleared first to keep digits queued by another test from
		// being sent first.
		RtpPlayer.dtmfString = "";
		RtpPlayer.setDTMF("5#");
		player.sendDTMF();
		for (int k = 1; k <= 6; k++) {
			ByteBuffer event = ByteBuffer.wrap(far.receive());
			// Only the first of the six events sets the marker bit (0x80) beside payload type 101.
			assertEquals(k == 1 ? 0x80 | 101 : 101, event.get(1) & 0xff);
			assertEquals(5, event.get(12));
			// Byte 13 holds the end bit (0x80) and volume 30, and only the sixth event sets the
			// end bit.
			assertEquals(k == 6 ? 0x80 | 30 : 30, event.get(13) & 0xff);
			// The duration grows by 160 with each event, from 160 up to 960.
			assertEquals(160 * k, event.getShort(14));
		}
		// sendDTMF removes only the digit it sent and leaves the rest queued.
		assertEquals("#", RtpPlayer.dtmfString);
		player.close(player.handle);
	}

	@Test
	public void randomStringHasGivenLengthOf579() {
		// All 40 characters must come from 5, 7 and 9.
		assertTrue(RtpPlayer.generateRandomString(40).matches("[579]{40}"));
	}

	@Test
	public void effectsFollowStoredChoicesOnlyWithSettingsOn() {
		// One pre-processing descriptor is registered for each of AEC, NS and AGC, so the sender
		// can create these effects.
		for (UUID type : new UUID[] {AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_NS, AudioEffect.EFFECT_TYPE_AGC})
			ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
					AudioEffect.EFFECT_PRE_PROCESSING, "", ""));
		// With "settings" unset, these stored false choices are ignored and all three effects end
		// up enabled.
		prefs.edit().putBoolean("echo", false).putBoolean("noise", false).putBoolean("gaint", false).commit();
		RtpPlayer player = far.call();
		player.close(player.handle);
		assertTrue(RtpPlayer.echoEnabled && RtpPlayer.noiseEnabled && RtpPlayer.gainEnabled);
		assertTrue(RtpStreamSenderNew_SDK16.noiseSuppressor.getEnabled());

		prefs.edit().putBoolean("settings", true).putBoolean("echo", true).commit();
		// The effects are static and would survive from the first construction; nulling them shows
		// which effects the second construction creates.
		RtpStreamSenderNew_SDK16.echoCanceler = null;
		RtpStreamSenderNew_SDK16.noiseSuppressor = null;
		player = far.call();
		player.close(player.handle);
		// With "settings" on, only echo is stored as true, so only the echo canceler is created
		// and the noise suppressor stays null.
		assertTrue(RtpPlayer.echoEnabled && !RtpPlayer.noiseEnabled && !RtpPlayer.gainEnabled);
		assertTrue(RtpStreamSenderNew_SDK16.echoCanceler.getEnabled());
		assertNull(RtpStreamSenderNew_SDK16.noiseSuppressor);
	}

	@Test
	public void optimizationPreferenceSetsFrameSize() throws Exception {
		// The array is indexed by the preference value: 960, 1120 and 1440 samples for 1, 2 and 3,
		// with index 0 unused.
		int[] frames = {0, 960, 1120, 1440};
		for (int optimization = 1; optimization <= 3; optimization++) {
			prefs.edit().putString("optimization", "" + optimization).commit();
			// Each round gets a fresh FarEnd, which gives a new player port and clears played.
			try (FarEnd end = new FarEnd()) {
				RtpPlayer player = end.call();
				player.start();
				assertEquals(12 + frames[optimization], end.receive().length);
				player.stop();
				assertTrue(end.playerPortFreed());
			}
		}
	}

	@Test
	public void boostsMultiplySamplesAndClampToShortRange() throws Exception {
		SettingsActivity.enable_mic_vol_boost = SettingsActivity.enable_spk_vol_boost = true;
		SettingsActivity.volume_boost = SettingsActivity.spk_volume_boost = 2;
		// Samples cycle through 1000, 20000 and -20000; doubled they become 2000, 40000 and
		// -40000, and the last two fall outside the short range.
		FarEnd.microphone(n -> new int[] {1000, 20000, -20000}[n % 3]);
		RtpPlayer player = far.call();
		player.start();
		byte[] sent = far.receive();
		assertEquals((byte) 0xBF, sent[12]); // µ-law of 2000
		assertEquals((byte) 0x80, sent[13]); // µ-law of 32767
		assertEquals((byte) 0x00, sent[14]); // µ-law of -32768
		far.send((byte) 0xCE, (byte) 0x80, (byte) 0x00); // 988, 32124 and -32124
		assertTrue(FarEnd.within(() -> FarEnd.played.size() == 3));
		// 988 doubles to 1976, while 64248 and -64248 clamp to 32767 and -32768.
		assertEquals(List.of((short) 1976, (short) 32767, (short) -32768), FarEnd.played);
		player.stop();
		assertTrue(far.playerPortFreed());
	}
}
