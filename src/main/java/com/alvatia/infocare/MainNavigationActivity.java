/*
 * Hosts the main screen: a toolbar, a navigation drawer and one fragment container whose contents
 * the drawer swaps. onCreate puts a fresh GPSLAB_SharedPreference in the static ConstantData slot
 * and starts the address-update and registration services. It then shows either the pending
 * inventory or the home fragment, depending on a notification flag that Splash_Activity writes.
 * Most drawer items replace the container with a new fragment and retitle the toolbar. Logout
 * instead sets the "logout" preference, stops the address service and hands over to LoginActivity.
 * Back presses close an open drawer before leaving the activity.
 */
package com.alvatia.infocare;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.alvatia.infocare.Fragment.IndentFragment;
import com.alvatia.infocare.Fragment.PendinInventory_Fragment;
import com.alvatia.infocare.Fragment.ViewInventory_Fragment;
import com.alvatia.infocare.HttpConnection.WebRequest;
import com.alvatia.infocare.NavigationFragment.Addconveyance_Fragment;
import com.alvatia.infocare.NavigationFragment.ChangePasswordFragment;
import com.alvatia.infocare.NavigationFragment.HomeFragment;
import com.alvatia.infocare.NavigationFragment.Viewconveyance_Fragment;
import com.alvatia.infocare.Service.RegistrationIntentService;
import com.alvatia.infocare.data.ConstantData;
import com.alvatia.infocare.data.GPSLAB_SharedPreference;

