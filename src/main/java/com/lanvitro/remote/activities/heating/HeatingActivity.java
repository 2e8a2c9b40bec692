/*
 * Runs the screen for one heating zone, chosen by the "zoneId" intent extra. It hosts a boost, a
 * schedule and a menu fragment in one container, switches among them from a three-button bottom
 * bar, and keeps a status strip (a view flipper) and the bar's icons in step with the status,
 * device info and schedule cached in shared preferences. On each resume it re-shows the active
 * fragment, enqueues WorkManager jobs that refetch device info and schedule, installs a callback
 * for status and network broadcasts, and registers for date changes; pause and stop unregister the
 * date receiver. A temperature change is picked in a dialog, written to the cached status at once,
 * then sent through Retrofit, and written back again on success. The fragments and this activity
 * share state through the cached "STATUS" preference and the public fragmentActive, zoneId and
 * fragmentBoost fields.
 */
package com.lanvitro.remote.activities.heating;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.transition.Fade;
import android.transition.Transition;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.activities.HolidayActivity;
import com.lanvitro.remote.activities.users.UserEmptyDashboardActivity;
import com.lanvitro.remote.classes.BoostState;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.classes.Mode;
import com.lanvitro.remote.classes.Schedule;
import com.lanvitro.remote.classes.ScheduleData;
import com.lanvitro.remote.classes.ServiceError;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.ThermostatType;
import com.lanvitro.remote.classes.heating.HeatingDeviceInfo;
import com.lanvitro.remote.classes.heating.HeatingSchedule;
import com.lanvitro.remote.classes.heating.HeatingStatus;
import com.lanvitro.remote.fragments.MenuFragment;
import com.lanvitro.remote.fragments.heating.HeatingBoostFragment;
import com.lanvitro.remote.fragments.schedule.ScheduleCanvasFragment;
import com.lanvitro.remote.fragments.schedule.ScheduleFragment;
import com.lanvitro.remote.retrofit.NetworkConnectionInterceptor;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.lanvitro.remote.views.schedule.ScheduleIconView;
import com.lanvitro.remote.workers.GetDeviceInfoWorker;
import com.lanvitro.remote.workers.GetScheduleWorker;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * onNetworkUpdateReceiver, OnNetworkUpdateReceiver and runGetStatusService are used here without
 * being declared in this class, so they are inherited from BaseActivity.
 */
public class HeatingActivity extends BaseActivity {

    private static final String TAG = "HeatingActivity";

    /**
     * 16 × 60,000 = 960,000 ms, or 16 minutes. updateProgressBar shows the spinner only while a
     * status is awaited and the last update is at least this old.
     */
    private static final int STATUS_TIMEOUT = 16 * 60_000;
    /**
     * 15,000 ms. resetScheduleActivePage resets the schedule's page only when the last switch away
     * from the schedule happened longer ago than this.
     */
    private static final int RESET_SCHEDULE_TIMEOUT = 15_000;
    /**
     * One evaluator serves every animation frame in setBackgroundColor. It interpolates packed
     * ARGB ints.
     */
    private final ArgbEvaluator evaluator = new ArgbEvaluator();
    private Context context;
    private App app;
    private SharedPreferences prefs;
    /**
     * Set by the worker observers and by the status broadcast callback. The API-failed strip needs
     * this flag together with apiFailedCount above 3.
     */
    private boolean apiFailed = false;
    /**
     * Lets the schedule fragment's checkMode run at most once per visit. onPause sets it back to
     * true.
     */
    private boolean checkMode = true;
    /**
     * Becomes true the first time the schedule tab is opened. onResume then restarts the activity
     * when no ScheduleCanvasFragment is attached.
     */
    private boolean isScheduleOpened = false;
    /**
     * Grows by one per failed worker or status response. setViewFlipperChild resets it to 0
     * whenever apiFailed is false, so only an unbroken run of failures reaches the threshold of 4.
     */
    private int apiFailedCount = 0;
    private ConstraintLayout constraintLayout;
    /**
     * Gradient endpoints for the three boost states. onCreate fills each *Start field from the
     * matching ...End color resource and each *End field from ...Start. setBackgroundColor puts
     * the *End value at the top of a TOP_BOTTOM gradient.
     */
    private int boostOffColorStart;
    private int boostOffColorEnd;
    private int boostOnColorStart;
    private int boostOnColorEnd;
    private int alwaysOnColorStart;
    private int alwaysOnColorEnd;
    /**
     * Configuration snapshot taken in onCreate. onConfigurationChanged compares against it to tell
     * a theme-only change from a layout-affecting one.
     */
    private int configDensityDpi;
    private float configFontScale;
    private int configScreenLayout;
    private int configScreenWidthDp;
    private int configSmallestScreenWidthDp;
    /**
     * Child indices as chosen by setViewFlipperChild: 0 holiday, 1 no network, 2 API failed, 3
     * service error.
     */
    private ViewFlipper viewFlipper;
    /**
     * The error behind the service-error strip, read by showServiceErrorAlert. Cleared whenever
     * the strip shows another child.
     */
    private ServiceError serviceErrorCurrent;
    /**
     * The fragment now visible. Every check against it is an identity comparison with the three
     * fragment fields.
     */
    public Fragment fragmentActive;
    /**
     * Key into the zone maps of the cached status, device info and schedule. Read once from the
     * intent in setupTopFunctions, with a default of 0.
     */
    public int zoneId;
    public String zoneName;
    private ImageView progressBar;
    private RotateAnimation rotateAnimation;


    public final Fragment fragmentBoost = new HeatingBoostFragment();
    private final Fragment fragmentSchedule = ScheduleFragment.newInstance(DeviceType.heating);
    private final Fragment fragmentMenu = MenuFragment.newInstance(DeviceType.heating);
    private final FragmentManager fm = getSupportFragmentManager();
    /**
     * Bottom bar containers: 0 boost, 1 schedule, 2 menu. The same index is passed to
     * updateBottomNavigationColors.
     */
    private final ConstraintLayout[] navBtm = new ConstraintLayout[3];
    private ImageView navBoostIcon;
    private TextView navBoostLabel;
    private ScheduleIconView navScheduleIcon;
    private TextView navScheduleLabel;
    private TextView navScheduleModeLabel;
    private ImageView navMenuIcon;
    private TextView navMenuLabel;
    private TextView serviceErrorStatus;
    private ImageView serviceErrorStatusIcon;
    private TextView serviceErrorStatusEmoji;
    /**
     * Kept as a field because updateTemperature and its callback read the picked value after the
     * dialog's apply handler has returned.
     */
    private NumberPicker numberPicker;


