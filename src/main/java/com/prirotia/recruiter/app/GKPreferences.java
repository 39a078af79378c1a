/*
 * Wraps one private SharedPreferences file, opened through the context that HXKitApplication
 * holds, so that context must be set before any call. Every caller reads and writes the same keys,
 * and each getter returns defValue when its key is absent.
 */
package com.prirotia.recruiter.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.easemob.uikit.HXKitApplication;

/**
 * Static access to the app's one preferences file. Writes are committed at once.
 */
public class GKPreferences {
	private static final String FILE = "gk_preferences";

	private static SharedPreferences getPreferences() {
		return HXKitApplication.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getEditor() {
		return getPreferences().edit();
	}

	public static String getString(String key, String defValue) {
		return getPreferences().getString(key, defValue);
	}

	public static void putString(String key, String value) {
		// commit() writes synchronously on the calling thread and returns whether it succeeded;
		// that result is dropped.
		getEditor().putString(key, value).commit();
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return getPreferences().getBoolean(key, defValue);
	}

	public static void putBoolean(String key, boolean value) {
		getEditor().putBoolean(key, value).commit();
	}

	public static long getLong(String key, long defValue) {
		return getPreferences().getLong(key, defValue);
	}

	public static void putLong(String key, long value) {
		getEditor().putLong(key, value).commit();
	}
}