public class MainNavigationActivity extends AppCompatActivity implements WebRequest.WebRequestListener, NavigationView.OnNavigationItemSelectedListener {
    private FragmentManager fragmentManager;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_navigation);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.str_Attendance);
        setSupportActionBar(toolbar);
        // ConstantData.gps_sharedPreference is a static slot shared with other classes, so it is
        // rebuilt here with this activity as its context before anything below reads it.
        ConstantData.gps_sharedPreference = new GPSLAB_SharedPreference(MainNavigationActivity.this);

        // If starting the service throws, the error is only logged and the screen still builds.
        try {
            Intent intent = new Intent(MainNavigationActivity.this, Address_Update_Service.class);
            startService(intent);
        } catch (Exception e) {
            Log.e("Address_Update_Service Exception", e.toString());
        }

        // Installs a VM policy built with no checks enabled, replacing whatever VM policy the
        // process had.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        fragmentManager = getSupportFragmentManager();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            // slideOffset is 0 only when the drawer is fully closed, so the keyboard is hidden as
            // soon as the drawer starts to move and while it is open.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (slideOffset != 0) {
                    ConstantData.hideSoftKeyboard(MainNavigationActivity.this);
                }
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };
        drawer.setDrawerListener(toggle);
        // Matches the hamburger icon to the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(0);

        // The flag is true when Splash_Activity saw an "extra" string in its launch intent. Both
        // branches write it back to false, so a later launch without a notification opens the home
        // fragment.
        if (ConstantData.gps_sharedPreference.getBoolean("GPS_sharedPreference_ISFROM_NOTIFICATION")) {
            toolbar.setTitle(R.string.str_pending_inventory);
            ConstantData.gps_sharedPreference.putBoolean("GPS_sharedPreference_ISFROM_NOTIFICATION", false);

            PendinInventory_Fragment pendinInventory = new PendinInventory_Fragment();
            // replace() without addToBackStack: the container holds one fragment at a time and
            // Back never returns to the previous fragment.
            fragmentManager.beginTransaction().replace(R.id.container_mainNavigation, pendinInventory).commit();
        } else {
            ConstantData.gps_sharedPreference.putBoolean("GPS_sharedPreference_ISFROM_NOTIFICATION", false);
            HomeFragment homeFragment = new HomeFragment();
            fragmentManager.beginTransaction().replace(R.id.container_mainNavigation, homeFragment).commit();
        }

        Intent regintent = new Intent(this, RegistrationIntentService.class);
        startService(regintent);

        // getToken() returns null if no token has been generated yet; the "" + concatenation logs
        // that as the text "null".
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e("refreshedToken", "" + refreshedToken);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer takes the back press; only when it is closed does the default handling
        // finish the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Hides the keyboard before any switch, so an input field in the outgoing fragment doesn't
        // leave it on screen.
        ConstantData.hideSoftKeyboard(this);
        // Each branch sets the toolbar title and swaps in a new fragment instance. An id that
        // matches no branch changes nothing except closing the drawer below.
        if (id == R.id.nav_Home) {
            toolbar.setTitle(R.string.str_Attendance);
            HomeFragment homeFragment = new HomeFragment();
            fragmentManager.beginTransaction().replace(R.id.container_mainNavigation, homeFragment).commit();

        } else if (id == R.id.nav_AddConveyance) {
            toolbar.setTitle(R.string.str_AddConveyance);
            Addconveyance_Fragment addconveyanceFragment = new Addconveyance_Fragment();
            fragmentManager.beginTransaction().replace(R.id.container_mainNavigation, addconveyanceFragment).commit();
        } else if (id == R.id.nav_ViewConveyance) {
            toolbar.setTitle(R.string.str_ViewConveyance);
            Viewconveyance_Fragment viewconveyanceFragment = new Viewconveyance_Fragment();
            fragmentManager.beginTransaction().replace(R.id.container_mainNavigation, viewconveyanceFragment).commit();
        } else if (id == R.id.nav_ChangePassword) {
            toolbar.setTitle(R.string.str_ChangePassword);
            ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
            fragmentManager.beginTransaction().replace(R.id.container_mainNavigation, changePasswordFragment).commit();
        } else if (id == R.id.nav_Logout) {
            ConstantData.gps_sharedPreference = new GPSLAB_SharedPreference(MainNavigationActivity.this);
            // Splash_Activity checks this "logout" flag first and routes to LoginActivity while it
            // is true.
            ConstantData.gps_sharedPreference.putBoolean("logout", true);

            try {
                Intent intent = new Intent(MainNavigationActivity.this, Address_Update_Service.class);
                // Stops the service started in onCreate, so it does not keep running after logout;
                // a failure is only logged.
                stopService(intent);
            } catch (Exception e) {
                Log.e("Address_Update_Service Exception", e.toString());
            }
            Intent intent = new Intent(MainNavigationActivity.this, LoginActivity.class);
            startActivity(intent);
            // Finishing removes this screen, so Back from the login screen does not return to it.
            finish();
        } else if (id == R.id.nav_Settings) {
            toolbar.setTitle(R.string.str_Setting);
            MainFragment mainFragment = new MainFragment();
            fragmentManager.beginTransaction().replace(R.id.container_mainNavigation, mainFragment).commit();
        } else if (id == R.id.nav_pending_inventory) {
            toolbar.setTitle(R.string.str_pending_inventory);
            PendinInventory_Fragment pendinInventoryFragment = new PendinInventory_Fragment();
            fragmentManager.beginTransaction().replace(R.id.container_mainNavigation, pendinInventoryFragment).commit();
        } else if (id == R.id.nav_indent) {
            toolbar.setTitle(R.string.str_indent);
            IndentFragment indentFragment = new IndentFragment();
            fragmentManager.beginTransaction().replace(R.id.container_mainNavigation, indentFragment).commit();
        } else if (id == R.id.nav_inventory) {
            toolbar.setTitle(R.string.str_view_inventory);
            ViewInventory_Fragment viewInventoryFragment = new ViewInventory_Fragment();
            fragmentManager.beginTransaction().replace(R.id.container_mainNavigation, viewInventoryFragment).commit();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as the selected one in the drawer.
        return true;
    }

    @Override
    public void onRequestCompleted(String response) {
        // Any completed request closes this activity; the response text is not read.
        finish();
    }

    @Override
    public void onRequestError(String error) {
    }

}