    /**
     * Builds the view tree, caches colors and preferences, wires the bar and the header, attaches
     * all three fragments, and snapshots the configuration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_heating);

        app = ((App) getApplication());
        context = this;

        // RGBA_8888 window format with fade enter and exit transitions. The status bar and
        // navigation bar backgrounds are excluded so they do not fade with the content.
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        Transition fade = new Fade();
        fade.excludeTarget(android.R.id.statusBarBackground, true);
        fade.excludeTarget(android.R.id.navigationBarBackground, true);
        window.setExitTransition(fade);
        window.setEnterTransition(fade);

        constraintLayout = findViewById(R.id.constraint_layout);

        // Start and End are read crosswise here; see the field comment on boostOffColorStart.
        boostOffColorStart = getColor(R.color.colorBoostOffEnd);
        boostOffColorEnd = getColor(R.color.colorBoostOffStart);

        boostOnColorStart = getColor(R.color.colorBoostOnEnd);
        boostOnColorEnd = getColor(R.color.colorBoostOnStart);

        alwaysOnColorStart = getColor(R.color.colorAlwaysOnEnd);
        alwaysOnColorEnd = getColor(R.color.colorAlwaysOnStart);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setupBottomNavigation();
        // Sets zoneId and zoneName. Click handlers and later methods read zoneId, so it must run
        // before any of them fire.
        setupTopFunctions();

        // All three fragments are added and hidden in one transaction and stay attached. Switching
        // tabs only hides and shows them, which keeps each fragment's state, and onResume shows
        // fragmentActive.
        fm.beginTransaction().add(R.id.fragment_container, fragmentSchedule).hide(fragmentSchedule)
                .add(R.id.fragment_container, fragmentMenu).hide(fragmentMenu)
                .add(R.id.fragment_container, fragmentBoost).hide(fragmentBoost)
                .commit();

        // The boost tab is the starting tab. onResume shows whatever this field holds.
        fragmentActive = fragmentBoost;

        Configuration config = this.getResources().getConfiguration();
        configDensityDpi = config.densityDpi;
        configFontScale = config.fontScale;
        configScreenLayout = config.screenLayout;
        configScreenWidthDp = config.screenWidthDp;
        configSmallestScreenWidthDp = config.smallestScreenWidthDp;
    }

    /**
     * Binds the three bar buttons and their icons and labels, and gives each button a click
     * listener for switching tabs and a touch listener for press scaling.
     */
    private void setupBottomNavigation() {

        navBtm[0] = findViewById(R.id.nav_boost);
        navBtm[1] = findViewById(R.id.nav_schedule);
        navBtm[2] = findViewById(R.id.nav_menu);

        navBoostIcon = findViewById(R.id.nav_boost_icon);
        navBoostLabel = findViewById(R.id.nav_boost_label);
        navScheduleIcon = findViewById(R.id.nav_schedule_icon);
        navScheduleLabel = findViewById(R.id.nav_schedule_label);
        navScheduleModeLabel = findViewById(R.id.nav_schedule_mode_label);
        navMenuIcon = findViewById(R.id.nav_menu_icon);
        navMenuLabel = findViewById(R.id.nav_menu_label);

        for (int i = 0; i < navBtm.length; i++) {
            // A final copy of i for the lambdas. The click listener reuses it both to choose the
            // fragment and to re-click itself.
            final int index = i;
            navBtm[index].setOnClickListener(v -> {
                Fragment fragmentNew = null;
                if (index == 0) {
                    fragmentNew = fragmentBoost;
                    Utils.log(context, Log.DEBUG, TAG, "1501/boost");
                } else if (index == 1) {
                    fragmentNew = fragmentSchedule;
                    Utils.log(context, Log.DEBUG, TAG, "1501/timer");
                } else if (index == 2) {
                    fragmentNew = fragmentMenu;
                    Utils.log(context, Log.DEBUG, TAG, "1501/menu");
                }

                // Leaving the schedule while its touch flag is set asks before discarding the
                // edits. Confirming resets the schedule and re-clicks the same button, so the
                // switch runs through this listener again.
                if (fragmentActive == fragmentSchedule && fragmentNew != fragmentSchedule && ((ScheduleFragment) fragmentActive).touch) {
                    DialogInterface.OnClickListener confirmDiscard = (dialog, which) -> {
                        ((ScheduleFragment) fragmentActive).reset();
                        navBtm[index].performClick();
                    };
                    Utils.showAlert(context, getString(R.string.schedule_discard_title), getString(R.string.schedule_discard_desc), getString(R.string.btn_discard), confirmDiscard, getString(R.string.btn_cancel), null, false);

                } else {
                    // A tap on the tab already shown does not switch. On boost it calls
                    // tapToBoost; on schedule it resets the schedule.
                    if (fragmentActive == fragmentBoost && fragmentNew == fragmentBoost) {
                        ((HeatingBoostFragment) fragmentBoost).tapToBoost();

                    } else if (fragmentActive == fragmentSchedule && fragmentNew == fragmentSchedule) {
                        ((ScheduleFragment) fragmentSchedule).reset();
                    }

                    // Only a real change of tab runs the switch, so repeated taps skip the
                    // transaction, the logging and the color update.
                    if (fragmentNew != null && fragmentActive != fragmentNew) {
                        // The fade transaction runs only if the target is hidden. fragmentActive
                        // and the bar colors are updated either way.
                        if (fragmentNew.isHidden()) {
                            fm.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).hide(fragmentActive).show(fragmentNew).commit();
                        }

                        fragmentActive = fragmentNew;

                        logScreen();

                        updateBottomNavigationColors(index);

                        // Re-evaluated on every switch because toggleViewFlipper always hides the
                        // strip while the menu is active.
                        setViewFlipperChild(new NetworkConnectionInterceptor(this).isConnected());

                        if (fragmentActive == fragmentSchedule) {
                            isScheduleOpened = true;
                            ((ScheduleFragment) fragmentSchedule).resetActivePage();

                            // Runs once per visit. If the cached zone mode is scheduleOff or
                            // alwaysOn, the flag is cleared and the schedule fragment's checkMode
                            // is called. It stays cleared until onPause sets it back.
                            if (checkMode) {
                                Status status = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.STATUS", Status.class);
                                // Reads the cached status and takes this zone. A missing zone
                                // skips the mode check.
                                HeatingStatus.Zone zone = status.getHeatingStatus().getZones().get(zoneId);
                                if (zone != null && (zone.getMode() == Mode.scheduleOff || zone.getMode() == Mode.alwaysOn)) {
                                    checkMode = false;
                                    ((ScheduleFragment) fragmentSchedule).checkMode();
                                }
                            }
                        } else {
                            // Stamped whenever the boost or menu tab opens.
                            // resetScheduleActivePage compares this time with the 15 s timeout.
                            prefs.edit().putLong("com.lanvitro.remote.LAST_ACTIVE_TIME", new Date().getTime()).apply();
                        }
                    }
                }
            });

            // Scales the button to 0.9 on press and back to 1.0 on release, over 100 ms each. The
            // running animation is cancelled first so the release always wins. Returning false
            // lets the click listener still fire.
            navBtm[i].setOnTouchListener((v, event) -> {
                final int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    navBtm[index].animate().scaleX(0.9f).scaleY(0.9f).setDuration(100).start();
                } else if (action == MotionEvent.ACTION_UP) {
                    navBtm[index].animate().cancel();
                    navBtm[index].animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                }
                return false;
            });
        }
    }

    /**
     * Chooses the boost tab icon from the cached zone. Boosting or disabled with a known
     * temperature shows "on" below target and "target reached" at or above it; for example
     * temperature 18 with thermostat 21 gives on, and 22 gives target reached. A temperature of 0
     * or below skips the comparison. Any other boost state shows "off". A missing zone leaves the
     * icon unchanged.
     */
    public void updateBoostIcon(BoostState boostState) {
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        HeatingStatus.Zone zone = status.getHeatingStatus().getZones().get(zoneId);
        if (zone != null) {
            if (zone.getTemperature() > 0) {
                if (boostState == BoostState.boosting || boostState == BoostState.disabled) {
                    if (zone.getTemperature() < zone.getThermostat()) {
                        navBoostIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_device_heating_on));
                    } else {
                        navBoostIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_device_heating_target_reached));
                    }
                } else {
                    navBoostIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_device_heating_off));
                }
            } else {
                if (boostState == BoostState.boosting || boostState == BoostState.disabled) {
                    navBoostIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_device_heating_on));
                } else {
                    navBoostIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_device_heating_off));
                }
            }
        }
    }

    /**
     * Draws today's schedule into the schedule tab icon. Each null guard returns early and leaves
     * the icon as it was, so a missing schedule or zone entry is not an error.
     */
    public void initScheduleIcon() {
        if (navScheduleIcon == null) {
            return;
        }

        Schedule schedule = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.SCHEDULE", Schedule.class);
        if (schedule == null) {
            return;
        }

        HeatingSchedule heatingSchedule = schedule.getHeatingSchedule();
        if (heatingSchedule == null || heatingSchedule.getSchedules() == null) {
            return;
        }

        ScheduleData scheduleData = heatingSchedule.getSchedules().get(zoneId);
        if (scheduleData == null) {
            return;
        }

        // Calendar's DAY_OF_WEEK is converted by Utils.getCurrentDayIndex into the index that
        // getScheduleDayArray expects.
        int scheduleDayIndex = Utils.getCurrentDayIndex(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        int[] scheduleArray = scheduleData.getScheduleDayArray(scheduleDayIndex);

        navScheduleIcon.setInfo(scheduleArray);
        navScheduleIcon.setDrawCurrentTime(true);
    }

    /**
     * Sets the short mode text under the schedule icon. scheduleOff uses 8 sp text and alwaysOn
     * uses 11 sp; any other mode writes an empty string, which clears an earlier label. A missing
     * zone leaves the label as it was.
     */
    public void updateScheduleIconModeLabel() {
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        HeatingStatus.Zone zone = status.getHeatingStatus().getZones().get(zoneId);
        if (zone != null) {
            String mode = "";
            if (zone.getMode() == Mode.scheduleOff) {
                mode = getString(R.string.mode_schedule_off_abv);
                navScheduleModeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            } else if (zone.getMode() == Mode.alwaysOn) {
                mode = getString(R.string.mode_always_on_abv);
                navScheduleModeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            }

            navScheduleModeLabel.setText(mode);
        }
    }

    /**
     * Highlights the tab at index (0 boost, 1 schedule, 2 menu): its icon and labels turn white at
     * full opacity. The other tabs use black, or white in night mode, at 35% opacity.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void updateBottomNavigationColors(int index) {
        final int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        int color = R.color.colorBlack;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            color = R.color.colorWhite;
        }

        ImageViewCompat.setImageTintList(navBoostIcon, ColorStateList.valueOf(ContextCompat.getColor(context, index == 0 ? R.color.colorWhite : color)));
        navBoostIcon.setAlpha(index == 0 ? 1f : .35f);
        navBoostLabel.setTextColor(getColor(index == 0 ? R.color.colorWhite : color));
        navBoostLabel.setAlpha(index == 0 ? 1f : .35f);

        // The schedule icon is a custom view, so it takes a focused flag instead of a tint.
        navScheduleIcon.setFocused(index == 1);

        navScheduleLabel.setTextColor(getColor(index == 1 ? R.color.colorWhite : color));
        navScheduleLabel.setAlpha(index == 1 ? 1f : .35f);
        navScheduleModeLabel.setTextColor(getColor(index == 1 ? R.color.colorWhite : color));
        navScheduleModeLabel.setAlpha(index == 1 ? 1f : .35f);

        ImageViewCompat.setImageTintList(navMenuIcon, ColorStateList.valueOf(ContextCompat.getColor(context, index == 2 ? R.color.colorWhite : color)));
        navMenuIcon.setAlpha(index == 2 ? 1f : .35f);
        navMenuLabel.setTextColor(getColor(index == 2 ? R.color.colorWhite : color));
        navMenuLabel.setAlpha(index == 2 ? 1f : .35f);

        // The selected state on the containers lets selector drawables follow the active tab.
        for (int i = 0; i < navBtm.length; i++) {
            navBtm[i].setSelected(i == index);
        }
    }

    /**
     * Wires the back button, the zone heading, the spinner animation and the four status-strip
     * children.
     */
    private void setupTopFunctions() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        zoneId = getIntent().getIntExtra("zoneId", 0);
        // The heading is set only when cached device info has an entry for this zone, otherwise it
        // keeps its layout text and zoneName stays null.
        DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
        if (deviceInfo != null) {
            HeatingDeviceInfo.Zone zone = deviceInfo.getHeatingDeviceInfo().getZones().get(zoneId);
            if (zone != null) {
                zoneName = zone.getName();
                TextView heading = findViewById(R.id.heading);
                heading.setText(zoneName);
                heading.setOnClickListener(v -> {
                    Utils.log(context, Log.DEBUG, TAG, "1502");
                });
            }
        }

        progressBar = findViewById(R.id.progress_bar);
        // Spins a full turn every second around the view's center, forever, at constant speed.
        // updateProgressBar starts and clears it.
        rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(1000);

        viewFlipper = findViewById(R.id.viewflipper);
        ConstraintLayout viewHolidayStatus = findViewById(R.id.view_holiday_status);
        viewHolidayStatus.setOnClickListener(v -> {
            // Reads the cached status at tap time, so the dialog reflects the latest holiday end
            // date.
            Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
            HeatingStatus heatingStatus = status.getHeatingStatus();

            if (heatingStatus.getHolidayEndDate() != null) {
                // The Edit button opens the holiday screen; OK just closes the dialog.
                DialogInterface.OnClickListener editListener = (dialog, which) -> startActivity(new Intent(context, HolidayActivity.class));

                Date now = new Date();
                Date endDate = null;

                try {
                    // The end date is parsed as yyyy-MM-dd. A parse failure is logged and leaves
                    // endDate null, so no dialog appears.
                    endDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(heatingStatus.getHolidayEndDate());
                } catch (ParseException e) {
                    Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                }

                if (endDate != null) {
                    // Whole days between now and the end date in either direction: the absolute
                    // millisecond gap divided by 86,400,000, truncated. For example, an end date
                    // 400 days out gives 400.
                    @SuppressLint("DefaultLocale") int differenceInDays = (int) ((Math.abs(endDate.getTime() - now.getTime())) / (1000 * 60 * 60 * 24));
                    // The year is appended only when the gap is 365 days or more. A 400-day gap
                    // gives "March 3, 2031"-style text; a 10-day gap gives just the month and day.
                    String message = getString(R.string.holiday_on_desc, new SimpleDateFormat("MMMM d", Locale.getDefault()).format(endDate) + (differenceInDays >= 365 ? ", " + new SimpleDateFormat("yyyy", Locale.getDefault()).format(endDate) : ""));
                    Spannable text = new SpannableString(message);
                    // Bolds and colors the text from three characters past the first "on" in the
                    // message up to, but not including, its last character.
                    text.setSpan(new StyleSpan(Typeface.BOLD), text.toString().indexOf("on") + 3, text.toString().length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.setSpan(new ForegroundColorSpan(getColor(R.color.colorAccent)), text.toString().indexOf("on") + 3, text.toString().length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.holiday));
                    builder.setMessage(text);
                    builder.setPositiveButton(getString(R.string.btn_ok), null);
                    builder.setNegativeButton(getString(R.string.btn_edit), editListener);
                    // Not cancelable, so the dialog closes only through OK or Edit.
                    builder.setCancelable(false);
                    builder.show();
                }
            }

            // Logged on every tap, whether or not a dialog was shown.
            Utils.log(context, Log.DEBUG, TAG, "1112");
        });

        ConstraintLayout viewNoNetworkStatus = findViewById(R.id.view_no_network_status);
        viewNoNetworkStatus.setOnClickListener(v -> {
            Utils.showAlert(this, getString(R.string.notify_no_network), getString(R.string.alert_no_network_1), getString(R.string.btn_ok), null, null, null, false);
            Utils.log(context, Log.DEBUG, TAG, "1113");
        });

        ConstraintLayout viewApiFailedStatus = findViewById(R.id.view_api_failed_status);
        viewApiFailedStatus.setOnClickListener(v -> {
            // Tapping the API-failed strip calls ServiceUpdate.getServiceUpdate for heating.
            ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
            Utils.log(context, Log.DEBUG, TAG, "1114");
        });

        ConstraintLayout viewServiceErrorStatus = findViewById(R.id.view_service_error_status);
        viewServiceErrorStatus.setOnClickListener(v -> showServiceErrorAlert());
        serviceErrorStatus = findViewById(R.id.service_error_status);
        serviceErrorStatusIcon = findViewById(R.id.service_error_status_icon);
        serviceErrorStatusEmoji = findViewById(R.id.service_error_status_emoji);
    }

    /**
     * The menu tab always hides the strip, whatever is passed in. A 50 ms AutoTransition animates
     * the visibility change.
     */
    private void toggleViewFlipper(boolean visible) {
        if (fragmentActive == fragmentMenu) {
            visible = false;
        }

        AutoTransition transition = new AutoTransition();
        transition.setDuration(50);
        TransitionManager.beginDelayedTransition(viewFlipper, transition);
        viewFlipper.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the spinner only while a status is awaited and its updatedAt is at least 16 minutes
     * old. For example, awaiting with an update 20 minutes ago shows it, and 10 minutes ago hides
     * it.
     */
    private void updateProgressBar() {
        Status status = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.STATUS", Status.class);
        HeatingStatus heatingStatus = status.getHeatingStatus();
        if (heatingStatus.isAwaitingStatus() && ((new Date()).getTime() - heatingStatus.getUpdatedAt().getTime()) >= STATUS_TIMEOUT) {
            // Starts the animation only if none is attached, so repeated calls do not restart the
            // spin.
            if (progressBar.getAnimation() == null) {
                progressBar.startAnimation(rotateAnimation);
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            progressBar.clearAnimation();
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Picks which strip child to show, or hides the strip, from the connection state, the cached
     * service errors, the failure counter and the holiday date.
     */
    @SuppressLint("SetTextI18n")
    public void setViewFlipperChild(boolean isConnected) {
        Status status = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.STATUS", Status.class);
        HeatingStatus heatingStatus = status.getHeatingStatus();

        final ArrayList<ServiceError> serviceErrors = status.getServiceErrors();
        // An empty placeholder. When no error matches, its title checks fail and no service-error
        // branch is taken.
        ServiceError serviceError = new ServiceError();
        if (serviceErrors.size() != 0) {
            // The first error for heating, or one with no device type, is used; later matches are
            // ignored.
            for (int i = 0; i < serviceErrors.size(); i++) {
                ServiceError se = serviceErrors.get(i);
                if (se.getDeviceType() == DeviceType.heating || se.getDeviceType() == null) {
                    serviceError = se;
                    break;
                }
            }
        }

        // Priority, highest first: offline (1), non-esri service error (3), more than 3
        // consecutive API failures (2), holiday (0), esri service error (3); -1 hides the strip.
        // For example, when connected with only a holiday and an esri error, the holiday wins.
        int index = -1;
        if (!isConnected) {
            Utils.log(context, Log.DEBUG, TAG, "1109");
            index = 1;
        } else if (serviceError.getTitle() != null && serviceError.getType() != ServiceError.Type.esri) {
            Utils.log(context, Log.DEBUG, TAG, "1111/" + serviceError.getLevel().name() + "/" + serviceError.getTitle());
            index = 3;
        } else if (apiFailed && apiFailedCount > 3) {
            Utils.log(context, Log.DEBUG, TAG, "1110");
            index = 2;
        } else if (heatingStatus.getHolidayEndDate() != null) {
            Utils.log(context, Log.DEBUG, TAG, "1108");
            index = 0;
        } else if (serviceError.getTitle() != null && serviceError.getType() == ServiceError.Type.esri) {
            Utils.log(context, Log.DEBUG, TAG, "1111/" + serviceError.getLevel().name() + "/" + serviceError.getTitle());
            index = 3;
        }

        // The counter survives only while failures continue; any success zeroes it here.
        if (!apiFailed) {
            apiFailedCount = 0;
        }

        if (index == -1) {
            toggleViewFlipper(false);
        } else {
            toggleViewFlipper(true);

            if (index == 3) {
                if (serviceError.getEmoji() != null) {
                    serviceErrorStatusIcon.setVisibility(View.GONE);
                    serviceErrorStatusEmoji.setText(serviceError.getEmoji());
                    serviceErrorStatusEmoji.setVisibility(View.VISIBLE);
                } else {
                    if (serviceError.getLevel() == ServiceError.ErrorLevel.high) {
                        serviceErrorStatusIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_error));
                    } else if (serviceError.getLevel() == ServiceError.ErrorLevel.medium) {
                        serviceErrorStatusIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_error_white));
                    } else {
                        serviceErrorStatusIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_warning));
                    }
                    serviceErrorStatusEmoji.setVisibility(View.GONE);
                    serviceErrorStatusIcon.setVisibility(View.VISIBLE);
                }
                serviceErrorStatus.setText(serviceError.getTitle());

                // The stored error is replaced only when none is held or its message differs, so
                // an unchanged error keeps the same instance.
                if (serviceErrorCurrent == null || !serviceErrorCurrent.getMessage().equals(serviceError.getMessage())) {
                    this.serviceErrorCurrent = serviceError;
                }
            } else {
                this.serviceErrorCurrent = null;
            }

            // Skips setDisplayedChild when the right child is already shown.
            if (viewFlipper.getDisplayedChild() != index) {
                viewFlipper.setDisplayedChild(index);
            }
        }
    }

    /**
     * Builds the title with the emoji as a prefix when one exists. With a titleUrl, the positive
     * button uses that label and opens url if one is set, and the other button uses titleDismiss;
     * without one, only OK is shown.
     */
    private void showServiceErrorAlert() {
        String title = serviceErrorCurrent.getEmoji() != null ? serviceErrorCurrent.getEmoji() + " " + serviceErrorCurrent.getTitle() : serviceErrorCurrent.getTitle();
        if (serviceErrorCurrent.getTitleUrl() != null) {
            if (serviceErrorCurrent.getUrl() != null) {
                DialogInterface.OnClickListener onClickListener = (dialog, which) -> Utils.openIntent(context, serviceErrorCurrent.getUrl(), null);
                Utils.showAlert(this, title, serviceErrorCurrent.getMessage(), serviceErrorCurrent.getTitleUrl(), onClickListener, serviceErrorCurrent.getTitleDismiss(), null, true);
            } else {
                Utils.showAlert(this, title, serviceErrorCurrent.getMessage(), serviceErrorCurrent.getTitleUrl(), null, serviceErrorCurrent.getTitleDismiss(), null, true);
            }
        } else {
            Utils.showAlert(this, title, serviceErrorCurrent.getMessage(), getString(R.string.btn_ok), null, null, null, true);
        }

        Utils.log(context, Log.DEBUG, TAG, "1115/" + serviceErrorCurrent.getLevel().name() + "/" + serviceErrorCurrent.getTitle());
    }

    /**
     * In night mode the background is a flat color at once. Otherwise it animates for 500 ms
     * between the two-color gradients of the old and new boost states, and the same state on both
     * sides gives a constant gradient. In both modes the schedule fragment's buttons are then
     * recolored for the new state.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void setBackgroundColor(BoostState oldBoostState, BoostState newBoostState) {
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            constraintLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackground));
        } else {
            ValueAnimator colorAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            colorAnimator.setDuration(500);

            // Each frame builds a fresh GradientDrawable. At fraction 0.5 from initial to
            // boosting, the top color lies halfway between boostOffColorEnd and boostOnColorEnd.
            colorAnimator.addUpdateListener(animation -> {
                float colorFraction = animation.getAnimatedFraction();

                // An old state other than initial, boosting or disabled leaves both colors at 0,
                // which is fully transparent.
                int startColor = 0, endColor = 0;
                if (oldBoostState == BoostState.initial) {
                    if (newBoostState == BoostState.boosting) {
                        startColor = (int) evaluator.evaluate(colorFraction, boostOffColorEnd, boostOnColorEnd);
                        endColor = (int) evaluator.evaluate(colorFraction, boostOffColorStart, boostOnColorStart);
                    } else if (newBoostState == BoostState.disabled) {
                        startColor = (int) evaluator.evaluate(colorFraction, boostOffColorEnd, alwaysOnColorEnd);
                        endColor = (int) evaluator.evaluate(colorFraction, boostOffColorStart, alwaysOnColorStart);
                    } else {
                        startColor = (int) evaluator.evaluate(colorFraction, boostOffColorEnd, boostOffColorEnd);
                        endColor = (int) evaluator.evaluate(colorFraction, boostOffColorStart, boostOffColorStart);
                    }
                } else if (oldBoostState == BoostState.boosting) {
                    if (newBoostState == BoostState.initial) {
                        startColor = (int) evaluator.evaluate(colorFraction, boostOnColorEnd, boostOffColorEnd);
                        endColor = (int) evaluator.evaluate(colorFraction, boostOnColorStart, boostOffColorStart);
                    } else if (newBoostState == BoostState.disabled) {
                        startColor = (int) evaluator.evaluate(colorFraction, boostOnColorEnd, alwaysOnColorEnd);
                        endColor = (int) evaluator.evaluate(colorFraction, boostOnColorStart, alwaysOnColorStart);
                    } else {
                        startColor = (int) evaluator.evaluate(colorFraction, boostOnColorEnd, boostOnColorEnd);
                        endColor = (int) evaluator.evaluate(colorFraction, boostOnColorStart, boostOnColorStart);
                    }
                } else if (oldBoostState == BoostState.disabled) {
                    if (newBoostState == BoostState.initial) {
                        startColor = (int) evaluator.evaluate(colorFraction, alwaysOnColorEnd, boostOffColorEnd);
                        endColor = (int) evaluator.evaluate(colorFraction, alwaysOnColorStart, boostOffColorStart);
                    } else if (newBoostState == BoostState.boosting) {
                        startColor = (int) evaluator.evaluate(colorFraction, alwaysOnColorEnd, boostOnColorEnd);
                        endColor = (int) evaluator.evaluate(colorFraction, alwaysOnColorStart, boostOnColorStart);
                    } else {
                        startColor = (int) evaluator.evaluate(colorFraction, alwaysOnColorEnd, alwaysOnColorEnd);
                        endColor = (int) evaluator.evaluate(colorFraction, alwaysOnColorStart, alwaysOnColorStart);
                    }
                }

                int[] colors = new int[]{startColor, endColor};

                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                constraintLayout.setBackground(gradientDrawable);
            });

            colorAnimator.start();
        }

        ((ScheduleFragment) fragmentSchedule).updateButtonsColors(newBoostState);
    }

    /**
     * Goes through the schedule button's click listener, so the switch, logging, colors and mode
     * check all apply.
     */
    public void navigateToSchedule() {
        navBtm[1].performClick();
    }


    /**
     * Resets the schedule's active page when more than 15 s have passed since the last stamp. With
     * no stamp stored the default is 0, so the reset always happens.
     */
    private void resetScheduleActivePage() {
        long lastActiveTime = prefs.getLong("com.lanvitro.remote.LAST_ACTIVE_TIME", 0);
        if ((new Date()).getTime() - lastActiveTime > RESET_SCHEDULE_TIMEOUT) {
            ((ScheduleFragment) fragmentSchedule).resetActivePage();
        }
    }


    public void updateBoostFragment() {
        ((HeatingBoostFragment) fragmentBoost).updateUI();
    }

    /**
     * Opens a picker for this zone's target temperature, seeded from the cached thermostat value.
     * Nothing opens unless both device info and status have an entry for the zone.
     */
    public void showSetTemperatureDialog() {
        DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
        HeatingDeviceInfo.Zone heatingDeviceInfoZone = deviceInfo.getHeatingDeviceInfo().getZones().get(zoneId);

        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        HeatingStatus.Zone heatingStatusZone = status.getHeatingStatus().getZones().get(zoneId);

        if (heatingDeviceInfoZone != null && heatingStatusZone != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Custom_AlertDialog);

            View view = getLayoutInflater().inflate(R.layout.dialog_set_temperature, null);
            builder.setView(view);

            // The range is 5 to 30. Zone id 3 with a cylinder thermostat uses 30 to 75 instead.
            int minValue = 5;
            int maxValue = 30;
            if (zoneId == 3 && heatingDeviceInfoZone.getThermostatType() == ThermostatType.cylinder) {
                minValue = 30;
                maxValue = 75;
            }

            numberPicker = view.findViewById(R.id.number_picker);
            numberPicker.setMaxValue(maxValue);
            numberPicker.setMinValue(minValue);
            numberPicker.setValue(heatingStatusZone.getThermostat());
            numberPicker.setWrapSelectorWheel(false);

            TextView description = view.findViewById(R.id.description);
            description.setText(getString(R.string.temp_desc_heating, zoneName, heatingStatusZone.getTemperature()));

            // A changed value is first saved into the cached status and shown in the boost and
            // menu fragments, then sent by updateTemperature. An unchanged value just calls the
            // boost fragment's confirm callback.
            builder.setPositiveButton(R.string.btn_apply, (dialog, which) -> {
                if (numberPicker.getValue() != heatingStatusZone.getThermostat()) {
                    heatingStatusZone.setThermostat(numberPicker.getValue());
                    status.getHeatingStatus().getZones().put(zoneId, heatingStatusZone);
                    SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);

                    updateBoostFragment();
                    ((MenuFragment) fragmentMenu).updateUI();
                    updateTemperature();

                } else {
                    ((HeatingBoostFragment) fragmentBoost).confirmThermostatBeforeApplyCallback();
                }
                // When the value changed, the zone's thermostat already equals the picker value at
                // this point, so both logged numbers match.
                Utils.log(context, Log.DEBUG, TAG, "1513/" + heatingStatusZone.getThermostat() + " - " + numberPicker.getValue());
            });

            // Cancel also calls the confirm callback, like an unchanged apply.
            builder.setNegativeButton(R.string.btn_cancel, (dialog, which) -> ((HeatingBoostFragment) fragmentBoost).confirmThermostatBeforeApplyCallback());

            builder.show();
        }
    }

    /**
     * Sends the picker value for this zone through Retrofit. The zone is read from a fresh copy of
     * the cached status, and the request body carries only zoneId.
     */
    private void updateTemperature() {
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        HeatingStatus.Zone heatingStatusZone = status.getHeatingStatus().getZones().get(zoneId);

        HashMap<String, Integer> body = new HashMap<>();
        body.put("zoneId", zoneId);

        Utils.log(context, Log.DEBUG, TAG, "2025/c/" + DeviceType.heating.name());

        Retrofit retrofit = RetrofitInstance.getRetrofitInstance(context);
        RetrofitService service = retrofit.create(RetrofitService.class);
        Call<JsonObject> call = service.updateTemperature(Utils.getToken(context), DeviceType.heating.toString(), numberPicker.getValue(), body);
        // Retrofit's Android callbacks run on the main thread, so the handlers below touch views
        // and fragments directly.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2025/r/" + response.code());
                if (response.isSuccessful()) {
                    // Success with a cached zone saves the picker value again. It then either
                    // finishes a pending thermostat confirmation or refreshes the boost fragment,
                    // updates the menu, and calls runGetStatusService with 2000 ms. A missing zone
                    // skips all of this.
                    if (heatingStatusZone != null) {
                        heatingStatusZone.setThermostat(numberPicker.getValue());
                        status.getHeatingStatus().getZones().put(zoneId, heatingStatusZone);
                        SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);

                        if (HeatingBoostFragment.isConfirmingThermostat) {
                            ((HeatingBoostFragment) fragmentBoost).confirmThermostatBeforeApplyCallback();
                        } else {
                            updateBoostFragment();
                        }

                        ((MenuFragment) fragmentMenu).updateUI();

                        runGetStatusService(2000L);
                    }

                } else if (response.code() == 401) {
                    // 401 marks the token expired; 500 shows the server error; any other failure
                    // code falls back to ServiceUpdate.
                    Utils.markTokenAsExpired(context);
                } else if (response.code() == 500) {
                    Utils.showError(context, response);
                } else {
                    ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                }

            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                // A transport failure, as opposed to an error code, is logged and handed to
                // ServiceUpdate.
                Utils.log(context, Log.ERROR, TAG, "2025/e/" + t.getMessage());
                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
            }
        });
    }

    /**
     * Installs the inherited network and status callback. Both callbacks switch to the UI thread
     * before touching views or fields.
     */
    private void setupOnReceiveStatusListener() {
        onNetworkUpdateReceiver = new OnNetworkUpdateReceiver() {
            @Override
            public void onReceiveNetworkCallback(boolean isConnected) {
                runOnUiThread(() -> {
                    setViewFlipperChild(isConnected);
                });
            }

            @Override
            public void onReceiveStatus(Intent intent) {
                // Broadcasts without a "response" extra are ignored. A 200 refreshes the spinner,
                // mode label, boost and menu and clears apiFailed; a 401 marks the token expired;
                // any other code counts as a failure. The strip is re-evaluated after each
                // response, so four failures in a row show the API-failed child.
                if (intent.hasExtra("response")) {
                    final int responseCode = intent.getIntExtra("response", -1);

                    runOnUiThread(() -> {
                        if (responseCode == 200) {
                            updateProgressBar();
                            updateScheduleIconModeLabel();
                            ((HeatingBoostFragment) fragmentBoost).updateUI();
                            ((MenuFragment) fragmentMenu).updateUI();

                            apiFailed = false;

                        } else if (responseCode == 401) {
                            Utils.markTokenAsExpired(context);
                        } else {
                            apiFailed = true;
                            apiFailedCount++;
                        }

                        setViewFlipperChild(new NetworkConnectionInterceptor(context).isConnected());
                    });
                }
            }
        };
    }

    /**
     * Runs only when connected. It enqueues one device-info job and one schedule job and observes
     * each job's LiveData with this activity as lifecycle owner. Both jobs write the same
     * apiFailed flag, so whichever finishes last decides it.
     */
    private void getApiData() {
        if (new NetworkConnectionInterceptor(this).isConnected()) {
            final WorkManager workManager = WorkManager.getInstance(context);

            OneTimeWorkRequest deviceInfoWorker = new OneTimeWorkRequest.Builder(GetDeviceInfoWorker.class).build();
            workManager.enqueue(deviceInfoWorker);
            workManager.getWorkInfoByIdLiveData(deviceInfoWorker.getId()).observe(this, workInfo -> {
                // LiveData also reports queued and running states; only finished work is handled.
                if (workInfo == null || !workInfo.getState().isFinished()) {
                    return;
                }

                if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                    final Data output = workInfo.getOutputData();
                    final int responseCode = output.getInt("responseCode", 0);

                    if (responseCode == 200) {
                        apiFailed = false;
                    } else if (responseCode == 401) {
                        Utils.markTokenAsExpired(context);
                    } else if (output.getBoolean("noDeviceAttached", false)) {
                        startActivity(new Intent(context, UserEmptyDashboardActivity.class));
                        finishAffinity();
                    } else {
                        apiFailed = true;
                        apiFailedCount++;
                    }
                } else {
                    apiFailed = true;
                    apiFailedCount++;
                }

                setViewFlipperChild(new NetworkConnectionInterceptor(this).isConnected());
            });

            OneTimeWorkRequest scheduleWorker = new OneTimeWorkRequest.Builder(GetScheduleWorker.class).build();
            workManager.enqueue(scheduleWorker);
            workManager.getWorkInfoByIdLiveData(scheduleWorker.getId()).observe(this, workInfo -> {
                if (workInfo == null || !workInfo.getState().isFinished()) {
                    return;
                }

                if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                    final Data output = workInfo.getOutputData();
                    final int responseCode = output.getInt("responseCode", 0);

                    if (responseCode == 200) {
                        apiFailed = false;
                    } else if (responseCode == 401) {
                        Utils.markTokenAsExpired(context);
                    } else {
                        apiFailed = true;
                        apiFailedCount++;
                    }
                } else {
                    apiFailed = true;
                    apiFailedCount++;
                }

                setViewFlipperChild(new NetworkConnectionInterceptor(this).isConnected());
            });
        }
    }

    /**
     * Called from both onPause and onStop, so the second unregisterReceiver call finds no
     * registration and throws. The empty catch absorbs that.
     */
    private void stopProcesses() {
        try {
            unregisterReceiver(dateChangeReceiver);
        } catch (Exception ignored) {

        }
    }

    /**
     * Re-applies theme-dependent drawing in place: the bar colors for the active tab, the boost
     * view, and a redraw of the schedule icon.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void toggleTheme() {
        int navIndex = 0;

        if (fragmentActive == fragmentSchedule) {
            navIndex = 1;
        } else if (fragmentActive == fragmentMenu) {
            navIndex = 2;
        }

        updateBottomNavigationColors(navIndex);

        ((HeatingBoostFragment) fragmentBoost).updateBoostView();

        navScheduleIcon.invalidate();
    }

    /**
     * Maps the active fragment to an analytics screen name. An unmatched fragment leaves the name
     * empty and nothing is sent.
     */
    private void logScreen() {
        String screenName = "";

        if (fragmentActive == fragmentBoost) {
            screenName = "heating_boost";
            Utils.log(this, Log.DEBUG, TAG, "3020");
        } else if (fragmentActive == fragmentSchedule) {
            screenName = "heating_schedule";
            Utils.log(this, Log.DEBUG, TAG, "3025");
        } else if (fragmentActive == fragmentMenu) {
            screenName = "heating_menu";
            Utils.log(this, Log.DEBUG, TAG, "3023");
        }

        if (!screenName.isEmpty()) {
            app.logScreen(screenName, TAG);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Compares the new configuration with the snapshot from onCreate.
        super.onConfigurationChanged(newConfig);

        // Only a theme change can be handled in place; any layout-affecting change recreates the screen
        if (newConfig.densityDpi == configDensityDpi &&
                newConfig.fontScale == configFontScale &&
                newConfig.screenLayout == configScreenLayout &&
                newConfig.screenWidthDp == configScreenWidthDp &&
                newConfig.smallestScreenWidthDp == configSmallestScreenWidthDp) {
            toggleTheme();
        } else {
            // Restarts with the same intent, so zoneId carries over. finish is the override below:
            // while the boost fragment is applying, it calls applyBeforeFinishing instead of
            // closing, and startActivity still runs.
            finish();
            startActivity(getIntent());
        }
    }

    /**
     * Back closes the screen from boost. From schedule it asks before discarding touched edits,
     * otherwise it returns to boost, and from menu it returns to boost.
     */
    @Override
    public void onBackPressed() {
        if (fragmentActive instanceof HeatingBoostFragment) {
            finish();

        } else if (fragmentActive instanceof ScheduleFragment) {
            if (((ScheduleFragment) fragmentActive).touch) {
                DialogInterface.OnClickListener confirmDiscard = (dialog, which) -> {
                    ((ScheduleFragment) fragmentActive).reset();
                    navBtm[0].performClick();
                };
                Utils.showAlert(context, getString(R.string.schedule_discard_title), getString(R.string.schedule_discard_desc), getString(R.string.btn_discard), confirmDiscard, getString(R.string.btn_cancel), null, false);
            } else {
                navBtm[0].performClick();
            }

        } else {
            navBtm[0].performClick();
        }
    }

    /**
     * Every close path, including back, restarts and the header back button, comes through here. A
     * pending boost apply is completed by the fragment rather than closing right away.
     */
    @Override
    public void finish() {
        if (((HeatingBoostFragment) fragmentBoost).isApplying) {
            ((HeatingBoostFragment) fragmentBoost).applyBeforeFinishing();
        } else {
            super.finish();
        }
    }

    /**
     * Rebuilds the visible fragment set, starts data refreshes and listeners, and refreshes every
     * status-driven view.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onResume() {
        super.onResume();

        app.logScreen("heating", TAG);

        Utils.log(this, Log.DEBUG, TAG, "3019");

        FragmentTransaction fragmentTransaction = fm.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out);

        // Hides every attached fragment, including any added by other code, before showing the
        // right ones.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragmentTransaction.hide(fragment);
            }
        }

        boolean scheduleCanvasShown = false;
        // Any attached ScheduleCanvasFragment is shown too. That decides whether the restart below
        // happens.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ScheduleCanvasFragment) {
                fragmentTransaction.show(fragment);
                scheduleCanvasShown = true;
            }
        }

        fragmentTransaction.show(fragmentActive).commit();

        logScreen();

        getApiData();

        // The schedule was opened earlier but no canvas fragment survives, so the activity
        // restarts itself with the same intent.
        if (!scheduleCanvasShown && isScheduleOpened) {
            finish();
            startActivity(getIntent());
        }

        // The callback is installed before setViewFlipperChild and before any broadcast can
        // arrive.
        setupOnReceiveStatusListener();

        setViewFlipperChild(new NetworkConnectionInterceptor(this).isConnected());

        // Paired with stopProcesses in onPause and onStop.
        registerReceiver(dateChangeReceiver, new IntentFilter(Intent.ACTION_DATE_CHANGED));

        updateProgressBar();
        initScheduleIcon();
        updateScheduleIconModeLabel();
        resetScheduleActivePage();

        // Catches theme changes made while the screen was paused.
        toggleTheme();
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopProcesses();
        // Re-arms the one-time schedule mode check for the next visit to the schedule tab.
        checkMode = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        stopProcesses();
    }

    /**
     * On a date change it redraws today's schedule in the tab icon, refreshes the boost view and
     * moves the schedule's current-day highlight. Other actions are ignored.
     */
    private final BroadcastReceiver dateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Objects.equals(action, Intent.ACTION_DATE_CHANGED)) {
                initScheduleIcon();
                ((HeatingBoostFragment) fragmentBoost).updateBoostView();
                ((ScheduleFragment) fragmentSchedule).updateBtnDaysCurrentDay();
            }
        }
    };
}
