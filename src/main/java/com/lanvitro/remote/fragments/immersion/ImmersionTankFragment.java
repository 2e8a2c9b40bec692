/*
 * Shows the immersion tank as a level the user can drag or tap, and turns that choice into a boost
 * request, a boost cancel or a mode change sent through Retrofit. Handlers read the cached Status
 * and DeviceInfo from SharedPreferenceHelper and act on them. On a server reply they save the
 * changed Status and call updateUI, which rebuilds the state, levels, texts, colours and countdown
 * from that cache. isBoostApplying and tank.touch make updateUI return early, so a refresh cannot
 * overwrite a selection in progress. Requests are delayed through runnableApply and
 * runnableModeApply on one Handler, and the countdown's end time is kept in preferences under
 * "timerEndTime".
 */
package com.lanvitro.remote.fragments.immersion;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.preference.PreferenceManager;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.activities.immersion.ImmersionActivity;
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
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.lanvitro.remote.views.tank.TankView;
import com.google.gson.JsonObject;

import it.sephiroth.android.library.xtooltip.Tooltip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import sh.tyy.wheelpicker.WheelPickerView;
import sh.tyy.wheelpicker.core.BaseWheelPickerView;

/**
 * Must be hosted by ImmersionActivity: onCreateView casts the host to it, and the callbacks call
 * its background, icon, schedule and view-flipper methods.
 */
public class ImmersionTankFragment extends Fragment {

    private static final String TAG = "ImmersionTankFragment";
    /**
     * Formats the schedule end time shown in info as 24-hour hours and minutes, e.g. 18:05, with a
     * fixed locale rather than the device's.
     */
    private final SimpleDateFormat scheduleTimeFormat = new SimpleDateFormat("HH:mm", Locale.UK);

    //  general vars
    private Context context;
    /**
     * Set only in onCreate when an activity is attached; startTimer and cancelTimer read and write
     * the "timerEndTime" key through it, and the touch listener writes the tooltip flag.
     */
    private SharedPreferences prefs;
    private TankView tank;
    private ImageView tankBackground;
    private TextView info;
    private TextView subInfo;
    /**
     * Margin in dp taken off the tank view's height before a touch's Y becomes a level, so touches
     * in the bottom 50 dp give a level at or below zero before Utils.limit runs.
     */
    private static final int DP_TANK_FLIP_MARGIN = 50;
    /**
     * Recomputed on each updateUI: false when the tank is full, when always-on mode runs with no
     * boost and no holiday, or when the unit reports unitOffline.
     */
    private boolean isTankTouchable;
    /**
     * Picks the message a touch on a locked tank shows: the offline alert when true, otherwise the
     * full-or-always-on toast.
     */
    private boolean isImmersionOffline;
    /**
     * Last level picked by drag or tap, as a fraction of a full tank snapped to a multiple of 0.05
     * (e.g. 0.65); shown in info, whose text boostApply later parses for the request.
     */
    private float waterSelectedRounded;
    /**
     * Posts runnableApply and runnableModeApply with a delay; each new gesture removes the pending
     * one first, so a burst of touches ends in a single request.
     */
    private final Handler handler = new Handler();
    private Tooltip helpTooltip;
    /**
     * Looping demo of the wanted level shown together with the help tooltip; only hideHelpTooltip
     * stops it.
     */
    private ValueAnimator helpAnimator;

    //  boost
    private boolean isBoostApplying;
    /**
     * Whole percentage parsed from info in boostApply and saved as the requested level when the
     * server accepts the boost; boostCancel resets it to 0.
     */
    private int lastAppliedBoostPercent;
    /**
     * Sent as the minutes value when the device boosts by minutes; boostCancel resets it to 0.
     */
    private int lastAppliedBoostMinutes;
    private ImmersionActivity immersionActivity;
    /**
     * Its drawable must be an Animatable2, because boostComplete casts it and plays it once when a
     * boost ends.
     */
    private ImageView checkMark;

    //  boost timer
    private CountDownTimer timer;
    /**
     * Milliseconds from now to the boost end, computed in startTimer; zero or less starts no
     * countdown.
     */
    private long timerLeftInMillis;

    //  mode
    private WheelPickerView wheelPicker;
    /**
     * Labels from R.array.wheelPickerModeArray; applyMode treats index 0 as Schedule On, 1 as
     * Schedule Off and 2 as closing the picker, and always-on selects the last index.
     */
    private String[] wheelPickerModeArray;
    private ConstraintLayout modeContainer;
    private Button btnChange;
    /**
     * While this or isModeApplying is true, updateUI leaves the picker and mode views alone, so a
     * refresh cannot move the wheel under the user's finger or before the chosen mode is sent.
     */
    private boolean isModeScrolling;
    private boolean isModeApplying;
    /**
     * Stays -1 until the picker is filled; applyMode does nothing for an index of -1.
     */
    private int lastSelectedIndex = -1;
    private int lastScrolledIndex;
    /**
     * True while the mode picker replaces the tank after tapping Change; during that time an
     * always-on refresh stops the bubbles instead of showing the Change button again.
     */
    public boolean isModeEditing;

    //  other
    private BoostState state = null;
    /**
     * True only until the first updateUI finishes, so the first display sets the levels directly
     * instead of animating from the tank's defaults.
     */
    private boolean isInit = true;
    /**
     * Reset to true on each onResume; the first tap after resuming while a boost runs cancels it
     * instead of raising its level.
     */
    private boolean isFirstTapToBoost = true;
    /**
     * Kept so a new tank-disabled toast cancels the one still on screen instead of queuing behind
     * it.
     */
    private Toast toast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity serves as the Context for preferences, dialogs, colours and network
        // calls; with no activity attached, prefs is not created.
        context = getActivity();
        if (context != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up once here, and every later method uses them without a null check, so
        // none of those methods may run before this.
        View view = inflater.inflate(R.layout.fragment_tank, container, false);
        tank = view.findViewById(R.id.tank_canvas);
        tankBackground = view.findViewById(R.id.tank_background);
        checkMark = view.findViewById(R.id.check_mark);
        wheelPicker = view.findViewById(R.id.wheel_picker);
        modeContainer = view.findViewById(R.id.mode_container);
        btnChange = view.findViewById(R.id.btn_change);

        // Throws ClassCastException if the host is any other activity.
        immersionActivity = (ImmersionActivity) getActivity();

        info = view.findViewById(R.id.info);
        // A tap on the level text explains the countdown only while boosting; the log line runs on
        // every tap.
        info.setOnClickListener(v -> {
            if (state == BoostState.boosting) {
                Utils.showAlert(context, "Boost Countdown", getString(R.string.tank_alert_countdown), getString(R.string.btn_ok), null, null, null, true);
            }
            Utils.log(context, Log.DEBUG, TAG, "1403");
        });

        subInfo = view.findViewById(R.id.sub_info);

        // Both setups need the views found above; setupWheelPicker also fills the picker from
        // resources.
        setupTankListener();
        setupWheelPicker();

        return view;
    }

