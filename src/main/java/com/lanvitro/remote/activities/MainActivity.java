/*
 * Builds and drives the main dashboard screen: a two-column grid of device tiles (heating zones,
 * immersion tank, ESRI tank, installer link) and a list of notification banners above it. Both are
 * rebuilt from the cached Status, DeviceInfo, Schedule and Users objects read through
 * SharedPreferenceHelper, and refreshed whenever background workers or status broadcasts report
 * new data. Fetches run as one-shot WorkManager jobs whose results update the shared apiFailed and
 * apiFailedCount fields, then call updateTiles and updateNotificationBar. Tapping a tile can open
 * a "peek" fragment over a blurred backdrop, tracked by peekType, which also reroutes grid touches
 * into that fragment until closePeek runs.
 */
package com.lanvitro.remote.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.heating.HeatingActivity;
import com.lanvitro.remote.activities.immersion.ImmersionActivity;
import com.lanvitro.remote.activities.onboarding.OnboardingFeaturesActivity;
import com.lanvitro.remote.activities.users.UserEmptyDashboardActivity;
import com.lanvitro.remote.adapters.DashboardItemAdapter;
import com.lanvitro.remote.adapters.NotifyItemAdapter;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.Mode;
import com.lanvitro.remote.classes.NotifyItem;
import com.lanvitro.remote.classes.Schedule;
import com.lanvitro.remote.classes.ScheduleData;
import com.lanvitro.remote.classes.ServiceError;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.dashboard.DashboardItem;
import com.lanvitro.remote.classes.esri.ESRIDeviceInfo;
import com.lanvitro.remote.classes.esri.ESRIStatus;
import com.lanvitro.remote.classes.heating.HeatingDeviceInfo;
import com.lanvitro.remote.classes.heating.HeatingSchedule;
import com.lanvitro.remote.classes.heating.HeatingStatus;
import com.lanvitro.remote.classes.immersion.ImmersionStatus;
import com.lanvitro.remote.classes.onboarding.OnboardingScenario;
import com.lanvitro.remote.classes.users.User;
import com.lanvitro.remote.classes.users.Users;
import com.lanvitro.remote.fragments.dashboard.DashboardBoostFragment;
import com.lanvitro.remote.fragments.dashboard.DashboardTankFragment;
import com.lanvitro.remote.retrofit.NetworkConnectionInterceptor;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.SpacesItemDecoration;
import com.lanvitro.remote.utils.Utils;
import com.lanvitro.remote.views.schedule.ScheduleDashboardView;
import com.lanvitro.remote.views.tank.TankIconView;
import com.lanvitro.remote.workers.GetDeviceInfoWorker;
import com.lanvitro.remote.workers.GetScheduleWorker;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    /**
     * Loaded only by setupPeek, so both stay null until the first peek opens; closePeek can run
     * before then only because it checks blurView for null first.
     */
    private Animation animationFadeIn, animationFadeOut;

    /**
     * Wraps dashboardItems by reference, so every insert, set or remove on that list must be
     * followed by the matching notify call on this adapter.
     */
    private DashboardItemAdapter dashboardItemAdapter;
    /**
     * Wraps notifyItems by reference; updateNotificationBar clears and refills that same list,
     * then calls notifyDataSetChanged.
     */
    private NotifyItemAdapter notifyItemAdapter;
    /**
     * Stays null until openPeek first calls setupPeek.
     */
    private BlurView blurView;

    private TextView title;

    private TextView activeEmail;

    private SharedPreferences prefs;

    private App app;

    private ImageView imgDashboard;

    /**
     * True after the most recent fetch or status broadcast failed with a code other than 200 or
     * 401; a 200 resets it, while a 401 leaves it unchanged.
     */
    private boolean apiFailed;

    private Context context;

    /**
     * Cleared in onPause, so the onResume that follows onCreate skips getApiData and every later
     * resume triggers a fresh fetch.
     */
    private boolean firstResume = true;

    /**
     * Counts failed fetches and status broadcasts; updateNotificationBar resets it to 0 only when
     * online with apiFailed false, and shows the network-error banner once it exceeds 3.
     */
    private int apiFailedCount = 0;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * registerForActivityResult requires. The request is marked as done whatever the answer, so
     * setupPushNotifications never asks again; on a grant it runs again and now takes the granted
     * branch to create the channels.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    setupPushNotifications();
                }
                markPushNotificationPermissionsAsRequested();
            });

    /**
     * Time in milliseconds of the last back press that showed the exit toast; 0 until the first
     * press.
     */
    private long backPressed;

    /**
     * Window in milliseconds within which a second back press exits.
     */
    private static final int BACK_PRESSED_TIME_TIMEOUT = 5000;

    /**
     * 15 minutes plus 1 minute, i.e. 960000 ms; a heating status still awaiting an update after
     * this long since updatedAt marks its tiles as loading.
     */
    private static final int STATUS_TIMEOUT = 15 * 60 * 1000 + 60 * 1000;

    /**
     * Rebuilt from scratch on every updateNotificationBar call; the order of entries is the order
     * the banners appear.
     */
    private final ArrayList<NotifyItem> notifyItems = new ArrayList<>();

    /**
     * Replaced with the cached Status's list on each online notification update;
     * NotifyItem.serviceErrorIndex and showServiceErrorAlert index into this list, so they must
     * refer to the same update.
     */
    private ArrayList<ServiceError> serviceErrors = new ArrayList<>();

    /**
     * Prevents the high-level error alert from popping up on every refresh: alerts show only while
     * this is false, it becomes true after an update that found any high-level error, and it
     * resets once an update finds none.
     */
    private boolean isNotifiedOfHighLevelServiceError = false;

    /**
     * Tile models in display order; updateTiles builds it once when empty and afterwards refreshes
     * each entry at its index.
     */
    private final ArrayList<DashboardItem> dashboardItems = new ArrayList<>();

    /**
     * Non-null while a peek fragment is shown; its name() is the fragment tag used to find that
     * fragment again.
     */
    private DashboardItem.Type peekType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupTiles and setupNotificationBar must run before their update counterparts, because
        // the updates use the adapters and views those calls create.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        app = (App) getApplication();

        context = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        setupTiles();
        updateTiles();
        setupNotificationBar();
        updateNotificationBar();
        setupPushNotifications();

        // An incoming "url" extra, for example from a tapped push notification, is opened straight
        // away through Utils.openIntent.
        if (getIntent().hasExtra("url")) {
            Utils.openIntent(context, getIntent().getStringExtra("url"), null);
        }
    }

    /**
     * On Android 13 and above, notification channels are created only once POST_NOTIFICATIONS is
     * granted. Without the grant, the permission is requested only if the "requested" preference
     * key is absent, so a refusal is asked about once. Older versions need no runtime grant and
     * create the channels directly.
     */
    private void setupPushNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                app.createPushNotificationChannels();
            } else {
                if (!prefs.contains("com.lanvitro.remote.PUSH_NOTIFICATION_PERMISSION_REQUESTED")) {
                    requestPermissionLauncher.launch(
                            Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        } else {
            app.createPushNotificationChannels();
        }
    }

    /**
     * Shows an explanation dialog on Android 13 and above whose "allow" button relaunches the
     * permission request; "not now" only closes the dialog, and the final false argument is passed
     * through to Utils.showAlert.
     */
    private void showPushNotificationPermissionsRationale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            DialogInterface.OnClickListener positiveListener =
                (dialog, which) -> requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            Utils.showAlert(context, getString(R.string.push_notification_permissions_title),
                    getString(R.string.push_notification_permissions_desc), getString(R.string.btn_allow),
                    positiveListener, getString(R.string.btn_not_now), null, false);
        }
    }

    /**
     * Only the presence of the key is checked in setupPushNotifications, so the stored true value
     * itself is never read.
     */
    private void markPushNotificationPermissionsAsRequested() {
        prefs.edit().putBoolean("com.lanvitro.remote.PUSH_NOTIFICATION_PERMISSION_REQUESTED", true).apply();
    }

    /**
     * Sets up the tile grid over dashboardItems and, while a peek is open, hijacks its touch
     * stream.
     */
    private void setupTiles() {
        RecyclerView tilesRecyclerView = findViewById(R.id.tiles_recycler_view);
        tilesRecyclerView.setHasFixedSize(true);
        // With no item animator, notifyItemChanged redraws a tile in place without RecyclerView's
        // default change fade.
        tilesRecyclerView.setItemAnimator(null);

        // Two columns, so tiles fill row by row in the order they were added to dashboardItems.
        GridLayoutManager tilesLayoutManager = new GridLayoutManager(this, 2);
        dashboardItemAdapter = new DashboardItemAdapter(dashboardItems, false);

        tilesRecyclerView.setLayoutManager(tilesLayoutManager);
        tilesRecyclerView.setAdapter(dashboardItemAdapter);
        tilesRecyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getInteger(R.integer.dashboard_grid_spacing)));
        // While a peek is open, every touch on the grid is forwarded to the peek fragment found by
        // its tag and consumed by returning true, so the grid neither scrolls nor registers
        // clicks. With no peek, returning false leaves normal handling in place.
        tilesRecyclerView.setOnTouchListener((v, event) -> {
            if (peekType != null) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(peekType.name());
                if (fragment != null) {
                    // Only the immersion peek uses DashboardTankFragment; every other peek type
                    // openPeek can set is a heating zone shown with DashboardBoostFragment.
                    if (peekType == DashboardItem.Type.immersion) {
                        ((DashboardTankFragment) fragment).receiveEvent(event);
                    } else {
                        ((DashboardBoostFragment) fragment).receiveEvent(event);
                    }
                }
                return true;
            }
            return false;
        });
    }

    /**
     * On the first call the tiles are built in a fixed order, heating zones 1 to 3, immersion,
     * ESRI, then installer, each helper adding a new tile with index -1. On later calls each
     * existing tile is refreshed in place by passing its index, and the heating and immersion
     * helpers may remove it instead.
     */
    public void updateTiles() {
        if (dashboardItems.isEmpty()) {
            Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
            DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
            Users users = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.USERS", Users.class);
            if (users == null) {
                return;
            }
            // The active user id defaults to 0 when it has never been stored.
            User user = users.getUser(prefs.getInt("com.lanvitro.remote.ACTIVE_USER_ID", 0));
            // Non-short-circuit OR, so all three nulls are tested; if any cached object is missing
            // nothing is built and the list stays empty, letting the next call try the first-build
            // path again.
            if ((status == null) | (deviceInfo == null) | (user == null)) {
                return;
            }
            if (status.getHeatingStatus() != null) {
                // One call per possible zone; setupHeating itself skips zones that are inactive or
                // lack a usable subscription, so fewer than three heating tiles may appear.
                for (int i = 1; i <= 3; i++) {
                    setupHeating(-1, i);
                }
            }
            if (status.getImmersionStatus() != null) {
                setupImmersion(-1);
            }
            if (status.getEsriStatus() != null) {
                setupEsri(-1);
            }
            // The installer tile is only ever created here, when the active user's installer is
            // active.
            if (user.getInstaller().isActive()) {
                setupInstaller(-1);
            }
        } else {
            // Dispatches on the tile type so each helper can reuse the existing item and its view
            // at position i.
            for (int i = 0; i < dashboardItems.size(); i++) {
                DashboardItem item = dashboardItems.get(i);
                if (item != null) {
                    DashboardItem.Type type = item.getType();
                    if (type == DashboardItem.Type.heatingZone1) {
                        setupHeating(i, 1);
                    } else if (type == DashboardItem.Type.heatingZone2) {
                        setupHeating(i, 2);
                    } else if (type == DashboardItem.Type.heatingZone3) {
                        setupHeating(i, 3);
                    } else if (type == DashboardItem.Type.immersion) {
                        setupImmersion(i);
                    } else if (type == DashboardItem.Type.esri) {
                        setupEsri(i);
                    } else if (type == DashboardItem.Type.installer) {
                        setupInstaller(i);
                    }
                }
            }
        }
    }

    /**
     * index -1 means create and append a new tile; any other index means refresh or remove the
     * tile at that position. The tile is dropped when the heating subscription is missing, expired
     * or disabled, or the zone is not active. Its state, boost or hold countdown, boiler flag and
     * loading flag all come from the cached status of zone zoneId.
     */
    private void setupHeating(int index, int zoneId) {
        Status status = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.STATUS", Status.class);
        DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
        // Both cached objects must exist; the negated non-short-circuit AND returns early if
        // either is null.
        if (!((status != null) & (deviceInfo != null))) {
            return;
        }
        HeatingStatus heatingStatus = status.getHeatingStatus();
        // Zones are looked up by their number 1 to 3 as the key, not by list position.
        HeatingStatus.Zone zoneStatus = heatingStatus != null ? heatingStatus.getZones().get(zoneId) : null;
        HeatingDeviceInfo heatingDeviceInfo = deviceInfo.getHeatingDeviceInfo();
        boolean isZoneActive = zoneStatus != null && zoneStatus.isActive();
        // Every later access to heatingDeviceInfo and zoneStatus in this method relies on this
        // guard having proved both non-null.
        if (!((heatingDeviceInfo != null &&
                heatingDeviceInfo.getSubscriptionStatus() != HeatingDeviceInfo.SubscriptionStatus.expired &&
                heatingDeviceInfo.getSubscriptionStatus() != HeatingDeviceInfo.SubscriptionStatus.disabled) &
                isZoneActive)) {
            // For a new tile there is nothing to remove, so the zone is simply not added.
            if (index != -1) {
                dashboardItems.remove(index);
                dashboardItemAdapter.notifyItemRemoved(index);
            }
            return;
        }

        DashboardItem.Type type = null;
        if (zoneId == 1) {
            type = DashboardItem.Type.heatingZone1;
        } else if (zoneId == 2) {
            type = DashboardItem.Type.heatingZone2;
        } else if (zoneId == 3) {
            type = DashboardItem.Type.heatingZone3;
        }

        DashboardItem item;
        ScheduleDashboardView scheduleDashboardView;
        // Refreshing reuses the tile's existing ScheduleDashboardView so its drawn state carries
        // over; only new tiles get a fresh view.
        if (index != -1) {
            item = dashboardItems.get(index);
            scheduleDashboardView = (ScheduleDashboardView) item.getView();
        } else {
            item = new DashboardItem();
            item.setType(type);
            scheduleDashboardView = new ScheduleDashboardView(this);
        }

        Intent intent;
        // Until the heating onboarding flag is set to false, tapping the tile opens the onboarding
        // flow for heating instead of HeatingActivity; both intents carry the zone number.
        if (!prefs.getBoolean("com.lanvitro.remote.SHOW_ONBOARDING_DEVICE_HEATING", true)) {
            intent = new Intent(this, HeatingActivity.class);
        } else {
            intent = new Intent(this, OnboardingFeaturesActivity.class);
            intent.putExtra("onboardingScenario", OnboardingScenario.initHeating.name());
        }
        intent.putExtra("zoneId", zoneId);
        item.setIntent(intent);

        // The device info zone supplies the name and battery level; when it is missing the tile
        // keeps its previous heading and battery level.
        HeatingDeviceInfo.Zone zone = heatingDeviceInfo.getZones().get(zoneId);
        if (zone != null) {
            item.setHeading(zone.getName());
        }
        // Only zone 3's tile gets a subheading, and only when an immersion device also exists: the
        // device type if known, otherwise the generic heating label, and an empty string
        // otherwise.
        if (zoneId == 3) {
            if (status.getImmersionStatus() != null) {
                if (heatingDeviceInfo.getType() != null) {
                    item.setSubHeading(heatingDeviceInfo.getType());
                } else {
                    item.setSubHeading(getString(R.string.device_heating));
                }
            } else {
                item.setSubHeading("");
            }
        }

        // A temperature of 0 or below is treated as no reading, leaving the info line empty and
        // forcing the boiler indicator off further down.
        int temperature = zoneStatus.getTemperature();
        if (temperature > 0) {
            item.setInfo(getString(R.string.degree_value, temperature));
        } else {
            item.setInfo(null);
        }

        if (zone != null) {
            item.setBatteryLevel(zone.getBatteryLevel());
        }

        // One timestamp is used for all three countdowns and the loading check, so they agree with
        // each other.
        Date currentTime = new Date();
        int boostMinutes = 0;
        Date boostEndTime = zoneStatus.getBoostEndTime();
        if (boostEndTime != null) {
            if (boostEndTime.getTime() > currentTime.getTime()) {
                // toMinutes truncates: a boost ending in 90 seconds gives 1 minute, and one ending
                // in 30 seconds gives 0, so it is not shown.
                boostMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(boostEndTime.getTime() - currentTime.getTime());
            }
        }

        int holdMinutes = 0;
        Date holdEndTime = zoneStatus.getHoldEndTime();
        if (holdEndTime != null) {
            if (holdEndTime.getTime() > currentTime.getTime()) {
                holdMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(holdEndTime.getTime() - currentTime.getTime());
                // A hold still running with under a minute left is rounded up to 1, so a live hold
                // always reaches the view as at least -1.
                if (holdMinutes == 0) {
                    holdMinutes = 1;
                }
            }
        }

        int scheduleMinutes = 0;
        Date scheduleEndTime = zoneStatus.getScheduleEndTime();
        if (scheduleEndTime != null) {
            if (scheduleEndTime.getTime() > currentTime.getTime()) {
                scheduleMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(scheduleEndTime.getTime() - currentTime.getTime());
            }
        }

        // Today's slots from the cached heating schedule for this zone are drawn on the tile, with
        // timers muted when the zone is in scheduleOff mode; without a cached schedule the view
        // keeps what it had.
        Schedule schedule = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.SCHEDULE", Schedule.class);
        if (schedule != null) {
            HeatingSchedule heatingSchedule = schedule.getHeatingSchedule();
            if (heatingSchedule != null && heatingSchedule.getSchedules() != null) {
                ScheduleData scheduleData = heatingSchedule.getSchedules().get(zoneId);
                if (scheduleData != null) {
                    scheduleDashboardView.setInfo(scheduleData.getScheduleDayArray(Utils.getCurrentDayIndex(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))));
                    scheduleDashboardView.setMuteTimers(zoneStatus.getMode() == Mode.scheduleOff);
                }
            }
        }

        // Precedence, highest first: boost on, hold off, holiday off, alwaysOn, active schedule
        // that is not scheduleOff is on, otherwise off. For example a zone on boost during a
        // holiday still shows on.
        DashboardItem.State state;
        if (zoneStatus.isBoostActive()) {
            state = DashboardItem.State.on;
        } else if (zoneStatus.isHoldActive()) {
            state = DashboardItem.State.off;
        } else if (heatingStatus.getHolidayEndDate() != null) {
            state = DashboardItem.State.off;
        } else if (zoneStatus.getMode() == Mode.alwaysOn) {
            state = DashboardItem.State.alwaysOn;
        } else if (zoneStatus.isScheduleActive() && zoneStatus.getMode() != Mode.scheduleOff) {
            state = DashboardItem.State.on;
        } else {
            state = DashboardItem.State.off;
        }

        // A hold is shown as negative minutes
        if (holdMinutes > 0) {
            scheduleDashboardView.setBoostMinutes(-holdMinutes);
        } else {
            if (boostMinutes > 0) {
                scheduleDashboardView.setBoostMinutes(boostMinutes);
            } else if (scheduleMinutes > 0) {
                scheduleDashboardView.setBoostMinutes(0);
            } else {
                scheduleDashboardView.setBoostMinutes(0);
            }
        }

        // The boiler indicator lights only for a valid reading in an on or alwaysOn state that is
        // below the thermostat target; for example 19 against a target of 21 gives true, and 21
        // against 21 gives false.
        if ((temperature > 0) && (state == DashboardItem.State.on || state == DashboardItem.State.alwaysOn)) {
            item.setBoilerOn(temperature < zoneStatus.getThermostat());
        } else {
            item.setBoilerOn(false);
        }

        item.setView(scheduleDashboardView);
        // The previous new state becomes the initial state before the fresh one is stored, so each
        // refresh records the transition from the last state to the current one.
        item.setStateInit(item.getStateNew());
        item.setStateNew(state);
        item.setScheduleOff(zoneStatus.getMode() == Mode.scheduleOff);
        // The abbreviated scheduleOff label is drawn on the tile only when the zone is in
        // scheduleOff mode and the resolved state is off.
        item.setCanvasText(zoneStatus.getMode() == Mode.scheduleOff && state == DashboardItem.State.off ? context.getString(R.string.mode_schedule_off_abv) : null);

        // New tiles are appended, so their position equals the list size minus one at notify time.
        if (index == -1) {
            dashboardItems.add(item);
            dashboardItemAdapter.notifyItemInserted(dashboardItems.size() - 1);
        } else {
            dashboardItems.set(index, item);
            dashboardItemAdapter.notifyItemChanged(index);
        }

        // The loading flag turns on only when the heating status is still awaiting an update and
        // at least STATUS_TIMEOUT, 960000 ms, has passed since updatedAt; the log entry fires only
        // on an actual change of the flag.
        if (heatingStatus.isAwaitingStatus() && ((currentTime.getTime() - heatingStatus.getUpdatedAt().getTime() >= STATUS_TIMEOUT))) {
            if (!item.isLoading()) {
                item.setLoading(true);
                Utils.log(context, Log.DEBUG, TAG, "1106/" + type);
            }
        } else if (item.isLoading()) {
            item.setLoading(false);
            Utils.log(context, Log.DEBUG, TAG, "1107/" + type);
        }
    }

    /**
     * Same index convention as setupHeating: -1 appends a new tile, any other value refreshes or,
     * when the immersion device info has gone, removes the tile at that index. Fill and wanted
     * levels arrive as percentages and reach the tank view as fractions.
     */
    private void setupImmersion(int index) {
        Status status = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.STATUS", Status.class);
        DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
        if (status == null || deviceInfo == null) {
            return;
        }
        if (!(deviceInfo.getImmersionDeviceInfo() != null)) {
            if (index != -1) {
                dashboardItems.remove(index);
                dashboardItemAdapter.notifyItemRemoved(index);
            }
            return;
        }

        DashboardItem.Type type = DashboardItem.Type.immersion;

        DashboardItem item;
        TankIconView tankIconView;
        // A refreshed tile keeps its TankIconView and heading; only a new tile sets the heading
        // and builds a view.
        if (index != -1) {
            item = dashboardItems.get(index);
            tankIconView = (TankIconView) item.getView();
        } else {
            item = new DashboardItem();
            item.setType(type);
            item.setHeading(getString(R.string.zone_water));
            tankIconView = new TankIconView(this);
        }

        Intent intent;
        // Until the immersion onboarding flag is set to false, the tile opens the onboarding flow
        // for immersion instead of ImmersionActivity.
        if (!prefs.getBoolean("com.lanvitro.remote.SHOW_ONBOARDING_DEVICE_IMMERSION", true)) {
            intent = new Intent(this, ImmersionActivity.class);
        } else {
            intent = new Intent(this, OnboardingFeaturesActivity.class);
            intent.putExtra("onboardingScenario", OnboardingScenario.initImmersion.name());
        }
        item.setIntent(intent);

        ImmersionStatus immersionStatus = status.getImmersionStatus();

        // The "immersion" subheading appears only when heating zone 3 is active, so it sits next
        // to the zone 3 tile's own subheading; otherwise it is cleared.
        if (status.getHeatingStatus() != null) {
            HeatingStatus.Zone zone3Status = status.getHeatingStatus().getZones().get(3);
            boolean isZone3Active = zone3Status != null && zone3Status.isActive();
            if (isZone3Active) {
                item.setSubHeading(getString(R.string.device_immersion));
            } else {
                item.setSubHeading("");
            }
        } else {
            item.setSubHeading("");
        }

        DashboardItem.State state;
        // Without an immersion status the tile is still added or re-set, but its view, info and
        // states are left untouched.
        if (immersionStatus != null && tankIconView != null) {
            // Percent to fraction, for example a level of 65 becomes 0.65f.
            tankIconView.setTankFillPercentage(immersionStatus.getCurrentLevel() / 100.0f);
            // In alwaysOn mode without a boost the wanted level equals the current level, so no
            // target above the fill is drawn; otherwise the requested boost level is used.
            if (immersionStatus.getMode() == Mode.alwaysOn && immersionStatus.getBoostEndTime() == null) {
                tankIconView.setTankWantedPercentage(immersionStatus.getCurrentLevel() / 100.0f);
            } else {
                tankIconView.setTankWantedPercentage(immersionStatus.getBoostRequestedLevel() / 100.0f);
            }
            // Readings older than 8 hours are treated as unknown
            if (Math.abs(new Date().getTime() - immersionStatus.getUpdatedAt().getTime()) < 28800000L) {
                tankIconView.setTemperature(immersionStatus.getTemperature());
                item.setInfo(getString(R.string.tank_percent, (float) immersionStatus.getCurrentLevel()));
            } else {
                tankIconView.setTemperature(null);
                item.setInfo(getString(R.string.tank_percent_unknown));
            }
            item.setView(tankIconView);

            // Precedence, highest first: boost on, holiday off, alwaysOn, active schedule not in
            // scheduleOff is on, otherwise off. Unlike heating, any non-null boost end time counts
            // as on, with no check against the current time.
            if (immersionStatus.getBoostEndTime() != null) {
                state = DashboardItem.State.on;
            } else if (immersionStatus.getHolidayEndDate() != null) {
                state = DashboardItem.State.off;
            } else if (immersionStatus.getMode() == Mode.alwaysOn) {
                state = DashboardItem.State.alwaysOn;
            } else if (immersionStatus.isScheduleActive() && immersionStatus.getMode() != Mode.scheduleOff) {
                state = DashboardItem.State.on;
            } else {
                state = DashboardItem.State.off;
            }
            item.setStateInit(item.getStateNew());
            item.setStateNew(state);

            // Unlike heating, the loading flag follows isAwaitingStatus directly, with no timeout.
            if (immersionStatus.isAwaitingStatus()) {
                if (!item.isLoading()) {
                    item.setLoading(true);
                    Utils.log(context, Log.DEBUG, TAG, "1106/" + type);
                }
            } else if (item.isLoading()) {
                Utils.log(context, Log.DEBUG, TAG, "1107/" + type);
                item.setLoading(false);
            }
        }

        // Append or replace, then notify the adapter at the same position so the grid stays in
        // step with dashboardItems.
        if (index == -1) {
            dashboardItems.add(item);
            dashboardItemAdapter.notifyItemInserted(dashboardItems.size() - 1);
        } else {
            dashboardItems.set(index, item);
            dashboardItemAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Same index convention as the other helpers, but an ESRI tile is never removed here, even
     * when the ESRI status or device info is missing.
     */
    private void setupEsri(int index) {
        Status status = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.STATUS", Status.class);
        DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
        if (status == null || deviceInfo == null) {
            return;
        }

        DashboardItem.Type type = DashboardItem.Type.esri;

        DashboardItem item;
        TankIconView tankIconView;
        // The heading and subheading are set only when the tile is first created.
        if (index != -1) {
            item = dashboardItems.get(index);
            tankIconView = (TankIconView) item.getView();
        } else {
            item = new DashboardItem();
            item.setType(type);
            item.setHeading(getString(R.string.zone_water));
            item.setSubHeading(getString(R.string.device_esri_subheading));
            tankIconView = new TankIconView(this);
        }

        ESRIStatus esriStatus = status.getEsriStatus();
        ESRIDeviceInfo esriDeviceInfo = deviceInfo.getEsriDeviceInfo();

        // Battery level and report URL come from the device info, not the status.
        if (esriDeviceInfo != null) {
            item.setBatteryLevel(esriDeviceInfo.getBatteryLevel());
            item.setUrl(esriDeviceInfo.getReportUrl());
        }

        // Fill and wanted levels are set to the same value, so the tank view draws no separate
        // target level.
        if (esriStatus != null && tankIconView != null) {
            tankIconView.setTankFillPercentage(esriStatus.getCurrentLevel() / 100.0f);
            // Applies the same 8-hour freshness rule as the immersion tile: older readings clear
            // the temperature and show the unknown-level text.
            tankIconView.setTankWantedPercentage(esriStatus.getCurrentLevel() / 100.0f);
            item.setView(tankIconView);

            if (Math.abs(new Date().getTime() - esriStatus.getUpdatedAt().getTime()) < 28800000L) {
                tankIconView.setTemperature(esriStatus.getTemperature());
                item.setInfo(getString(R.string.tank_percent, (float) esriStatus.getCurrentLevel()));
            } else {
                tankIconView.setTemperature(null);
                item.setInfo(getString(R.string.tank_percent_unknown));
            }
            // Only the initial state is set, to off; the ESRI status never drives an on state
            // here.
            item.setStateInit(DashboardItem.State.off);
        }

        if (index == -1) {
            dashboardItems.add(item);
            dashboardItemAdapter.notifyItemInserted(dashboardItems.size() - 1);
        } else {
            dashboardItems.set(index, item);
            dashboardItemAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Adds or refreshes the installer link tile. Only the URL is updated on refresh; heading and
     * icon are set on creation.
     */
    private void setupInstaller(int index) {
        DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
        Users users = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.USERS", Users.class);
        if (users == null) {
            return;
        }
        User user = users.getUser(prefs.getInt("com.lanvitro.remote.ACTIVE_USER_ID", 0));
        // Non-short-circuit OR; either missing value skips the tile.
        if (deviceInfo == null | user == null) {
            return;
        }

        DashboardItem.Type type = DashboardItem.Type.installer;

        DashboardItem item;
        if (index != -1) {
            item = dashboardItems.get(index);
        } else {
            item = new DashboardItem();
            item.setType(type);
            item.setHeading(getString(R.string.installer));
            item.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_installer));
        }
        // Reads the active user's installer URL on every call, so a changed URL appears on the
        // next refresh.
        item.setUrl(user.getInstaller().getUrl());

        if (index == -1) {
            dashboardItems.add(item);
            dashboardItemAdapter.notifyItemInserted(dashboardItems.size() - 1);
        } else {
            dashboardItems.set(index, item);
            dashboardItemAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Binds the header views and the notification list; the header clicks only write debug logs.
     */
    private void setupNotificationBar() {
        imgDashboard = findViewById(R.id.img_dashboard);

        title = findViewById(R.id.title);
        activeEmail = findViewById(R.id.active_email);

        // One shared listener tells the two header views apart by view id.
        View.OnClickListener clickListener = (View v) -> {
            if (v.getId() == R.id.title) {
                Utils.log(context, Log.DEBUG, TAG, "1102/title");
            } else if (v.getId() == R.id.active_email) {
                Utils.log(context, Log.DEBUG, TAG, "1102/email");
            }
        };

        title.setOnClickListener(clickListener);
        activeEmail.setOnClickListener(clickListener);

        RecyclerView notifyRecyclerView = findViewById(R.id.notify_recycler_view);
        notifyRecyclerView.setHasFixedSize(true);

        LinearLayoutManager notifyLayoutManager = new LinearLayoutManager(this);
        // The adapter holds notifyItems itself, so updateNotificationBar can refill that list and
        // notify without building a new adapter.
        notifyItemAdapter = new NotifyItemAdapter(notifyItems);

        notifyRecyclerView.setLayoutManager(notifyLayoutManager);
        notifyRecyclerView.setAdapter(notifyItemAdapter);

        NetworkConnectionInterceptor networkConnectionInterceptor = new NetworkConnectionInterceptor(context);
        // If there is no network when the screen is created, a blocking alert is shown as well as
        // the no-network banner that updateNotificationBar adds.
        if (!networkConnectionInterceptor.isConnected()) {
            runOnUiThread(() -> Utils.showAlert(context, getString(R.string.notify_no_network), getString(R.string.alert_no_network_1), getString(R.string.btn_ok), null, null, null, true));
        }
    }

    /**
     * Rebuilds the banner list from scratch in a fixed order. Offline gives a single no-network
     * banner. Online gives: network error (after more than 3 failures), high-level non-ESRI
     * service errors, holiday, lower-level non-ESRI errors, then all ESRI errors. It also raises
     * alerts for high-level errors, at most once until they clear.
     */
    private void updateNotificationBar() {
        Users users = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.USERS", Users.class);
        if (users == null) {
            return;
        }

        User user = users.getUser(prefs.getInt("com.lanvitro.remote.ACTIVE_USER_ID", 0));
        if (user != null) {
            activeEmail.setText(user.getEmail());
        }

        // Cleared up front, so a return from a missing Users cache above leaves the old banners in
        // place, while every later path starts from an empty list.
        notifyItems.clear();

        NetworkConnectionInterceptor networkConnectionInterceptor = new NetworkConnectionInterceptor(this);
        // The whole service error and holiday section runs only when connected; offline, the
        // cached status is ignored.
        if (networkConnectionInterceptor.isConnected()) {
            if (apiFailed) {
                // For example, four failed fetches in a row bring apiFailedCount to 4, which is
                // the first count that shows the banner.
                if (apiFailedCount > 3) {
                    NotifyItem notifyItem = new NotifyItem();
                    notifyItem.setType(NotifyItem.Type.networkError);
                    notifyItem.setIconResId(R.drawable.ic_error);
                    notifyItem.setTitle(getString(R.string.notify_network_error));
                    notifyItems.add(notifyItem);
                    Utils.log(context, Log.DEBUG, TAG, "1110");
                }
            } else {
                // Any successful state while online resets the failure streak.
                apiFailedCount = 0;
            }

            Status status = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.STATUS", Status.class);
            if (status != null) {
                ImmersionStatus immersionStatus = status.getImmersionStatus();
                HeatingStatus heatingStatus = status.getHeatingStatus();
                // Replacing the field here keeps the indexes saved in the banners and used by
                // showServiceErrorAlert in line with this update's list.
                serviceErrors = status.getServiceErrors();
                int highLevelServiceErrorCount = 0;
                if (serviceErrors != null && serviceErrors.size() != 0) {
                    for (int i = 0; i < serviceErrors.size(); i++) {
                        ServiceError serviceError = serviceErrors.get(i);
                        if (serviceError.getLevel() == ServiceError.ErrorLevel.high) {
                            // ESRI errors are skipped in this pass and listed last, whatever their
                            // level, by the third loop below.
                            if (serviceError.getType() != ServiceError.Type.esri) {
                                NotifyItem notifyItem = new NotifyItem();
                                notifyItem.setType(NotifyItem.Type.serviceError);
                                notifyItem.setIconResId(R.drawable.ic_error);
                                notifyItem.setEmoji(serviceError.getEmoji());
                                notifyItem.setTitle(serviceError.getTitle());
                                notifyItem.setServiceErrorIndex(i);
                                notifyItems.add(notifyItem);
                                Utils.log(context, Log.DEBUG, TAG, "1111/" + serviceError.getLevel().name() + "/" + serviceError.getTitle());
                                highLevelServiceErrorCount++;
                                // Each high-level error triggers its own alert during an update,
                                // but only while the flag is still false; the flag is settled
                                // after all loops have run.
                                if (!isNotifiedOfHighLevelServiceError) {
                                    showServiceErrorAlert(i);
                                }
                            }
                        }
                    }
                }

                // When both devices are on holiday, the heating end date wins because it is read
                // second, and count becomes 2 for the plural text.
                String holidayEndDate = null;
                int count = 0;
                if (immersionStatus != null) {
                    if (immersionStatus.getHolidayEndDate() != null) {
                        holidayEndDate = immersionStatus.getHolidayEndDate();
                        count++;
                    }
                }
                if (heatingStatus != null) {
                    if (heatingStatus.getHolidayEndDate() != null) {
                        holidayEndDate = heatingStatus.getHolidayEndDate();
                        count++;
                    }
                }

                if (holidayEndDate != null) {
                    try {
                        Date currentDate = new Date();
                        // The end date is expected as yyyy-MM-dd; a parse failure is logged and
                        // the holiday banner is left out.
                        Date endDate = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).parse(holidayEndDate);
                        if (endDate != null) {
                            DialogInterface.OnClickListener editClickListener = (dialog, which) -> startActivity(new Intent(context, HolidayActivity.class));
                            // Whole days between now and the end date, truncated. If that is 365
                            // or more the year is appended, for example 400 days away gives "MMMM
                            // d, yyyy" instead of "MMMM d".
                            int daysTillEnd = (int) (Math.abs(endDate.getTime() - currentDate.getTime()) / (24L * 60 * 60 * 1000));
                            String notifyHolidayMessage = getString(R.string.holiday_on_desc_detailed,
                                    new SimpleDateFormat("MMMM d", Locale.getDefault()).format(endDate) + (daysTillEnd >= 365 ? (", " + new SimpleDateFormat("yyyy", Locale.getDefault()).format(endDate)) : ""),
                                    getResources().getQuantityString(R.plurals.holiday_device_count, count, count));
                            // Highlight the end date between "on" and "for"
                            SpannableString holidayMessageSpannable = new SpannableString(notifyHolidayMessage);
                            holidayMessageSpannable.setSpan(new StyleSpan(Typeface.BOLD), notifyHolidayMessage.indexOf("on") + 3, notifyHolidayMessage.indexOf("for"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holidayMessageSpannable.setSpan(new ForegroundColorSpan(getColor(R.color.colorAccent)), notifyHolidayMessage.indexOf("on") + 3, notifyHolidayMessage.indexOf("for"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            NotifyItem notifyItem = new NotifyItem();
                            notifyItem.setType(NotifyItem.Type.holiday);
                            notifyItem.setIconResId(R.drawable.ic_holiday_mode_white);
                            notifyItem.setTitle(getString(R.string.notify_holiday, new SimpleDateFormat("MMMM d", Locale.getDefault()).format(endDate)));
                            notifyItem.setMessage(holidayMessageSpannable);
                            notifyItem.setPositiveButtonText(getString(R.string.btn_ok));
                            notifyItem.setNegativeButtonText(getString(R.string.btn_edit));
                            // The "edit" button opens HolidayActivity; the OK button has no
                            // listener.
                            notifyItem.setNegativeButtonListener(editClickListener);
                            notifyItems.add(notifyItem);
                            Utils.log(context, Log.DEBUG, TAG, "1108");
                        }
                    } catch (ParseException e) {
                        Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                    }
                }
                // Second pass over the same errors: every level other than high, still skipping
                // ESRI, with medium errors shown with the white error icon and the rest with the
                // warning icon.
                if (serviceErrors != null && serviceErrors.size() != 0) {
                    for (int i = 0; i < serviceErrors.size(); i++) {
                        ServiceError serviceError = serviceErrors.get(i);
                        if (serviceError.getLevel() != ServiceError.ErrorLevel.high) {
                            if (serviceError.getType() != ServiceError.Type.esri) {
                                NotifyItem notifyItem = new NotifyItem();
                                notifyItem.setType(NotifyItem.Type.serviceError);
                                if (serviceError.getLevel() == ServiceError.ErrorLevel.medium) {
                                    notifyItem.setIconResId(R.drawable.ic_error_white);
                                } else {
                                    notifyItem.setIconResId(R.drawable.ic_warning);
                                }
                                notifyItem.setEmoji(serviceError.getEmoji());
                                notifyItem.setTitle(serviceError.getTitle());
                                notifyItem.setServiceErrorIndex(i);
                                notifyItems.add(notifyItem);
                                Utils.log(context, Log.DEBUG, TAG, "1111/" + serviceError.getLevel().name() + "/" + serviceError.getTitle());
                            }
                        }
                    }
                    // Third pass lists every ESRI error regardless of level, so they always come
                    // after all other banners.
                    for (int i = 0; i < serviceErrors.size(); i++) {
                        ServiceError serviceError = serviceErrors.get(i);
                        if (serviceError.getType() == ServiceError.Type.esri) {
                            NotifyItem notifyItem = new NotifyItem();
                            notifyItem.setType(NotifyItem.Type.serviceError);
                            // Only medium gets the white error icon here, so a high-level ESRI
                            // error is shown with the warning icon.
                            if (serviceError.getLevel() == ServiceError.ErrorLevel.medium) {
                                notifyItem.setIconResId(R.drawable.ic_error_white);
                            } else {
                                notifyItem.setIconResId(R.drawable.ic_warning);
                            }
                            notifyItem.setEmoji(serviceError.getEmoji());
                            notifyItem.setTitle(serviceError.getTitle());
                            notifyItem.setServiceErrorIndex(i);
                            notifyItems.add(notifyItem);
                            Utils.log(context, Log.DEBUG, TAG, "1111/" + serviceError.getLevel().name() + "/" + serviceError.getTitle());
                            // High-level ESRI errors still count towards the total and trigger
                            // alerts the same way as other high-level errors.
                            if (serviceError.getLevel() == ServiceError.ErrorLevel.high) {
                                highLevelServiceErrorCount++;
                                if (!isNotifiedOfHighLevelServiceError) {
                                    showServiceErrorAlert(i);
                                }
                            }
                        }
                    }
                    // The flag turns on after any update with high-level errors and turns off only
                    // after an update with none, so alerts reappear only once the errors have
                    // cleared and then return.
                    if (!isNotifiedOfHighLevelServiceError) {
                        if (highLevelServiceErrorCount > 0) {
                            isNotifiedOfHighLevelServiceError = true;
                        }
                    } else {
                        if (highLevelServiceErrorCount == 0) {
                            isNotifiedOfHighLevelServiceError = false;
                        }
                    }
                } else {
                    // No service errors at all also resets the flag.
                    isNotifiedOfHighLevelServiceError = false;
                }
            }
        } else {
            // Offline shows only this banner; failure and service error banners are not built.
            NotifyItem notifyItem = new NotifyItem();
            notifyItem.setType(NotifyItem.Type.noNetwork);
            notifyItem.setIconResId(R.drawable.ic_network_status);
            notifyItem.setTitle(getString(R.string.notify_no_network));
            notifyItem.setMessage(getString(R.string.alert_no_network_1));
            notifyItem.setPositiveButtonText(getString(R.string.btn_ok));
            notifyItems.add(notifyItem);
            Utils.log(context, Log.DEBUG, TAG, "1109");
        }

        // A full rebind, since the list was cleared and refilled with no per-item notifications.
        notifyItemAdapter.notifyDataSetChanged();
    }

    /**
     * errorIndex must be valid for the current serviceErrors list. With a titleUrl the dialog uses
     * it as the positive button label and the error's dismiss label for the other button; the
     * positive button opens the error's URL only when one is set. Without a titleUrl a plain OK
     * dialog is shown.
     */
    public void showServiceErrorAlert(int errorIndex) {
        ServiceError serviceError = serviceErrors.get(errorIndex);
        // The emoji, when present, is prefixed to the title with a space.
        String title = serviceError.getEmoji() != null ? serviceError.getEmoji() + " " + serviceError.getTitle() : serviceError.getTitle();
        if (serviceError.getTitleUrl() != null) {
            if (serviceError.getUrl() != null) {
                DialogInterface.OnClickListener urlClickListener = (dialog, which) -> Utils.openIntent(context, serviceError.getUrl(), null);
                Utils.showAlert(this, title, serviceError.getMessage(), serviceError.getTitleUrl(), urlClickListener, serviceError.getTitleDismiss(), null, true);
            } else {
                Utils.showAlert(this, title, serviceError.getMessage(), serviceError.getTitleUrl(), null, serviceError.getTitleDismiss(), null, true);
            }
        } else {
            Utils.showAlert(this, title, serviceError.getMessage(), getString(R.string.btn_ok), null, null, null, true);
        }
        Utils.log(context, Log.DEBUG, TAG, "1115/" + serviceError.getLevel().name() + ": " + serviceError.getTitle());
    }

    /**
     * Lazily prepares the peek overlay: tapping outside the fragment closes it, a blur of the main
     * layout sits behind it, and 200 ms fade animations are used for showing and hiding.
     */
    private void setupPeek() {
        ConstraintLayout constraintLayout = findViewById(R.id.constraint_layout);
        FrameLayout peekLayout = findViewById(R.id.peek_layout);
        peekLayout.setOnClickListener(v -> closePeek());

        blurView = findViewById(R.id.blur_view);
        float radius = 20f;
        // The blur is taken from the constraint layout with a radius of 20.
        blurView.setupWith(constraintLayout)
                .setBlurAlgorithm(new RenderScriptBlur(this))
                .setBlurRadius(radius);


        animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        animationFadeIn.setDuration(200);

        animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animationFadeOut.setDuration(200);
    }

    /**
     * Ignored while another peek is open. A zone or tank in alwaysOn mode with no holiday skips
     * the peek and opens its detail screen. Otherwise the matching fragment replaces the peek
     * container, tagged with the type name, and the blur fades in. Any type other than immersion
     * or a heating zone does nothing.
     */
    public void openPeek(DashboardItem.Type type) {
        if (peekType == null) {
            Status status = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.STATUS", Status.class);
            if (type == DashboardItem.Type.immersion) {
                ImmersionStatus immersionStatus = status.getImmersionStatus();
                if (immersionStatus == null) {
                    return;
                }
                // The detail screen is opened with the "immersionWater" device extra, and peekType
                // stays null so no blur is shown.
                if ((immersionStatus.getMode() == Mode.alwaysOn) && (immersionStatus.getHolidayEndDate() == null)) {
                    startActivity(new Intent(this, ImmersionActivity.class)
                            .putExtra("device", "immersionWater"));
                } else {
                    // peekType must be set before the transaction, because it supplies the
                    // fragment tag that the grid's touch listener looks up.
                    peekType = type;
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.peek_layout, new DashboardTankFragment(), peekType.name())
                            .commit();
                }
            } else if (type == DashboardItem.Type.heatingZone1 || type == DashboardItem.Type.heatingZone2 || type == DashboardItem.Type.heatingZone3) {
                // Maps the tile type to its zone number, for example heatingZone2 gives 2.
                int zoneId = type == DashboardItem.Type.heatingZone1 ? 1 : type == DashboardItem.Type.heatingZone2 ? 2 : 3;
                HeatingStatus heatingStatus = status.getHeatingStatus();
                HeatingStatus.Zone zoneStatus = heatingStatus != null ? heatingStatus.getZones().get(zoneId) : null;
                if (zoneStatus != null) {
                    if ((zoneStatus.getMode() == Mode.alwaysOn) && (heatingStatus.getHolidayEndDate() == null)) {
                        startActivity(new Intent(this, HeatingActivity.class)
                                .putExtra("zoneId", zoneId));
                    } else {
                        // The zone name comes from device info and may be null when that zone is
                        // not listed there.
                        DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
                        HeatingDeviceInfo.Zone zone = deviceInfo.getHeatingDeviceInfo().getZones().get(zoneId);
                        String zoneName = zone != null ? zone.getName() : null;
                        peekType = type;
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.peek_layout, DashboardBoostFragment.newInstance(zoneId, zoneName), peekType.name())
                                .commit();
                    }
                } else {
                    return;
                }
            }
            // peekType is non-null here only if a fragment was just added, so the alwaysOn path
            // never shows the blur.
            if (peekType != null) {
                // The first peek creates the blur view and the animations.
                if (blurView == null) {
                    setupPeek();
                }
                // Clearing a running fade-out first lets the fade-in start from a clean state on
                // rapid reopen.
                blurView.clearAnimation();
                blurView.setVisibility(View.VISIBLE);
                blurView.startAnimation(animationFadeIn);
            }
        }
    }

    /**
     * Clears peekType first so the grid's touch listener stops forwarding at once. Then every
     * fragment held by the support manager is removed, each in its own transaction, and the blur
     * fades out if shown.
     */
    private void closePeek() {
        peekType = null;
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(fragment)
                    .commit();
        }
        if (blurView != null) {
            // Skipped when already invisible, which covers repeat calls from onPause and back
            // presses.
            if (blurView.getVisibility() != View.INVISIBLE) {
                blurView.clearAnimation();
                blurView.setVisibility(View.INVISIBLE);
                blurView.startAnimation(animationFadeOut);
            }
        }
    }

    /**
     * Installs a new receiver object on every resume. Network changes re-check the launch data and
     * rebuild the banners after 200 ms. Status broadcasts carrying a "response" code update the
     * failure state and refresh tiles and banners on the UI thread.
     */
    private void setupOnReceiveStatusListener() {
        onNetworkUpdateReceiver = new OnNetworkUpdateReceiver() {
            @Override
            public void onReceiveNetworkCallback(boolean status) {
                // The Handler is created on the calling thread's looper; runOnUiThread then makes
                // sure the view updates happen on the main thread.
                new Handler().postDelayed(() ->
                        runOnUiThread(() -> {
                            checkApiDataRetrieved();
                            updateNotificationBar();
                        }), 200);
            }

            @Override
            public void onReceiveStatus(Intent intent) {
                // Broadcasts without a "response" extra are ignored entirely.
                if (intent.hasExtra("response")) {
                    int statusCode = intent.getIntExtra("response", -1);
                    runOnUiThread(() -> {
                        // Same code handling as getApiData: 200 clears the failure, 401 marks the
                        // token expired without counting a failure, anything else counts one.
                        if (statusCode == 200) {
                            apiFailed = false;
                        } else if (statusCode == 401) {
                            Utils.markTokenAsExpired(context);
                        } else {
                            apiFailed = true;
                            apiFailedCount++;
                        }
                        updateTiles();
                        updateNotificationBar();
                    });
                }
            }
        };
    }

    /**
     * Runs only while the launch intent still carries "apiDataRetrieved". Index 0 is the device
     * info fetch and index 1 the schedule fetch; if either is false both are fetched again. The
     * extra is then removed, though getApiData's observers may put it back.
     */
    private void checkApiDataRetrieved() {
        if (getIntent().hasExtra("apiDataRetrieved")) {
            // A false at either index triggers a refetch of both, since getApiData always enqueues
            // both workers.
            boolean[] apiDataRetrieved = getIntent().getBooleanArrayExtra("apiDataRetrieved");
            if (!(apiDataRetrieved[0] & apiDataRetrieved[1])) {
                getApiData();
            }
            // Removed after getApiData has already read the array, so that fetch can still mark
            // entries in it; a successful worker puts the array back, and a partial success is
            // re-checked on the next network callback.
            getIntent().removeExtra("apiDataRetrieved");
        }
    }

    /**
     * Runs only when connected. It enqueues the device info and schedule workers independently and
     * observes each with this activity as lifecycle owner. Each finished worker updates apiFailed
     * and apiFailedCount from its response code, then refreshes tiles and banners, so those
     * refresh once per worker.
     */
    private void getApiData() {
        NetworkConnectionInterceptor networkConnectionInterceptor = new NetworkConnectionInterceptor(this);
        if (networkConnectionInterceptor.isConnected()) {
            WorkManager workManager = WorkManager.getInstance(context);
            // Null when the launch extra is absent, as on ordinary resumes; the observers then
            // skip marking entries.
            boolean[] apiDataRetrieved = getIntent().getBooleanArrayExtra("apiDataRetrieved");

            OneTimeWorkRequest getDeviceInfoWorkRequest = new OneTimeWorkRequest.Builder(GetDeviceInfoWorker.class).build();
            workManager.enqueue(getDeviceInfoWorkRequest);
            // Reacts only once the work reaches a finished state; intermediate states are ignored.
            workManager.getWorkInfoByIdLiveData(getDeviceInfoWorkRequest.getId()).observe(this, workInfo -> {
                if ((workInfo != null) && (workInfo.getState().isFinished())) {
                    if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                        Data data = workInfo.getOutputData();
                        // A missing code reads as 0 and so counts as a failure.
                        int statusCode = data.getInt("responseCode", 0);
                        if (statusCode == 200) {
                            // A 200 marks index 0 and writes the array back into the intent, so
                            // checkApiDataRetrieved sees the device info as fetched.
                            if (apiDataRetrieved != null) {
                                apiDataRetrieved[0] = true;
                                getIntent().putExtra("apiDataRetrieved", apiDataRetrieved);
                            }
                            apiFailed = false;
                        } else if (statusCode == 401) {
                            Utils.markTokenAsExpired(context);
                        } else {
                            // A non-200, non-401 result flagged noDeviceAttached replaces the
                            // whole task with the empty dashboard screen instead of counting a
                            // failure.
                            if (data.getBoolean("noDeviceAttached", false)) {
                                startActivity(new Intent(context, UserEmptyDashboardActivity.class));
                                finishAffinity();
                            } else {
                                apiFailed = true;
                                apiFailedCount++;
                            }
                        }
                    } else {
                        apiFailed = true;
                        apiFailedCount++;
                    }
                    updateTiles();
                    updateNotificationBar();
                }
            });

            // The schedule worker follows the same pattern, but marks index 1 and has no
            // noDeviceAttached branch.
            OneTimeWorkRequest getScheduleWorkRequest = new OneTimeWorkRequest.Builder(GetScheduleWorker.class).build();
            workManager.enqueue(getScheduleWorkRequest);
            workManager.getWorkInfoByIdLiveData(getScheduleWorkRequest.getId()).observe(this, workInfo -> {
                if ((workInfo != null) && (workInfo.getState().isFinished())) {
                    if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                        Data data = workInfo.getOutputData();
                        int statusCode = data.getInt("responseCode", 0);
                        if (statusCode == 200) {
                            if (apiDataRetrieved != null) {
                                apiDataRetrieved[1] = true;
                                getIntent().putExtra("apiDataRetrieved", apiDataRetrieved);
                            }
                            apiFailed = false;
                        } else if (statusCode == 401) {
                            Utils.markTokenAsExpired(context);
                        } else {
                            apiFailed = true;
                            apiFailedCount++;
                        }
                    } else {
                        apiFailed = true;
                        apiFailedCount++;
                    }
                    updateTiles();
                    updateNotificationBar();
                }
            });
        }
    }

    /**
     * Darkens the header image in night mode, and on every inset pass pushes the title down and
     * stretches the header image by the system bar top inset.
     */
    private void toggleThemeAndLayout() {
        // Compares the night bits of uiMode, so a theme switch applies on the next resume that
        // calls this.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            imgDashboard.setColorFilter(ContextCompat.getColor(this, R.color.colorBlackTranslucent));
        } else {
            imgDashboard.clearColorFilter();
        }

        ViewCompat.setOnApplyWindowInsetsListener(title, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // For example a 24 px top inset with a 16 px title margin dimension gives a 40 px top
            // margin.
            mlp.topMargin = insets.top + (int) (getResources().getDimension(R.dimen.dashboard_title_margin_top));
            v.setLayoutParams(mlp);
            imgDashboard.getLayoutParams().height = insets.top + (int) (getResources().getDimension(R.dimen.dashboard_img_height));
            imgDashboard.requestLayout();
            // Consuming the insets stops them from reaching child views as well.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        // Tints the first menu item's icon white; the menu resource needs at least one item with
        // an icon.
        menu.getItem(0).getIcon().setTint(ContextCompat.getColor(this, R.color.colorWhite));
        return true;
    }

    /**
     * Every menu item opens the app settings screen, whichever item was picked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, AppSettingsActivity.class));
        return super.onOptionsItemSelected(item);
    }

    /**
     * With a peek open, back only closes it. Otherwise the first press shows a toast and records
     * the time, and a second press within 5000 ms finishes the whole task; for example presses at
     * t and t+3000 exit, while t and t+6000 show the toast again.
     */
    @Override
    public void onBackPressed() {
        if (peekType != null) {
            closePeek();
        } else {
            if (backPressed + BACK_PRESSED_TIME_TIMEOUT > System.currentTimeMillis()) {
                finishAffinity();
                return;
            }
            Toast toast = Toast.makeText(context, R.string.toast_press_back, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, 250);
            toast.show();
            // Recorded after showing the toast, so the window is measured from the most recent
            // press that did not exit.
            backPressed = System.currentTimeMillis();
        }
    }

    /**
     * Order matters: tiles refresh from the cache first, a fetch is started on every resume except
     * the first, then the status listener and inset handling are installed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        app.logScreen("dashboard", TAG);
        Utils.log(this, Log.DEBUG, TAG, "3012");

        updateTiles();

        // The first resume after onCreate skips the fetch; later fetches come from resumes or from
        // checkApiDataRetrieved on a network callback.
        if (!firstResume) {
            getApiData();
        }

        // Replaced on every resume, so a status broadcast is handled by the listener created in
        // the latest resume.
        setupOnReceiveStatusListener();
        toggleThemeAndLayout();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause makes later resumes fetch fresh data.
        firstResume = false;
        // Closes an open peek so its fragment and blur do not survive into the next resume.
        closePeek();
    }
}
