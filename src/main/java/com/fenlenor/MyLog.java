package com.fenlenor;

import android.util.Log;

/**
 * Debug logging for the app.
 */
public class MyLog {
	public static void d(String tag, String message) {
		Log.d(tag, message);
	}
}