    //  TANK
    private void setupTankListener() {
        // Runs for every touch event: the pending apply is dropped and isBoostApplying is cleared
        // first, so dragging again within the delay replaces the earlier choice.
        tank.setOnTouchListener((v, event) -> {
            handler.removeCallbacks(runnableApply);
            isBoostApplying = false;

            // Device info and status are read from the preference cache on every event, not kept
            // in fields.
            DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(getActivity(), "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
            ImmersionDeviceInfo immersionDeviceInfo = deviceInfo.getImmersionDeviceInfo();

            Status status = SharedPreferenceHelper.getPref(getActivity(), "com.lanvitro.remote.STATUS", Status.class);
            ImmersionStatus immersionStatus = status.getImmersionStatus();

            // Boost-by-minutes devices ignore tank touches and return before any state changes.
            if (immersionDeviceInfo.isBoostByMinutes()) {
                return false;
            }

            if (isTankTouchable) {
                subInfo.setText("");
                hideHelpTooltip(false);

                //  flip
                final float scale = context.getResources().getDisplayMetrics().density;
                // Converts the 50 dp margin to pixels with rounding, then maps Y so the top of the
                // view is a full tank. With density 2.0 the margin is (int)(100 + 0.5) = 100 px;
                // on a 600 px view a touch at y = 150 gives 1 - 150 / 500 = 0.7.
                int dpAdjustedAsPixels = (int) (DP_TANK_FLIP_MARGIN * scale + 0.5f);
                float waterMoved = 1 - (event.getY() / (v.getHeight() - dpAdjustedAsPixels));
                float currentFillPercentage = tank.getTankFillPercentage();
                // Utils.limit gets the current fill and 1 together with the raw level; its result
                // is the wanted level the tank draws.
                waterMoved = Utils.limit(currentFillPercentage, 1, waterMoved);
                tank.setTankWantedPercentage(waterMoved);

                //  end flip

                int lastDigit = (int) ((waterMoved * 100) % 10);    //  get last digit
                // Snaps to 0.05 steps by cutting to tenths, then adding 0.05 or 0.10 from the
                // hundredths digit: 0.62 has digit 2, so 0.6 + 0.05 = 0.65; 0.67 has digit 7, so
                // 0.6 + 0.10 = 0.7; 0.60 stays 0.6. Nothing is added when the level equals the
                // current fill.
                waterSelectedRounded = (int) (waterMoved * 10) / 10.0f;

                // Any level away from the current fill puts the fragment in the setting state; a
                // touch exactly on the fill leaves state as it was.
                if (waterMoved != tank.getTankFillPercentage()) {
                    state = BoostState.setting;
                }
                if (lastDigit > 0 && (waterMoved != tank.getTankFillPercentage())) {
                    //  round up to either 0 or 5
                    if (lastDigit <= 5) {
                        waterSelectedRounded += 0.05;
                    } else {
                        waterSelectedRounded += 0.10;
                    }
                }

                // While dragging, info shows the snapped percentage; back on the fill it shows the
                // reported current level.
                if (waterMoved != tank.getTankFillPercentage()) {
                    styleInfoString(getString(R.string.tank_percent, waterSelectedRounded * 100));
                } else {
                    styleInfoString(getString(R.string.tank_percent, (float) immersionStatus.getCurrentLevel()));
                }

                // Only ACTION_UP acts on the choice; ACTION_DOWN is just logged, and move events
                // only redraw and relabel above.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Utils.log(context, Log.DEBUG, TAG, "1404/" + (int) (waterMoved * 100));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    Utils.log(context, Log.DEBUG, TAG, "1405/" + (int) (waterMoved * 100));
                    Utils.log(context, Log.DEBUG, TAG, "1406/" + (int) (waterSelectedRounded * 100));

                    if (waterMoved != tank.getTankFillPercentage()) {
                        // A new level is sent only if its whole percentage differs from the boost
                        // already requested; picking that same level restores the boosting display
                        // instead.
                        if ((int) (waterSelectedRounded * 100) != immersionStatus.getBoostRequestedLevel()) {

                            // Levels at or below 3% start the animation from 0.03; the request
                            // still uses the snapped value, which boostApply reads back from info.
                            if (waterMoved <= 0.03) {
                                waterMoved = 0.03f;
                            }
                            animateTankWantedPercentage(waterMoved, waterSelectedRounded);
                            isBoostApplying = true;
                            // The request waits 500 ms in runnableApply, and isBoostApplying makes
                            // updateUI return early meanwhile, so a status refresh cannot reset
                            // the tank.
                            handler.postDelayed(runnableApply, 500);
                        } else {
                            tank.forceStopBubbleAnimation();

                            state = BoostState.boosting;
                            updateUI();
                        }
                    } else {
                        // Releasing on the current fill cancels a running boost; with no boost it
                        // only restores the tank.
                        if (immersionStatus.getBoostEndTime() == null) {
                            resetTank();
                        } else {
                            cancel();
                        }
                    }
                    // Written after every release on an unlocked tank, whichever branch ran above.
                    prefs.edit().putBoolean("com.lanvitro.remote.SHOW_TOOLTIP_TANK", false).apply();
                }
            } else {
                // A locked tank reacts only to ACTION_DOWN, so a drag on it produces one message
                // rather than one per move.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isImmersionOffline) {
                        Utils.showAlert(context, getString(R.string.alert_title), getString(R.string.tank_disabled_offline), getString(R.string.btn_ok), null, null, null, true);
                    } else {
                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(context, getString(R.string.tank_disabled_full_or_always_on), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 250);
                        toast.show();
                    }
                }
            }
            // Returning false leaves the event unconsumed, so TankView's own touch handling also
            // runs.
            return false;
        });
    }

    /**
     * Public step-up entry point, ignored while always-on: each call raises the wanted level by
     * one 0.05 step and uses the same delayed apply path as a drag.
     */
    public void tapToBoost() {
        if (state == BoostState.disabled) {  //  ignore if always on
            return;
        }

        handler.removeCallbacks(runnableApply);
        isBoostApplying = false;

        state = BoostState.setting;

        Status status = SharedPreferenceHelper.getPref(getActivity(), "com.lanvitro.remote.STATUS", Status.class);
        ImmersionStatus immersionStatus = status.getImmersionStatus();

        // On the first tap after resuming while a boost runs, the target becomes the current fill,
        // which leads to cancel() below; later taps, or taps with no boost, step up instead.
        if (!isFirstTapToBoost || immersionStatus.getBoostEndTime() == null) {
            // Steps only while the requested boost is under 100 and the wanted level is below
            // full; otherwise the target falls back to the fill, which ends in resetTank or
            // cancel.
            if (immersionStatus.getBoostRequestedLevel() < 100 && tank.getTankWantedPercentage() < 1) {
                float waterMoved = tank.getTankWantedPercentage() + 0.05f;
                int lastDigit = (int) ((waterMoved * 100) % 10);    //  get last digit
                // Same snapping as a drag: 0.42 + 0.05 = 0.47 has digit 7 and becomes 0.4 + 0.10 =
                // 0.5, while 0.40 + 0.05 = 0.45 has digit 5 and stays 0.45. A result above 1 falls
                // back to the fill.
                waterSelectedRounded = (int) (waterMoved * 10) / 10.0f;

                if (lastDigit > 0 && (waterMoved != tank.getTankFillPercentage())) {
                    state = BoostState.setting;
                    //  round up to either 0 or 5
                    if (lastDigit <= 5) {
                        waterSelectedRounded += 0.05;
                    } else {
                        waterSelectedRounded += 0.10;
                    }

                    if (waterSelectedRounded > 1) {
                        waterSelectedRounded = tank.getTankFillPercentage();
                    }
                }
            } else {    //  restart
                waterSelectedRounded = tank.getTankFillPercentage();
            }
        } else {
            waterSelectedRounded = tank.getTankFillPercentage();
        }

        styleInfoString(getString(R.string.tank_percent, waterSelectedRounded * 100));
        subInfo.setText("");

        // The 800 ms delay, cleared on each tap, lets quick repeated taps add up to one request
        // for the final level.
        if (waterSelectedRounded != tank.getTankFillPercentage()) {
            animateTankWantedPercentage(tank.getTankWantedPercentage(), waterSelectedRounded);
            isBoostApplying = true;
            handler.postDelayed(runnableApply, 800);
        } else {
            if (immersionStatus.getBoostEndTime() == null) {
                resetTank();
            } else {
                cancel();
            }
        }

        // Cleared after the first tap, so later taps during the same visit step the level up.
        isFirstTapToBoost = false;
    }

    /**
     * Runs after the delay: with a holiday set it asks before boosting, otherwise it applies
     * straight away.
     */
    private final Runnable runnableApply = () -> {
        Status status = SharedPreferenceHelper.getPref(getActivity(), "com.lanvitro.remote.STATUS", Status.class);
        ImmersionStatus immersionStatus = status.getImmersionStatus();

        if (immersionStatus.getHolidayEndDate() != null) {
            confirmHolidayBeforeApply();
        } else {
            apply();
        }
    };

    /**
     * Sends a boost only for boost-by-minutes devices or when the wanted level differs from the
     * fill; otherwise it marks boosting and releases isBoostApplying. With no network it returns
     * to initial and shows an alert.
     */
    private void apply() {
        DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(getActivity(), "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
        ImmersionDeviceInfo immersionDeviceInfo = deviceInfo.getImmersionDeviceInfo();

        Status status = SharedPreferenceHelper.getPref(getActivity(), "com.lanvitro.remote.STATUS", Status.class);
        if (status != null) {
            if (immersionDeviceInfo.isBoostByMinutes() || (tank.getTankWantedPercentage() != tank.getTankFillPercentage())) {
                NetworkConnectionInterceptor networkConnectionIntercept = new NetworkConnectionInterceptor(getActivity());
                if (networkConnectionIntercept.isConnected()) {
                    // Drops the running countdown and its stored end, so the next startTimer takes
                    // the new boost's end from the status.
                    cancelTimer();
                    boostApply();
                    // Set right after the request is queued; a failed reply later puts it back to
                    // initial.
                    state = BoostState.boosting;
                } else {
                    state = BoostState.initial;
                    isBoostApplying = false;
                    updateUI();
                    Utils.showAlert(context, "Error", getString(R.string.alert_no_network_2), getString(R.string.btn_ok), null, null, null, true);
                }
            } else {
                state = BoostState.boosting;
                isBoostApplying = false;
            }
        }
    }

    /**
     * Keeping the holiday boosts at once; turning it off first sends setHolidayOff and boosts only
     * after that succeeds.
     */
    private void confirmHolidayBeforeApply() {
        DialogInterface.OnClickListener keepHolidayListener = (dialog, which) -> {
            apply();
        };
        DialogInterface.OnClickListener turnOffHolidayListener = (dialog, which) -> {
            Utils.log(context, Log.DEBUG, TAG, "2023/c");
            Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
            Retrofit retrofit = RetrofitInstance.getRetrofitInstance(context);
            RetrofitService service = retrofit.create(RetrofitService.class);
            Call<JsonObject> call = service.setHolidayOff(Utils.getToken(context));
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                    Utils.log(context, Log.DEBUG, TAG, "2023/r/" + response.code());
                    if (response.isSuccessful()) {
                        // Clears the holiday in the cache before apply(), so the saved status is
                        // no longer on holiday.
                        status.getImmersionStatus().setHolidayEndDate(null);
                        SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);
                        ImmersionActivity activity = (ImmersionActivity) getActivity();
                        if (activity != null) {
                            activity.setViewFlipperChild(new NetworkConnectionInterceptor(context).isConnected());
                        }
                        apply();
                    } else {
                        // Failed replies unlock the UI only while the activity still exists; then
                        // 401 marks the token expired, 500 shows the error, and other codes ask
                        // for a service update.
                        if (!immersionActivity.isDestroyed()) {
                            isBoostApplying = false;
                            state = BoostState.initial;
                            updateUI();
                        }
                        if (response.code() == 401) {
                            Utils.markTokenAsExpired(context);
                        } else if (response.code() == 500) {
                            Utils.showError(context, response);
                        } else {
                            ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                    Utils.log(context, Log.ERROR, TAG, "2023/e/" + t.getMessage());
                    if (!immersionActivity.isDestroyed()) {
                        isBoostApplying = false;
                        state = BoostState.initial;
                        updateUI();
                    }
                    ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
                }
            });
        };
        Utils.showAlert(context, getString(R.string.boost_while_holiday_title), getString(R.string.boost_while_holiday_desc), getString(R.string.btn_keep_on), keepHolidayListener, getString(R.string.btn_turn_off), turnOffHolidayListener, false);
    }

    /**
     * Online it sends the boost-off request; offline it returns the display to initial and shows
     * an alert.
     */
    private void cancel() {
        NetworkConnectionInterceptor networkConnectionIntercept = new NetworkConnectionInterceptor(getActivity());
        if (networkConnectionIntercept.isConnected()) {
            boostCancel();
        } else {
            state = BoostState.initial;
            updateUI();
            Utils.showAlert(context, "Error", getString(R.string.alert_no_network_2), getString(R.string.btn_ok), null, null, null, true);
        }
    }

    /**
     * Animates the wanted level back to the reported current level (a percentage divided by 100)
     * and clears tank.touch, which would otherwise make updateUI return early.
     */
    private void resetTank() {
        state = BoostState.initial;
        Status status = SharedPreferenceHelper.getPref(getActivity(), "com.lanvitro.remote.STATUS", Status.class);
        float newFillPercentage = status.getImmersionStatus().getCurrentLevel();
        float oldWantedPercentage = tank.getTankWantedPercentage();
        animateTankWantedPercentage(oldWantedPercentage, newFillPercentage / 100);
        styleInfoString(getString(R.string.tank_percent, newFillPercentage));
        tank.touch = false;
    }

    /**
     * Rebuilds the whole display from the cached Status. Returns without change while a boost is
     * being applied, when no status is cached, or while the tank reports touch.
     */
    public void updateUI() {
        if (isBoostApplying) {
            return;
        }

        Status status = SharedPreferenceHelper.getPref(getActivity(), "com.lanvitro.remote.STATUS", Status.class);
        if (status == null) {
            return;
        }
        if (tank.touch) {
            return;
        }

        DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(getActivity(), "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
        ImmersionDeviceInfo immersionDeviceInfo = deviceInfo.getImmersionDeviceInfo();
        ImmersionStatus immersionStatus = status.getImmersionStatus();

        isTankTouchable = true;
        isImmersionOffline = false;

        // A full tank locks dragging; so does always-on with no boost and no holiday, since there
        // is nothing to boost.
        if (tank.getTankFillPercentage() >= 1) {
            isTankTouchable = false;
        } else if (immersionStatus.getMode() == Mode.alwaysOn && immersionStatus.getBoostEndTime() == null && immersionStatus.getHolidayEndDate() == null) {
            isTankTouchable = false;
        }

        ArrayList<ServiceError> serviceErrors = status.getServiceErrors();
        // The first error with id unitOffline locks the tank and marks it offline, which further
        // down also hides the selector.
        if (serviceErrors.size() != 0) {
            for (int i = 0; i < serviceErrors.size(); i++) {
                ServiceError serviceError = serviceErrors.get(i);
                if (serviceError.getErrorId() != null) {
                    if (serviceError.getErrorId().equals("unitOffline")) {
                        isTankTouchable = false;
                        isImmersionOffline = true;
                        break;
                    }
                }
            }
        }

        float newFillPercentage = immersionStatus.getCurrentLevel();

        // The first call sets the fill directly; later calls animate from the drawn fill over 300
        // ms.
        if (!isInit) {
            animateTankFillPercentage(newFillPercentage / 100);
        } else {
            tank.setTankFillPercentage(newFillPercentage / 100);
        }

        // Readings 8 hours (28,800,000 ms) or more away from now in either direction hide the
        // temperature, and below also the percentage.
        long diff = Math.abs(new Date().getTime() - immersionStatus.getUpdatedAt().getTime());
        if (diff < (8 * 60 * 60 * 1000)) { //  < 8h
            tank.setTemperature(immersionStatus.getTemperature());
        } else {
            tank.setTemperature(null);
        }

        // Checked in order: a boost end time means boosting; else a holiday means initial; else
        // always-on means disabled; else an active schedule not in Schedule Off means boosting;
        // else initial, which also stops the countdown.
        if (immersionStatus.getBoostEndTime() != null) {

            state = BoostState.boosting;
            tank.setBubbleAnimation(true);

        } else if (immersionStatus.getHolidayEndDate() != null) {

            state = BoostState.initial;
            tank.setBubbleAnimation(false);

        } else if ((immersionStatus.getMode() == Mode.alwaysOn)) {

            state = BoostState.disabled;
            tank.setBubbleAnimation(true);

        } else if (immersionStatus.isScheduleActive() && immersionStatus.getMode() != Mode.scheduleOff) {

            state = BoostState.boosting;
            tank.setBubbleAnimation(true);

        } else {

            state = BoostState.initial;
            tank.setBubbleAnimation(false);
            cancelTimer();

        }

        // The activity mirrors the state in its background and boost icon.
        immersionActivity.setBackgroundColor(state);
        immersionActivity.updateBoostIcon(state);

        subInfo.setText("");

        if (immersionDeviceInfo.isBoostByMinutes()) {
            //  no tank info when boosting by minutes
        } else {

            // Text for subInfo; stays null, which empties it, unless a branch below builds a line.
            Spannable string = null;
            if (state == BoostState.initial) {
                tank.setShowSelector(true);
                tank.setBubbleAnimation(false);

                // While the help tooltip shows, its own animation drives the wanted level, so the
                // level is reset only when no tooltip is on screen.
                if (helpTooltip != null) {
                    if (!helpTooltip.isShowing()) {
                        animateTankWantedPercentage(tank.getTankWantedPercentage(), newFillPercentage / 100);
                    }
                } else {
                    animateTankWantedPercentage(tank.getTankWantedPercentage(), newFillPercentage / 100);
                }

                if (diff < (8 * 60 * 60 * 1000)) { // <8h
                    styleInfoString(getString(R.string.tank_percent, newFillPercentage));
                } else {
                    styleInfoString(getString(R.string.tank_percent_unknown));
                }
            } else if (state == BoostState.boosting) {
                hideHelpTooltip(false);
                tank.setShowSelector(true);
                tank.setBubbleAnimation(true);

                // The wanted level follows the requested boost, e.g. 80 becomes 0.8.
                if (!isInit) {
                    animateTankWantedPercentage(tank.getTankWantedPercentage(), immersionStatus.getBoostRequestedLevel() / 100.0f);
                } else {
                    tank.setTankWantedPercentage(immersionStatus.getBoostRequestedLevel() / 100.0f);
                }

                if (immersionStatus.getBoostEndTime() != null) {   //  boost
                    // startTimer writes the countdown into info on each tick, replacing the
                    // percentage.
                    startTimer(immersionStatus.getBoostEndTime().getTime());
                    String val = getString(R.string.boost_running_desc);
                    string = new SpannableString(val);
                    // Bolds the five characters of the first "Boost" in the resource text; the
                    // text must contain that word, since indexOf returns -1 otherwise and setSpan
                    // rejects a negative start.
                    string.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), val.indexOf("Boost"), val.indexOf("Boost") + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                } else if (immersionStatus.isScheduleActive() && immersionStatus.getMode() != Mode.scheduleOff) {  //  schedule
                    // A schedule with an end time shows that time as HH:mm in info; without one
                    // the percentage is shown.
                    if (immersionStatus.getScheduleEndTime() != null) {
                        info.setText(scheduleTimeFormat.format(immersionStatus.getScheduleEndTime()));
                        String val = getString(R.string.schedule_running_desc);
                        string = new SpannableString(val);
                        string.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), val.indexOf("Timer"), val.indexOf("Timer") + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        if (diff < (8 * 60 * 60 * 1000)) { // <8h
                            styleInfoString(getString(R.string.tank_percent, newFillPercentage));
                        } else {
                            styleInfoString(getString(R.string.tank_percent_unknown));
                        }
                    }
                }

            } else if (state == BoostState.disabled) {
                hideHelpTooltip(true);
                tank.setShowSelector(false);
                tank.setBubbleAnimation(true);
                animateTankWantedPercentage(tank.getTankWantedPercentage(), newFillPercentage / 100);

                styleInfoString(getString(R.string.tank_percent, newFillPercentage));
                if (immersionStatus.getMode() == Mode.alwaysOn) {
                    String val = getString(R.string.boost_always_on, getString(R.string.device_immersion));
                    string = new SpannableString(val);
                    // Bolds the nine characters of "Always On" in the formatted text, which must
                    // contain that phrase.
                    string.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), val.indexOf("Always On"), val.indexOf("Always On") + 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            subInfo.setText(string);
        }

        updateInfoTextColors();

        //  mode
        if (!isModeScrolling && !isModeApplying) {
            // Always-on shows the last picker entry and the Change button, unless the picker is
            // open, in which case the bubbles stop. Every other state closes the picker and shows
            // the tank.
            if (state == BoostState.disabled) {    //  always on
                lastSelectedIndex = wheelPickerModeArray.length - 1;
                wheelPicker.setSelectedIndex(lastSelectedIndex);
                if (!isModeEditing) {
                    btnChange.setVisibility(View.VISIBLE);
                } else {
                    tank.setBubbleAnimation(false);
                }
            } else {
                isModeEditing = false;
                tank.setVisibility(View.VISIBLE);
                tankBackground.setVisibility(View.VISIBLE);
                modeContainer.setVisibility(View.GONE);
                btnChange.setVisibility(View.GONE);
            }
        }

        // Offline hides the selector even if a state branch above turned it on.
        if (isImmersionOffline) {
            tank.setShowSelector(false);
        }

        // From here on, updateUI animates level changes instead of setting them.
        isInit = false;
    }

    /**
     * Only in night mode does the level text take the state's colour; day mode is always white. In
     * night mode with a null state the colour is left unchanged.
     */
    private void updateInfoTextColors() {
        int uiMode = getResources().getConfiguration().uiMode;
        if ((uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            if (state == BoostState.initial) {
                info.setTextColor(context.getColor(R.color.colorWhite));
            } else if (state == BoostState.boosting) {
                info.setTextColor(context.getColor(R.color.colorBoostOnStart));
            } else if (state == BoostState.disabled) {
                info.setTextColor(context.getColor(R.color.colorAlwaysOnStart));
            }
        } else {
            info.setTextColor(context.getColor(R.color.colorWhite));
        }
    }

    /**
     * Shrinks everything from the first '%' to the end to 80% size; the text must contain '%',
     * since indexOf gives -1 otherwise and setSpan rejects a negative start.
     */
    private void styleInfoString(String val) {
        Spannable string = new SpannableString(val);
        string.setSpan(new RelativeSizeSpan(0.8f), val.indexOf("%"), val.length(), 0); // set size
        info.setText(string);
        // The unstyled text also becomes the content description for accessibility.
        info.setContentDescription(getString(R.string.desc_tank_fill_percentage, val));
    }

    /**
     * Animates over 300 ms from the fill currently drawn to the new fraction.
     */
    private void animateTankFillPercentage(float newFillPercentage) {
        ValueAnimator animTankFillPercentage = ValueAnimator.ofFloat(tank.getTankFillPercentage(), newFillPercentage);
        animTankFillPercentage.setDuration(300);
        animTankFillPercentage.addUpdateListener(animation -> {
            tank.setTankFillPercentage(Float.parseFloat(animation.getAnimatedValue().toString()));
        });
        animTankFillPercentage.start();
    }

    /**
     * Takes an explicit start rather than the drawn level, so callers pick where the motion
     * begins, e.g. 0.03 after a very low drag.
     */
    private void animateTankWantedPercentage(float currentWantedPercentage, float newWantedPercentage) {
        ValueAnimator animTankWantedPercentage = ValueAnimator.ofFloat(currentWantedPercentage, newWantedPercentage);
        animTankWantedPercentage.setDuration(300);
        animTankWantedPercentage.addUpdateListener(animation -> {
            tank.setTankWantedPercentage(Float.parseFloat(animation.getAnimatedValue().toString()));
        });
        animTankWantedPercentage.start();
    }

    //  MODE (schedule only)
    private void setupWheelPicker() {
        // The picker is not circular, so the first and last entries are the ends of the list.
        wheelPickerModeArray = getResources().getStringArray(R.array.wheelPickerModeArray);

        wheelPicker.setCircular(false);
        wheelPicker.setHapticFeedbackEnabled(false);

        wheelPicker.setWheelListener(new BaseWheelPickerView.WheelPickerViewListener() {
            @Override
            public void didSelectItem(@NonNull BaseWheelPickerView wheelPickerView, int position) {

            }

            // Scroll state 0 means idle; when it is reached the selection is applied after 800 ms,
            // with isModeApplying set so updateUI does not move the picker meanwhile.
            @Override
            public void onScrollStateChanged(int state) {
                isModeScrolling = state != 0;
                if (!isModeScrolling) {
                    isModeApplying = true;
                    handler.postDelayed(runnableModeApply, 800);
                }
            }
        });

        // Each scroll movement cancels a pending apply, so only a selection left idle for 800 ms
        // is sent.
        wheelPicker.setOnScrollListener(() -> {
            isModeApplying = false;
            handler.removeCallbacks(runnableModeApply);
            wheelPicker.refreshCurrentPosition();
            int currentSelectedIndex = wheelPicker.getSelectedIndex();
            if (currentSelectedIndex != lastScrolledIndex) {
                lastScrolledIndex = currentSelectedIndex;
            }
        });

        // Fills the picker only after both listeners are attached.
        updateWheelPicker();

        // Change swaps the tank for the mode picker and stops the bubbles behind it.
        btnChange.setOnClickListener(v -> {
            isModeEditing = true;
            tankBackground.setVisibility(View.INVISIBLE);
            tank.setVisibility(View.INVISIBLE);
            tank.forceStopBubbleAnimation();
            modeContainer.setVisibility(View.VISIBLE);
            btnChange.setVisibility(View.GONE);
        });

    }

    /**
     * Each item's id is its index as text and every label is white; the last entry starts
     * selected.
     */
    private void updateWheelPicker() {
        List<WheelPickerView.Item> items = new ArrayList<>();
        for (int i = 0; i < wheelPickerModeArray.length; i++) {
            items.add(new WheelPickerView.Item(String.valueOf(i), wheelPickerModeArray[i], null, ContextCompat.getColor(context, R.color.colorWhite)));
        }
        wheelPicker.getAdapter().setValues(items);

        lastSelectedIndex = items.size() - 1;
        wheelPicker.setSelectedIndex(lastSelectedIndex);
    }

    /**
     * Also called from onPause. The Change button and bubbles come back only if the state is still
     * always-on.
     */
    public void closeWheelPicker() {
        tankBackground.setVisibility(View.VISIBLE);
        tank.setVisibility(View.VISIBLE);
        modeContainer.setVisibility(View.GONE);

        if (state == BoostState.disabled) {
            btnChange.setVisibility(View.VISIBLE);
            tank.setBubbleAnimation(true);
        }

        isModeEditing = false;
    }

    private final Runnable runnableModeApply = this::applyMode;

    private void applyMode() {
        lastSelectedIndex = wheelPicker.getSelectedIndex();
        if (lastSelectedIndex != -1) {
            // Index 2 sends nothing and only restores the tank with the Change button; 0 and 1
            // send Schedule On or Schedule Off.
            if (lastSelectedIndex == 2) {
                tank.setVisibility(View.VISIBLE);
                tankBackground.setVisibility(View.VISIBLE);
                modeContainer.setVisibility(View.GONE);
                btnChange.setVisibility(View.VISIBLE);
            } else if (lastSelectedIndex == 0) {    //  Schedule On
                updateMode(Mode.scheduleOn, "Schedule On");
            } else if (lastSelectedIndex == 1) {    //  Schedule Off
                updateMode(Mode.scheduleOff, "Schedule Off");
            }
        }
        // Cleared whatever index was chosen, handing the picker back to updateUI while any request
        // is still pending.
        isModeApplying = false;
    }

    /**
     * Sends the label under the key "mode". On success it saves the new mode in the cache, opens
     * the schedule screen for Schedule On and refreshes; failures leave the cached mode unchanged.
     */
    private void updateMode(Mode mode, String modeString) {
        Utils.log(context, Log.DEBUG, TAG, "2024/c/" + DeviceType.immersion.name());
        HashMap<String, String> map = new HashMap<>();
        map.put("mode", modeString);
        Retrofit retrofit = RetrofitInstance.getRetrofitInstance(context);
        RetrofitService service = retrofit.create(RetrofitService.class);
        Call<JsonObject> call = service.updateMode(Utils.getToken(context), DeviceType.immersion.name(), map);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2024/r/" + response.code());
                if (response.isSuccessful()) {
                    Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
                    status.getImmersionStatus().setMode(mode);
                    SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);
                    if (mode == Mode.scheduleOn) {
                        immersionActivity.navigateToSchedule();
                    }
                    updateUI();
                    immersionActivity.updateScheduleIconModeLabel();
                } else {
                    if (response.code() == 401) {
                        Utils.markTokenAsExpired(context);
                    } else if (response.code() == 500) {
                        Utils.showError(context, response);
                    } else {
                        ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                Utils.log(context, Log.ERROR, TAG, "2024/e/" + t.getMessage());
                ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
            }
        });
    }

    /**
     * Shows only on a touchable tank in the initial state; the tooltip is created once and reused,
     * and one already showing is dismissed before it is shown again.
     */
    public void showHelpTooltip() {
        Status status = SharedPreferenceHelper.getPref(getActivity(), "com.lanvitro.remote.STATUS", Status.class);
        ImmersionStatus immersionStatus = status.getImmersionStatus();

        if (isTankTouchable) {
            if (state == BoostState.initial) {
                if (helpTooltip == null) {
                    helpTooltip = Utils.initTooltip(context, tankBackground, "Drag to boost");

                    // Whenever the tooltip hides, hideHelpTooltip(true) stops the demo and snaps
                    // the wanted level back to the fill.
                    helpTooltip.doOnHidden(tooltip -> {
                        hideHelpTooltip(true);
                        return null;
                    });
                } else {
                    if (helpTooltip.isShowing()) {
                        helpTooltip.dismiss();
                    }
                }

                // Runs later on the tank's message queue instead of inside this call.
                tank.post(() -> {
                    helpTooltip.show(tankBackground, Tooltip.Gravity.BOTTOM, true);

                    // Moves the wanted level from the current level up 0.35 through Utils.limit
                    // with a ceiling of 1; at 40% it runs from 0.40 to 0.75.
                    helpAnimator = ValueAnimator.ofFloat(immersionStatus.getCurrentLevel() / 100.0f, Utils.limit(immersionStatus.getCurrentLevel() / 100.0f, 1, (immersionStatus.getCurrentLevel() / 100.0f) + 0.35f));
                    helpAnimator.setDuration(1200);
                    helpAnimator.addUpdateListener(animation -> tank.setTankWantedPercentage(Float.parseFloat(animation.getAnimatedValue().toString())));
                    helpAnimator.setInterpolator(new FastOutSlowInInterpolator());
                    // Plays once more in reverse, up for 1200 ms and down for 1200 ms;
                    // onAnimationEnd then restarts it after a 3000 ms delay, looping until
                    // hideHelpTooltip stops it.
                    helpAnimator.setRepeatCount(1);
                    helpAnimator.setRepeatMode(ValueAnimator.REVERSE);
                    helpAnimator.setStartDelay(0);
                    helpAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Each loop uses the status captured when the tooltip opened, so it
                            // keeps that starting level.
                            helpAnimator.setFloatValues((immersionStatus.getCurrentLevel() / 100.0f), Utils.limit((immersionStatus.getCurrentLevel() / 100.0f), 1, ((immersionStatus.getCurrentLevel() / 100.0f) + 0.35f)));
                            helpAnimator.setStartDelay(3000);
                            helpAnimator.start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    helpAnimator.start();
                });
            }
        }
    }

    private void hideHelpTooltip(boolean fastClose) {
        if (helpTooltip != null) {
            if (helpTooltip.isShowing()) {
                helpTooltip.dismiss();
            }
        }

        // Listeners are removed before cancel() because cancelling calls onAnimationEnd, which
        // would otherwise restart the loop.
        if (helpAnimator != null) {
            helpAnimator.removeAllListeners();
            helpAnimator.removeAllUpdateListeners();
            helpAnimator.cancel();
        }

        // fastClose snaps the wanted level to the fill, undoing any position the demo left.
        if (fastClose) {
            tank.setTankWantedPercentage(tank.getTankFillPercentage());
        }
    }

    //  START TIMER
    private void startTimer(long boostEndTimeInMilis) {
        // A stored end more than 5 seconds from the status's boost end, such as for a new boost,
        // drops the old countdown and its stored end.
        if (prefs.contains("timerEndTime")) {   //  resume logic
            long timerEndTime = prefs.getLong("timerEndTime", 0);

            long diff = Math.abs(boostEndTimeInMilis - timerEndTime);
            if (diff > 5000) {
                cancelTimer();
            }
        }

        // An existing countdown is kept, so repeated updateUI calls during a boost do not restart
        // it.
        if (timer != null) {
            return;
        }

        // Uses the stored end when there is one, so the count continues across calls; otherwise
        // stores this end.
        if (prefs.contains("timerEndTime")) {   //  resume logic
            boostEndTimeInMilis = prefs.getLong("timerEndTime", 0);
        } else {
            prefs.edit().putLong("timerEndTime", boostEndTimeInMilis).apply();
        }

        Calendar now = Calendar.getInstance();
        // Measured against the device clock, so a past end time gives a value of zero or less and
        // no timer.
        timerLeftInMillis = (boostEndTimeInMilis - now.getTimeInMillis());

        if (timerLeftInMillis > 0) {
            // Ticks every 250 ms so the shown seconds change close to the real second.
            timer = new CountDownTimer(timerLeftInMillis, 250) {
                public void onTick(long millisUntilFinished) {
                    // 90,500 ms left gives 90 s, so 1 minute and 30 seconds, shown as 01:30;
                    // minutes are not capped, so 75 minutes show as 75:00.
                    int minutes = (int) (millisUntilFinished / 1000) / 60;
                    int seconds = (int) (millisUntilFinished / 1000) % 60;

                    if (state == BoostState.boosting) {
                        info.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
                    }
                }

                // At zero the boost is finished locally, without waiting for a new server status.
                public void onFinish() {
                    boostComplete();
                }
            };
            timer.start();
        }
    }

    /**
     * Also removes the stored end time, so the next startTimer takes the end from the status.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        prefs.edit().remove("timerEndTime").apply();
    }
    //  END TIMER

    public void boostComplete() {
        // Stops the countdown and returns the tank to the current level before the cache is
        // changed and the display is rebuilt.
        cancelTimer();
        resetTank();

        Status status = SharedPreferenceHelper.getPref(getActivity(), "com.lanvitro.remote.STATUS", Status.class);
        if (status != null) {
            // -1 marks the requested level as unset in the cached status.
            status.getImmersionStatus().setBoostEndTime(null).setBoostRequestedLevel(-1);
            SharedPreferenceHelper.savePref(getActivity(), "com.lanvitro.remote.STATUS", status);
        }
        updateUI();

        tank.setBubbleAnimation(false);

        immersionActivity.setBackgroundColor(BoostState.initial);

        // The check mark becomes visible at once and its drawable plays; when the drawable ends it
        // fades out over 500 ms after a 500 ms pause.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(checkMark, "alpha", 0, 1);
        fadeIn.setDuration(0);
        fadeIn.start();

        Animatable2 checkMarkDrawable = (Animatable2) checkMark.getDrawable();
        checkMarkDrawable.start();
        checkMarkDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
            public void onAnimationEnd(Drawable drawable) {
                super.onAnimationEnd(drawable);
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(checkMark, "alpha", 1, 0);
                fadeOut.setDuration(500);
                fadeOut.setStartDelay(500);
                fadeOut.start();
            }
        });
    }

    //  BOOST
    private void boostApply() {
        // Builds the request body from the device type and the text in info, then updates the
        // cache from the reply's endTime.
        DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
        ImmersionDeviceInfo immersionDeviceInfo = deviceInfo.getImmersionDeviceInfo();

        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        ImmersionStatus immersionStatus = status.getImmersionStatus();

        boolean canExecute = true;
        HashMap<String, Integer> map = new HashMap<>();

        // Minute-based devices send "minutes"; the others send "percentage".
        if (immersionDeviceInfo.isBoostByMinutes()) {
            map.put("minutes", lastAppliedBoostMinutes);
        } else {
            // Reads the number before '%' in info, e.g. "65%" gives 65; while the countdown shows,
            // as in "04:59", there is no '%' and no request is sent.
            String text = info.getText().toString();
            if (text.contains("%")) {
                lastAppliedBoostPercent = Integer.parseInt(text.substring(0, text.indexOf("%")));
                map.put("percentage", lastAppliedBoostPercent);
            } else {
                canExecute = false;
            }
        }

        if (canExecute) {
            Utils.log(context, Log.DEBUG, TAG, "2018/c/" + DeviceType.immersion.name());
            Retrofit retrofit = RetrofitInstance.getRetrofitInstance(context);
            RetrofitService service = retrofit.create(RetrofitService.class);
            Call<JsonObject> call = service.setBoostOn(Utils.getToken(context), DeviceType.immersion.name(), map);
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                    Utils.log(context, Log.DEBUG, TAG, "2018/r/" + response.code());
                    if (response.isSuccessful()) {

                        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
                        if (status != null) {
                            if (response.body() != null) {
                                try {
                                    // Only a reply with an endTime counts as a started boost;
                                    // other bodies and parse errors reset the UI to initial and
                                    // ask for a service update.
                                    JSONObject object = new JSONObject(response.body().toString());
                                    if (object.has("endTime")) {

                                        // The background changes only if the cached status had no
                                        // boost before, that is, for a new boost rather than a
                                        // changed one.
                                        if (!immersionActivity.isDestroyed()) {
                                            if (immersionStatus.getBoostEndTime() == null) {
                                                immersionActivity.setBackgroundColor(BoostState.boosting);
                                            }
                                        }

                                        // The pattern expects a UTC offset in the Z form straight
                                        // after the seconds; a parse error is logged and the old
                                        // end time kept.
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                                        try {
                                            String endTimeString = object.getString("endTime");
                                            Date boostEndTime = simpleDateFormat.parse(endTimeString);
                                            if (boostEndTime != null) {

                                                // The server's seconds are replaced by the current
                                                // second plus one; the lenient Calendar rolls 60
                                                // into the next minute. An end of 14:30:00 with the
                                                // clock at second 42 becomes 14:30:43.
                                                Calendar newBoostEndTime = Calendar.getInstance();
                                                newBoostEndTime.setTime(boostEndTime);

                                                //  seconds are taken from the current time
                                                newBoostEndTime.set(Calendar.SECOND, new DateTime().getSecondOfMinute() + 1);

                                                immersionStatus.setBoostEndTime(newBoostEndTime.getTime());
                                            }
                                        } catch (ParseException ex) {
                                            Utils.log(context, Log.ERROR, TAG, "1701/" + ex.getMessage());
                                        }

                                        // Percentage devices record the parsed level as the
                                        // requested boost.
                                        if (!immersionDeviceInfo.isBoostByMinutes()) {
                                            immersionStatus.setBoostRequestedLevel(lastAppliedBoostPercent);
                                        }

                                        // Puts the ImmersionStatus read before the request, now
                                        // with the new end and level, into the Status just loaded,
                                        // and saves it.
                                        status.setImmersionStatus(immersionStatus);
                                        SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);

                                        // UI work runs only while the activity exists; the status
                                        // refresh with a 2000 ms argument is requested either way.
                                        if (!immersionActivity.isDestroyed()) {
                                            isBoostApplying = false;
                                            tank.setBubbleAnimation(true);

                                            updateUI();
                                        }
                                        ((BaseActivity) context).runGetStatusService(2000L);
                                    } else {

                                        if (!immersionActivity.isDestroyed()) {
                                            isBoostApplying = false;
                                            state = BoostState.initial;

                                            updateUI();
                                        }
                                        ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
                                    }
                                } catch (JSONException ex) {

                                    if (!immersionActivity.isDestroyed()) {
                                        isBoostApplying = false;
                                        state = BoostState.initial;

                                        updateUI();
                                    }

                                    Utils.log(context, Log.ERROR, TAG, "1701/" + ex.getMessage());
                                    ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
                                }
                            } else {

                                if (!immersionActivity.isDestroyed()) {
                                    isBoostApplying = false;
                                    state = BoostState.initial;

                                    updateUI();
                                }
                                ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
                            }
                        }
                    } else {
                        // A 401 only marks the token expired; isBoostApplying and state are left
                        // as they were.
                        if (response.code() == 401) {
                            Utils.markTokenAsExpired(context);
                        } else {

                            if (!immersionActivity.isDestroyed()) {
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

                    if (!immersionActivity.isDestroyed()) {
                        isBoostApplying = false;
                        state = BoostState.initial;

                        updateUI();
                    }

                    Utils.log(context, Log.ERROR, TAG, "2018/e/" + t.getMessage());
                    ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
                }
            });
        } else {
            isBoostApplying = false;
        }
    }

    /**
     * Asks the server to end the boost with an empty body and, on success, clears the boost from
     * the cache and restores the tank.
     */
    private void boostCancel() {
        DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
        ImmersionDeviceInfo immersionDeviceInfo = deviceInfo.getImmersionDeviceInfo();

        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        ImmersionStatus immersionStatus = status.getImmersionStatus();

        HashMap<String, Integer> map = new HashMap<>();

        if (!immersionDeviceInfo.isBoostByMinutes()) {
            Utils.log(context, Log.DEBUG, TAG, "1407/" + lastAppliedBoostPercent + " to " + immersionStatus.getCurrentLevel());
        }

        Utils.log(context, Log.DEBUG, TAG, "2019/c/" + DeviceType.immersion.name());
        // Reset before the reply arrives, whatever its outcome.
        lastAppliedBoostPercent = 0;
        lastAppliedBoostMinutes = 0;

        Retrofit retrofit = RetrofitInstance.getRetrofitInstance(context);
        RetrofitService service = retrofit.create(RetrofitService.class);
        Call<JsonObject> call = service.setBoostOff(Utils.getToken(context), DeviceType.immersion.name(), map);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2019/r/" + response.code());
                if (response.isSuccessful()) {

                    // Writes into the Status read before the call, clearing the end time and
                    // setting the requested level to -1.
                    status.getImmersionStatus().setBoostEndTime(null).setBoostRequestedLevel(-1);
                    SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);

                    if (!immersionActivity.isDestroyed()) {

                        immersionActivity.setBackgroundColor(BoostState.initial);

                        cancelTimer();
                        isBoostApplying = false;
                        tank.setBubbleAnimation(false);
                        resetTank();
                        updateUI();
                    }
                    ((BaseActivity) context).runGetStatusService(2000L);
                } else {
                    if (response.code() == 401) {
                        Utils.markTokenAsExpired(context);
                    } else {

                        if (!immersionActivity.isDestroyed()) {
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
                if (!immersionActivity.isDestroyed()) {
                    isBoostApplying = false;
                    state = BoostState.initial;

                    updateUI();
                }
                Utils.log(context, Log.ERROR, TAG, "2019/e/" + t.getMessage());
                ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
            }
        });
    }

    /**
     * Each visit treats the next tap as a first tap and rebuilds the display from the cache.
     */
    @Override
    public void onResume() {
        super.onResume();
        isFirstTapToBoost = true;
        updateUI();
    }

    /**
     * Stops bubbles, countdown, tooltip and picker; because cancelTimer clears the stored end, the
     * countdown is rebuilt from the status after resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        tank.forceStopBubbleAnimation();
        cancelTimer();
        hideHelpTooltip(false);
        closeWheelPicker();
    }

    /**
     * Cancels the countdown again in case it was restarted after onPause.
     */
    @Override
    public void onStop() {
        super.onStop();
        cancelTimer();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
