/*
 * Shows the active user's email and a two-column grid of shortcut tiles while no device data is
 * stored, and moves to the login screen once device data appears. onCreate takes the user whose id
 * is saved under ACTIVE_USER_ID and builds the tiles and header from it, stopping early if there
 * is no such user. Each onResume checks the stored DEVICE_INFO and registers a preference listener
 * that repeats the check whenever that key changes. It also enqueues a one-time
 * GetDeviceInfoWorker, and the listener is removed again on pause.
 */
package com.lanvitro.remote.activities.users;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.AppSettingsActivity;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.activities.HelpActivity;
import com.lanvitro.remote.activities.LoginActivity;
import com.lanvitro.remote.activities.devices.DeviceSetupActivity;
import com.lanvitro.remote.adapters.UserEmptyDashboardItemAdapter;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.heating.HeatingDeviceInfo;
import com.lanvitro.remote.classes.immersion.ImmersionDeviceInfo;
import com.lanvitro.remote.classes.users.Installer;
import com.lanvitro.remote.classes.users.User;
import com.lanvitro.remote.classes.users.UserEmptyDashboardItem;
import com.lanvitro.remote.classes.users.Users;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.SpacesItemDecoration;
import com.lanvitro.remote.utils.Utils;
import com.lanvitro.remote.workers.GetDeviceInfoWorker;

import java.util.ArrayList;

public class UserEmptyDashboardActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = UserEmptyDashboardActivity.class.getSimpleName();

    /**
     * Filled once by setupTiles after the adapter already holds this list, so notifyDataSetChanged
     * follows the additions.
     */
    private final ArrayList<UserEmptyDashboardItem> dashboardItems = new ArrayList<>();
    private Context context;
    private SharedPreferences prefs;
    /**
     * Stays null when onCreate returns early for a missing user, which toggleTheme checks for.
     */
    private ImageView imgDashboard;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_empty_dashboard);
        context = this;
        // load preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // setup action bar
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayShowTitleEnabled(false);
        // setup user
        Users users = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.USERS", Users.class);
        user = users.getUser(prefs.getInt("com.lanvitro.remote.ACTIVE_USER_ID", 0));
        // With no active user, the tiles and the email header are never built, yet onResume still
        // runs its device check and worker request.
        if (user == null) return;
        // setup
        setupTiles();
        setupNotificationBar();
    }

    private void setupTiles() {
        // setup view
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // Two columns: the four fixed tiles fill two rows, and an active installer adds a fifth
        // tile in a third row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        UserEmptyDashboardItemAdapter mAdapter = new UserEmptyDashboardItemAdapter(dashboardItems);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getInteger(R.integer.dashboard_grid_spacing)));
        // setup tile 1
        UserEmptyDashboardItem tile1 = new UserEmptyDashboardItem();
        tile1.setHeading(getString(R.string.device_setup_tile_1));
        tile1.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_add));
        tile1.setBackgroundColor(ContextCompat.getColor(context, R.color.colorEmptyDashboardTile1));
        // Tiles 1 and 3 carry an Intent for an activity, while tiles 2, 4 and 5 carry a URL
        // instead; tiles 2 and 4 use the same website string. What a tap does with either is left
        // to UserEmptyDashboardItemAdapter.
        tile1.setIntent(new Intent(this, DeviceSetupActivity.class));
        dashboardItems.add(tile1);
        // setup tile 2
        UserEmptyDashboardItem tile2 = new UserEmptyDashboardItem();
        tile2.setHeading(getString(R.string.device_setup_tile_2));
        tile2.setSubHeading(getString(R.string.menu_help));
        tile2.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_youtube));
        tile2.setBackgroundColor(ContextCompat.getColor(context, R.color.colorEmptyDashboardTile2));
        tile2.setUrl(getString(R.string.url_website));
        dashboardItems.add(tile2);
        // setup tile 3
        UserEmptyDashboardItem tile3 = new UserEmptyDashboardItem();
        tile3.setHeading(getString(R.string.device_setup_tile_3));
        tile3.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_help));
        tile3.setBackgroundColor(ContextCompat.getColor(context, R.color.colorEmptyDashboardTile3));
        tile3.setIntent(new Intent(this, HelpActivity.class));
        dashboardItems.add(tile3);
        // setup tile 4
        UserEmptyDashboardItem tile4 = new UserEmptyDashboardItem();
        tile4.setHeading(getString(R.string.device_setup_tile_4));
        tile4.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_web));
        tile4.setBackgroundColor(ContextCompat.getColor(context, R.color.colorEmptyDashboardTile4));
        tile4.setUrl(getString(R.string.url_website));
        dashboardItems.add(tile4);
        // installer
        Installer installer = user.getInstaller();
        // The installer tile is added only for an active installer and links to that installer's
        // own URL.
        if (installer.isActive()) {
            UserEmptyDashboardItem tile5 = new UserEmptyDashboardItem();
            tile5.setHeading(getString(R.string.installer));
            tile5.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_installer));
            tile5.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBoostOffStart));
            tile5.setUrl(installer.getUrl());
            dashboardItems.add(tile5);
        }
        // update data set
        mAdapter.notifyDataSetChanged();
    }

    private void setupNotificationBar() {
        imgDashboard = findViewById(R.id.img_dashboard);
        TextView txtDashboardTitle = findViewById(R.id.active_email);
        txtDashboardTitle.setText(user.getEmail());
    }

    private void checkAttachedDevices() {
        // check attached devices
        DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
        // Stored heating or immersion info of either kind counts as an attached device. The login
        // screen opens and finishAffinity finishes this activity and those below it in the task,
        // so back cannot return here.
        if (deviceInfo != null) {
            HeatingDeviceInfo heatingDeviceInfo = deviceInfo.getHeatingDeviceInfo();
            ImmersionDeviceInfo immersionDeviceInfo = deviceInfo.getImmersionDeviceInfo();
            // check for device data
            if (heatingDeviceInfo != null || immersionDeviceInfo != null) {
                // open login screen
                startActivity(new Intent(this, LoginActivity.class));
                finishAffinity();
            }
        }
    }

    private void toggleTheme() {
        if (imgDashboard == null) return;
        // detect theme
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            imgDashboard.setColorFilter(ContextCompat.getColor(this, R.color.colorBlackTranslucent));
        } else {
            imgDashboard.clearColorFilter();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        // Tints only the first menu item's icon white.
        menu.getItem(0).getIcon().setTint(ContextCompat.getColor(this, R.color.colorWhite));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu selection opens app settings, since the item id is not checked.
        startActivity(new Intent(this, AppSettingsActivity.class));
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the DEVICE_INFO key triggers a recheck; other preference writes are ignored.
        if (key.equals("com.lanvitro.remote.DEVICE_INFO")) {
            checkAttachedDevices();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // log screen
        ((App) getApplication()).logScreen("dashboard_empty", TAG);
        Utils.log(this, Log.DEBUG, TAG, "3013");
        // check attached devices
        checkAttachedDevices();
        // preference listener
        prefs.registerOnSharedPreferenceChangeListener(this);
        // update device info using one time work manager
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(GetDeviceInfoWorker.class).build();
        // A new one-time request is queued on each resume, so returning to the screen asks for
        // device info again. The listener registered just before it is removed in onPause, so it
        // reacts only while the screen is in the foreground.
        WorkManager.getInstance(context).enqueue(oneTimeWorkRequest);
        // check for dark theme
        toggleTheme();
    }

    @Override
    protected void onPause() {
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Repeats the onPause step; removing a listener that is not registered has no effect.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

}
