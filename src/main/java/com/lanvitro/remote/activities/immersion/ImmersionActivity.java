/*
 * Runs the immersion device screen, which hosts three fragments (tank/boost, schedule and menu) in
 * one container and switches between them from a three-button bottom bar. A banner ViewFlipper at
 * the top shows a single status line at a time: no network, a service error, repeated API
 * failures, or holiday mode. The banner is chosen from the Status object cached in shared
 * preferences and from the apiFailed/apiFailedCount fields. Those fields are updated by
 * WorkManager jobs started in onResume and by the inherited status receiver callbacks. The screen
 * also animates the background gradient for the current boost state and sends a new thermostat
 * value through Retrofit. The setup work is split across lifecycle methods: onCreate builds the
 * views and adds the fragments, and onResume shows the active fragment, loads data and registers
 * the date receiver.
 */
package com.lanvitro.remote.activities.immersion;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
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
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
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
import com.lanvitro.remote.classes.Mode;
import com.lanvitro.remote.classes.Schedule;
import com.lanvitro.remote.classes.ScheduleData;
import com.lanvitro.remote.classes.ServiceError;
import com.lanvitro.remote.classes.ServiceError.ErrorLevel;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.immersion.ImmersionSchedule;
import com.lanvitro.remote.classes.immersion.ImmersionStatus;
import com.lanvitro.remote.fragments.MenuFragment;
import com.lanvitro.remote.fragments.immersion.ImmersionTankFragment;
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
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.lanvitro.remote.classes.BoostState.boosting;
import static com.lanvitro.remote.classes.BoostState.disabled;
import static com.lanvitro.remote.classes.BoostState.initial;
import static com.lanvitro.remote.classes.DeviceType.immersion;
import static com.lanvitro.remote.classes.Mode.alwaysOn;
import static com.lanvitro.remote.classes.Mode.scheduleOff;
import static com.lanvitro.remote.utils.Utils.openIntent;
import static com.lanvitro.remote.utils.Utils.showAlert;
import static java.lang.Math.abs;

public class ImmersionActivity extends BaseActivity {
    /**
     * Fragment currently on screen, compared by identity with the three fragment fields below to
     * choose navigation, nav colours, back behaviour and screen logging. It starts as fragmentTank
     * and changes only in the bottom-bar click listener.
     */
    public Fragment fragmentActive;
    private static final String TAG = "ImmersionActivity";
    private ConstraintLayout constraintLayout;
    private RotateAnimation rotateAnimation;
    private ImageView progressBar;
    private ViewFlipper viewFlipper;
    /**
     * Each Start/End pair gives the two stops of a top-to-bottom gradient built in
     * setBackgroundColor, one pair for each BoostState the background can show.
     */
    private int alwaysOnColorStart, alwaysOnColorEnd;
    private int boostOffColorStart, boostOffColorEnd;
    private int boostOnColorStart, boostOnColorEnd;
    /**
     * Blends two ARGB ints channel by channel for a fraction from 0 to 1, which produces the
     * in-between gradient colours while the background animates.
     */
    private final ArgbEvaluator evaluator = new ArgbEvaluator();

