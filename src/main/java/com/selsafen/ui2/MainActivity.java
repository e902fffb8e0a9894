/*
 * Publishes the running activity through two static fields when it is created. Code without its
 * own Context reads these fields, and they stay null until onCreate runs.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * The app's start: its creation hands the context and the activity to the media code.
 */
public class MainActivity extends Activity {

	public static Context mContext;
	public static MainActivity mainActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mainActivity = this;
	}
}
