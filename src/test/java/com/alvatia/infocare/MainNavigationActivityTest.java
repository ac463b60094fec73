/*
 * Drives MainNavigationActivity's drawer through each menu item and checks the fragment in the
 * main container and the toolbar title after each one. It then logs out, which must set the logout
 * flag, stop Address_Update_Service, start LoginActivity and finish the activity. The second test
 * sets the push-message flag in the GPSLAB_SharedPreference file before launch. It expects the
 * pending inventory to open and the flag to be cleared afterwards.
 */
package com.alvatia.infocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.alvatia.infocare.Fragment.IndentFragment;
import com.alvatia.infocare.Fragment.PendinInventory_Fragment;
import com.alvatia.infocare.Fragment.ViewInventory_Fragment;
import com.alvatia.infocare.NavigationFragment.Addconveyance_Fragment;
import com.alvatia.infocare.NavigationFragment.ChangePasswordFragment;
import com.alvatia.infocare.NavigationFragment.HomeFragment;
import com.alvatia.infocare.NavigationFragment.Viewconveyance_Fragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainNavigationActivityTest extends AppTestBase {

    private static void assertScreen(MainNavigationActivity activity, Class<?> fragment, int title) {
        // Runs pending main-looper work so the fragment transaction started by the menu has been
        // committed before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(fragment, activity.getSupportFragmentManager().findFragmentById(R.id.container_mainNavigation).getClass());
        assertEquals(activity.getString(title), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    }

    private SharedPreferences session() {
        // This is the preferences file that the signed-in session lives in; these tests read and
        // write its keys directly.
        return app.getSharedPreferences("GPSLAB_SharedPreference", Context.MODE_PRIVATE);
    }

    @Test
    public void drawerOpensEveryScreenAndLogoutReturnsToSignIn() throws Exception {
        // The activity is built with the intent that sign-in started, as the login screen would
        // open it.
        MainNavigationActivity activity = Robolectric.buildActivity(MainNavigationActivity.class, signIn("asha", "asha123"))
                .setup().get();
        assertScreen(activity, HomeFragment.class, R.string.str_Attendance);

        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Each row holds a menu id, the fragment class expected in the container and the title
        // string id; Home is last, so the loop ends on the starting screen.
        Object[][] items = {
                {R.id.nav_AddConveyance, Addconveyance_Fragment.class, R.string.str_AddConveyance},
                {R.id.nav_ViewConveyance, Viewconveyance_Fragment.class, R.string.str_ViewConveyance},
                {R.id.nav_pending_inventory, PendinInventory_Fragment.class, R.string.str_pending_inventory},
                {R.id.nav_inventory, ViewInventory_Fragment.class, R.string.str_view_inventory},
                {R.id.nav_indent, IndentFragment.class, R.string.str_indent},
                {R.id.nav_ChangePassword, ChangePasswordFragment.class, R.string.str_ChangePassword},
                {R.id.nav_Settings, MainFragment.class, R.string.str_Setting},
                {R.id.nav_Home, HomeFragment.class, R.string.str_Attendance}};
        for (Object[] item : items) {
            // performIdentifierAction calls the drawer's selection handling the same way a tap on
            // that item does.
            menu.performIdentifierAction((Integer) item[0], 0);
            assertScreen(activity, (Class<?>) item[1], (Integer) item[2]);
        }

        menu.performIdentifierAction(R.id.nav_Logout, 0);
        assertTrue(session().getBoolean("logout", false));
        assertEquals(Address_Update_Service.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openedFromAPushMessageShowsPendingInventory() throws Exception {
        signIn("asha", "asha123");
        // commit writes the flag before the activity is built, so the activity sees it at start.
        session().edit().putBoolean("GPS_sharedPreference_ISFROM_NOTIFICATION", true).commit();
        MainNavigationActivity activity = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        assertScreen(activity, PendinInventory_Fragment.class, R.string.str_pending_inventory);
        // The flag is cleared once it has been used, so a later launch opens the default screen.
        assertFalse(session().getBoolean("GPS_sharedPreference_ISFROM_NOTIFICATION", true));
    }
}