    /**
     * Boost state the background last finished animating to. It stays null until the first
     * animation ends, and while it is null setBackgroundColor uses a zero-length animation.
     */
    private BoostState stateCurrent = null;
    /**
     * apiFailed records whether the latest API reply failed. checkMode is set back to true in
     * onPause so the schedule mode check runs at most once after each resume. isScheduleOpened is
     * set the first time the schedule is shown, and onResume reads it.
     */
    private boolean
            apiFailed = false, checkMode = true, isScheduleOpened = false;
    /**
     * Failure counter feeding the API-failed banner. It grows with each failed reply and is zeroed
     * by setViewFlipperChild whenever apiFailed is false.
     */
    private int apiFailedCount = 0;
    private ImageView serviceErrorStatusIcon, navTankIcon, navMenuIcon;
    private TextView navBoostLabel, navScheduleModeLabel, navScheduleLabel, navMenuLabel;
    private ScheduleIconView navScheduleIcon;
    private TextView serviceErrorStatus, serviceErrorStatusEmoji, heading;
    private App app;
    private Context context;
    /**
     * Handler used only to post and cancel the delayed help tooltip. It is created during
     * construction, so it runs on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Error currently shown in the service error banner. It is set only when setViewFlipperChild
     * picks that banner, and showServiceErrorAlert reads it when the banner is tapped.
     */
    private ServiceError serviceErrorCurrent;
    /**
     * The fragments are created once per activity instance and added in onCreate. All identity
     * checks against fragmentActive rely on these exact objects.
     */
    public final Fragment fragmentTank = new ImmersionTankFragment();
    private final Fragment
            fragmentSchedule = ScheduleFragment.newInstance(immersion),
            fragmentMenu = MenuFragment.newInstance(immersion);
    private final FragmentManager fm = getSupportFragmentManager();
    /**
     * Index 0 is the tank/boost button, 1 the schedule and 2 the menu. The same index is passed to
     * updateBottomNavigationColors and used with performClick elsewhere.
     */
    private final ConstraintLayout[] navBtm = new ConstraintLayout[3];
    private SharedPreferences prefs;
    /**
     * 1000 * 15 = 15000 ms of inactivity, after which resetScheduleActivePage returns the schedule
     * to its active page.
     */
    private static final int RESET_SCHEDULE_TIMEOUT = 1000 * 15; // 15 seconds
    private Runnable runnableHelpTooltip;
    private NumberPicker numberPicker;
    /**
     * Snapshot of the configuration taken in onCreate. onConfigurationChanged compares against it
     * to tell a theme-only change from a layout change.
     */
    private int configDensityDpi, configScreenLayout, configScreenWidthDp, configSmallestScreenWidthDp;
    private float configFontScale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_immersion);

        app = (App) getApplication();
        context = this;

        // Set up window format and fade transitions
        Window window = getWindow();
        // Uses a 32-bit window surface so the gradient background is drawn with full colour depth.
        window.setFormat(PixelFormat.RGBA_8888);
        Transition fade = new Fade();
        // Leaves the status and navigation bar backgrounds out of the fade, so only the content
        // fades on enter and exit.
        fade.excludeTarget(android.R.id.statusBarBackground, true);
        fade.excludeTarget(android.R.id.navigationBarBackground, true);
        window.setExitTransition(fade);
        window.setEnterTransition(fade);

        // Set up background gradient colours
        constraintLayout = findViewById(R.id.constraint_layout);
        boostOffColorStart = getColor(R.color.colorBoostOffEnd);
        boostOffColorEnd = getColor(R.color.colorBoostOffStart);
        boostOnColorStart = getColor(R.color.colorBoostOnEnd);
        boostOnColorEnd = getColor(R.color.colorBoostOnStart);
        alwaysOnColorStart = getColor(R.color.colorAlwaysOnEnd);
        alwaysOnColorEnd = getColor(R.color.colorAlwaysOnStart);

        // These only find views and attach listeners. They must run after setContentView, or
        // findViewById returns null.
        setupBottomNavigation();
        setupTopFunctions();

        // Add all fragments to the FragmentManager stack
        fm.beginTransaction()
                .add(R.id.fragment_container, fragmentSchedule).hide(fragmentSchedule)
                .add(R.id.fragment_container, fragmentMenu).hide(fragmentMenu)
                .add(R.id.fragment_container, fragmentTank).hide(fragmentTank)
                .commit();
        fragmentActive = fragmentTank;

        // Get saved preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Store current configuration
        Configuration configuration = getResources().getConfiguration();
        configDensityDpi = configuration.densityDpi;
        configFontScale = configuration.fontScale;
        configScreenLayout = configuration.screenLayout;
        configScreenWidthDp = configuration.screenWidthDp;
        configSmallestScreenWidthDp = configuration.smallestScreenWidthDp;
    }

    /**
     * Wires each bottom button with a click listener for navigation and a touch listener for a
     * press animation. Every button shares one lambda body, which branches on its captured index.
     */
    private void setupBottomNavigation() {
        navBtm[0] = findViewById(R.id.nav_boost);
        navBtm[1] = findViewById(R.id.nav_schedule);
        navBtm[2] = findViewById(R.id.nav_menu);

        navTankIcon = findViewById(R.id.nav_boost_icon);
        navBoostLabel = findViewById(R.id.nav_boost_label);
        navScheduleIcon = findViewById(R.id.nav_schedule_icon);
        navScheduleLabel = findViewById(R.id.nav_schedule_label);
        navScheduleModeLabel = findViewById(R.id.nav_schedule_mode_label);
        navMenuIcon = findViewById(R.id.nav_menu_icon);
        navMenuLabel = findViewById(R.id.nav_menu_label);

        for (int i = 0; i < navBtm.length; i++) {
            // Final copy of the loop index so each lambda keeps its own button number. The loop
            // variable i is not effectively final.
            final int buttonIndex = i;

            navBtm[i].setOnClickListener(v -> {
                // Get target fragment of pressed bottom navigation button
                Fragment fragment = null;
                if (buttonIndex == 0) {
                    fragment = fragmentTank;
                    Utils.log(context, Log.DEBUG, TAG,"1401/boost");
                }
                else if (buttonIndex == 1) {
                    fragment = fragmentSchedule;
                    Utils.log(context, Log.DEBUG, TAG,"1402/timer");
                }
                else if (buttonIndex == 2) {
                    fragment = fragmentMenu;
                    Utils.log(context, Log.DEBUG, TAG,"1403/menu");
                }

                // Check if schedule has been edited, clicking from schedule, but new button is not schedule
                if (fragmentActive == fragmentSchedule && fragment != fragmentSchedule &&
                        ((ScheduleFragment) fragmentActive).touch) {
                    // The discard button resets the edits and then clicks the same button again.
                    // The repeated click runs through all these checks a second time.
                    showAlert(context, getString(R.string.schedule_discard_title),
                            getString(R.string.schedule_discard_desc),
                            getString(R.string.btn_discard),
                            (dialog, which) -> {
                                // Reset schedule edits to last saved
                                ((ScheduleFragment) fragmentActive).reset();
                                // Try navigate again after reset
                                navBtm[buttonIndex].performClick();
                            },
                            getString(R.string.btn_cancel), null, false
                    );
                }
                // All other cases, navigate
                else {
                    // Tapping the button of the fragment already shown is not navigation. On the
                    // tank it triggers a boost tap, and on the schedule it resets unsaved edits.
                    if (fragmentActive == fragmentTank && fragment == fragmentTank)
                        ((ImmersionTankFragment) fragmentTank).tapToBoost();
                    else if (fragmentActive == fragmentSchedule && fragment == fragmentSchedule)
                        ((ScheduleFragment) fragmentSchedule).reset();

                    // Any open wheel picker on the tank is closed whenever the tank button is
                    // pressed, including a repeat tap.
                    if (fragment == fragmentTank && fragmentTank instanceof ImmersionTankFragment)
                        ((ImmersionTankFragment) fragmentTank).closeWheelPicker();

                    // The remaining steps run only on a real switch. A null fragment cannot happen
                    // for indices 0 to 2, but the check keeps a stray index harmless.
                    if (fragment != null && fragmentActive != fragment) {
                        // Cancels a tooltip still pending from the previous screen, so it cannot
                        // appear after the user has moved away.
                        handler.removeCallbacks(runnableHelpTooltip);

                        // Only fade in the target fragment if it is hidden
                        if (fragment.isHidden()) {
                            fm.beginTransaction()
                                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                                    .hide(fragmentActive)
                                    .show(fragment)
                                    .commit();
                        }

                        // Update bottom navigation
                        fragmentActive = fragment;
                        logScreen();
                        updateBottomNavigationColors(buttonIndex);
                        // Update view flipper for the new fragment
                        setViewFlipperChild(new NetworkConnectionInterceptor(this).isConnected());

                        showHelpTooltip();

                        if (fragmentActive == fragmentSchedule) {
                            // Recorded so onResume can tell that the schedule was used before and
                            // restart if its canvas fragment is gone.
                            isScheduleOpened = true;
                            // Reset schedule to its active page
                            ((ScheduleFragment) fragmentSchedule).resetActivePage();

                            // checkMode is cleared only when the cached mode is scheduleOff or
                            // alwaysOn. After that, checkMode on the schedule runs once until the
                            // next onPause sets the flag again.
                            if (checkMode) {
                                ImmersionStatus immersionStatus = SharedPreferenceHelper
                                        .getPref(this, "com.lanvitro.remote.STATUS", Status.class)
                                        .getImmersionStatus();
                                if (immersionStatus.getMode() == scheduleOff
                                        || immersionStatus.getMode() == alwaysOn) {
                                    checkMode = false;
                                    ((ScheduleFragment) fragmentSchedule).checkMode();
                                }
                            }
                        } else {
                            // Save current time of last user interaction with activity.
                            prefs.edit().putLong("com.lanvitro.remote.LAST_ACTIVE_TIME", new Date().getTime()).apply();
                        }
                    }
                }
            });

            // Create touch listener to scale all views
            navBtm[i].setOnTouchListener((v, event) -> {
                // The button shrinks to 90% on press and returns to full size on release, each
                // over 100 ms. Cancelling first stops a half-finished shrink from fighting the
                // grow.
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    navBtm[buttonIndex].animate().scaleX(.9f).scaleY(.9f).setDuration(100).start();
                } else if (action == MotionEvent.ACTION_UP) {
                    navBtm[buttonIndex].animate().cancel();
                    navBtm[buttonIndex].animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                }
                // Returning false leaves the event unconsumed, so the click listener above still
                // fires.
                return false;
            });
        }
    }

    /**
     * Shows the "on" drawable for boosting and disabled, and the "off" drawable for initial or any
     * other value, including null.
     */
    public void updateBoostIcon(BoostState state) {
        if (state == BoostState.boosting || state == BoostState.disabled) {
            navTankIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_device_immersion_on));
        } else {
            navTankIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_device_immersion_off));
        }
    }

    /**
     * Draws today's schedule on the bottom-bar icon from the cached Schedule. It leaves the icon
     * unchanged if any step in the chain (view, schedule, immersion schedule, data) is null. The
     * day index comes from Utils converting Calendar's DAY_OF_WEEK, and the icon is also told to
     * mark the current time.
     */
    public void initScheduleIcon() {
        if (navScheduleIcon != null) {
            Schedule schedule = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.SCHEDULE", Schedule.class);
            if (schedule != null) {
                ImmersionSchedule immersionSchedule = schedule.getImmersionSchedule();
                if (immersionSchedule != null) {
                    ScheduleData scheduleData = immersionSchedule.getSchedule();
                    if (scheduleData != null) {
                        int dayIndex = Utils.getCurrentDayIndex(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
                        int[] scheduleDayArray = scheduleData.getScheduleDayArray(dayIndex);
                        navScheduleIcon.setInfo(scheduleDayArray);
                        navScheduleIcon.setDrawCurrentTime(true);
                    }
                }
            }
        }
    }

    /**
     * Shows a short mode tag under the schedule icon: 8 sp text for scheduleOff and 11 sp for
     * alwaysOn. Any other mode sets an empty label, which clears an earlier tag.
     */
    public void updateScheduleIconModeLabel() {
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        if (status != null) {
            Mode mode = status.getImmersionStatus().getMode();

            String label = "";
            if (mode == scheduleOff) {
                label = getString(R.string.mode_schedule_off_abv);
                navScheduleModeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            } else if (mode == alwaysOn) {
                label = getString(R.string.mode_always_on_abv);
                navScheduleModeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            }
            navScheduleModeLabel.setText(label);
        }
    }

    private void updateBottomNavigationColors(int index) {
        // Unselected items are white in night mode and black otherwise. The selected item is
        // always white at full opacity, while the others drop to 35% alpha.
        int colorDefault = (getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? R.color.colorWhite : R.color.colorBlack;

        ImageViewCompat.setImageTintList(
                navTankIcon,
                ColorStateList.valueOf(ContextCompat.getColor(context, index == 0 ? R.color.colorWhite : colorDefault))
        );
        navTankIcon.setAlpha(index == 0 ? 1f : .35f);
        navBoostLabel.setTextColor(getColor(index == 0 ? R.color.colorWhite : colorDefault));
        navBoostLabel.setAlpha(index == 0 ? 1f : .35f);

        navScheduleIcon.setFocused(index == 1);
        navScheduleLabel.setTextColor(getColor(index == 1 ? R.color.colorWhite : colorDefault));
        navScheduleLabel.setAlpha(index == 1 ? 1f : .35f);
        navScheduleModeLabel.setTextColor(getColor(index == 1 ? R.color.colorWhite : colorDefault));
        navScheduleModeLabel.setAlpha(index == 1 ? 1f : .35f);

        ImageViewCompat.setImageTintList(
                navMenuIcon,
                ColorStateList.valueOf(ContextCompat.getColor(context, index == 2 ? R.color.colorWhite : colorDefault))
        );
        navMenuIcon.setAlpha(index == 2 ? 1f : .35f);
        navMenuLabel.setTextColor(getColor(index == 2 ? R.color.colorWhite : colorDefault));
        navMenuLabel.setAlpha(index == 2 ? 1f : .35f);

        for (int i = 0; i < navBtm.length; i++) {
            // The selected flag is set as well as colours, so selector drawables on the buttons
            // follow the same index.
            navBtm[i].setSelected(i == index);
        }
    }

    /**
     * Sets up the header row (back button, heading, spinner) and the click handlers of each banner
     * child. Each banner opens its own dialog or action and logs a code.
     */
    private void setupTopFunctions() {
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.heading).setOnClickListener(v -> Utils.log(context, Log.DEBUG, TAG,"1402"));

        progressBar = findViewById(R.id.progress_bar);
        // Spins the progress image a full turn around its own centre every 1000 ms, forever, at
        // constant speed.
        rotateAnimation = new RotateAnimation(
                0,
                360,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(1000);

        // Set up View Flipper and alerts
        viewFlipper = findViewById(R.id.viewflipper);
        findViewById(R.id.view_holiday_status).setOnClickListener(v -> {
            // The holiday end date is read from the cached status at tap time, not when the banner
            // was set, so the dialog shows the latest stored value.
            ImmersionStatus immersionStatus = SharedPreferenceHelper
                    .getPref(context, "com.lanvitro.remote.STATUS", Status.class)
                    .getImmersionStatus();
            String holidayEndDate = immersionStatus.getHolidayEndDate();

            // With no end date, the tap only logs. A date string that fails to parse also leaves
            // endDate null and shows no dialog.
            if (holidayEndDate != null) {
                DialogInterface.OnClickListener modifyListener = (dialog, which) ->
                        startActivity(new Intent(context, HolidayActivity.class));

                Date currentDate = new Date();
                Date endDate = null;
                try {
                    endDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(holidayEndDate);
                } catch (ParseException e) {
                    Utils.log(context, Log.ERROR, TAG,"1701/" + e.getMessage());
                }
                if (endDate != null) {
                    // abs makes the gap positive for past dates too. For example, an end date 400
                    // days away in either direction gives 400, which reaches the 365 threshold
                    // below.
                    long daysBetweenDates = TimeUnit.DAYS.convert(abs(endDate.getTime() - currentDate.getTime()), TimeUnit.MILLISECONDS);

                    String endDateText = new SimpleDateFormat("MMMM d", Locale.getDefault()).format(endDate);
                    // A date a year or more away gets ", yyyy" appended to the month-and-day text
                    // so it is not mistaken for this year.
                    if (daysBetweenDates >= 365) {
                        endDateText = endDateText + ", " + new SimpleDateFormat("yyyy", Locale.getDefault()).format(endDate);
                    }

                    String text = getString(R.string.holiday_on_desc, endDateText);

                    SpannableString spannableString = new SpannableString(text);
                    // Bold and accent colour cover the text from three characters after the first
                    // "on" up to, but not including, the last character. This range depends on the
                    // wording of the holiday_on_desc string.
                    spannableString.setSpan(new StyleSpan(Typeface.BOLD),
                            text.indexOf("on") + 3, text.length()-1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.colorAccent)),
                            text.indexOf("on") + 3, text.length()-1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.holiday));
                    builder.setMessage(spannableString);
                    builder.setPositiveButton(getString(R.string.btn_ok), null);
                    builder.setNegativeButton(getString(R.string.btn_edit), modifyListener);
                    // Not cancellable, so the dialog closes only through OK or Edit. Edit opens
                    // HolidayActivity.
                    builder.setCancelable(false);
                    builder.show();
                }
            }

            Utils.log(context, Log.DEBUG, TAG,"1112");
        });
        findViewById(R.id.view_no_network_status).setOnClickListener(v -> {
            showAlert(this, getString(R.string.notify_no_network),
                    getString(R.string.alert_no_network_1),
                    getString(R.string.btn_ok), null, null, null, false);

            Utils.log(context, Log.DEBUG, TAG,"1113");
        });
        findViewById(R.id.view_api_failed_status).setOnClickListener(v -> {
            // Tapping the API-failed banner asks ServiceUpdate for a fresh status for the
            // immersion device type.
            ServiceUpdate.getServiceUpdate(context, immersion);

            Utils.log(context, Log.DEBUG, TAG,"1114");
        });
        findViewById(R.id.view_service_error_status).setOnClickListener(v -> showServiceErrorAlert());

        serviceErrorStatus = findViewById(R.id.service_error_status);
        serviceErrorStatusIcon = findViewById(R.id.service_error_status_icon);
        serviceErrorStatusEmoji = findViewById(R.id.service_error_status_emoji);
    }

    /**
     * The banner is always hidden on the menu, whatever is asked. The short AutoTransition
     * animates the layout shift when it appears or disappears.
     */
    private void toggleViewFlipper(boolean visible) {
        if (fragmentActive == fragmentMenu) visible = false;

        AutoTransition transition = new AutoTransition();
        transition.setDuration(50);
        TransitionManager.beginDelayedTransition(viewFlipper, transition);
        viewFlipper.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts the spin only if no animation is attached, so repeated calls do not restart it
     * mid-turn. INVISIBLE keeps the spinner's layout space when it stops.
     */
    private void updateProgressBar(boolean visible) {
        if (visible) {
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
     * Picks one banner by priority: no network (1), then a service error with a title (3), then
     * more than three API failures (2), then holiday mode (0). If none applies, the banner is
     * hidden. The status is read from the cache on every call, so callers must have a Status
     * stored under this key.
     */
    public void setViewFlipperChild(boolean activeNetwork) {
        Status status = SharedPreferenceHelper
                .getPref(this, "com.lanvitro.remote.STATUS", Status.class);
        ImmersionStatus immersionStatus = status.getImmersionStatus();
        ArrayList<ServiceError> serviceErrors = status.getServiceErrors();

        ServiceError serviceError = null;
        if (serviceErrors.size() != 0) {
            for (int i = 0; i < serviceErrors.size(); i++) {
                ServiceError temp = serviceErrors.get(i);
                // The first error tagged for the immersion device, or for no device, wins. Errors
                // for other device types are ignored.
                if (temp.getDeviceType() == immersion || temp.getDeviceType() == null) {
                    serviceError = serviceErrors.get(i);
                    break;
                }
            }
        }
        // An empty ServiceError stands for "no error", so the title check below needs no separate
        // null check on serviceError.
        if (serviceError == null) serviceError = new ServiceError();

        int index = -1;
        if (!activeNetwork) {
            index = 1;
            Utils.log(context, Log.DEBUG, TAG,"1109");
        }
        else if (serviceError.getTitle() != null) {
            index = 3;
            Utils.log(context, Log.DEBUG, TAG,"1111/" + serviceError.getLevel().name() + "/"
                    + serviceError.getTitle());
        }
        else if (apiFailed && apiFailedCount > 3) {
            index = 2;
            Utils.log(context, Log.DEBUG, TAG,"1110");
        }
        else if (immersionStatus.getHolidayEndDate() != null) {
            index = 0;
            Utils.log(context, Log.DEBUG, TAG,"1108");
        }

        // A success clears the streak here, so any later failure starts counting again from 1.
        if (!apiFailed) apiFailedCount = 0;

        if (index == -1) {
            toggleViewFlipper(false);
        } else {
            toggleViewFlipper(true);

            if (index == 3) {
                // An emoji supplied by the error replaces the level icon. Without one, high,
                // medium and other levels get error, white error and warning icons.
                if (serviceError.getEmoji() != null) {
                    serviceErrorStatusIcon.setVisibility(View.GONE);
                    serviceErrorStatusEmoji.setText(serviceError.getEmoji());
                    serviceErrorStatusEmoji.setVisibility(View.VISIBLE);
                } else {
                    if (serviceError.getLevel() == ErrorLevel.high)
                        serviceErrorStatusIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_error));
                    else if (serviceError.getLevel() == ErrorLevel.medium)
                        serviceErrorStatusIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_error_white));
                    else serviceErrorStatusIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_warning));

                    serviceErrorStatusEmoji.setVisibility(View.GONE);
                    serviceErrorStatusIcon.setVisibility(View.VISIBLE);
                }

                serviceErrorStatus.setText(serviceError.getTitle());

                // The stored error is replaced only when the message text changes. An error with
                // the same message keeps the earlier object.
                if (serviceErrorCurrent == null ||
                        !serviceErrorCurrent.getMessage().equals(serviceError.getMessage())) {
                    serviceErrorCurrent = serviceError;
                }
            } else {
                // Any other banner clears the stored error, so showServiceErrorAlert depends on
                // the service error banner having just been chosen.
                serviceErrorCurrent = null;
            }

            // The displayed child is switched only on a change, so repeated refreshes do not
            // restart the flipper's in and out animations.
            if (viewFlipper.getDisplayedChild() != index) viewFlipper.setDisplayedChild(index);
        }
    }

    /**
     * Builds the alert from serviceErrorCurrent, prefixing the emoji to the title when there is
     * one. With a link label and a URL, the positive button opens the URL. With a label but no
     * URL, the button only closes the dialog. With no label, a plain OK dialog is shown.
     */
    private void showServiceErrorAlert() {
        String title = serviceErrorCurrent.getEmoji() != null ? serviceErrorCurrent.getEmoji() + " " + serviceErrorCurrent.getTitle() : serviceErrorCurrent.getTitle();
        if (serviceErrorCurrent.getTitleUrl() != null) {
            if (serviceErrorCurrent.getUrl() != null) {
                showAlert(this, title,
                        serviceErrorCurrent.getMessage(), serviceErrorCurrent.getTitleUrl(),
                        (dialogInterface, i) -> openIntent(context, serviceErrorCurrent.getUrl(), null),
                        serviceErrorCurrent.getTitleDismiss(), null, true);
            } else {
                showAlert(this, title,
                        serviceErrorCurrent.getMessage(),
                        serviceErrorCurrent.getTitleUrl(),
                        null,
                        serviceErrorCurrent.getTitleDismiss(), null, true);
            }
        } else {
            showAlert(this, title, serviceErrorCurrent.getMessage(),
                    getString(R.string.btn_ok),
                    null, null, null, true);
        }

        Utils.log(context, Log.DEBUG, TAG,"1115/" + serviceErrorCurrent.getLevel().name() + "/"
                + serviceErrorCurrent.getTitle());
    }

    /**
     * In night mode the background is a flat colour with no animation. Otherwise the gradient
     * animates from the stops of stateCurrent to the stops of boostState over 500 ms, or instantly
     * on the first call. The schedule fragment's button colours are updated in both cases.
     */
    public void setBackgroundColor(BoostState boostState) {
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            constraintLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackground));
        } else {
            ValueAnimator colorAnimator = ValueAnimator.ofFloat(0f, 1f);
            colorAnimator.setDuration(stateCurrent != null ? 500 : 0);
            colorAnimator.addUpdateListener(animation -> {
                float fraction = animation.getAnimatedFraction();

                // The starting stops default to the boost-off pair, which also covers a
                // stateCurrent that is still null or initial.
                int colorStart = boostOffColorEnd;
                int colorEnd = boostOffColorStart;
                if (stateCurrent == boosting) {
                    colorStart = boostOnColorEnd;
                    colorEnd = boostOnColorStart;
                } else if (stateCurrent == disabled) {
                    colorStart = alwaysOnColorEnd;
                    colorEnd = alwaysOnColorStart;
                }

                // If boostState is none of the three known states, both stops stay 0, and a fully
                // transparent gradient is set.
                int start = 0, end = 0;
                if (boostState == initial) {
                    // At fraction 0 the gradient equals the current state's colours, and at
                    // fraction 1 it equals the target state's. Each update frame builds a new
                    // GradientDrawable.
                    start = (Integer) evaluator.evaluate(fraction, colorStart, boostOffColorEnd);
                    end = (Integer) evaluator.evaluate(fraction, colorEnd, boostOffColorStart);
                } else if (boostState == boosting) {
                    start = (Integer) evaluator.evaluate(fraction, colorStart, boostOnColorEnd);
                    end = (Integer) evaluator.evaluate(fraction, colorEnd, boostOnColorStart);
                } else if (boostState == disabled) {
                    start = (Integer) evaluator.evaluate(fraction, colorStart, alwaysOnColorEnd);
                    end = (Integer) evaluator.evaluate(fraction, colorEnd, alwaysOnColorStart);
                }

                int[] colors = {start, end};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                constraintLayout.setBackground(gradientDrawable);
            });
            colorAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Set current status to new state
                    stateCurrent = boostState;
                }
            });
            colorAnimator.start();
        }
        ((ScheduleFragment) fragmentSchedule).updateButtonsColors(boostState);
    }

    /**
     * Schedules the tank's help tooltip 5000 ms later, only while the tank is shown and the
     * tooltip preference is still true (true when unset). The runnable is kept so navigation and
     * stopProcesses can cancel it.
     */
    private void showHelpTooltip() {
        if (fragmentActive == fragmentTank && prefs.getBoolean("com.lanvitro.remote.SHOW_TOOLTIP_TANK", true)) {
            runnableHelpTooltip = ((ImmersionTankFragment) fragmentTank)::showHelpTooltip;
            handler.postDelayed(runnableHelpTooltip, 5000);
        }
    }

    /**
     * Goes through the schedule button's click handler, so the unsaved-edit prompt and the mode
     * check apply as for a real tap.
     */
    public void navigateToSchedule() {
        navBtm[1].performClick();
    }

    private void resetScheduleActivePage() {
        long lastActiveTime = prefs.getLong("com.lanvitro.remote.LAST_ACTIVE_TIME", 0);
        // If no timestamp is stored, lastActiveTime is 0 and the gap is huge, so the page resets.
        // For example, a timestamp 20000 ms old exceeds 15000 and resets, while one 10000 ms old
        // does not.
        long diffTimeInactive = new Date().getTime() - lastActiveTime;
        if (diffTimeInactive > RESET_SCHEDULE_TIMEOUT) {
            ((ScheduleFragment) fragmentSchedule).resetActivePage();
        }
    }

    /**
     * Opens a number picker from 30 to 75 that starts at the stored thermostat value and does not
     * wrap around. Applying a value outside 50 to 65 first asks for confirmation, with the word
     * "lower" or "higher" in the message. For example, 45 shows "lower" and 70 shows "higher".
     */
    public void showSetTemperatureDialog() {
        ImmersionStatus immersionStatus = SharedPreferenceHelper
                .getPref(context, "com.lanvitro.remote.STATUS", Status.class)
                .getImmersionStatus();
        if (immersionStatus != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_set_temperature, null, false);
            builder.setView(dialogView);

            numberPicker = dialogView.findViewById(R.id.number_picker);
            numberPicker.setMaxValue(75);
            numberPicker.setMinValue(30);
            // setValue clamps to the 30 to 75 range, so a stored thermostat outside it is shown at
            // the nearest end.
            numberPicker.setValue(immersionStatus.getThermostat());
            numberPicker.setWrapSelectorWheel(false);
            dialogView.findViewById(R.id.description_icon).setVisibility(View.GONE);
            dialogView.findViewById(R.id.description).setVisibility(View.GONE);

            // Set buttons
            builder.setPositiveButton(R.string.btn_apply, (dialog, which) -> {
                int selected = numberPicker.getValue();
                // A confirmed out-of-range value is always sent. In range, 55 is sent only if it
                // differs from the stored thermostat, so reapplying the same value makes no
                // request.
                if (selected > 65 || selected < 50) {
                    android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
                    String description = selected < 50 ? "lower" : "higher";
                    alertDialogBuilder.setTitle("Temperature warning");
                    alertDialogBuilder.setMessage(getString(R.string.temp_warning, description));
                    alertDialogBuilder.setPositiveButton(R.string.btn_apply, (dialog1, which1) -> {
                        updateTemperature();

                        Utils.log(context, Log.DEBUG, TAG,"1410/" + immersionStatus.getThermostat() + " - " + numberPicker.getValue());
                    });
                    alertDialogBuilder.setNegativeButton(R.string.btn_cancel, null);
                    alertDialogBuilder.show();
                } else {
                    if (numberPicker.getValue() != immersionStatus.getThermostat()) {
                        updateTemperature();
                    }

                    Utils.log(context, Log.DEBUG, TAG,"1410/" + immersionStatus.getThermostat() + " - " + numberPicker.getValue());
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, null);
            builder.show();
        }
    }

    /**
     * Sends the picker's current value for the immersion device with the token from Utils, and an
     * empty map as the last argument. The picker is read both when sending and in the response, so
     * it must still hold the chosen value. On success the cached status is updated and both
     * fragments redraw.
     */
    private void updateTemperature() {
        Status status = SharedPreferenceHelper
                .getPref(context, "com.lanvitro.remote.STATUS", Status.class);

        HashMap<String, Integer> temp = new HashMap<>();

        Utils.log(context, Log.DEBUG, TAG,"2025/c/" + immersion.name());
        RetrofitService service = RetrofitInstance
                .getRetrofitInstance(context)
                .create(RetrofitService.class);
        service.updateTemperature(Utils.getToken(context), immersion.toString(),
                numberPicker.getValue(), temp).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG,"2025/r/" + response.code());
                if (response.isSuccessful()) {
                    // The Status object was read before the call, so this saves that copy with
                    // only the thermostat changed. Any cache update made while the request was in
                    // flight is overwritten.
                    status.getImmersionStatus().setThermostat(numberPicker.getValue());
                    SharedPreferenceHelper
                            .savePref(context, "com.lanvitro.remote.STATUS", status);

                    ((ImmersionTankFragment) fragmentTank).updateUI();
                    ((MenuFragment) fragmentMenu).updateUI();
                } else {
                    // A 401 marks the token as expired, a 500 shows the server error, and any
                    // other failure code asks for a fresh status instead.
                    if (response.code() == 401)
                        Utils.markTokenAsExpired(context);
                    else if (response.code() == 500) {
                        Utils.showError(context, response);
                    } else
                        ServiceUpdate.getServiceUpdate(context, immersion);

                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                Utils.log(context, Log.ERROR, TAG,"2025/e/" + t.getMessage());
                ServiceUpdate.getServiceUpdate(context, immersion);
            }
        });
    }

    // Register new onReceive Listener
    private void setupOnReceiveStatusListener() {
        // Assigns the inherited status receiver field. Every callback is moved onto the UI thread
        // because they update views.
        onNetworkUpdateReceiver = new OnNetworkUpdateReceiver() {
            @Override
            public void onReceiveNetworkCallback(boolean activeNetwork) {
                runOnUiThread(() -> setViewFlipperChild(activeNetwork));
            }

            @Override
            public void onReceiveStatus(Intent intent) {
                // Broadcasts without a "response" extra are ignored. A missing value reads as -1
                // and counts as a failure.
                if (intent.hasExtra("response")) {
                    int responseCode = intent.getIntExtra("response", -1);
                    runOnUiThread(() -> {
                        // A 200 refreshes the mode label and both fragments and clears apiFailed.
                        // A 401 changes neither flag. Any other code adds to the failure streak.
                        if (responseCode == 200) {
                            updateScheduleIconModeLabel();

                            ((ImmersionTankFragment) fragmentTank).updateUI();
                            ((MenuFragment) fragmentMenu).updateUI();

                            apiFailed = false;
                        } else if (responseCode == 401) {
                            Utils.markTokenAsExpired(context);
                        } else {
                            apiFailed = true;
                            apiFailedCount++;
                        }
                        // Whatever the result, the spinner stops and the banner is re-chosen with
                        // the current connectivity.
                        updateProgressBar(false);
                        setViewFlipperChild(new NetworkConnectionInterceptor(context).isConnected());
                    });
                }
            }
        };
    }

    /**
     * With a network connection, queues one device-info job and one schedule job. Each job's
     * result is observed while this activity is alive, and each result updates the shared failure
     * flags and then refreshes the banner. Offline, nothing is queued, and the no-network banner
     * comes from setViewFlipperChild.
     */
    private void getApiData() {
        if (new NetworkConnectionInterceptor(this).isConnected()) {
            WorkManager workManager = WorkManager.getInstance(context);

            // Get device information
            OneTimeWorkRequest getDeviceInfoWorkRequest = new OneTimeWorkRequest.Builder(GetDeviceInfoWorker.class).build();
            workManager.enqueue(getDeviceInfoWorkRequest);
            workManager.getWorkInfoByIdLiveData(getDeviceInfoWorkRequest.getId())
                    .observe(this, workInfo -> {
                        // LiveData also reports the running states. Only finished states
                        // (succeeded, failed or cancelled) are handled.
                        if (workInfo != null && workInfo.getState().isFinished()) {
                            if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                                Data data = workInfo.getOutputData();
                                // The checks run in order: 200, then 401, then noDeviceAttached,
                                // then failure. With no device attached, the app moves to the
                                // empty dashboard and closes this task's activities.
                                int responseCode = data.getInt("responseCode", 0);
                                if (responseCode == 200) apiFailed = false;
                                else if (responseCode == 401) Utils.markTokenAsExpired(context);
                                else if (data.getBoolean("noDeviceAttached", false)) {
                                    startActivity(new Intent(context, UserEmptyDashboardActivity.class));
                                    finishAffinity();
                                } else {
                                    apiFailed = true;
                                    apiFailedCount++;
                                }
                            } else {
                                // A job that fails or is cancelled counts as an API failure, the
                                // same as a bad response code.
                                apiFailed = true;
                                apiFailedCount++;
                            }
                            setViewFlipperChild(new NetworkConnectionInterceptor(this).isConnected());
                        }
                    });

            // Get schedule information
            OneTimeWorkRequest getScheduleWorkRequest = new OneTimeWorkRequest.Builder(GetScheduleWorker.class).build();
            workManager.enqueue(getScheduleWorkRequest);
            workManager.getWorkInfoByIdLiveData(getScheduleWorkRequest.getId())
                    .observe(this, workInfo -> {
                        if (workInfo != null && workInfo.getState().isFinished()) {
                            if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                                // The schedule job follows the same rules as the device job, but
                                // without the no-device branch.
                                int responseCode = workInfo.getOutputData().getInt("responseCode", 0);
                                if (responseCode == 200) apiFailed = false;
                                else if (responseCode == 401) Utils.markTokenAsExpired(context);
                                else {
                                    apiFailed = true;
                                    apiFailedCount++;
                                }
                            } else {
                                apiFailed = true;
                                apiFailedCount++;
                            }
                            setViewFlipperChild(new NetworkConnectionInterceptor(this).isConnected());
                        }
                    });
        }
    }

    /**
     * Called from both onPause and onStop. The second unregister throws because the receiver is
     * already gone, and the exception is swallowed, as it also is before the first registration.
     */
    private void stopProcesses() {
        try {
            unregisterReceiver(dateChangeReceiver);
        } catch (Exception e) { /* Ignore if receiver was not registered */ }

        // Clear tooltip runnable
        handler.removeCallbacks(runnableHelpTooltip);
    }

    /**
     * Reapplies the colours that depend on night mode: the background for the last boost state and
     * the nav tint for the fragment shown. It also redraws the schedule icon.
     */
    private void toggleTheme() {
        setBackgroundColor(stateCurrent);
        // Maps the active fragment back to its button index: schedule 1, menu 2, and anything else
        // 0.
        updateBottomNavigationColors(fragmentActive == fragmentSchedule ? 1 :
                (fragmentActive == fragmentMenu ? 2 : 0));
        navScheduleIcon.invalidate();
    }

    /**
     * When the calendar date changes while the screen is resumed, it redraws the icon with the new
     * day's schedule and moves the schedule's current-day marker.
     */
    private final BroadcastReceiver dateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), Intent.ACTION_DATE_CHANGED)) {
                initScheduleIcon();
                ((ScheduleFragment) fragmentSchedule).updateBtnDaysCurrentDay();
            }
        }
    };

    /**
     * Reports the shown fragment's screen name. If fragmentActive matches none of the three,
     * nothing is reported.
     */
    private void logScreen() {
        String name = "";
        if (fragmentActive == fragmentTank) {
            name = "immersion_boost";
            Utils.log(this, Log.DEBUG, TAG,"3034");
        }
        else if (fragmentActive == fragmentSchedule) {
            name = "immersion_schedule";
            Utils.log(this, Log.DEBUG, TAG,"3039");
        }
        else if (fragmentActive == fragmentMenu) {
            name = "immersion_menu";
            Utils.log(this, Log.DEBUG, TAG,"3037");
        }
        if (!name.isEmpty()) app.logScreen(name, TAG);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // If none of the five layout values changed (so only something like night mode did), the
        // theme is reapplied in place. Otherwise the activity restarts with its original intent so
        // the layout is rebuilt.
        if (newConfig.densityDpi == configDensityDpi && newConfig.fontScale == configFontScale &&
                newConfig.screenLayout == configScreenLayout && newConfig.screenWidthDp == configScreenWidthDp &&
                newConfig.smallestScreenWidthDp == configSmallestScreenWidthDp) {
            toggleTheme();

        } else {
            finish();
            startActivity(getIntent());
        }
    }

    @Override
    public void onBackPressed() {
        // On the tank, back closes an open wheel picker first, and only otherwise leaves the
        // activity. On the schedule and menu, back returns to the tank.
        if (fragmentActive instanceof ImmersionTankFragment) {
            if (((ImmersionTankFragment) fragmentActive).isModeEditing)
                ((ImmersionTankFragment) fragmentActive).closeWheelPicker();
            else super.onBackPressed();

        } else if (fragmentActive instanceof ScheduleFragment) {
            // Unsaved schedule edits get the same discard prompt as the bottom bar. Discarding
            // resets the edits and then clicks the tank button.
            if (((ScheduleFragment) fragmentActive).touch) {
                showAlert(context, getString(R.string.schedule_discard_title),
                        getString(R.string.schedule_discard_desc),
                        getString(R.string.btn_discard),
                        (dialog, which) -> {
                            // Reset schedule edits to last saved
                            ((ScheduleFragment) fragmentActive).reset();
                            // Navigate back to the tank
                            navBtm[0].performClick();
                        },
                        getString(R.string.btn_cancel), null, false
                );
            } else {
                navBtm[0].performClick();
            }
        } else {
            navBtm[0].performClick();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        app.logScreen("immersion", TAG);
        Utils.log(this, Log.DEBUG, TAG,"3033");

        // Every fragment the manager holds is hidden first, so after a restore only the intended
        // ones become visible.
        FragmentTransaction fragmentTransaction = fm.beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        for (Fragment f : getSupportFragmentManager().getFragments())
            if (f != null) fragmentTransaction.hide(f);

        boolean scheduleCanvasShown = false;
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            // A schedule canvas fragment found in the manager is kept visible on top of the active
            // one. Finding one also tells the restart check below that the schedule's view is
            // intact.
            if (f instanceof ScheduleCanvasFragment) {
                fragmentTransaction.show(f);
                scheduleCanvasShown = true;
            }
        }
        fragmentTransaction.show(fragmentActive).commit();
        logScreen();

        // Load data from the API if network connection available
        getApiData();

        // Restart activity if schedule was opened before but no schedule canvas fragment is present
        if (!scheduleCanvasShown && isScheduleOpened) {
            finish();
            startActivity(getIntent());
        }

        setupOnReceiveStatusListener();
        setViewFlipperChild(new NetworkConnectionInterceptor(this).isConnected());

        // Paired with the unregister in stopProcesses. Registering here and removing on pause
        // keeps exactly one registration while resumed.
        registerReceiver(dateChangeReceiver, new IntentFilter(Intent.ACTION_DATE_CHANGED));
        initScheduleIcon();
        updateScheduleIconModeLabel();
        // Runs after the other refresh calls so the LAST_ACTIVE_TIME saved when the schedule was
        // left decides the reset.
        resetScheduleActivePage();
        toggleTheme();
        showHelpTooltip();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopProcesses();
        // Re-arms the one-time schedule mode check for the next time the schedule is opened.
        checkMode = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Repeats the cleanup in case onStop runs without the work done in onPause. The unregister
        // error from the repeat is ignored.
        stopProcesses();
    }
}
