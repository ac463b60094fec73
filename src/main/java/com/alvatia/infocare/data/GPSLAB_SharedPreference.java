/*
 * Wraps one private SharedPreferences file with typed put and get helpers, reached through a
 * lazily created shared instance. The preferences handle is static, so every instance reads and
 * writes the same file. Writes go through apply, which queues an asynchronous disk write, while
 * remove uses commit, which writes synchronously. Missing keys read back as null, false or 0.
 */
package com.alvatia.infocare.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class GPSLAB_SharedPreference {
	private static final String PREFERENCE_NAME = "GPSLAB_SharedPreference";
	private static GPSLAB_SharedPreference mGPSLAB_sharedPreference;
	/**
	 * Static and reassigned by every constructor call, including direct calls that bypass
	 * getInstance.
	 */
	private static SharedPreferences preferences;

	public GPSLAB_SharedPreference(Context context) {
		preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

	}

	public static final String KEY_IS_LOGIN = "isLogin";
	public static final String KEY_NOTIFY_ID = "notify_ID";
	public static final String KEY_Device_FCM_Token = "Device_FCM_Token";



	/**
	 * Only the first context passed here is used to open the file; later calls return the existing
	 * instance and ignore their argument.
	 */
	public static GPSLAB_SharedPreference getInstance(Context context) {
		if (mGPSLAB_sharedPreference == null) {
			mGPSLAB_sharedPreference = new GPSLAB_SharedPreference(context);
		}
		return mGPSLAB_sharedPreference;
	}

	public void putString(String strKey, String strPassValue) {
		SharedPreferences.Editor mEditor = preferences.edit();
		mEditor.putString(strKey, strPassValue);
		mEditor.apply();
	}

	/**
	 * The Boolean is unboxed for the editor, so passing null throws NullPointerException; putLong
	 * and putInt behave the same way.
	 */
	public void putBoolean(String strKey, Boolean strPassValue) {
		SharedPreferences.Editor mEditor = preferences.edit();
		mEditor.putBoolean(strKey, strPassValue);
		mEditor.apply();
	}
	public void remove(String strKey) {
		// commit blocks until the removal is stored, unlike the other writers.
		preferences.edit().remove(strKey).commit();
	}

	public void putLong(String strKey, Long strPassValue) {

		SharedPreferences.Editor mEditor = preferences.edit();
		mEditor.putLong(strKey, strPassValue);
		mEditor.apply();
	}

	public void putInt(String strKey, Integer strPassValue) {
		SharedPreferences.Editor mEditor = preferences.edit();
		mEditor.putInt(strKey, strPassValue);
		mEditor.apply();
	}

	public void putStringSet(String strKey, Set<String> strPassValue) {
		SharedPreferences.Editor mEditor = preferences.edit();
		mEditor.putStringSet(strKey, strPassValue);
		mEditor.apply();
	}

	public String getString(String strKey) {
		return preferences.getString(strKey, null);
	}

	public Boolean getBoolean(String strKey) {
		return preferences.getBoolean(strKey, false);
	}


	public long getLong(String strKey) {

		// Returns 0 both for a stored 0 and for an absent key, so callers cannot tell them apart.
		return preferences.getLong(strKey, 0);
	}

	public int getInt(String strKey) {
		return preferences.getInt(strKey, 0);
	}

	public Set<String> getStringSet(String strKey) {
		// Returns null when the key is absent, not an empty set.
		return preferences.getStringSet(strKey, null);
	}

}
