/*
 * Runs a two-way voice stream through a native library. The constructor reads preferences, hands
 * keyTable to prepare, opens a native handle for the codec and ports, and starts the recorder and
 * the track. start launches a sender thread that reads microphone frames, optionally boosts them
 * and passes them to encode, and a receiver thread that writes decoded samples from decode to the
 * track. stop only sets closePending and clears isRunning; each thread releases its audio object
 * and reports done, and closeJNI closes the handle once both have. Digits queued in the static
 * dtmfString go out one per sendDTMF call as RTP events.
 */
package com.selsafen.sip.media;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.preference.PreferenceManager;

import com.selsafen.sip.codecs.Codec;
import com.selsafen.sip.codecs.Codecs;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Random;

public class RtpPlayer
{

	// load jni library native method
	static
	{
		System.loadLibrary("jnizayan");
	}

	/**
	 * Called once by the constructor, before open.
	 */
	public native int prepare(Object what, short[] keyTable);

	/**
	 * The constructor passes the codec number ORed with 0x10C00; the returned handle is used by
	 * every later native call.
	 */
	public native int open(int codec, int localPort, int remotePort, String remoteBind);

	public native int encode(int handle, short inputBuffer[],
			int inputOffset, byte outputBuffer[], int length,
			int outSize, int silence);

	public native int decode(int handle, byte inputBuffer[],
			short outputBuffer[], int silence);

	public native int close(int handle);

	public native int senddtmf(int handle,  char ch, char th,
			byte m, byte n);

	public native int senddtmf(int handle,  int payloadType, short event, char duration, byte flags, byte volume);

	AudioTrack audioTrack;
	/**
	 * Base unit for prefetchFrames and for the sender's read size, which is a multiple of it.
	 */
	int frameSize = 160;

	int prefetchFrames = 0;

	private Codecs.Map payload_type = null;

	private Codec codec = null;

	AudioRecord audioRecord = null;

	int minRecordBufferSize = 0;
	public static final int BUFFER_SIZE = 1024;
	/**
	 * When true, the sender captures and encodes audio; when false, it sleeps 500 ms per loop and
	 * sends nothing.
	 */
	public static  boolean isMute =true;

	public static String PREF_ECHO="echo";
	public static String PREF_NOISE="noise";
	public static String PREF_GAINT="gaint";

	public static String PREF_SETTINGS="settings";

	final int packetMode = 1;

	final int retryCount = 12;

	/**
	 * When false, the constructor turns on echo, noise and gain processing whatever their own
	 * preferences say.
	 */
	public boolean settings = false;
	/**
	 * Volatile, so both worker threads see the write made by stop on another thread.
	 */
	public volatile boolean isRunning = true;
	public int handle = -1;
	/**
	 * Together with receiverDone and closePending, decides in closeJNI when the native handle may
	 * be closed.
	 */
	boolean senderDone = false;
	boolean receiverDone = false;
	int errorCount = 0;
	boolean closePending = false;

	/**
	 * Static, so these are shared by all instances and read by RtpStreamSenderNew_SDK16.aec.
	 */
	static	boolean echoEnabled = false;
	static	boolean noiseEnabled= false;
	static	boolean gainEnabled=  false;
	public static String Mic_Volume_Boost="mic_vol_boost";
	SharedPreferences prefs =null;

	static String prefOptimization="optimization";
	String defaultDigit="0";
	public  static String dtmfString="";

	private static final String ALLOWED_CHARACTERS ="579";
	/**
	 * Builds the result by repeated concatenation of '5', '7' or '9'; a length of zero or less
	 * returns an empty string.
	 */
	public static String generateRandomString(int length)
	{
		Random random = new Random();
		char[] text={'5','7','9'};
		String temp="";
		for (int i = 0; i < length; i++)
		{
			temp=temp+text[random.nextInt(3)];
		}
		return temp;

	}
	/**
	 * Same output as generateRandomString, drawn from ALLOWED_CHARACTERS with a StringBuilder.
	 */
	private static String getRandomString(int length) {
        Random random=new Random();
        StringBuilder sb=new StringBuilder(length);
        for( int i = 0; i < length; i++ )
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
         return sb.toString();
    }

	@SuppressLint("NewApi")
	private void init()
	{
		// The minimum sizes are queried for 44100 Hz mono 16-bit and used as buffer sizes for a
		// recorder and a track opened at the codec's rate.
		minRecordBufferSize = AudioRecord.getMinBufferSize(
				44100, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// With a codec rate of 8000, this gives 8000 / 160 = 50, and the compound multiply
		// truncates 50 * 1.5 to 75.
		prefetchFrames = payload_type.codec.samp_rate() / frameSize;
		prefetchFrames *= 1.5;

		audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
			 codec.samp_rate(), AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minRecordBufferSize);

		// Find the minimum track size
		int minTrackBufferSize = AudioTrack.getMinBufferSize(
				44100, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,codec.samp_rate(), 
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minTrackBufferSize,
				AudioTrack.MODE_STREAM);
		// The effect classes exist only from API 16, so older devices record without them.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			RtpStreamSenderNew_SDK16.aec(audioRecord);

		// Recording and playback start here in the constructor, before start() launches the
		// threads that read and write.
		audioRecord.startRecording();

		 audioTrack.play();
	}

