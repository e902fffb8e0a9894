/*
 * Keeps the call audio boost switches and factors as static fields. The defaults leave samples
 * unchanged: both boosts are off and both factors are 1.
 */
package com.selsafen.ui2;

import android.app.Activity;

/**
 * Holds the call audio settings; the boosts multiply the microphone's and the speaker's samples.
 */
public class SettingsActivity extends Activity {

	public static boolean enable_mic_vol_boost = false;
	public static float volume_boost = 1;
	public static boolean enable_spk_vol_boost = false;
	public static float spk_volume_boost = 1;
}
