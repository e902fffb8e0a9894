/*
 * Runs one whole call in Robolectric against a loopback FarEnd and prints what happened instead of
 * asserting. The audio state is backed up before call mode is set and restored after the player
 * stops. The far end's socket is drained only once the player's port is free, and the output
 * covers audio modes, received audio and DTMF packets, and samples played.
 */
package com.selsafen;

import android.content.Context;
import android.media.AudioManager;

import com.selsafen.sip.media.AudioControl;
import com.selsafen.sip.media.FarEnd;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.ui2.MainActivity;

import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * One call as the app's host and a caller make it, against a far end on 127.0.0.1:
 * mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FarEnd.PlayedTrack.class)
public class Example {

	@Test
	public void call() throws Exception {
		Robolectric.setupActivity(MainActivity.class);
		AudioManager audio = (AudioManager) MainActivity.mContext.getSystemService(Context.AUDIO_SERVICE);
		// A 440 Hz sine of amplitude 8000, sampled 8000 times a second, feeds the near end's
		// microphone.
		FarEnd.microphone(n -> (int) (8000 * Math.sin(2 * Math.PI * 440 * n / 8000)));
		try (FarEnd far = new FarEnd()) {
			AudioControl.backupAudioState();
			AudioControl.setCallMode();
			int modeInCall = audio.getMode();
			RtpPlayer player = far.call();
			player.start();
			byte[] ulaw = new byte[160];
			// Three packets of 160 µ-law bytes each; the wait below expects 480 played samples,
			// one per byte.
			Arrays.fill(ulaw, (byte) 0xCE);
			for (int i = 0; i < 3; i++)
				far.send(ulaw);
			FarEnd.within(() -> FarEnd.played.size() == 3 * 160);
			RtpPlayer.setDTMF("12#");
			for (int i = 0; i < 3; i++)
				player.sendDTMF();
			player.stop();
			far.playerPortFreed();
			AudioControl.restoreAudioState();

			int audioPackets = 0;
			TreeSet<Integer> payloadTypes = new TreeSet<>();
			StringBuilder digits = new StringBuilder();
			// With a 300 ms timeout, the first silence ends the drain loop through the caught
			// exception.
			far.socket.setSoTimeout(300);
			try {
				while (true) {
					byte[] packet = far.receive();
					// Payload type 101 packets are DTMF events and all others count as audio. An
					// event whose end bit (0x80 of byte 13) is set adds its digit, with byte 12
					// indexing the event table.
					if ((packet[1] & 0x7f) != 101) {
						audioPackets++;
						payloadTypes.add(packet[1] & 0x7f);
					} else if ((packet[13] & 0x80) != 0)
						digits.append("0123456789*#ABCD".charAt(packet[12]));
				}
			} catch (SocketTimeoutException drained) {
			}
			System.out.println("audio mode during the call: " + modeInCall + " (MODE_IN_COMMUNICATION is "
					+ AudioManager.MODE_IN_COMMUNICATION + "), after it: " + audio.getMode());
			System.out.println("audio packets at the far end: " + audioPackets + ", payload types " + payloadTypes);
			System.out.println("DTMF events at the far end: " + digits);
			System.out.println("samples played from the far end: " + FarEnd.played.size());
		}
	}
}
