/*
 * Reports PCMU's fixed 8000 Hz sample rate and RTP payload type 0.
 */
package com.selsafen.sip.codecs;

/**
 * G.711 µ-law; the native library encodes and decodes it.
 */
public class PCMU implements Codec {

	public int samp_rate() {
		return 8000;
	}

	public int number() {
		return 0;
	}
}
