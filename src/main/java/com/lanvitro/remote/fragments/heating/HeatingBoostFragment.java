/*
 * Lets a user boost, hold or change the mode of one heating zone through a wheel picker, while a
 * BoostView arc, a countdown and captions show what is running. updateUI reads the Status cached
 * in shared preferences under the STATUS key, rebuilds the wheel items, derives a BoostState and
 * sets the timer, arc and texts. When scrolling settles, an overlay fades in over autoApplyTimeout
 * and posts runnableApply, which runs apply, optional confirmation dialogs and at most one
 * Retrofit request. Success writes the changed zone back to the cache and refreshes. The
 * isScrolling, isApplying and isFinishing flags gate refreshes and the closing of the host
 * activity.
 */
package com.lanvitro.remote.fragments.heating;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable2;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.os.HandlerCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.activities.heating.HeatingActivity;
import com.lanvitro.remote.classes.AppFeatures;
import com.lanvitro.remote.classes.BoostState;
import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.classes.Mode;
import com.lanvitro.remote.classes.Schedule;
import com.lanvitro.remote.classes.ScheduleData;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.heating.HeatingAction;
import com.lanvitro.remote.classes.heating.HeatingSchedule;
import com.lanvitro.remote.classes.heating.HeatingStatus;
import com.lanvitro.remote.classes.immersion.ImmersionStatus;
import com.lanvitro.remote.retrofit.NetworkConnectionInterceptor;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.lanvitro.remote.views.boost.BoostView;
import com.lanvitro.remote.views.tank.TankIconView;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sh.tyy.wheelpicker.WheelPickerView;
import sh.tyy.wheelpicker.core.BaseWheelPickerView;

/**
 * Expects HeatingActivity as its host: onCreate and many handlers cast the activity or context to
 * it. The layout must provide the views looked up in setupWheelPicker, including a check mark
 * whose drawable is Animatable2.
 */
public class HeatingBoostFragment extends Fragment {

    private static final String TAG = HeatingBoostFragment.class.getSimpleName();
    /**
     * Being static, the flag is shared by every instance of the fragment and outlives any one of
     * them. confirmThermostatBeforeApply sets it when the zone's measured temperature has already
     * reached its target. confirmThermostatBeforeApplyCallback and the thermostat dialog's cancel
     * button clear it.
     */
    public static boolean isConfirmingThermostat = false;
    /**
     * Formats the end of a running schedule for the info line, e.g. a schedule ending at half past
     * six shows 18:30. The fixed locale makes the output independent of the device locale.
     */
    private final SimpleDateFormat scheduleTimeFormat = new SimpleDateFormat("HH:mm", Locale.UK);
    /**
     * Set once the wheel settles on a value that will be sent. It is cleared when the request
     * ends, when a dialog is cancelled or when scrolling starts again. While true, updateUI and
     * the countdown tick leave the screen alone, so a status refresh does not move the wheel away
     * from the value about to be applied.
     */
    public boolean isApplying;
    private View view;
    private Context context;
    private SharedPreferences prefs;
    private WheelPickerView wheelPicker;
    private BoostView boostView;
    private ConstraintLayout boostViewOuterOverlay, boostViewInnerOverlay;
    private TankIconView tankIconView;
    private TextView info, subInfo, thermostatCurrent, thermostatTarget;
    private ImageView progressBar, checkMark;
    private RotateAnimation rotateAnimation;
    /**
     * Countdown shown in the info line while a boost or hold runs. startTimer creates it only when
     * this field is null, and cancelTimer sets it back to null.
     */
    private CountDownTimer timer;
    /**
     * Milliseconds left when the countdown was created: the persisted end time minus the current
     * clock.
     */
    private long timerLeftInMillis;
    /**
     * isFinishing is set by applyBeforeFinishing; while it is true, indicateSuccess finishes the
     * host activity instead of refreshing. isScrolling mirrors the wheel's scroll state and is
     * true for any state other than 0.
     */
    private boolean isFinishing, isScrolling;
    /**
     * Dialog opened most recently by confirmActionBeforeApply, kept so that a new scroll can
     * dismiss it.
     */
    private AlertDialog confirmationDialog;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the fragment. runnableApply is posted and removed through this one instance, which is what
     * lets removeCallbacks and hasCallbacks find it.
     */
    private final Handler handler = new Handler();
    /**
     * Length in milliseconds of the overlay fade that precedes an automatic apply, read from the
     * heating app features in setupWheelPicker. Because it is static, the last value read is
     * shared by all instances. If the features have no heating section, it keeps its previous
     * value, which is 0 at first.
     */
    private static int autoApplyTimeout;
    /**
     * Runs the apply that follows a settled scroll. It reads the cached status again; if a holiday
     * end date is set, the user is first asked through confirmHolidayBeforeApply, otherwise apply
     * runs at once. With no heating status it does nothing, and isApplying stays as it was.
     */
    private final Runnable runnableApply = () -> {
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        HeatingStatus heatingStatus = status.getHeatingStatus();
        if (heatingStatus != null) {
            if (heatingStatus.getHolidayEndDate() != null) {
                confirmHolidayBeforeApply();
            } else {
                apply();
            }
        }
    };
    /**
     * Zone shown by this fragment, copied from HeatingActivity in onCreate. It is the key into the
     * status zones and the schedules map, and it goes into each zone request body.
     */
    private int zoneId;
    private String zoneName;
    /**
     * Parallel resource arrays. The value array holds a number of hours per entry: positive for a
     * boost, negative for a hold, 0 for a cancel. The title and description arrays hold the
     * matching texts at the same indices. The mode array holds the entries listed while the zone
     * is always on.
     */
    private String[] wheelPickerValueArray,
            wheelPickerTitleArray,
            wheelPickerDescArray,
            wheelPickerModeArray;
    /**
     * lastScrolledIndex lets the scroll listener skip repeated callbacks at the same entry.
     * lastSelectedIndex is the wheel index last set by code or applied, -1 until the first
     * refresh. fadeDuration is loaded lazily in setBoostMode. activeSchedule is the minutes left
     * in the running schedule, recomputed by each updateUI.
     */
    private int lastScrolledIndex, lastSelectedIndex = -1, fadeDuration, activeSchedule = 0;
    /**
     * Null until the first updateUI, which then passes the new state as both the old and the new
     * background state. After that it holds the state shown by the previous refresh.
     */
    private BoostState currentState = null;
    /**
     * Clock time at which the current confirmation dialog was shown; its dismiss listener uses it
     * to log how long the dialog stayed open.
     */
    private long confirmActionStartTime;
    /**
     * True until the first tapToBoost after each resume. That first tap jumps straight to the last
     * wheel entry when a boost or hold is running.
     */
    private boolean isFirstTapToBoost = true;

