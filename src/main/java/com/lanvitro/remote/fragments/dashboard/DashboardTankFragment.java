/*
 * Shows the immersion tank and lets the user drag a selector to choose a boost level in percent,
 * then turns the release into a boost-on or boost-off request over Retrofit. Each touch event and
 * each status refresh reads the cached Status and DeviceInfo through SharedPreferenceHelper.
 * updateUI turns that cache into a BoostState and then into the tank levels, bubbles, selector,
 * info text and countdown. The touch listener relies on isTankTouchable and isImmersionOffline,
 * which updateUI sets, so updateUI has to run before touches are meaningful. isBoostApplying holds
 * off updateUI from release until the server answers, and the countdown's end time is kept in
 * preferences under "timerEndTime".
 */
package com.lanvitro.remote.fragments.dashboard;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.classes.BoostState;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.classes.Mode;
import com.lanvitro.remote.classes.ServiceError;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.immersion.ImmersionDeviceInfo;
import com.lanvitro.remote.classes.immersion.ImmersionStatus;
import com.lanvitro.remote.retrofit.NetworkConnectionInterceptor;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.lanvitro.remote.views.tank.TankView;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The network callbacks cast the context to BaseActivity, so this fragment has to be hosted by a
 * BaseActivity.
 */
public class DashboardTankFragment extends Fragment {

    private static final String TAG = "DashboardTankFragment";
    /**
     * Taken from the host activity in onCreate and used from then on, including inside network
     * callbacks that may finish after the fragment has detached.
     */
    private Context context;
    private SharedPreferences prefs;
    private TankView tank;
    private TextView info;
    private TextView subInfo;
    private ImageView checkMark;
    private Toast toast;

    /**
     * The selected level as a fraction from 0 to 1, rounded up to the next 5% step by the touch
     * listener; for example, 0.437 becomes 0.45.
     */
    private float waterSelectedRounded;
    /**
     * Uses a 24-hour HH:mm pattern with a fixed UK locale, so the schedule end time has the same
     * form on any device language.
     */
    private final SimpleDateFormat scheduleTimeFormat = new SimpleDateFormat("HH:mm", Locale.UK);
    private final Handler handler = new Handler();
    /**
     * A single Runnable instance, so that handler.removeCallbacks can find and drop the apply that
     * is already pending.
     */
    private final Runnable runnableApply = this::apply;

    /**
     * Drives both what updateUI draws and whether tapping the info text shows the countdown alert;
     * the touch listener sets setting, and updateUI sets initial or boosting again from the cached
     * status.
     */
    private BoostState state = BoostState.initial;
    /**
     * Zero means no forwarded drag is in progress; receiveEvent fills it in and clears it.
     */
    private float initDragDiff = 0;
    /**
     * True until the first full updateUI pass, so the first render sets the tank levels directly
     * instead of animating them from zero.
     */
    private boolean isInit = true;
    /**
     * boostApply parses the percent from the info text, sends it, and writes it into the status
     * after success; boostCancel sets both values back to 0.
     */
    private int lastAppliedBoostPercent, lastAppliedBoostMinutes;
    /**
     * Set by updateUI: false when the tank is full or the unit is reported offline.
     */
    private boolean isTankTouchable;
    /**
     * Chooses which message a touch on an untouchable tank shows: the offline alert when true, the
     * full or always-on toast when false.
     */
    private boolean isImmersionOffline;
    /**
     * True from the moment a changed level is released until the boost request answers or fails;
     * while it is set, updateUI returns at once so the cached status can't pull the selector back.
     */
    private boolean isBoostApplying;

    // Timer
    private CountDownTimer timer;
    /**
     * Milliseconds left when the countdown was last started, worked out from the end time in
     * startTimer.
     */
    private long timerLeftInMillis;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both context and prefs are set only here and then reused for the rest of the fragment's
        // life.
        if ((context = getActivity()) != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_dashboard_tank, container, false);

        tank = rootView.findViewById(R.id.tank_canvas);
        checkMark = rootView.findViewById(R.id.check_mark);

        info = rootView.findViewById(R.id.info);
        // Taps on the info text do something only while boosting, where the text shows a
        // countdown; in every other state they are ignored.
        info.setOnClickListener(v -> {
            if (state == BoostState.boosting) {
                Utils.showAlert(context, "Boost Countdown", getString(R.string.tank_alert_countdown), getString(R.string.btn_ok), null, null, null, true);
            }
        });

