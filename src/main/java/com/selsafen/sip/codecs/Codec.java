package com.selsafen.sip.codecs;

/**
 * An RTP audio codec.
 */
public interface Codec {

	/** Samples a second. */
	int samp_rate();

	/** The RTP payload type. */
	int number();
}