    /**
     * Reads the zone from the host activity once, and the cast assumes HeatingActivity. When
     * getActivity returns null nothing is read, leaving prefs null and the zone id and name at
     * their defaults.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();

        if (context != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            zoneId = ((HeatingActivity) context).zoneId;
            zoneName = ((HeatingActivity) context).zoneName;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflation and wheel setup run on every view creation, so all view references and
        // listeners are rebound to the new layout.
        view = inflater.inflate(R.layout.fragment_boost, container, false);

        setupWheelPicker();

        return view;
    }

    /**
     * Loads the resource arrays, binds the views and sizes the overlays to the BoostView. It then
     * installs two wheel listeners: one reacts to the start and end of a scroll, the other to each
     * movement. Settling on a value starts the fade-then-apply chain, and starting a new scroll
     * cancels it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupWheelPicker() {
        wheelPickerValueArray = getResources().getStringArray(R.array.wheelPickerValueArray);
        wheelPickerTitleArray = getResources().getStringArray(R.array.wheelPickerTitleArray);
        wheelPickerDescArray = getResources().getStringArray(R.array.wheelPickerDescArray);
        wheelPickerModeArray = getResources().getStringArray(R.array.wheelPickerModeArray);

        wheelPicker = view.findViewById(R.id.wheel_picker);
        boostView = view.findViewById(R.id.boost_canvas);
        boostViewOuterOverlay = view.findViewById(R.id.boost_canvas_outer_overlay);
        boostViewInnerOverlay = view.findViewById(R.id.boost_canvas_inner_overlay);
        tankIconView = view.findViewById(R.id.tank_canvas);
        info = view.findViewById(R.id.info);
        subInfo = view.findViewById(R.id.sub_info);
        thermostatCurrent = view.findViewById(R.id.thermostat_current);
        thermostatTarget = view.findViewById(R.id.thermostat_target);
        progressBar = view.findViewById(R.id.progress_bar);
        checkMark = view.findViewById(R.id.check_mark);

        // Spinner rotation for the progress image: one linear turn about its own centre every 700
        // ms, repeating until showProgressBar(false) clears it.
        rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(700);

        // Posted so it runs after layout, when BoostView can report its overlay margins. The same
        // margin on all four sides keeps each overlay centred over the arc. The inner overlay
        // starts transparent because its fade-in is the auto-apply countdown.
        boostView.post(() -> {
            int marginTop = boostView.getOuterOverlayMargin();
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) boostViewOuterOverlay.getLayoutParams();
            params.topMargin = marginTop;
            params.leftMargin = marginTop;
            params.rightMargin = marginTop;
            params.bottomMargin = marginTop;
            boostViewOuterOverlay.setLayoutParams(params);

            int marginInner = boostView.getInnerOverlayMargin();
            ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) boostViewInnerOverlay.getLayoutParams();
            p.topMargin = marginInner;
            p.leftMargin = marginInner;
            p.rightMargin = marginInner;
            p.bottomMargin = marginInner;
            boostViewInnerOverlay.setLayoutParams(p);

            boostViewInnerOverlay.setAlpha(0);
        });

        wheelPicker.setCircular(false);
        wheelPicker.setHapticFeedbackEnabled(false);

        // Only the auto-apply fade length is taken from the heating features here; apply reads the
        // features again on each call for its confirmation rules.
        AppFeatures.HeatingAppFeatures heatingAppFeatures = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.APP_FEATURES", AppFeatures.class).getHeatingAppFeatures();
        if (heatingAppFeatures != null) {
            autoApplyTimeout = heatingAppFeatures.getAutoApplyTimeout();
        }

        wheelPicker.setWheelListener(new BaseWheelPickerView.WheelPickerViewListener() {
            @Override
            public void didSelectItem(BaseWheelPickerView baseWheelPickerView, int i) {
            }

            // Runs on scroll state changes. Leaving state 0 cancels any pending apply and fade and
            // enters boost mode. Returning to 0 uses the selected entry and the cached zone to
            // decide whether to do nothing, refresh, or start the auto-apply countdown.
            @Override
            public void onScrollStateChanged(int state) {
                isScrolling = state != 0;

                if (isScrolling) {
                    // Skipped in disabled state, where the wheel lists modes and no countdown
                    // overlay is used.
                    if (currentState != BoostState.disabled) {
                        // isApplying is cleared before the overlay animation is cancelled, so no
                        // end listener that runs during the cancel can post a new apply.
                        handler.removeCallbacks(runnableApply);
                        isApplying = false;
                        isFinishing = false;

                        boostViewInnerOverlay.animate()
                                .cancel();
                        boostViewInnerOverlay.animate()
                                .alpha(0)
                                .setDuration(fadeDuration)
                                .setStartDelay(0)
                                .setListener(null);

                        setBoostMode(true);

                        // Logs the title when a scroll starts from the entry that was last applied
                        // or set by code.
                        int currentPosition = wheelPicker.getSelectedIndex();
                        if (currentPosition == lastSelectedIndex) {
                            String title = wheelPicker.getAdapter().getValues().get(currentPosition).getTitle();
                            Utils.log(context, Log.DEBUG, TAG, "1504/" + title);
                        }
                    }
                } else {
                    // When the scroll settles, the choice depends on the cached zone; with no zone
                    // for this id, nothing happens.
                    HeatingStatus.Zone zone = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class).getHeatingStatus().getZones().get(zoneId);
                    if (zone != null) {
                        if (currentState != BoostState.disabled) {
                            int currentPosition = wheelPicker.getSelectedIndex();

                            // The last entry of the value array with nothing running means off:
                            // the arc fades out and nothing is sent. For example, with no boost,
                            // hold or schedule, stopping on the final entry returns the screen to
                            // idle.
                            if (currentPosition == wheelPickerValueArray.length - 1 && !zone.isBoostActive() && !zone.isHoldActive() && !zone.isScheduleActive()) {
                                setBoostMode(false);
                                isApplying = false;
                                isFinishing = false;

                            } else if (currentPosition == wheelPicker.getAdapter().getValueCount() - 2 && !zone.isBoostActive() && !zone.isHoldActive() && zone.isScheduleActive()) {
                                // While only a schedule runs, the second-to-last adapter entry is
                                // the schedule entry built by updateWheelPicker. Nothing is
                                // applied, and updateUI runs 200 ms later to restore the display
                                // for the running schedule.
                                isApplying = false;
                                isFinishing = false;

                                new Handler().postDelayed(() -> {
                                    updateUI();
                                }, 200);

                            } else {
                                // Any other entry starts the countdown. The check mark is hidden
                                // and the inner overlay is reset to transparent before it fades
                                // in.
                                isApplying = true;
                                isFinishing = false;

                                checkMark.setAlpha(0);
                                boostViewInnerOverlay.setAlpha(0);
                                // The overlay fades in over autoApplyTimeout milliseconds. Its
                                // end triggers the apply only if no scroll or cancel has cleared
                                // isApplying in the meantime.
                                boostViewInnerOverlay.animate()
                                        .alpha(1)
                                        .setDuration(autoApplyTimeout)
                                        .setStartDelay(0)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                if (isApplying) {
                                                    handler.post(runnableApply);
                                                }
                                            }
                                        });
                            }

                            Utils.log(context, Log.DEBUG, TAG, "1505");
                        } else {
                            // In disabled state the mode entry is applied after a fixed 800 ms,
                            // without the overlay fade. Scrolling again within that time removes
                            // the runnable.
                            isApplying = true;
                            isFinishing = false;

                            handler.postDelayed(runnableApply, 800);
                        }

                    }
                }
            }
        });

        // Runs on each wheel movement while the state is not 0. Any pending apply and any open
        // confirmation dialog are dropped, and the arc previews the entry under the wheel.
        wheelPicker.setOnScrollListener(() -> {
            if (wheelPicker.getState() != 0) {
                isApplying = false;

                handler.removeCallbacks(runnableApply);

                if (confirmationDialog != null) {
                    confirmationDialog.dismiss();
                }

                // The position is refreshed before the index is read, so the preview follows the
                // entry now under the selection.
                wheelPicker.refreshCurrentPosition();

                final int selectedIndex = wheelPicker.getSelectedIndex();

                // Several callbacks can arrive for one entry; only a change of index updates the
                // preview.
                if (selectedIndex == lastScrolledIndex) {
                    return;
                }

                if (currentState != BoostState.disabled) {
                    // Entries without a duration (off, undo boost, undo hold, empty title) clear
                    // the arc to 0 minutes. The comparison uses the upper-cased off string,
                    // matching how updateWheelPicker builds that title.
                    if (wheelPicker.getAdapter().getValues().get(selectedIndex).getTitle().equals(getString(R.string.btn_off).toUpperCase())
                            || wheelPicker.getAdapter().getValues().get(selectedIndex).getTitle().equals(getString(R.string.btn_undo_boost))
                            || wheelPicker.getAdapter().getValues().get(selectedIndex).getTitle().equals(getString(R.string.btn_undo_hold))
                            || wheelPicker.getAdapter().getValues().get(selectedIndex).getTitle().equals("")) {
                        if (isScrolling) {
                            boostView.setBoostMinutes(0);
                        }
                    } else {
                        if (isScrolling) {
                            // Parses the value array at the wheel index and shows it on the arc in
                            // minutes. For example, 1.5 hours previews 90 minutes, and a hold of
                            // -2 hours previews -120.
                            double hours = Double.parseDouble(wheelPickerValueArray[selectedIndex]);

                            // At the 9-hour entry, while the wheel state is 2 and the last
                            // movement delta is negative, the index is set again so the wheel
                            // stays on this entry.
                            if (hours == 9) {
                                if (wheelPicker.getState() == 2 && wheelPicker.getLastDy() < 0) {
                                    wheelPicker.setSelectedIndex(selectedIndex);
                                }
                            }

                            String desc, boldWord;
                            // Positive hours pick the boost caption; zero or negative hours pick
                            // the hold caption. The bold span covers the first occurrence of the
                            // matching word in the formatted text.
                            if (hours > 0) {
                                desc = getString(R.string.boost_desc, zoneName);
                                boldWord = "Boost";
                            } else {
                                desc = getString(R.string.hold_desc, zoneName);
                                boldWord = "Hold";
                            }

                            SpannableString spannableString = new SpannableString(desc);
                            spannableString.setSpan(new StyleSpan(Typeface.BOLD), desc.indexOf(boldWord), desc.indexOf(boldWord) + boldWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            subInfo.setText("");

                            boostView.setBoostMinutes((int) (hours * 60));

                            info.setText("");
                        }
                    }
                }

                // Recorded only after the preview has been updated, so the next callback at the
                // same index is skipped.
                lastScrolledIndex = selectedIndex;
            }
        });
    }

    /**
     * Rebuilds the wheel entries for the cached zone state and selects the last one. Durations are
     * filtered by activeSchedule, so updateUI must compute it first. Item ids use the index in the
     * resource arrays, while selection and apply work with adapter positions. With no zone, the
     * adapter receives an empty list.
     */
    private void updateWheelPicker() {
        List<WheelPickerView.Item> items = new ArrayList<>();
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        HeatingStatus heatingStatus = status.getHeatingStatus();
        HeatingStatus.Zone zone = heatingStatus.getZones().get(zoneId);

        if (zone != null) {
            // Advance-off hold in place: the filtered durations, then OFF and undo hold as the
            // last two entries.
            if (zone.isAdvanceOff()) {
                // The loop stops before the final resource entry. A duration is kept if it is a
                // hold (negative) or a boost longer than the minutes left in the schedule. For
                // example, with activeSchedule 45, a 0.75-hour boost (45 minutes) is dropped and a
                // 1-hour boost is kept.
                for (int i = 0; i < wheelPickerTitleArray.length - 1; i++) {
                    double hours = Double.parseDouble(wheelPickerValueArray[i]);
                    if (hours < 0 || hours * 60 > activeSchedule) {
                        items.add(new WheelPickerView.Item(String.valueOf(i), wheelPickerTitleArray[i], wheelPickerDescArray[i], ContextCompat.getColor(context, R.color.colorWhite)));
                    }
                }

                items.add(new WheelPickerView.Item(String.valueOf(items.size()), getString(R.string.btn_off).toUpperCase(), null, ContextCompat.getColor(context, R.color.colorWhite)));
                items.add(new WheelPickerView.Item(String.valueOf(items.size() + 1), getString(R.string.btn_undo_hold), null, ContextCompat.getColor(context, R.color.colorWhite)));

            } else {
                // A schedule is running (not switched off) with a boost or hold on top of it. The
                // list is the filtered durations, then one undo entry for whichever is active,
                // with boost checked first.
                if (activeSchedule > 0 && zone.getMode() != Mode.scheduleOff && (zone.isBoostActive() || zone.isHoldActive())) {
                    for (int i = 0; i < wheelPickerTitleArray.length - 1; i++) {
                        double hours = Double.parseDouble(wheelPickerValueArray[i]);
                        if (hours < 0 || hours * 60 > activeSchedule) {
                            items.add(new WheelPickerView.Item(String.valueOf(i), wheelPickerTitleArray[i], wheelPickerDescArray[i], ContextCompat.getColor(context, R.color.colorWhite)));
                        }
                    }

                    String undo;
                    if (zone.isBoostActive()) {
                        undo = getString(R.string.btn_undo_boost);
                    } else {
                        undo = getString(R.string.btn_undo_hold);
                    }

                    items.add(new WheelPickerView.Item(String.valueOf(items.size()), undo, null, ContextCompat.getColor(context, R.color.colorWhite)));

                } else {
                    // A schedule is running with no holiday and nothing on top. The list is the
                    // filtered durations, then a schedule entry and OFF; updateUI and the settle
                    // handler rely on the schedule entry being second to last.
                    if (activeSchedule > 0 && zone.getMode() != Mode.scheduleOff && heatingStatus.getHolidayEndDate() == null) {
                        for (int i = 0; i < wheelPickerTitleArray.length - 1; i++) {
                            double hours = Double.parseDouble(wheelPickerValueArray[i]);
                            if (hours < 0 || hours * 60 > activeSchedule) {
                                items.add(new WheelPickerView.Item(String.valueOf(i), wheelPickerTitleArray[i], wheelPickerDescArray[i], ContextCompat.getColor(context, R.color.colorWhite)));
                            }
                        }

                        items.add(new WheelPickerView.Item(String.valueOf(items.size()), getString(R.string.nav_schedule), null, ContextCompat.getColor(context, R.color.colorWhite)));
                        items.add(new WheelPickerView.Item(String.valueOf(items.size() + 1), getString(R.string.btn_off).toUpperCase(), null, ContextCompat.getColor(context, R.color.colorWhite)));
                    } else {
                        // Always-on with no boost, hold or holiday: the wheel lists only the mode
                        // entries. In disabled state, apply maps these by position 0 and 1.
                        if (zone.getMode() == Mode.alwaysOn
                                && zone.getBoostEndTime() == null
                                && zone.getHoldEndTime() == null
                                && heatingStatus.getHolidayEndDate() == null) {

                            for (int i = 0; i < wheelPickerModeArray.length; i++) {
                                items.add(new WheelPickerView.Item(String.valueOf(i), wheelPickerModeArray[i], null, ContextCompat.getColor(context, R.color.colorWhite)));
                            }

                        }
                    }
                }
            }

            // Any case that produced no entries falls back to every title in the resource arrays,
            // including the final one the loops above skip.
            if (items.size() == 0) {
                for (int i = 0; i < wheelPickerTitleArray.length; i++) {
                    items.add(new WheelPickerView.Item(String.valueOf(i), wheelPickerTitleArray[i], wheelPickerDescArray[i], ContextCompat.getColor(context, R.color.colorWhite)));
                }
            }
        }

        // The last entry is selected by default; updateUI may then move the selection to match a
        // running boost or hold.
        wheelPicker.getAdapter().setValues(items);
        lastSelectedIndex = items.size() - 1;
        wheelPicker.setSelectedIndex(lastSelectedIndex);
    }