        subInfo = rootView.findViewById(R.id.sub_info);

        // Setup tank listener
        setupTankListener();

        return rootView;
    }

    /**
     * The listener returns false, so TankView still gets each event in its own touch handling
     * after this listener has updated the text and the state.
     */
    private void setupTankListener() {
        tank.setOnTouchListener((v, event) -> {
            // Every event, including a new ACTION_DOWN, drops any apply still waiting, so touching
            // again within 500 ms of a release stops that release from being sent.
            handler.removeCallbacks(runnableApply);

            // Cleared here so updateUI is no longer held off by an earlier pending apply; updateUI
            // still skips while tank.touch is set.
            isBoostApplying = false;

            DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
            ImmersionDeviceInfo immersionDeviceInfo = deviceInfo.getImmersionDeviceInfo();

            // The cached DeviceInfo and Status are dereferenced without a null check, so both have
            // to be saved before the tank can be touched; when the device boosts by minutes, the
            // listener changes nothing and only returns false.
            Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
            ImmersionStatus immersionStatus = status.getImmersionStatus();

            // Boost by percentage
            if (!immersionDeviceInfo.isBoostByMinutes()) {
                // Tank is not touchable when full or offline
                if (isTankTouchable) {
                    // Any sub-title such as the running-boost text is cleared as soon as the user
                    // starts choosing a new level.
                    subInfo.setText("");

                    // Keeps a 50 dp band at the bottom out of the selectable height; at density
                    // 2.0 that is (int)(100.5) = 100 px, so an 800 px view gives a selectedHeight
                    // of 700.
                    float dp = context.getResources().getDisplayMetrics().density;
                    int offset_px = (int) (50f * dp + 0.5f);
                    float selectedHeight = v.getHeight() - offset_px;

                    // water level in tank as a percentage of tank height (between 0% and 100%)
                    float waterSelected = Utils.limit(tank.getTankFillPercentage(), 1.0f, 1 - (event.getY() / selectedHeight));
                    // Before limiting, the level is 1 minus the touch y over selectedHeight; with
                    // y 350 and height 700 that is 0.5. Utils.limit receives the current fill and
                    // 1.0 together with it.
                    tank.setTankWantedPercentage(waterSelected);

                    // The units digit of the percent decides the rounding. For 0.437, the digit is
                    // (int)(43.7 % 10) = 3, and the rounded value starts as (int)(4.37) / 10 =
                    // 0.4.
                    int waterIntDigit = (int) ((waterSelected * 100) % 10);
                    this.waterSelectedRounded = (int) (waterSelected * 10);
                    this.waterSelectedRounded /= 10;

                    // A selection that is already a whole ten, or that equals the current fill, is
                    // left unrounded and does not enter the setting state. Digits 1 to 5 add 0.05
                    // and digits 6 to 9 add 0.1, so 0.437 becomes 0.45 and 0.47 becomes 0.5.
                    if (waterIntDigit > 0 && waterSelected != tank.getTankFillPercentage()) {
                        state = BoostState.setting;
                        if (waterIntDigit <= 5) {
                            this.waterSelectedRounded += 0.05;
                        } else {
                            this.waterSelectedRounded += 0.1;
                        }
                    }

                    // Shows the rounded choice while it differs from the fill. Otherwise it shows
                    // the level reported in the status, which is already in percent and so is not
                    // multiplied by 100.
                    if (waterSelected != tank.getTankFillPercentage()) {
                        styleInfoString(getString(R.string.tank_percent, this.waterSelectedRounded * 100));
                    } else {
                        styleInfoString(getString(R.string.tank_percent, (float) immersionStatus.getCurrentLevel()));
                    }

                    // Logs the raw percent on press, and on release logs both the raw and the
                    // rounded percent before acting on them.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Utils.log(context, Log.DEBUG, TAG, "1404/" + (int) (waterSelected * 100));
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {

                        Utils.log(context, Log.DEBUG, TAG, "1405/" + (int) (waterSelected * 100));
                        Utils.log(context, Log.DEBUG, TAG, "1406/" + (int) (this.waterSelectedRounded * 100));

                        // On release, a level above the fill either sends a new boost or keeps the
                        // one already requested. A release at the fill level resets the display,
                        // or cancels a running boost.
                        if (waterSelected != tank.getTankFillPercentage()) {
                            // If selected water level differs from the current boost request
                            if ((int) (this.waterSelectedRounded * 100) != immersionStatus.getBoostRequestedLevel()) {
                                // Very low selections start the animation from 3%
                                if (waterSelected <= 0.03) {
                                    waterSelected = 0.03f;
                                }

                                // The selector slides from the raw touch level to the rounded one,
                                // and the request is sent 500 ms later. That delay is the window
                                // in which a new touch can cancel it.
                                animateTankWantedPercentage(waterSelected, this.waterSelectedRounded);
                                isBoostApplying = true;
                                handler.postDelayed(runnableApply, 500L);
                            } else {
                                // Choosing the level that is already requested sends nothing. The
                                // tank just goes back to boosting and updateUI redraws it from the
                                // cached status.
                                tank.forceStopBubbleAnimation();
                                state = BoostState.boosting;
                                updateUI();
                            }
                        } else {
                            if (immersionStatus.getBoostEndTime() == null) {
                                // No boost is running, so only the display goes back to the
                                // current level and no request is made.
                                resetTank();
                            } else {
                                // A boost with an end time is running, so releasing at the current
                                // fill asks the server to turn it off.
                                cancel();
                            }
                        }

                        // Any release on a touchable tank marks the tank tooltip as no longer
                        // needed.
                        prefs.edit().putBoolean("com.lanvitro.remote.SHOW_TOOLTIP_TANK", false).apply();
                    }
                } else {
                    // The message appears only on ACTION_DOWN, so each gesture on a disabled tank
                    // produces one message and not one for every move event.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isImmersionOffline) {
                            Utils.showAlert(context, getString(R.string.alert_title), getString(R.string.tank_disabled_offline), getString(R.string.btn_ok), null, null, null, true);
                        } else {
                            if (toast != null) {
                                toast.cancel();
                            }
                            // The earlier toast was cancelled first, so repeated taps replace the
                            // message instead of queueing one long toast after another.
                            toast = Toast.makeText(context, getString(R.string.tank_disabled_full_or_always_on), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.BOTTOM, 0, 250);
                            toast.show();
                        }
                    }
                }
            }

            return false;
        });
    }

    /**
     * Runs 500 ms after a release through the handler, on the thread whose looper the handler was
     * made with. Nothing happens when the cached status or the immersion device info is missing.
     */
    private void apply() {
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);

        if (status != null) {
            DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
            ImmersionDeviceInfo immersionDeviceInfo = deviceInfo.getImmersionDeviceInfo();

            if (immersionDeviceInfo != null) {
                // In percent mode, a wanted level equal to the fill needs no request; the tank is
                // only put back into boosting.
                if (!immersionDeviceInfo.isBoostByMinutes() && tank.getTankWantedPercentage() == tank.getTankFillPercentage()) {
                    state = BoostState.boosting;
                    isBoostApplying = false;
                } else {
                    NetworkConnectionInterceptor networkConnection = new NetworkConnectionInterceptor(context);
                    if (networkConnection.isConnected()) {
                        // The running countdown is stopped, and its stored end time removed,
                        // before sending, so the server's new end time can start a fresh one. The
                        // state becomes boosting before any answer arrives.
                        cancelTimer();
                        boostApply();
                        state = BoostState.boosting;
                    } else {
                        // Without a connection, the pending flag is cleared first so that updateUI
                        // is allowed to put the tank back to the cached status.
                        state = BoostState.initial;
                        isBoostApplying = false;
                        updateUI();
                        Utils.showAlert(context, "Error", getString(R.string.alert_no_network_2), getString(R.string.btn_ok), null, null, null, true);
                    }
                }
            }
        }
    }

    private void cancel() {
        // Connectivity is checked before sending the off request; when offline, the tank is shown
        // in the initial state and an alert explains why.
        NetworkConnectionInterceptor networkConnection = new NetworkConnectionInterceptor(context);
        if (networkConnection.isConnected()) {
            boostCancel();
        } else {
            state = BoostState.initial;
            updateUI();
            Utils.showAlert(context, "Error", getString(R.string.alert_no_network_2), getString(R.string.btn_ok), null, null, null, true);
        }
    }

    /**
     * Puts the selector back to the reported level and ends the touch, so updateUI may redraw
     * again.
     */
    private void resetTank() {
        state = BoostState.initial;

        // Set tank water level back to current water level
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        ImmersionStatus immersionStatus = status.getImmersionStatus();
        // The reported level is a percent; it is divided by 100 for the tank and shown as it is in
        // the text.
        float tankPercentage = immersionStatus.getCurrentLevel();
        animateTankWantedPercentage(tank.getTankWantedPercentage(), tankPercentage / 100);
        styleInfoString(getString(R.string.tank_percent, tankPercentage));

        // Done with touch
        tank.touch = false;
    }

    /**
     * Public so the host can call it after new status arrives. It does nothing while a boost
     * request is pending, and works only from the cached preferences, never from the network.
     */
    public void updateUI() {
        if (!isBoostApplying) {
            Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);

            // Also skipped while the tank is being touched, so a refresh can't move the selector
            // from under the finger.
            if (status != null && !tank.touch) {
                DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
                ImmersionDeviceInfo immersionDeviceInfo = deviceInfo.getImmersionDeviceInfo();
                ImmersionStatus immersionStatus = status.getImmersionStatus();

                // Touchability is worked out again on each pass: it starts true, and is then
                // cleared by a full tank or an offline error.
                isTankTouchable = true;
                isImmersionOffline = false;
                if (tank.getTankFillPercentage() >= 1) isTankTouchable = false;

                ArrayList<ServiceError> serviceErrors = status.getServiceErrors();
                // The scan stops at the first error whose id is unitOffline; other error ids leave
                // the tank touchable.
                if (serviceErrors.size() != 0) {
                    for (int i = 0; i < serviceErrors.size(); i++) {
                        ServiceError error = serviceErrors.get(i);
                        if (error.getErrorId() != null && error.getErrorId().equals("unitOffline")) {
                            isTankTouchable = false;
                            isImmersionOffline = true;
                            break;
                        }
                    }
                }

                // After the first render, the fill level animates to the new value; on the first
                // render it is set directly.
                float currentLevel = immersionStatus.getCurrentLevel();
                if (!isInit) {
                    animateTankFillPercentage(currentLevel / 100);
                } else {
                    tank.setTankFillPercentage(currentLevel / 100);
                }

                // -------------------------
                // Water Level
                // -------------------------
                if (immersionStatus.getBoostEndTime() != null) {
                    // The state is chosen in this order: a boost end time, then a holiday end
                    // date, then an active schedule not in scheduleOff, then initial. Only the
                    // last case stops the countdown.
                    state = BoostState.boosting;
                    tank.setBubbleAnimation(true);
                } else {
                    if (immersionStatus.getHolidayEndDate() != null) {
                        state = BoostState.initial;
                        tank.setBubbleAnimation(false);
                    } else {
                        if (immersionStatus.isScheduleActive() && immersionStatus.getMode() != Mode.scheduleOff) {
                            state = BoostState.boosting; // boosting state can be from both boost or schedule
                            tank.setBubbleAnimation(true);
                        } else {
                            state = BoostState.initial;
                            tank.setBubbleAnimation(false);
                            cancelTimer();
                        }
                    }
                }

                // Main Info Boost Percentage Levels
                Spannable title = null;
                // title stays null unless a running boost or timer sets it; setText(null) on a
                // TextView shows an empty string.
                subInfo.setText("");
                // The text and selector rendering below applies only to percent devices; for
                // minute devices only the fill level, state and bubbles are updated.
                if (!immersionDeviceInfo.isBoostByMinutes()) {
                    if (state == BoostState.initial) {
                        tank.setShowSelector(true);
                        tank.setBubbleAnimation(false);

                        animateTankWantedPercentage(tank.getTankWantedPercentage(), currentLevel / 100);

                        // A reading older than 28,800,000 ms (8 hours), or that far in the future
                        // since Math.abs is used, is shown as unknown instead of as a percentage.
                        if (Math.abs(new Date().getTime() - immersionStatus.getUpdatedAt().getTime()) < 28800000L) {
                            styleInfoString(getString(R.string.tank_percent, currentLevel));
                        } else {
                            styleInfoString(getString(R.string.tank_percent_unknown));
                        }
                    } else if (state == BoostState.boosting) {
                        tank.setShowSelector(true);
                        tank.setBubbleAnimation(true);

                        if (!isInit) {
                            // The requested level is a percent, so 45 is drawn as 0.45.
                            animateTankWantedPercentage(tank.getTankWantedPercentage(), (float) immersionStatus.getBoostRequestedLevel() / 100);
                        } else {
                            tank.setTankWantedPercentage((float) immersionStatus.getBoostRequestedLevel() / 100);
                        }

                        if (immersionStatus.getBoostEndTime() != null) {
                            // startTimer keeps an existing countdown unless the end time has moved
                            // by more than 5 s, so regular status refreshes don't restart it.
                            startTimer(immersionStatus.getBoostEndTime().getTime());
                            String boostRunningTitle = getString(R.string.boost_running_desc);
                            title = new SpannableString(boostRunningTitle);
                            // The bold span's bounds come from indexOf, so the resource text must
                            // contain the word Boost, or setSpan receives -1 and throws.
                            title.setSpan(new StyleSpan(Typeface.BOLD), boostRunningTitle.indexOf("Boost"), boostRunningTitle.indexOf("Boost") + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            if (immersionStatus.isScheduleActive() && immersionStatus.getMode() != Mode.scheduleOff) {
                                // When a schedule is active without a boost, the info text shows
                                // the schedule's end time instead of a percentage. The sub-title
                                // marks the word Timer in bold, and that word also has to be in
                                // the resource text.
                                if (immersionStatus.getScheduleEndTime() != null) {
                                    // If schedule end time is provided
                                    info.setText(scheduleTimeFormat.format(immersionStatus.getScheduleEndTime()));
                                    String scheduleRunningTitle = getString(R.string.schedule_running_desc);
                                    title = new SpannableString(scheduleRunningTitle);
                                    title.setSpan(new StyleSpan(Typeface.BOLD), scheduleRunningTitle.indexOf("Timer"), scheduleRunningTitle.indexOf("Timer") + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else {
                                    // If schedule is active but end time is not provided
                                    if (Math.abs(new Date().getTime() - immersionStatus.getUpdatedAt().getTime()) < 28800000L) {
                                        styleInfoString(getString(R.string.tank_percent, currentLevel));
                                    } else {
                                        styleInfoString(getString(R.string.tank_percent_unknown));
                                    }
                                }
                            }
                        }
                    } else if (state == BoostState.disabled) {
                        tank.setShowSelector(false);
                        tank.setBubbleAnimation(true);

                        if (!isInit) {
                            animateTankWantedPercentage(tank.getTankWantedPercentage(), currentLevel / 100);
                        } else {
                            tank.setTankWantedPercentage(currentLevel / 100);
                        }

                        styleInfoString(getString(R.string.tank_percent, currentLevel));
                    }
                    // In percent mode the sub-title is always replaced here, which clears it in
                    // every path that left title null.
                    subInfo.setText(title);
                }

                updateInfoTextColors();

                // Applied after the state branches so that an offline unit hides the selector
                // whatever the state set.
                if (isImmersionOffline) {
                    tank.setShowSelector(false);
                }

                // Cleared only after a pass that got past the status and touch checks, so the
                // first rendered state is the one that skips animation.
                if (isInit) isInit = false;
            }
        }
    }

    /**
     * Lets the host forward drag events from another view to the tank. The event's location is
     * changed in place before dispatch, so the caller sees the shifted y afterwards. If the first
     * y equals the selector position, the stored offset is 0 and is taken again on the next event.
     */
    public void receiveEvent(MotionEvent event) {
        float y = event.getY();

        // The drag offset is captured on the first forwarded event of each gesture, while
        // initDragDiff is still 0, and is reused until the gesture ends. For example, a first y
        // of 300 with the selector at 120 px stores 180, so a later y of 250 reaches the tank as 70.
        if (initDragDiff == 0) {
            initDragDiff = y - tank.getSelectorPixels();
        }

        float diff = y - initDragDiff;
        event.setLocation(event.getX(), diff);
        tank.dispatchTouchEvent(event);

        // The offset is cleared when the gesture ends or is cancelled, so the next drag measures
        // from the selector's new position.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            initDragDiff = 0;
        }
    }

    /**
     * Only the initial and boosting states set a color; in any other state the text keeps the
     * color it had.
     */
    private void updateInfoTextColors() {
        if (state == BoostState.initial) {
            info.setTextColor(context.getColor(R.color.colorWhite));
        } else if (state == BoostState.boosting) {
            info.setTextColor(context.getColor(R.color.colorBoostOnStart));
        }
    }

    private void styleInfoString(String string) {
        Spannable spannable = new SpannableString(string);
        // The text from the % sign to the end is shrunk to 80%, so "45%" keeps "45" full size. The
        // string must contain %, since indexOf would otherwise return -1 to setSpan.
        spannable.setSpan(new RelativeSizeSpan(0.8f), string.indexOf("%"), string.length(), 0);
        info.setText(spannable);
        // The plain string is also passed into the accessibility description, so screen readers
        // hear the level and not the styling.
        info.setContentDescription(getString(R.string.desc_tank_fill_percentage, string));
    }

    /**
     * Animates the fill over 300 ms from the tank's present value. The animated Float is turned
     * back into a float through its string form on each frame.
     */
    private void animateTankFillPercentage(float newFillPercentage) {
        ValueAnimator animator = ValueAnimator.ofFloat(tank.getTankFillPercentage(), newFillPercentage);
        animator.setDuration(300L);
        animator.addUpdateListener(animation -> tank.setTankFillPercentage(Float.parseFloat(animation.getAnimatedValue().toString())));
        animator.start();
    }

    /**
     * Unlike the fill animation, the start value is passed in, so callers can begin from a raw
     * touch level instead of the drawn one.
     */
    private void animateTankWantedPercentage(float tankCurrentPercentage, float tankWantedPercentage) {
        ValueAnimator animator = ValueAnimator.ofFloat(tankCurrentPercentage, tankWantedPercentage);
        animator.setDuration(300L);
        animator.addUpdateListener(animation -> tank.setTankWantedPercentage(Float.parseFloat(animation.getAnimatedValue().toString())));
        animator.start();
    }

    private void startTimer(long endTime) {
        // If the stored end time differs from the new one, restart the timer
        if (prefs.contains("timerEndTime") && Math.abs(endTime - prefs.getLong("timerEndTime", 0)) > 5000) {
            // An end time more than 5000 ms away from the stored one counts as a new boost. The
            // old countdown and stored value are dropped, so the code below starts over with the
            // new time.
            cancelTimer();
        }

        if (timer == null) {
            // A stored end time wins over the one passed in; with 10:00:00 stored and 10:00:03
            // passed in, the countdown keeps 10:00:00.
            if (prefs.contains("timerEndTime")) {
                endTime = prefs.getLong("timerEndTime", 0);
            } else {
                prefs.edit().putLong("timerEndTime", endTime).apply();
            }

            long currentTime = Calendar.getInstance().getTimeInMillis();
            timerLeftInMillis = endTime - currentTime;

            // An end time that has already passed starts no countdown, so onFinish and
            // boostComplete are not called for it.
            if (timerLeftInMillis > 0) {
                // Ticks every 250 ms, so the seconds shown change close to when they should even
                // though ticks are not exactly on the second.
                timer = new CountDownTimer(timerLeftInMillis, 250) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // For example, 125,400 ms left gives 125 s, so 2 minutes and 5 seconds,
                        // shown as 02:05; minutes are not capped, so 100 or more show with three
                        // digits.
                        int seconds = (int) (millisUntilFinished / 1000);
                        int minutes = seconds / 60;
                        seconds = seconds % 60;

                        // The text is updated only while boosting, so a running countdown does not
                        // overwrite a percentage shown after the state changes.
                        if (state == BoostState.boosting) {
                            info.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
                        }
                    }

                    @Override
                    public void onFinish() {
                        boostComplete();
                    }
                }.start();
            }
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // The stored end time is removed even when no countdown is running; onPause and onStop
        // call this, so the stored value lasts only while the screen is in front.
        prefs.edit().remove("timerEndTime").apply();
    }

    /**
     * Called when the countdown reaches zero. The tank is reset before the cached boost fields are
     * cleared, and updateUI runs after they are cleared; with a stale end time still cached,
     * updateUI would put the tank back into boosting.
     */
    public void boostComplete() {
        cancelTimer();

        resetTank();

        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        if (status != null) {
            // -1 stands for no requested level in the cached status, the same value boostCancel
            // writes.
            status.getImmersionStatus().setBoostEndTime(null).setBoostRequestedLevel(-1);
            SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);
        }

        // Update UI
        updateUI();

        // Bubbles are turned off after updateUI, so the completed state ends without them.
        tank.setBubbleAnimation(false);

        {
            // A zero-length animator makes the check mark fully visible at once before its
            // drawable animation plays.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(checkMark, "alpha", 0f, 1f);
            objectAnimator.setDuration(0);
            objectAnimator.start();

            // The check mark's drawable has to be an Animatable2, since it is cast without a
            // check.
            Animatable2 animatedDrawable = (Animatable2) checkMark.getDrawable();
            animatedDrawable.start();

            animatedDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {

                @Override
                public void onAnimationEnd(Drawable drawable) {
                    super.onAnimationEnd(drawable);
                    // When the drawing animation ends, the check mark waits 500 ms and then fades
                    // out over another 500 ms.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(checkMark, "alpha", 1f, 0f);
                    objectAnimator.setDuration(500L);
                    objectAnimator.setStartDelay(500L);
                    objectAnimator.start();
                }
            });
        }
    }

    /**
     * Sends the boost request. In percent mode the level is read back from the info text, so the
     * text drawn by the touch listener is what gets sent.
     */
    private void boostApply() {
        DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
        ImmersionDeviceInfo immersionDeviceInfo = deviceInfo.getImmersionDeviceInfo();
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);

        boolean shouldSend = true;
        HashMap<String, Integer> body = new HashMap<>();
        if (!immersionDeviceInfo.isBoostByMinutes()) {
            // For an info text of "45%", the digits before % give 45; a text without % sends no
            // request at all.
            String text = info.getText().toString();
            if (text.contains("%")) {
                lastAppliedBoostPercent = Integer.parseInt(text.substring(0, text.indexOf("%")));
                body.put("percentage", lastAppliedBoostPercent);
            } else {
                shouldSend = false;
            }
        } else {
            // Minute devices send lastAppliedBoostMinutes under the "minutes" key.
            body.put("minutes", lastAppliedBoostMinutes);
        }

        if (shouldSend) {
            Call<JsonObject> serviceCall;
            Utils.log(context, Log.DEBUG, TAG, "2018/c/" + DeviceType.immersion.name());
            // The call goes out with the stored token and the immersion device type in the
            // request, and its reply comes back through the callback below.
            serviceCall = RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class).setBoostOn(Utils.getToken(context), DeviceType.immersion.name(), body);

            serviceCall.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                    Utils.log(context, Log.DEBUG, TAG, "2018/r/" + response.code());
                    // Only a successful reply whose body has an endTime starts a boost on screen.
                    // A missing body, a body without endTime, or unparseable JSON resets the tank
                    // and asks ServiceUpdate for fresh data.
                    if (response.isSuccessful()) {
                        if (status != null) {
                            // Update shared preference
                            if (response.body() != null) {
                                try {
                                    // Retrieve endTime
                                    JSONObject jsonObject = new JSONObject(response.body().toString());
                                    // The endTime pattern ends in Z, which reads a numeric offset
                                    // such as +0000 after the seconds.
                                    if (jsonObject.has("endTime")) {
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                                        try {
                                            Date date = simpleDateFormat.parse(jsonObject.getString("endTime"));
                                            if (date != null) {
                                                Calendar calendar = Calendar.getInstance();
                                                calendar.setTime(date);
                                                // The parsed seconds are replaced with the current
                                                // second plus one. A parsed 14:30:00 read at second
                                                // 42 becomes 14:30:43, and at second 59 the lenient
                                                // Calendar rolls 60 into the next minute.
                                                calendar.set(Calendar.SECOND, new DateTime().getSecondOfMinute() + 1);
                                                status.getImmersionStatus().setBoostEndTime(calendar.getTime());
                                            }
                                        } catch (ParseException e) {
                                            Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                                        }

                                        // Percent devices also store the level that was sent, so
                                        // the next touch can tell whether a release repeats the
                                        // running request.
                                        if (!immersionDeviceInfo.isBoostByMinutes()) {
                                            status.getImmersionStatus().setBoostRequestedLevel(lastAppliedBoostPercent);
                                        }

                                        SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);

                                        // View work runs only while the fragment is attached; the
                                        // cached status is saved whether or not it is.
                                        if (getContext() != null) {
                                            isBoostApplying = false;
                                            tank.setBubbleAnimation(true);
                                            updateUI();
                                        }

                                        // Check if boost status is updated on server
                                        ((BaseActivity) context).runGetStatusService(2000L);
                                    } else {
                                        // A successful reply without an endTime is treated like a
                                        // failure here: the tank goes back to initial and fresh
                                        // data is requested.
                                        if (getContext() != null) {
                                            isBoostApplying = false;
                                            state = BoostState.initial;
                                            updateUI();
                                        }
                                        ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
                                    }
                                } catch (JSONException e) {
                                    if (getContext() != null) {
                                        isBoostApplying = false;
                                        state = BoostState.initial;
                                        updateUI();
                                    }
                                    Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                                    ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
                                }
                            } else {
                                if (getContext() != null) {
                                    isBoostApplying = false;
                                    state = BoostState.initial;
                                    updateUI();
                                }
                                ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
                            }
                        }
                    } else {
                        // 401 error code handling
                        if (response.code() == 401) {
                            // A 401 only marks the token as expired; this branch does not change
                            // the tank state or the pending flag.
                            Utils.markTokenAsExpired(context);
                        } else {
                            if (getContext() != null) {
                                isBoostApplying = false;
                                state = BoostState.initial;
                                updateUI();
                            }
                            // A 500 shows the server's error to the user; any other failing code
                            // instead asks ServiceUpdate to reload the immersion data.
                            if (response.code() == 500) {
                                Utils.showError(context, response);
                            } else {
                                ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                    if (getContext() != null) {
                        isBoostApplying = false;
                        state = BoostState.initial;
                        updateUI();
                    }
                    Utils.log(context, Log.ERROR, TAG, "2018/e/" + t.getMessage());
                    ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
                }
            });
        }
    }

    private void boostCancel() {
        DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
        ImmersionDeviceInfo immersionDeviceInfo = deviceInfo.getImmersionDeviceInfo();
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        ImmersionStatus immersionStatus = status.getImmersionStatus();

        // The off request sends an empty body; the log line notes the level that was applied and
        // the level the tank is at now.
        HashMap<String, Integer> body = new HashMap<>();
        if (!immersionDeviceInfo.isBoostByMinutes()) {
            Utils.log(context, Log.DEBUG, TAG, "1407/" + lastAppliedBoostPercent + " to " + immersionStatus.getCurrentLevel());
        }

        Utils.log(context, Log.DEBUG, TAG, "2019/c/" + DeviceType.immersion.name());

        // The stored levels are reset before the request, so they are 0 even when the cancel later
        // fails.
        lastAppliedBoostPercent = 0;
        lastAppliedBoostMinutes = 0;

        RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class).setBoostOff(Utils.getToken(context), DeviceType.immersion.name(), body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2019/r/" + response.code());

                if (response.isSuccessful()) {
                    // On success the cached boost is cleared the same way boostComplete does it,
                    // so the next updateUI does not see a running boost.
                    status.getImmersionStatus().setBoostEndTime(null).setBoostRequestedLevel(-1);
                    SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);

                    // Cancel timer
                    cancelTimer();

                    // resetTank runs before updateUI so that tank.touch is false again and
                    // updateUI is allowed to redraw.
                    if (getContext() != null) {
                        isBoostApplying = false;
                        tank.setBubbleAnimation(false);
                        resetTank();
                        updateUI();
                    }

                    // Check if boost status is updated on server
                    ((BaseActivity) context).runGetStatusService(2000L);
                } else {
                    // 401 error code handling
                    if (response.code() == 401) {
                        // As with the boost request, a 401 only marks the token as expired.
                        Utils.markTokenAsExpired(context);
                    } else {
                        if (getContext() != null) {
                            isBoostApplying = false;
                            state = BoostState.initial;
                            updateUI();
                        }
                        if (response.code() == 500) {
                            Utils.showError(context, response);
                        } else {
                            ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                // Like the other callbacks, this path updates the view only while the fragment is
                // still attached.
                if (getContext() != null) {
                    isBoostApplying = false;
                    state = BoostState.initial;
                    updateUI();
                }
                Utils.log(context, Log.ERROR, TAG, "2019/e/" + t.getMessage());
                ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Log screen view
        if (getActivity() != null) {
            ((App) getActivity().getApplication()).logScreen("dashboard_immersion", TAG);
            Utils.log(context, Log.DEBUG, TAG, "3015");
        }

        // Redraws from the cached status on return. The countdown was stopped in onPause, so this
        // also starts it again when a boost is still running.
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Bubbles and the countdown stop while the fragment is not in front, and the stored end
        // time is removed with the countdown.
        tank.forceStopBubbleAnimation();
        cancelTimer();
    }

    @Override
    public void onStop() {
        // The countdown is cancelled again here, and the screen log switches back to the general
        // dashboard name.
        super.onStop();

        // Cancel timer
        cancelTimer();

        // Log screen view
        if (getActivity() != null) {
            ((App) getActivity().getApplication()).logScreen("dashboard", TAG);
            Utils.log(context, Log.DEBUG, TAG, "3012");
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Only the default handling runs; the tank layout is not rebuilt here.
        super.onConfigurationChanged(newConfig);
    }
}