	public  static void setDTMF(String dtmf){
		// Appends to the static queue; sendDTMF removes digits from the front, one per call.
		dtmfString=dtmfString+dtmf;
	}
	public RtpPlayer(int localport, String remoteBind, int remotePort,
			Codecs.Map payload_type,int silenceinput, int silenceoutput)
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.mContext);
		settings = prefs.getBoolean(PREF_SETTINGS, false);

		// prepare runs before open, so the key table is in place before the handle exists.
		prepare(MainActivity.mainActivity,keyTable);
		codec = payload_type.codec;
		this.payload_type = payload_type;

		handle = open(
				(payload_type.codec.number() | 0x10C00),
				localport, remotePort, remoteBind);
		this.isRunning = true;

		// Each processing preference defaults to on when unset.
		echoEnabled=prefs.getBoolean(PREF_ECHO, true);
		noiseEnabled=prefs.getBoolean(PREF_NOISE, true);
		gainEnabled=prefs.getBoolean(PREF_GAINT, true);
		if(!settings)
		{
			echoEnabled=true;
			noiseEnabled=true;
			gainEnabled=true;
		}
		init();
	}


	// Enables echo cancellation, noise suppression and gain control on the recorder
	@SuppressLint("NewApi")
	public static class RtpStreamSenderNew_SDK16{

		static AcousticEchoCanceler echoCanceler;
		static NoiseSuppressor noiseSuppressor;
		static AutomaticGainControl gainControl;

		 /**
		  * Each effect is created on the recorder's session only if its flag is set and the device
		  * reports it available. A null from create is skipped. The effects are kept in static
		  * fields so that releaseObj can free them later.
		  */
		 public static void aec( AudioRecord audioRecord) {
			if(echoEnabled)
			 {
				if (AcousticEchoCanceler.isAvailable()) {
					echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
					if (echoCanceler != null && !echoCanceler.getEnabled())
					{
						echoCanceler.setEnabled(true);
					}
				}
			}

			if(noiseEnabled)
			 {
				if (NoiseSuppressor.isAvailable()) {
					noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
					if (noiseSuppressor != null && !noiseSuppressor.getEnabled())
					{
						noiseSuppressor.setEnabled(true);
					}
				}
			}
			if(gainEnabled)
			 {
				if (AutomaticGainControl.isAvailable())
				{
					gainControl = AutomaticGainControl.create(audioRecord.getAudioSessionId());
					if (gainControl != null && !gainControl.getEnabled())
					{
						gainControl.setEnabled(true);
					}
				}
			}
			
		 }

		/**
		 * Frees the stored echo canceller, noise suppressor and gain control, then the recorder.
		 */
		@SuppressLint("NewApi")
		public static void releaseObj(AudioRecord audioRecord){
			if (echoCanceler != null)
			{
			 echoCanceler.release();
			}
			if (noiseSuppressor != null)
			{
			 noiseSuppressor.release();
			}
			if (gainControl != null)
			{
			 gainControl.release();
			}
			if (audioRecord != null)
			{
			 audioRecord.release();
			}
		}

	}

	public void receiverClosed() {
		receiverDone = true;
		closeJNI();
	}

	public void senderClosed()
	{
		senderDone = true;
		closeJNI();
	}

	// Closes the native handle once both threads are done and stop() was requested
	private synchronized void closeJNI()
	{
		// All three flags are required. If the receiver finishes first, nothing happens until the
		// sender reports, and that later call closes the handle. Clearing closePending first stops
		// a repeated call from closing the handle twice.
		if (senderDone && receiverDone && closePending)
		{
			closePending = false;
			try {
				close(handle);
			} catch (Exception e) {
				e.toString();
			}
		}
	}

	public void start()
	{
		// Reset so that, after a restart, both threads must report again before closeJNI closes
		// the handle.
		senderDone = false;
		receiverDone = false;
		errorCount = 0;
		new Thread(new Runnable()
		{

			public void run()
			{
				// allocate a large buffer
				short[] lin = new short[2024*2];
				byte[] encResult = new byte[2024*2];
				int read = 0;
				int frame_size;

				// Final Multiplier
				int multiplier = Integer.parseInt(prefs.getString(prefOptimization, "5"));

				// Preference values 1, 2 and 3 become 6, 7 and 9, and any other number is used as
				// is, 5 by default. For example, "2" gives 7 * 160 = 1120 samples per read. A
				// non-numeric value makes parseInt throw.
				if(multiplier == 1)
					multiplier = 6;
				else if(multiplier == 2)
					multiplier = 7;
				else if(multiplier == 3)
					multiplier = 9;

				// Frame Size
				frame_size = multiplier * frameSize;

				while (isRunning)
				{
					ByteArrayOutputStream dos = new ByteArrayOutputStream(1000);
					if(!isMute)
					{
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
					}
					else
					{
						// read may be less than frame_size or negative; boosting needs a positive
						// count, but encode receives read either way.
						read = audioRecord.read(lin, 0, frame_size);

					// Clamped to the short range before the cast so boosted samples do not wrap around.
					if (SettingsActivity.enable_mic_vol_boost && read > 0)
					{
						// For example, a sample of 20000 with a boost of 2 gives 40000, which is
						// stored as 32767.
						for (int i = 0; i < read; i++)
							lin[i] = (short) Math.max(Math.min((lin[i] * SettingsActivity.volume_boost), 32767), -32768);
					}
						encode(handle, lin, 0, encResult, read,
								read, 0);
					}
				}
				// The sender thread owns the recorder and releases it after its loop ends, so never
				// under a read.
				try {
					audioRecord.release();
				} catch (Exception e) {
					e.toString();
				}
				// releaseObj frees the effects and calls release on audioRecord again.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					RtpStreamSenderNew_SDK16.releaseObj(audioRecord);
				// Reports done only after releasing, so the handle is closed after the recorder is
				// freed.
				senderClosed();
			}
		}).start();

		new Thread(new Runnable()
		{
			public void run()
			{
				short[] lins = new short[2024*2];
				byte[] decData = new byte[2024*2];
				while (isRunning)
				{
					// len is the number of decoded samples; when it is zero or less, the boost
					// loop is skipped and nothing is written.
					int len = decode(handle, decData, lins, 0);
				if(SettingsActivity.enable_spk_vol_boost)
					{
						for(int i =0; i<len;i++)
						{
							// Same clamp as on the sender side, using spk_volume_boost.
							lins[i] = (short) Math.max(Math.min((lins[i] * SettingsActivity.spk_volume_boost), 32767), -32768);
						}
					}

					if (len > 0)
						audioTrack.write(lins, 0, len);
				}

				// The receiver thread owns the track and releases it before reporting done.
				audioTrack.release();
				receiverClosed();
			}
		}).start();
	}

	/**
	 * Only signals the threads to stop; they exit at their next loop check, release the recorder
	 * and the track, and the native handle is closed once both report done.
	 */
	public void stop()
	{
// closePending is set before isRunning is cleared, so a thread that sees the stop and reports
// always finds it set in closeJNI.
closePending = true;
		isRunning = false;
	}

	// Placeholder: supply the real 48-entry key table for the native library
	short[] keyTable = new short[48];
	/**
	 * Sends one queued digit per call as six packets 20 ms apart; the duration rises in
	 * steps of 0xA0 (160, 320 … 960). A digit not in rtpEventMap throws NullPointerException on
	 * unboxing.
	 */
	public void sendDTMF(){
		// With an empty queue the call returns at once and sends nothing.
		if(dtmfString.length()!=0)
		{
			short ev= rtpEventMap.get(dtmfString.charAt(0));
			try{
					senddtmf(handle,	101,	ev,	(char) 0xA0,	(byte) 0x2,	(byte) 30);
				Thread.sleep(20);
					senddtmf(handle,	101,	ev,	(char) 0x140,	(byte) 0x0,	(byte) 30);
				Thread.sleep(20);
					senddtmf(handle,	101,	ev,	(char) 0x1E0,	(byte) 0x0,	(byte) 30);
				Thread.sleep(20);
					senddtmf(handle,	101,	ev,	(char) 0x280,	(byte) 0x0,	(byte) 30);
				Thread.sleep(20);
					senddtmf(handle,	101,	ev,	(char) 0x320,	(byte) 0x0,	(byte) 30);
				Thread.sleep(20);
					senddtmf(handle,	101,	ev,	(char) 0x3C0,	(byte) 0x1,	(byte) 30);
			}
			catch (InterruptedException e){
				e.printStackTrace();
			}
			// The digit is removed only after all six sends, even if a sleep was interrupted and
			// later packets were skipped.
			dtmfString=dtmfString.substring(1);
		}
	}

	// Maps DTMF digits to RTP event codes
	private static HashMap<Character,Short> rtpEventMap = new HashMap<Character, Short>(){{
		// Digits 0–9 map to themselves, '*' to 10, '#' to 11 and upper-case 'A'–'D' to 12–15.
		// Lower-case letters have no entry.
		put('0',(short)0);
		put('1',(short)1);
		put('2',(short)2);
		put('3',(short)3);
		put('4',(short)4);
		put('5',(short)5);
		put('6',(short)6);
		put('7',(short)7);
		put('8',(short)8);
		put('9',(short)9);
		put('*',(short)10);
		put('#',(short)11);
		put('A',(short)12);
		put('B',(short)13);
		put('C',(short)14);
		put('D',(short)15);
	}};

}
