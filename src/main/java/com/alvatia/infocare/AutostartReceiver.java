package com.alvatia.infocare;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Reached by HomeFragment's repeating alarm and at boot: starts TrackingService wakefully while
 * tracking ("status") is on.
 */
public class AutostartReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("status", false)) {
            startWakefulService(context, new Intent(context, TrackingService.class));
        }
    }
}
