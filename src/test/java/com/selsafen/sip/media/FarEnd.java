/*
 * Plays the remote party of a call, and the device's microphone and speaker, for Robolectric
 * tests. A test installs a microphone and constructs FarEnd, which reserves a player port and
 * clears played. It then gets an RtpPlayer aimed at this loopback socket through call and
 * exchanges RTP packets with send and receive. within and playerPortFreed poll for what the
 * player's threads produce.
 */
package com.selsafen.sip.media;

import android.media.AudioTrack;

import com.selsafen.sip.codecs.*;

import java.io.IOException;
import java.net.*;
import java.util.*;
import java.util.function.*;

import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** The far end of a call on 127.0.0.1, and the device's microphone and speaker. */
public class FarEnd implements AutoCloseable {

	/** The samples that AudioTracks played. */
	public static final List<Short> played = Collections.synchronizedList(new ArrayList<>());

	/** Robolectric's AudioTrack keeps no short[] writes; this one adds them to played. */
	@Implements(AudioTrack.class)
	public static class PlayedTrack extends ShadowAudioTrack {
		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			for (int i = 0; i < size; i++)
				played.add(data[offset + i]);
			return size;
		}
	}

	/** A microphone giving sample(n) as its nth sample, 8000 a second. */
	public static void microphone(IntUnaryOperator sample) {
		// A one-element array lets the lambda advance the sample index across reads.
		int[] next = {0};
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				try {
					// Sleeping size/8 ms paces reads in real time: 160 samples take 20 ms at 8000
					// a second.
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
				}
				for (int i = 0; i < size; i++)
					buffer[offset + i] = (short) sample.applyAsInt(next[0]++);
				return size;
			}
		});
	}

	public static boolean within(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms, up to 300 times (about 3 s), then checks once more for the returned
		// result.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		return condition.getAsBoolean();
	}

	public final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
	final int playerPort;

	public FarEnd() throws IOException {
		// Binding and then closing a socket finds a free port that the player can bind afterwards.
		try (DatagramSocket free = new DatagramSocket(0)) {
			playerPort = free.getLocalPort();
		}
		socket.setSoTimeout(3000);
		played.clear();
	}

	/** The near end's PCMU player. */
	public RtpPlayer call() {
		return new RtpPlayer(playerPort, "127.0.0.1", socket.getLocalPort(), new Codecs.Map(new PCMU()), 0, 0);
	}

	public byte[] receive() throws IOException {
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		socket.receive(packet);
		return Arrays.copyOf(packet.getData(), packet.getLength());
	}

	/** One PCMU packet of these µ-law bytes to the player. */
	public void send(byte... ulaw) throws IOException {
		byte[] packet = new byte[12 + ulaw.length];
		// 0x80 sets RTP version 2 with no padding, extension or CSRCs; the payload type, sequence
		// number, timestamp and SSRC all stay 0.
		packet[0] = (byte) 0x80;
		System.arraycopy(ulaw, 0, packet, 12, ulaw.length);
		socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), playerPort));
	}

	/** Waits for the player's native session to close, which frees its port. */
	public boolean playerPortFreed() throws InterruptedException {
		return within(() -> {
			try (DatagramSocket again = new DatagramSocket(playerPort)) {
				return true;
			} catch (SocketException e) {
				return false;
			}
		});
	}

	@Override
	public void close() {
		socket.close();
	}
}
