/*
 * Both helpers read the context's default shared preferences; getString returns null when the key
 * is absent, while isValueDefined tests only presence.
 */
package com.fenlenor;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's default shared preferences.
 */
public class PreferencesHelper {
	public static boolean isValueDefined(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).contains(key);
	}

	public static String getString(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}
}
