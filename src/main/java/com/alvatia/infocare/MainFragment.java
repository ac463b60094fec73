/*
 * Turns the status preference into service control: on every change of "status", a true value
 * starts TrackingService as a foreground service and false stops it.
 */
package com.alvatia.infocare;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Settings: tracking server `url`, device `id` and tracking `status` in the default SharedPreferences.
 */
public class MainFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        findPreference("status").setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Intent intent = new Intent(getActivity(), TrackingService.class);
        if ((Boolean) newValue) {
            ContextCompat.startForegroundService(getActivity(), intent);
        } else {
            getActivity().stopService(intent);
        }
        // Returning true lets the preference store the new value, so the saved status follows the
        // service.
        return true;
    }
}