    /**
     * Refreshes the whole screen from the cached status. It does nothing while the wheel is
     * scrolling, while an apply is pending or running, or once the fragment has no context. Steps,
     * in order: remaining minutes, schedule minutes, wheel rebuild, temperature or tank display,
     * BoostState, then wheel position, countdown and captions.
     */
    public void updateUI() {
        if (!isScrolling && !isApplying && getContext() != null) {
            Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
            HeatingStatus heatingStatus = status.getHeatingStatus();
            ImmersionStatus immersionStatus = status.getImmersionStatus();
            HeatingStatus.Zone heatingStatusZone = heatingStatus.getZones().get(zoneId);

            if (heatingStatusZone != null) {
                Date now = new Date(), boostEndTime, holdEndTime, scheduleEndTime;
                int boostMinutes = 0, holdMinutes = 0;

                // Remaining boost minutes, truncated by toMinutes. Any positive remainder under a
                // minute becomes 1, so a running boost still counts as running. For example, 40 s
                // left gives 0, which is raised to 1; an end time in the past gives 0.
                boostEndTime = heatingStatusZone.getBoostEndTime();
                if (boostEndTime != null) {
                    if (boostEndTime.getTime() > now.getTime()) {
                        boostMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(boostEndTime.getTime() - now.getTime());
                        if (boostMinutes == 0) {
                            boostMinutes = 1;
                        }
                    } else {
                        boostMinutes = 0;
                    }
                }

                // Same rounding for the hold end time: 90.5 minutes left gives 90, and 20 seconds
                // left gives 1.
                holdEndTime = heatingStatusZone.getHoldEndTime();
                if (holdEndTime != null) {
                    if (holdEndTime.getTime() > now.getTime()) {
                        holdMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(holdEndTime.getTime() - now.getTime());
                        if (holdMinutes == 0) {
                            holdMinutes = 1;
                        }
                    } else {
                        holdMinutes = 0;
                    }
                }

                // Reset first, so a zone whose schedule is not active or has already ended leaves
                // 0. For example, an end time 30 minutes and 20 seconds ahead gives 30.
                activeSchedule = 0;
                // This method returns the Date when the schedule finishes...
                // We need to calculate the delta between the current time and this output
                scheduleEndTime = heatingStatusZone.getScheduleEndTime();
                if (heatingStatusZone.isScheduleActive()) {
                    if (scheduleEndTime != null) {
                        // Calculate time between now and the scheduleEndTime in minutes
                        if (scheduleEndTime.getTime() > now.getTime()) {
                            activeSchedule = (int) TimeUnit.MILLISECONDS.toMinutes(scheduleEndTime.getTime() - now.getTime());
                        }
                    } else {
                        // no end time: treat the schedule as running for 90 hours
                        activeSchedule = 5400;
                    }
                }

                // Runs after activeSchedule is set, because the wheel entries are filtered by it.
                updateWheelPicker();

                // Zone 3 with an immersion status and thermostat -1 shows the tank instead of
                // temperatures. Levels are percentages scaled to fractions, e.g. 75 becomes a fill
                // of 0.75.
                if (zoneId == 3 && immersionStatus != null && heatingStatusZone.getThermostat() == -1) {
                    tankIconView.setVisibility(View.VISIBLE);
                    thermostatCurrent.setVisibility(View.GONE);
                    thermostatTarget.setVisibility(View.GONE);

                    tankIconView.setTankFillPercentage(immersionStatus.getCurrentLevel() / 100f);
                    tankIconView.setTankWantedPercentage(immersionStatus.getBoostRequestedLevel() / 100f);

                    tankIconView.setOnClickListener(v -> {
                        Utils.log(context, Log.DEBUG, TAG, "1508");
                        Utils.showAlert(context, getString(R.string.alert_title), getString(R.string.tank_alert_current_level, immersionStatus.getCurrentLevel()), getString(R.string.btn_ok), null, null, null, true);
                    });
                } else {
                    tankIconView.setVisibility(View.GONE);

                    int temperature = heatingStatusZone.getTemperature();
                    // Temperatures are hidden while a status request is awaited or when the
                    // reading is 0 or below. Otherwise, tapping either value opens the activity's
                    // set-temperature dialog.
                    if (heatingStatus.isAwaitingStatus() || temperature <= 0) {
                        thermostatCurrent.setVisibility(View.GONE);
                        thermostatCurrent.setText("");
                        thermostatTarget.setVisibility(View.GONE);
                        thermostatTarget.setText("");
                    } else {
                        thermostatCurrent.setVisibility(View.VISIBLE);
                        thermostatCurrent.setText(getString(R.string.degree_value, temperature));
                        thermostatTarget.setVisibility(View.VISIBLE);
                        thermostatTarget.setText(getString(R.string.degree_value_target, heatingStatusZone.getThermostat()));

                        View.OnClickListener clickListener = v -> {
                            Utils.log(context, Log.DEBUG, TAG, "1507");
                            ((HeatingActivity) context).showSetTemperatureDialog();
                        };
                        thermostatCurrent.setOnClickListener(clickListener);
                        thermostatTarget.setOnClickListener(clickListener);

                    }
                }

                // The first match wins. A boost, or a schedule that is not switched off, gives
                // boosting; always-on gives disabled; a hold, a holiday or nothing gives initial.
                // A boost therefore outranks always-on, while a hold under always-on still gives
                // initial.
                BoostState state;

                if (heatingStatusZone.isBoostActive()) {
                    state = BoostState.boosting;
                } else if (heatingStatusZone.isHoldActive()) {
                    state = BoostState.initial;
                } else if (heatingStatus.getHolidayEndDate() != null) {
                    state = BoostState.initial;
                } else if (heatingStatusZone.getMode() == Mode.alwaysOn) {
                    state = BoostState.disabled;
                } else if (heatingStatusZone.isScheduleActive() && heatingStatusZone.getMode() != Mode.scheduleOff) {
                    state = BoostState.boosting;
                } else {
                    state = BoostState.initial;
                }

                // On the first refresh the previous state equals the new one, so the activity
                // receives no transition from an invented state.
                if (currentState == null) {
                    currentState = state;
                }

                ((HeatingActivity) context).setBackgroundColor(currentState, state);
                ((HeatingActivity) context).updateBoostIcon(state);

                // Stored only after the activity has received both the previous and the new state.
                currentState = state;

                if (currentState != BoostState.disabled) {
                    boostView.stopAlwaysOn();

                    // Nothing is running: no boost or hold minutes and no usable schedule (none
                    // left, switched off, or on holiday). The arc fades out and the wheel rests on
                    // its last entry, which is OFF or the last fallback title.
                    if (boostMinutes == 0 && holdMinutes == 0 && (activeSchedule == 0 || heatingStatusZone.getMode() == Mode.scheduleOff || heatingStatus.getHolidayEndDate() != null)) {
                        setBoostMode(false);

                        lastSelectedIndex = wheelPicker.getAdapter().getValueCount() - 1;
                        wheelPicker.setSelectedIndex(lastSelectedIndex);

                        info.setText("");
                        subInfo.setText("");

                        cancelTimer();
                    } else {
                        setBoostMode(true);

                        if (!heatingStatusZone.isAdvanceOff()) {
                            double numberOfHours;

                            // A hold is shown as a negative whole number of hours, rounded up. For
                            // example, 130 minutes gives ceil(2.17) = 3, so -3.
                            if (holdMinutes > 0) {
                                numberOfHours = Math.ceil((float) holdMinutes / 60);
                                numberOfHours = -numberOfHours;
                            } else {
                                if (boostMinutes > 0) {
                                    // Boosts up to 90 minutes snap to quarter-hour steps, and
                                    // longer ones round up to whole hours. For example, 70 minutes
                                    // gives 1.25, 100 minutes gives 2, and 10 minutes gives 0.25.
                                    if (boostMinutes > 90) {
                                        numberOfHours = Math.ceil((float) boostMinutes / 60);
                                    } else if (boostMinutes > 75) {
                                        numberOfHours = 1.5;
                                    } else if (boostMinutes > 60) {
                                        numberOfHours = 1.25;
                                    } else if (boostMinutes > 45) {
                                        numberOfHours = 1;
                                    } else if (boostMinutes > 30) {
                                        numberOfHours = 0.75;
                                    } else if (boostMinutes > 15) {
                                        numberOfHours = 0.5;
                                    } else {
                                        numberOfHours = 0.25;
                                    }
                                } else {
                                    numberOfHours = 0;
                                }
                            }

                            // Finds the first value entry equal to the computed hours. If none
                            // matches, the selection and lastSelectedIndex stay as
                            // updateWheelPicker left them.
                            for (int i = 0; i < wheelPickerValueArray.length; i++) {
                                if (numberOfHours == Double.parseDouble(wheelPickerValueArray[i])) {
                                    lastSelectedIndex = i;
                                    wheelPicker.setSelectedIndex(i);
                                    break;
                                }
                            }

                            // Overrides the position just found with the second-to-last entry when
                            // only a schedule runs, or when the boost minutes are fewer than the
                            // schedule minutes. With a hold, boostMinutes is 0, so any running
                            // schedule also moves the wheel there. These moves do not update
                            // lastSelectedIndex.
                            if (activeSchedule > 0 && boostMinutes == 0 && holdMinutes == 0) {
                                wheelPicker.setSelectedIndex(wheelPicker.getAdapter().getValueCount() - 2);
                            } else {
                                if (boostMinutes < activeSchedule) {
                                    wheelPicker.setSelectedIndex(wheelPicker.getAdapter().getValueCount() - 2);
                                }
                            }
                        } else {
                            // Advance-off uses the second-to-last entry, which updateWheelPicker
                            // makes OFF in that case.
                            lastSelectedIndex = wheelPicker.getAdapter().getValueCount() - 2;
                            wheelPicker.setSelectedIndex(lastSelectedIndex);
                        }

                        // Info line, in order of precedence: the advance-off label, a live
                        // countdown for a hold, a live countdown for a boost, or the schedule end
                        // time such as 18:30. A schedule with no end time leaves the text as it
                        // was.
                        if (heatingStatusZone.isAdvanceOff()) {
                            cancelTimer();
                            info.setText(getString(R.string.advance_off));
                        } else if (holdMinutes > 0) {
                            startTimer(heatingStatusZone.getHoldEndTime().getTime());
                        } else if (boostMinutes > 0) {
                            startTimer(heatingStatusZone.getBoostEndTime().getTime());
                        } else if (activeSchedule > 0 && scheduleEndTime != null) {
                            info.setText(scheduleTimeFormat.format(scheduleEndTime));
                        }
                        updateInfoTextColors();

                        subInfo.setText("");
                        SpannableString spannableString = null;

                        // Arc and caption per case: advance-off shows the schedule minutes
                        // negated, a hold its minutes negated, a boost its minutes, and a schedule
                        // 1 minute. If none applies, the caption is set to null.
                        if (heatingStatusZone.isAdvanceOff()) {
                            boostView.setBoostMinutes(-activeSchedule);
                            String desc = getString(R.string.advance_off_desc);
                            spannableString = new SpannableString(desc);
                            spannableString.setSpan(new StyleSpan(Typeface.BOLD), desc.indexOf("Timer"), desc.indexOf("Timer") + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            if (holdMinutes > 0) {
                                boostView.setBoostMinutes(-holdMinutes);
                                String desc = getString(R.string.hold_running_desc);
                                spannableString = new SpannableString(desc);
                                spannableString.setSpan(new StyleSpan(Typeface.BOLD), desc.indexOf("Hold"), desc.indexOf("Hold") + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                if (boostMinutes > 0) {
                                    boostView.setBoostMinutes(boostMinutes);
                                    String desc = getString(R.string.boost_running_desc);
                                    spannableString = new SpannableString(desc);
                                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), desc.indexOf("Boost"), desc.indexOf("Boost") + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else {
                                    if (activeSchedule > 0) {
                                        boostView.setBoostMinutes(1);
                                        String desc;
                                        if (heatingStatusZone.getScheduleEndTime() != null) {
                                            desc = getString(R.string.schedule_running_desc);
                                        } else {
                                            desc = getString(R.string.schedule_running_indefinitely);
                                        }
                                        spannableString = new SpannableString(desc);
                                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), desc.indexOf("Timer"), desc.indexOf("Timer") + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                }

                            }
                        }
                        subInfo.setText(spannableString);
                    }
                } else {
                    // Always-on: the arc runs its always-on display, the info line is blank, and
                    // the caption bolds the phrase Always On in the formatted text.
                    boostView.startAlwaysOn();

                    info.setText("");

                    String desc = getString(R.string.boost_always_on, zoneName);
                    SpannableString spannableString = new SpannableString(desc);
                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), desc.indexOf("Always On"), desc.indexOf("Always On") + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subInfo.setText(spannableString);
                }
            }

            // Sits outside the zone check, so the schedule segments are redrawn on each refresh
            // that is not skipped.
            updateBoostView();
        }
    }

    /**
     * Switches the arc between running and idle with cross-fades. Each direction acts only on a
     * change, checked through isBoosting, so repeated calls do not restart the fades. When going
     * idle, stopBoost waits for the fade-out to end.
     */
    private void setBoostMode(boolean boost) {
        // Loaded on first use from the platform's short animation time; until then, fades started
        // elsewhere with fadeDuration last 0 ms.
        if (fadeDuration == 0) {
            fadeDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        }

        if (boost) {
            if (!boostView.isBoosting()) {
                boostView.startBoost();
                boostView.setAlpha(0);
                boostView.animate()
                        .alpha(1)
                        .setDuration(fadeDuration)
                        .setListener(null);

                boostViewOuterOverlay.animate()
                        .alpha(0)
                        .setDuration(fadeDuration)
                        .setListener(null);
            }
        } else {
            if (boostView.isBoosting()) {
                boostViewOuterOverlay.setAlpha(0);
                boostViewOuterOverlay.animate()
                        .alpha(1)
                        .setDuration(fadeDuration)
                        .setListener(null);

                boostView.animate()
                        .alpha(0)
                        .setDuration(fadeDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                boostView.stopBoost();
                            }
                        });
            }
        }
    }

    /**
     * Starts or stops the spinner. The image is hidden through alpha 0 rather than through its
     * visibility.
     */
    private void showProgressBar(boolean show) {
        if (show) {
            progressBar.startAnimation(rotateAnimation);
            progressBar.setAlpha(1);
        } else {
            progressBar.clearAnimation();
            progressBar.setAlpha(0);
        }
    }

    /**
     * Called by request callbacks after success. It clears isApplying first so the following
     * updateUI is not skipped. On the finishing path it closes the host activity instead of
     * showing the check mark, fading the overlay and refreshing. Otherwise, after refreshing, it
     * asks the activity to run its status service with the argument 2000.
     */
    private void indicateSuccess() {
        if (getContext() != null) {
            isApplying = false;

            if (!isFinishing) {
                showProgressBar(false);

                // A zero-length alpha animation shows the check mark at once. Its drawable is then
                // started as an animated drawable, which requires it to be Animatable2.
                ObjectAnimator visibleAnimation = ObjectAnimator.ofFloat(checkMark, "alpha", 0f, 1f);
                visibleAnimation.setDuration(0);
                visibleAnimation.start();

                ((Animatable2) checkMark.getDrawable()).start();

                // The countdown overlay stays visible for 1 s after success and then fades out.
                boostViewInnerOverlay.animate()
                        .alpha(0)
                        .setDuration(fadeDuration)
                        .setStartDelay(1000)
                        .setListener(null);

                // Cancelling also removes the stored end time, so the countdown restarts from the
                // new end time that updateUI passes to startTimer.
                cancelTimer();

                updateUI();

                ((BaseActivity) context).runGetStatusService(2000);
            } else {
                ((HeatingActivity) context).finish();
            }
        }
    }

    /**
     * Called when a request fails. On the finishing path it clears isFinishing, so a later
     * applyBeforeFinishing call starts a new apply instead of closing the activity. Otherwise the
     * overlay fades after 1 s and the screen reverts to the cached status.
     */
    private void indicateFailure() {
        if (getContext() != null) {
            isApplying = false;

            if (!isFinishing) {
                boostViewInnerOverlay.animate()
                        .alpha(0)
                        .setDuration(fadeDuration)
                        .setStartDelay(1000)
                        .setListener(null);

                cancelTimer();

                updateUI();
            } else {
                isFinishing = false;
            }
        }
    }

    /**
     * Draws today's schedule as up to three segments on the arc; each slot is a start and end
     * pair, NO_TIME_SELECTED by default. Range i of today fills slot i, and only when both of its
     * ends are present. A missing zone or a scheduleOff mode gets all slots empty. When today's
     * schedule data is missing, setInfo is not called and the arc keeps its previous segments.
     */
    public void updateBoostView() {
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Dark mode is passed on each call, so the arc follows a theme change on the next refresh.
        boostView.setDarkTheme(nightModeFlags == Configuration.UI_MODE_NIGHT_YES);

        int[][] info = {{BoostView.NO_TIME_SELECTED, BoostView.NO_TIME_SELECTED}, {BoostView.NO_TIME_SELECTED, BoostView.NO_TIME_SELECTED}, {BoostView.NO_TIME_SELECTED, BoostView.NO_TIME_SELECTED}};

        HeatingStatus heatingStatus = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class).getHeatingStatus();
        HeatingStatus.Zone zone = heatingStatus.getZones().get(zoneId);
        if (zone != null && zone.getMode() != Mode.scheduleOff) {
            Schedule schedule = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.SCHEDULE", Schedule.class);

            if (schedule != null) {
                HeatingSchedule heatingSchedule = schedule.getHeatingSchedule();

                if (heatingSchedule != null) {
                    if (heatingSchedule.getSchedules() != null) {
                        ScheduleData zoneSchedule = heatingSchedule.getSchedules().get(zoneId);

                        if (zoneSchedule != null) {
                            Calendar cal = Calendar.getInstance();
                            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                            // Today's ranges are looked up through Utils.getCurrentDayIndex from
                            // Calendar's day of week, where Sunday is 1. Each range maps key 0 to
                            // its start and key 1 to its end as time strings.
                            HashMap<Integer, HashMap<Integer, String>> dailySchedule = zoneSchedule.getSchedule().get(Utils.getCurrentDayIndex(dayOfWeek));

                            if (dailySchedule != null) {
                                for (int i = 0; i < dailySchedule.size(); i++) {
                                    HashMap<Integer, String> range = dailySchedule.get(i);

                                    if (range != null) {
                                        if (range.get(0) != null) {
                                            if (range.get(1) != null) {
                                                info[i][0] = Utils.timeStringToSegmentBoost(Objects.requireNonNull(range.get(0)));
                                                info[i][1] = Utils.timeStringToSegmentBoost(Objects.requireNonNull(range.get(1)));
                                            }
                                        }
                                    }
                                }

                                // Setting segmented arc schedule
                                boostView.setInfo(info);
                            }
                        }
                    }
                }
            }
        } else {
            // Set segmented arc off schedule
            boostView.setInfo(info);
        }
    }

    /**
     * In dark mode the info colour follows currentState; in light mode it is white whatever the
     * state.
     */
    private void updateInfoTextColors() {
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            if (currentState == BoostState.initial) {
                info.setTextColor(context.getColor(R.color.colorWhite));
            } else if (currentState == BoostState.boosting) {
                info.setTextColor(context.getColor(R.color.colorBoostOnStart));
            } else if (currentState == BoostState.disabled) {
                info.setTextColor(context.getColor(R.color.colorAlwaysOnStart));
            }
        } else {
            info.setTextColor(context.getColor(R.color.colorWhite));
        }
    }

    /**
     * Steps the selection one entry up the wheel with animation, wrapping from the first entry to
     * the last. For example, with 6 entries, index 4 goes to 3, while index 0 gives lastIndex 6
     * and so 5. It does nothing for an always-on zone or when the zone is missing.
     */
    public void tapToBoost() {
        handler.removeCallbacks(runnableApply);

        HeatingStatus.Zone zone = SharedPreferenceHelper.getPref(getActivity(), "com.lanvitro.remote.STATUS", Status.class).getHeatingStatus().getZones().get(zoneId);
        if (zone != null) {
            if (zone.getMode() == Mode.alwaysOn) {
                return;
            }

            int lastIndex = wheelPicker.getSelectedIndex() > 0 ? wheelPicker.getSelectedIndex() : wheelPicker.getAdapter().getValueCount();
            int nextIndex = lastIndex - 1;

            // The hold check uses the string form of the item as returned by String.valueOf.
            String nextTitle = String.valueOf(wheelPicker.getAdapter().getValues().get(nextIndex));

            // on the first tap with a boost or hold already active, or when the next slot is a hold,
            // position the wheelPicker to the last slot
            if (isFirstTapToBoost && (zone.isBoostActive() || zone.isHoldActive()) || nextTitle.contains("Hold")) {
                nextIndex = wheelPicker.getAdapter().getValueCount() - 1;
            }

            wheelPicker.setSelectedIndex(nextIndex, true, () -> null);

            // Later taps in the same resume step one entry at a time.
            isFirstTapToBoost = false;
        }
    }

    /**
     * Starts the info-line countdown toward endTime, persisting the end under timerEndTime so a
     * countdown recreated after a refresh keeps the same end. A stored end more than 5000 ms from
     * the new one is dropped. For example, stored 12:00:00 and new 12:00:03 keeps the stored
     * value, while new 12:00:07 replaces it. With a timer already running, nothing else happens.
     */
    private void startTimer(long endTime) {
        if (prefs.contains("timerEndTime") && Math.abs(endTime - prefs.getLong("timerEndTime", 0)) > 5000 /* 5 secs */) {
            cancelTimer();
        }

        if (timer == null) {
            if (prefs.contains("timerEndTime")) {
                endTime = prefs.getLong("timerEndTime", 0);
            } else {
                prefs.edit().putLong("timerEndTime", endTime).apply();
            }

            // An end already in the past leaves timer null, so no countdown starts and the next
            // call tries again.
            timerLeftInMillis = endTime - Calendar.getInstance().getTimeInMillis();

            if (timerLeftInMillis > 0) {
                // tick every 250 millis
                timer = new CountDownTimer(timerLeftInMillis, 250) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Truncated to whole seconds: 125,400 ms left gives 125 s, shown as 02:05.
                        // Minutes are not capped, so 2 hours shows as 120:00.
                        int totalSeconds = (int) (millisUntilFinished / 1000);
                        int minutes = totalSeconds / 60;
                        int seconds = totalSeconds % 60;

                        // Ticks are skipped while scrolling or applying, leaving the info line as
                        // those flows set it.
                        if (!isScrolling && !isApplying) {
                            info.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
                        }
                    }

                    @Override
                    public void onFinish() {
                    }
                }.start();
            }
        }
    }

    /**
     * Stops the countdown and forgets its stored end time. Callers include pause, stop, success,
     * failure and the idle branch of updateUI.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        prefs.edit().remove("timerEndTime").apply();
    }

    /**
     * The first call applies the current selection at once, skipping the countdown, and marks the
     * fragment as finishing so that indicateSuccess closes the activity. A second call closes the
     * activity directly unless an apply is still queued on the handler.
     */
    public void applyBeforeFinishing() {
        if (!isFinishing) {
            isFinishing = true;
            // The overlay animation is cancelled before the queued runnable is removed, so any
            // runnable the overlay's end listener posts during the cancel is dropped too.
            boostViewInnerOverlay.animate().cancel();
            handler.removeCallbacks(runnableApply);
            apply();
        } else {
            if (!HandlerCompat.hasCallbacks(handler, runnableApply)) {
                isApplying = false;
                ((HeatingActivity) context).finish();
            }
        }
    }

    /**
     * Turns the selected wheel entry into a request. lastSelectedIndex is first overwritten with
     * the current selection, and -1 means nothing is selected. In disabled state, index 0 switches
     * the schedule on and index 1 switches it off. Otherwise titles are matched before durations,
     * and each request may be preceded by a confirmation dialog depending on the heating app
     * features.
     */
    private void apply() {
        // remember the index being applied
        lastSelectedIndex = wheelPicker.getSelectedIndex();
        if (lastSelectedIndex == -1) {
            return;
        }

        if (currentState != BoostState.disabled) {
            String appliedTitle = wheelPicker.getAdapter().getValues().get(lastSelectedIndex).getTitle();

            Utils.log(context, Log.DEBUG, TAG, "1506/" + appliedTitle);

            Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
            HeatingStatus heatingStatus = status.getHeatingStatus();
            AppFeatures.HeatingAppFeatures heatingAppFeatures = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.APP_FEATURES", AppFeatures.class).getHeatingAppFeatures();
            if (heatingStatus != null && heatingAppFeatures != null) {
                HeatingStatus.Zone zone = heatingStatus.getZones().get(zoneId);
                if (zone != null) {
                    // With a schedule running and not switched off, OFF, undo and empty titles are
                    // handled by title; other entries are read as durations.
                    if (activeSchedule > 0 && zone.getMode() != Mode.scheduleOff) {
                        if (appliedTitle.equals(getString(R.string.btn_off).toUpperCase())) {
                            // OFF during a schedule sends a hold with advanceOff set, sized to the
                            // schedule minutes left: e.g. 90 minutes gives 1.5 hours. The dialog
                            // appears only when the feature is on and the remaining minutes reach
                            // the hold minimum.
                            if (heatingAppFeatures.isAdvanceOff() && activeSchedule >= heatingAppFeatures.getHoldMinimum()) {
                                confirmActionBeforeApply(HeatingAction.timerCancel, (dialog, which) -> {
                                    holdApply((float) activeSchedule / 60, true);
                                });
                            } else {
                                holdApply((float) activeSchedule / 60, true);
                            }
                        } else if (appliedTitle.equals(getString(R.string.btn_undo_boost)) || appliedTitle.equals(getString(R.string.btn_undo_hold))) {
                            // In initial state, which includes a running hold, undo cancels a
                            // hold. Otherwise the zone's boost flag decides between a boost cancel
                            // and a hold cancel.
                            if (currentState == BoostState.initial) {
                                if (heatingAppFeatures.isCancelHold()) {
                                    confirmActionBeforeApply(HeatingAction.holdUndo, (dialog, which) -> holdCancel());
                                } else {
                                    holdCancel();
                                }
                            } else {
                                if (zone.isBoostActive()) {
                                    if (heatingAppFeatures.isCancelBoost()) {
                                        confirmActionBeforeApply(HeatingAction.boostUndo, (dialog, which) -> boostCancel());
                                    } else {
                                        boostCancel();
                                    }
                                } else {
                                    if (heatingAppFeatures.isCancelHold()) {
                                        confirmActionBeforeApply(HeatingAction.holdUndo, (dialog, which) -> holdCancel());
                                    } else {
                                        holdCancel();
                                    }
                                }
                            }
                        } else if (appliedTitle.equals("")) {
                            // Do nothing
                        } else {
                            // Positive values are boosts, zero cancels and negative values are
                            // holds of |hours| hours.
                            double hours = Double.parseDouble(wheelPickerValueArray[lastSelectedIndex]);

                            if (hours > 0) {
                                // A boost asks for confirmation only when the feature is on and
                                // its minutes reach the boost minimum. For example, with a
                                // 60-minute minimum, 0.5 hours (30 minutes) skips the dialog and 2
                                // hours shows it. Either way, the thermostat check follows.
                                if (heatingAppFeatures.isBoost() && hours * 60 >= heatingAppFeatures.getBoostMinimum()) {
                                    confirmActionBeforeApply(HeatingAction.boostApply, (dialog, which) -> confirmThermostatBeforeApply(hours), hours);
                                } else {
                                    confirmThermostatBeforeApply(hours);
                                }
                            } else if (hours == 0) {
                                // Zero cancels whichever is running. With no boost, the
                                // hold-cancel path is taken, so zero with nothing running still
                                // sends a hold cancel here.
                                if (zone.isBoostActive()) {
                                    if (heatingAppFeatures.isCancelBoost()) {
                                        confirmActionBeforeApply(HeatingAction.boostCancel, (dialog, which) -> boostCancel());
                                    } else {
                                        boostCancel();
                                    }
                                } else if (heatingAppFeatures.isCancelHold()) {
                                    confirmActionBeforeApply(HeatingAction.holdCancel, (dialog, which) -> holdCancel());
                                } else {
                                    holdCancel();
                                }
                            } else {
                                // Negative hours are a hold of the absolute value. For example, -3
                                // gives a 3-hour hold of 180 minutes, with advanceOff false.
                                if (heatingAppFeatures.isHold() && Math.abs(hours) * 60 >= heatingAppFeatures.getHoldMinimum()) {
                                    confirmActionBeforeApply(HeatingAction.holdApply, (dialog, which) -> holdApply(Math.abs(hours), false), Math.abs(hours));
                                } else {
                                    holdApply(Math.abs(hours), false);
                                }
                            }
                        }
                    } else {
                        // Without a running schedule, every entry is read as a duration. Unlike
                        // the branch above, zero with neither boost nor hold running sends
                        // nothing.
                        double hours = Double.parseDouble(wheelPickerValueArray[lastSelectedIndex]);

                        if (hours > 0) {
                            if (heatingAppFeatures.isBoost() && hours * 60 >= heatingAppFeatures.getBoostMinimum()) {
                                confirmActionBeforeApply(HeatingAction.boostApply, (dialog, which) -> confirmThermostatBeforeApply(hours), hours);
                            } else {
                                confirmThermostatBeforeApply(hours);
                            }
                        } else if (hours == 0) {
                            if (zone.isBoostActive()) {
                                if (heatingAppFeatures.isCancelBoost()) {
                                    confirmActionBeforeApply(HeatingAction.boostCancel, (dialog, which) -> boostCancel());
                                } else {
                                    boostCancel();
                                }
                            } else if (zone.isHoldActive()) {
                                if (heatingAppFeatures.isCancelHold()) {
                                    confirmActionBeforeApply(HeatingAction.holdCancel, (dialog, which) -> holdCancel());
                                } else {
                                    holdCancel();
                                }
                            }
                        } else {
                            if (heatingAppFeatures.isHold() && Math.abs(hours) * 60 >= heatingAppFeatures.getHoldMinimum()) {
                                confirmActionBeforeApply(HeatingAction.holdApply, (dialog, which) -> holdApply(Math.abs(hours), false), Math.abs(hours));
                            } else {
                                holdApply(Math.abs(hours), false);
                            }
                        }
                    }
                }
            }
        } else {
            // Mode entries are mapped by position; a selection beyond index 1 sends nothing.
            if (lastSelectedIndex == 0) {
                updateMode(Mode.scheduleOn, "Schedule On");
            } else if (lastSelectedIndex == 1) {
                updateMode(Mode.scheduleOff, "Schedule Off");
            }
        }
    }

    /**
     * hours carries the duration for boost and hold titles. Other actions pass none, and
     * their branches never read it.
     */
    private void confirmActionBeforeApply(HeatingAction action, DialogInterface.OnClickListener positiveButtonListener, double... hours) {
        // Builds and shows a Yes/No dialog for the action. Yes runs the given request; No, or
        // cancelling outside, resets isApplying, refreshes the screen and fades the overlay. The
        // dialog is stored in confirmationDialog so a new scroll can dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Custom_AlertDialog);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_custom, null);
        builder.setView(dialogView);

        String title = "";
        String description = null;

        if (action == HeatingAction.boostApply) {
            // Boosts of 2 hours or more are named in hours, shorter ones in minutes. For example,
            // 3 hours gives a 3-hour title and 1.5 hours a 90-minute title. The int casts
            // truncate, so 2.5 hours is named as 2 hours.
            if (hours[0] >= 2) {
                title = getString(R.string.boost_apply_confirm, getResources().getQuantityString(R.plurals.boost_hours, (int) (hours[0]), (int) hours[0]));
            } else {
                title = getString(R.string.boost_apply_confirm, getResources().getQuantityString(R.plurals.boost_minutes, (int) (hours[0] * 60), (int) (hours[0] * 60)));
            }
        } else if (action == HeatingAction.boostCancel) {
            title = getString(R.string.boost_cancel_confirm);
        } else if (action == HeatingAction.holdApply) {
            // Hold titles use the hours truncated to an int, e.g. 3.0 gives 3 hours.
            title = getString(R.string.hold_apply_confirm_title, getResources().getQuantityString(R.plurals.boost_hours, (int) (hours[0]), (int) hours[0]));
            description = getString(R.string.hold_apply_confirm_desc);
        } else if (action == HeatingAction.holdCancel) {
            title = getString(R.string.hold_cancel_confirm);
        } else if (action == HeatingAction.timerCancel) {
            title = getString(R.string.advance_off_confirm_title);
            description = getString(R.string.advance_off_confirm_desc);
        } else if (action == HeatingAction.boostUndo) {
            title = getString(R.string.boost_undo_confirm);
        } else if (action == HeatingAction.holdUndo) {
            title = getString(R.string.hold_undo_confirm);
        }

        // No and a cancel outside share the same reset; only the logged reason differs.
        DialogInterface.OnClickListener negativeButtonListener =
                (dialog, which) -> {
                    isApplying = false;

                    updateUI();

                    boostViewInnerOverlay.animate().alpha(0)
                            .setDuration(fadeDuration)
                            .setStartDelay(0)
                            .setListener(null);

                    Utils.log(context, Log.DEBUG, TAG, "1511/" + action.name() + "/cancel/button");
                };

        DialogInterface.OnCancelListener cancelListener =
                dialogInterface -> {
                    isApplying = false;

                    updateUI();

                    boostViewInnerOverlay.animate().alpha(0)
                            .setDuration(fadeDuration)
                            .setStartDelay(0)
                            .setListener(null);

                    Utils.log(context, Log.DEBUG, TAG, "1511/" + action.name() + "/cancel/outside");
                };

        // Runs on every close, including after Yes, so each dialog logs one open duration measured
        // from confirmActionStartTime.
        DialogInterface.OnDismissListener dismissListener =
                dialogInterface -> {
                    long confirmActionEndTime = new Date().getTime();
                    long openDurationMillis = confirmActionEndTime - confirmActionStartTime;
                    Utils.log(context, Log.DEBUG, TAG, "1510/" + action.name() + "/close/" + openDurationMillis);
                };

        ((TextView) dialogView.findViewById(R.id.title)).setText(title);

        TextView descriptionView = dialogView.findViewById(R.id.description);

        if (description != null) {
            descriptionView.setText(description);
        } else {
            // Actions without a description hide the view rather than show empty text.
            descriptionView.setVisibility(View.GONE);
        }

        builder.setPositiveButton(R.string.btn_yes, positiveButtonListener);
        builder.setNegativeButton(R.string.btn_no, negativeButtonListener);
        builder.setOnCancelListener(cancelListener);
        builder.setOnDismissListener(dismissListener);

        confirmationDialog = builder.create();
        confirmationDialog.show();

        // Taken after show returns, so the logged duration starts once the dialog has been shown.
        confirmActionStartTime = new Date().getTime();

        Utils.log(context, Log.DEBUG, TAG, "1509/" + action.name() + "/open");
    }

    /**
     * Asks whether to keep the holiday before a boost or hold runs during one. Keeping it calls
     * apply directly. Turning it off sends the holiday-off request, and only after success clears
     * the cached holiday end date, sets the activity's view flipper from connectivity and calls
     * apply. A 401 marks the token expired, a 500 shows the server error, and other failures
     * request a service update.
     */
    private void confirmHolidayBeforeApply() {
        DialogInterface.OnClickListener positiveButtonListener = (dialog, which) -> apply();
        DialogInterface.OnClickListener negativeButtonListener = (dialog, which) -> {
            Utils.log(context, Log.DEBUG, TAG, "2023/c");

            Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
            RetrofitService retrofitService = RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class);
            Call<JsonObject> request = retrofitService.setHolidayOff(Utils.getToken(context));

            request.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                    Utils.log(context, Log.DEBUG, TAG, "2023/r/" + response.code());

                    if (response.isSuccessful()) {
                        // Clearing the date in the cached status stops runnableApply from asking
                        // again and lets apply take the non-holiday paths.
                        status.getHeatingStatus().setHolidayEndDate(null);
                        SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);

                        HeatingActivity activity = (HeatingActivity) getActivity();
                        if (activity != null) {
                            activity.setViewFlipperChild(new NetworkConnectionInterceptor(context).isConnected());
                        }

                        apply();
                    } else {
                        if (response.code() == 401) {
                            Utils.markTokenAsExpired(context);
                        } else {
                            if (response.code() == 500) {
                                Utils.showError(context, response);
                            } else {
                                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                    Utils.log(context, Log.ERROR, TAG, "2023/e/" + t.getMessage());

                    ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                }
            });
        };

        Utils.showAlert(context, getString(R.string.boost_while_holiday_title),
                getString(R.string.boost_while_holiday_desc),
                getString(R.string.btn_keep_on),
                positiveButtonListener,
                getString(R.string.btn_turn_off),
                negativeButtonListener,
                false);
    }

    /**
     * Checks the zone before a boost: a measured temperature (not -1) already at or above the
     * target sets the static flag. With the flag set, the user picks raise (opens the
     * set-temperature dialog), keep (applies through the callback) or cancel (resets the apply).
     * Without the flag, the boost is sent at once. A flag still set from an earlier check also
     * leads to the dialog.
     */
    private void confirmThermostatBeforeApply(double hours) {
        HeatingStatus.Zone zone = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class).getHeatingStatus().getZones().get(zoneId);
        if (zone != null) {
            if (zone.getTemperature() != -1 && zone.getTemperature() >= zone.getThermostat()) {
                isConfirmingThermostat = true;
            }
        }
        if (isConfirmingThermostat) {
            DialogInterface.OnClickListener raiseTargetTempListener = (dialog, which) -> ((HeatingActivity) context).showSetTemperatureDialog();
            DialogInterface.OnClickListener keepTempListener = (dialog, which) -> confirmThermostatBeforeApplyCallback();
            DialogInterface.OnClickListener cancelListener = (dialog, which) -> {
                isApplying = false;
                isConfirmingThermostat = false;

                updateUI();

                boostViewInnerOverlay.animate().alpha(0)
                        .setDuration(fadeDuration)
                        .setStartDelay(0)
                        .setListener(null);
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Custom_AlertDialog);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_custom, null);
            builder.setView(dialogView);

            builder.setPositiveButton(getString(R.string.btn_raise), raiseTargetTempListener);
            builder.setNegativeButton(getString(R.string.btn_keep), keepTempListener);
            builder.setNeutralButton(getString(R.string.btn_cancel), cancelListener);

            // Not cancelable, so the dialog closes only through one of its three buttons.
            builder.setCancelable(false);

            ((TextView) dialogView.findViewById(R.id.title)).setText(getString(R.string.boost_raise_target_temp_title));
            ((TextView) dialogView.findViewById(R.id.description)).setText(getString(R.string.boost_raise_target_temp_desc));

            AlertDialog dialog = builder.create();
            // Buttons exist only once the dialog is shown, so the neutral button is dimmed in the
            // show listener.
            dialog.setOnShowListener(dialog1 -> {
                Button button = ((AlertDialog) dialog1).getButton(DialogInterface.BUTTON_NEUTRAL);
                button.setAlpha(0.5f);
            });

            dialog.show();
        } else {
            boostApply(hours);
        }
    }

    /**
     * Sends the boost that waited on the thermostat question, e.g. from the keep button. It acts
     * only while the flag is set and clears the flag before sending, so repeated calls send at
     * most one boost. The hours are read again from the value array at lastSelectedIndex.
     */
    public void confirmThermostatBeforeApplyCallback() {
        if (isConfirmingThermostat) {
            isConfirmingThermostat = false;

            double hours = Double.parseDouble(wheelPickerValueArray[lastSelectedIndex]);

            boostApply(hours);
        }
    }

    /**
     * Sends a boost for the zone; the body holds zoneId and minutes, e.g. 1.5 hours sends 90. On
     * success with an endTime, the cached zone is marked boosting until that time, with hold and
     * advance-off cleared; it is saved and indicateSuccess runs. A missing body, a missing endTime
     * or unreadable JSON counts as a failure and is followed by a service update.
     */
    private void boostApply(double hours) {
        showProgressBar(true);

        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        // The zone is taken from this status snapshot before the request; the callback updates and
        // saves this same snapshot.
        HeatingStatus.Zone zone = status.getHeatingStatus().getZones().get(zoneId);
        HashMap<String, Integer> hashMap = new HashMap<>();
        hashMap.put("zoneId", zoneId);
        hashMap.put("minutes", (int) (hours * 60));

        Utils.log(context, Log.DEBUG, TAG, "2018/c/" + DeviceType.heating.name());

        RetrofitService getDataService = RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class);
        Call<JsonObject> request = getDataService.setBoostOn(Utils.getToken(context), DeviceType.heating.name(), hashMap);
        request.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2018/r/" + response.code());

                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());

                            if (jsonObject.has("endTime")) {
                                // The pattern's Z accepts an RFC 822 offset such as +0100.
                                @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                                try {
                                    if (zone != null) {
                                        Date date = format.parse(jsonObject.getString("endTime"));
                                        if (date != null) {
                                            Calendar cal = Calendar.getInstance();
                                            cal.setTime(date);
                                            // The end time's seconds are replaced by the current
                                            // second plus one: at second 42, the end gets second
                                            // 43. Calendar is lenient by default, so a value of 60
                                            // rolls into the next minute.
                                            cal.set(Calendar.SECOND, new DateTime().getSecondOfMinute() + 1);

                                            zone.setBoostActive(true);
                                            zone.setBoostEndTime(cal.getTime());
                                            zone.setHoldActive(false);
                                            zone.setHoldEndTime(null);
                                            zone.setAdvanceOff(false);

                                            status.getHeatingStatus().getZones().put(zoneId, zone);
                                        }
                                    }
                                } catch (ParseException e) {
                                    // A parse failure is only logged: the status is still saved
                                    // without the new end time, and success is indicated.
                                    Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                                }

                                SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);

                                indicateSuccess();
                            } else {
                                if (getContext() != null) {
                                    indicateFailure();
                                }

                                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                            }
                        } catch (JSONException e) {
                            if (getContext() != null) {
                                indicateFailure();
                            }

                            Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());

                            ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                        }
                    } else {
                        if (getContext() != null) {
                            indicateFailure();
                        }

                        ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                    }
                } else {
                    // A 401 marks the token expired and takes no other step in this callback;
                    // other codes report failure, with a 500 also showing the server error.
                    if (response.code() == 401) {
                        Utils.markTokenAsExpired(context);
                    } else {
                        if (getContext() != null) {
                            indicateFailure();
                        }

                        if (response.code() == 500) {
                            Utils.showError(context, response);
                        } else {
                            ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                if (getContext() != null) {
                    indicateFailure();
                }

                Utils.log(context, Log.ERROR, TAG, "2018/e/" + t.getMessage());

                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
            }
        });
    }

    /**
     * Cancels the zone's boost. On success, the cached zone is cleared of both boost and hold,
     * together with their end times and advance-off, and then saved. indicateSuccess runs even
     * when the zone was missing from the cache. Failure handling matches boostApply.
     */
    private void boostCancel() {
        showProgressBar(true);

        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        HeatingStatus.Zone zone = status.getHeatingStatus().getZones().get(zoneId);
        HashMap<String, Integer> hashMap = new HashMap<>();
        hashMap.put("zoneId", zoneId);

        Utils.log(context, Log.DEBUG, TAG, "2019/c/" + DeviceType.heating.name());

        RetrofitService getDataService = RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class);
        Call<JsonObject> request = getDataService.setBoostOff(Utils.getToken(context), DeviceType.heating.name(), hashMap);
        request.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2019/r/" + response.code());

                if (response.isSuccessful()) {
                    if (zone != null) {
                        zone.setBoostActive(false);
                        zone.setBoostEndTime(null);
                        zone.setHoldActive(false);
                        zone.setHoldEndTime(null);
                        zone.setAdvanceOff(false);

                        status.getHeatingStatus().getZones().put(zoneId, zone);

                        SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);
                    }

                    indicateSuccess();
                } else {
                    if (response.code() == 401) {
                        Utils.markTokenAsExpired(context);
                    } else {
                        if (getContext() != null) {
                            indicateFailure();
                        }

                        if (response.code() == 500) {
                            Utils.showError(context, response);
                        } else {
                            ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                if (getContext() != null) {
                    indicateFailure();
                }

                Utils.log(context, Log.ERROR, TAG, "2019/e/" + t.getMessage());

                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
            }
        });
    }

    /**
     * Sends a hold. With advanceOff, the body carries that flag and no minutes. Otherwise minutes
     * is hours times 60, truncated, e.g. 2 hours sends 120. Values are strings here, unlike the
     * integer bodies of the other requests. On success, the cached zone holds until endTime, with
     * advanceOff stored as sent.
     */
    private void holdApply(double hours, boolean advanceOff) {
        showProgressBar(true);

        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        HeatingStatus.Zone zone = status.getHeatingStatus().getZones().get(zoneId);
        int holdMinutes = (int) (hours * 60);
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("zoneId", String.valueOf(zoneId));

        if (advanceOff) {
            hashMap.put("advanceOff", String.valueOf(true));

        } else {
            hashMap.put("minutes", String.valueOf(holdMinutes));

        }

        Utils.log(context, Log.DEBUG, TAG, "2020/c/" + DeviceType.heating.name());

        RetrofitService getDataService = RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class);
        Call<JsonObject> request = getDataService.setHoldOn(Utils.getToken(context), DeviceType.heating.toString(), hashMap);
        request.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2020/r/" + response.code());

                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            if (jsonObject.has("endTime")) {
                                @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                                try {
                                    if (zone != null) {
                                        Date date = format.parse(jsonObject.getString("endTime"));

                                        if (date != null) {
                                            Calendar cal = Calendar.getInstance();
                                            cal.setTime(date);
                                            // Same seconds adjustment as for a boost: the end
                                            // time's seconds become the current second plus one.
                                            cal.set(Calendar.SECOND, new DateTime().getSecondOfMinute() + 1);

                                            zone.setBoostActive(false);
                                            zone.setBoostEndTime(null);
                                            zone.setHoldActive(true);
                                            zone.setHoldEndTime(cal.getTime());
                                            zone.setAdvanceOff(advanceOff);

                                            status.getHeatingStatus().getZones().put(zoneId, zone);
                                        }
                                    }
                                } catch (ParseException e) {
                                    Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                                }

                                SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);

                                indicateSuccess();
                            } else {
                                if (getContext() != null) {
                                    indicateFailure();
                                }

                                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                            }
                        } catch (JSONException e) {
                            if (getContext() != null) {
                                indicateFailure();
                            }

                            Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());

                            ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                        }
                    } else {
                        if (getContext() != null) {
                            indicateFailure();
                        }

                        ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                    }
                } else {
                    if (response.code() == 401) {
                        Utils.markTokenAsExpired(context);
                    } else {
                        if (getContext() != null) {
                            indicateFailure();
                        }

                        if (response.code() == 500) {
                            Utils.showError(context, response);
                        } else {
                            ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                if (getContext() != null) {
                    indicateFailure();
                }

                Utils.log(context, Log.ERROR, TAG, "2020/e/" + t.getMessage());

                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
            }
        });
    }

    /**
     * Cancels the hold. On success, the cached zone is cleared exactly as in boostCancel, and
     * failures are handled the same way.
     */
    private void holdCancel() {
        showProgressBar(true);

        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        HeatingStatus.Zone zone = status.getHeatingStatus().getZones().get(zoneId);
        HashMap<String, Integer> hashMap = new HashMap<>();
        hashMap.put("zoneId", zoneId);

        Utils.log(context, Log.DEBUG, TAG, "2021/c/" + DeviceType.heating.name());

        RetrofitService getDataService = RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class);
        Call<JsonObject> request = getDataService.setHoldOff(Utils.getToken(context), DeviceType.heating.name(), hashMap);
        request.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2021/r/" + response.code());

                if (response.isSuccessful()) {
                    if (zone != null) {
                        zone.setBoostActive(false);
                        zone.setBoostEndTime(null);
                        zone.setHoldActive(false);
                        zone.setHoldEndTime(null);
                        zone.setAdvanceOff(false);

                        status.getHeatingStatus().getZones().put(zoneId, zone);

                        SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);
                    }

                    indicateSuccess();
                } else {
                    if (response.code() == 401) {
                        Utils.markTokenAsExpired(context);
                    } else {
                        if (getContext() != null) {
                            indicateFailure();
                        }

                        if (response.code() == 500) {
                            Utils.showError(context, response);
                        } else {
                            ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                if (getContext() != null) {
                    indicateFailure();
                }

                Utils.log(context, Log.ERROR, TAG, "2021/e/" + t.getMessage());

                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
            }
        });
    }

    /**
     * Switches the zone's mode: modeString is the text sent, and mode is the value cached on
     * success. After saving, scheduleOn also opens the schedule screen in the activity. Then
     * indicateSuccess runs and the activity's schedule icon label is updated, in that order.
     */
    private void updateMode(Mode mode, String modeString) {
        Utils.log(context, Log.DEBUG, TAG, "2024/c/" + DeviceType.heating.name());

        HashMap<String, String> params = new HashMap<>();

        params.put("mode", modeString);
        params.put("zoneId", String.valueOf(zoneId));

        RetrofitService getDataService = RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class);
        Call<JsonObject> request = getDataService.updateMode(Utils.getToken(context), DeviceType.heating.name(), params);
        request.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2024/r/" + response.code());

                if (response.isSuccessful()) {
                    Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
                    HeatingStatus.Zone zone = status.getHeatingStatus().getZones().get(zoneId);
                    if (zone != null) {
                        zone.setMode(mode);
                    }

                    status.getHeatingStatus().getZones().put(zoneId, zone);

                    SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);

                    if (mode == Mode.scheduleOn) {
                        ((HeatingActivity) context).navigateToSchedule();
                    }

                    indicateSuccess();

                    ((HeatingActivity) context).updateScheduleIconModeLabel();
                } else {
                    if (response.code() == 401) {
                        Utils.markTokenAsExpired(context);
                    } else {
                        if (getContext() != null) {
                            indicateFailure();
                        }

                        if (response.code() == 500) {
                            Utils.showError(context, response);
                        } else {
                            ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                if (getContext() != null) {
                    indicateFailure();
                }

                Utils.log(context, Log.ERROR, TAG, "2024/e/" + t.getMessage());

                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
            }
        });
    }

    /**
     * Only delegates; dark-mode colours are picked up by the next updateBoostView and
     * updateInfoTextColors calls.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Resets the first-tap behaviour and refreshes from the cached status each time the fragment
     * resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        isFirstTapToBoost = true;

        updateUI();
    }

    /**
     * Stopping the countdown also forgets its stored end, so the next updateUI starts a fresh
     * countdown from the cached end time.
     */
    @Override
    public void onPause() {
        super.onPause();

        cancelTimer();
    }

    /**
     * Repeats the pause cleanup; a second call finds the timer null and only removes the stored
     * key again.
     */
    @Override
    public void onStop() {
        super.onStop();

        cancelTimer();
    }
}
