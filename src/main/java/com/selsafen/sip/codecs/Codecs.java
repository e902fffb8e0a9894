/*
 * Wraps a single Codec in a holder that RtpPlayer's constructor takes.
 */
package com.selsafen.sip.codecs;

public class Codecs {

	/**
	 * The codec of one payload type.
	 */
	public static class Map {
		public Codec codec;

		public Map(Codec codec) {
			this.codec = codec;
		}
	}
}
