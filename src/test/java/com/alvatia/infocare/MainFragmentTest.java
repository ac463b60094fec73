/*
 * Opens the Settings screen after signing in and checks that the URL summary, device id summary
 * and status switch show the stored values. It then taps the status row twice: the first tap must
 * store false and stop TrackingService, and the second must store true and start it again. The
 * started-services list is read once before the taps, so the final check covers only the restart.
 */
package com.alvatia.infocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alvatia.infocare.data.ConstantData;

import org.junit.Test;

import java.util.Collections;

public class MainFragmentTest extends AppTestBase {

    @Test
    public void showsTheSettingsAndSwitchesTrackingOffAndOn() throws Exception {
        MainFragment settings = (MainFragment) openScreen("asha", "asha123", R.id.nav_Settings);
        // The URL summary is the server's base address followed by "/tracking".
        assertEquals(server + "/tracking", settings.findPreference("url").getSummary().toString());
        assertEquals(ConstantData.gps_sharedPreference.getString("uniqueId"),
                settings.findPreference("id").getSummary().toString());
        SwitchPreferenceCompat status = settings.findPreference("status");
        assertTrue(status.isChecked());
        // Its result is discarded here; the last assertion expects this call to leave only the
        // service the second tap starts.
        startedServices();

        RecyclerView list = settings.getListView();
        // The third row is tapped as the status switch; a click on the row toggles the switch,
        // just as a user tap would.
        View statusRow = list.getChildAt(2);
        statusRow.performClick();
        // The preference change is handled through main-looper work, which must run before the
        // stored value and stopped service are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("status", true));
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        statusRow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("status", false));
        assertEquals(Collections.singletonList(TrackingService.class.getName()), startedServices());
    }
}
