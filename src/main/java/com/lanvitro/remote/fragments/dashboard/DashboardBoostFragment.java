/*
 * Drives one heating zone's boost and hold control: a wheel picker chooses a duration, a ring view
 * shows the time left, and the choice is sent to the server once the wheel settles. The zone's
 * state is read from the status object stored in shared preferences. updateUI turns that state
 * into picker entries, a selected position, ring minutes, text and a countdown. When scrolling
 * stops, an overlay fades in for 1.5 seconds and only then does apply run; apply picks one of four
 * request methods, which write the changed zone back to the stored status on success and on most
 * outcomes end in indicateSuccess or indicateFailure, both of which call updateUI again. The
 * isScrolling and isApplying flags are shared by the listeners, the countdown and updateUI, so a
 * refresh does not overwrite what the user is doing.
 */
package com.lanvitro.remote.fragments.dashboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable2;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.lanvitro.remote.R;
import com.lanvitro.remote.classes.BoostState;
import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.classes.Mode;
import com.lanvitro.remote.classes.Schedule;
import com.lanvitro.remote.classes.ScheduleData;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.heating.HeatingSchedule;
import com.lanvitro.remote.classes.heating.HeatingStatus;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.lanvitro.remote.views.boost.BoostView;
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
 * Holds a single zone's view, picker arrays, timers and flags; every status read goes through the
 * same preference key, so all methods see the same snapshot until a request callback saves a new
 * one.
 */
public class DashboardBoostFragment extends Fragment {

    private static final String TAG = "DashboardBoostFragment";
    /**
     * Root view inflated in onCreateView; setupWheelPicker looks up every child view through it,
     * so it must be set before that call.
     */
    private View view;
    private WheelPickerView wheelPicker;
    private TextView info, subInfo;
    /**
     * Three parallel resource arrays read by the same index: the picker entry title, its
     * description and the hours value as text. Positive values are boost hours, negative values
     * are hold hours, and zero is treated as a cancel by apply.
     */
    private String[] wheelPickerTitleArray, wheelPickerDescArray, wheelPickerValueArray;
    private BoostView boostView;
    private ConstraintLayout boostViewOuterOverlay;
    private ConstraintLayout boostViewInnerOverlay;
    private ImageView checkMark;
    /**
     * zoneId is the key into the status and schedule zone maps. activeSchedule is recomputed by
     * updateUI as minutes until the running schedule ends: 0 when no schedule runs and 5400 when
     * it runs with no end time.
     */
    private int zoneId, activeSchedule;
    private String zoneName;
    private SharedPreferences prefs;
    private Context context;

    /**
     * Fixed 24-hour pattern with a fixed locale, used only to show the schedule end time in the
     * info text.
     */
    private final SimpleDateFormat scheduleTimeFormat = new SimpleDateFormat("HH:mm", Locale.UK);

    /**
     * Created while the fragment is built, so it posts to the thread that builds the fragment.
     */
    private final Handler handler = new Handler();
    /**
     * Kept as one field so removeCallbacks can find and drop the exact instance that was posted.
     */
    private final Runnable runnableApply = this::apply;

    /**
     * Picker position treated as the confirmed one; -1 means nothing is selected yet, and apply
     * does nothing in that case.
     */
    private int lastSelectedIndex = -1;
    /**
     * Zero until setBoostMode first loads the system short animation time; any fade started before
     * that runs with a zero duration.
     */
    private int fadeDuration;
    /**
     * Position seen by the previous scroll callback, so the scroll listener only updates text and
     * ring when the position actually changes.
     */
    private int lastScrolledIndex;

    /**
     * isScrolling follows the picker scroll state; isApplying is true from the moment the wheel
     * settles until the request result or a new drag clears it.
     */
    private boolean isScrolling = false;
    private boolean isApplying = false;

    /**
     * Either boosting or initial after updateUI runs; it picks the info text colour and decides
     * which cancel call an undo entry sends.
     */
    private BoostState currentState = null;
    /**
     * First y of a forwarded drag, recorded by receiveEvent only while this field is 0.
     */
    private float initDragDiff = 0;

    /**
     * Countdown shown in the info text; timerLeftInMillis is the span it was started with.
     */
    private CountDownTimer timer;
    private long timerLeftInMillis;

    public DashboardBoostFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments go into a bundle so they survive fragment recreation; onCreate reads them back
     * under the same two keys.
     */
    public static DashboardBoostFragment newInstance(int zoneId, String zoneName) {
        Bundle args = new Bundle();
        args.putInt("zoneId", zoneId);
        args.putString("zoneName", zoneName);
        DashboardBoostFragment fragment = new DashboardBoostFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken from the host activity; prefs is only created when the fragment is attached and an
        // activity exists.
        context = getActivity();
        if (context != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Without arguments zoneId stays 0 and zoneName stays null.
        if (getArguments() != null) {
            zoneId = getArguments().getInt("zoneId");
            zoneName = getArguments().getString("zoneName");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to its
        // container itself.
        view = inflater.inflate(R.layout.fragment_dashboard_boost, container, false);

        // Needs view to be set, since every lookup in setupWheelPicker goes through it.
        setupWheelPicker();

        return view;
    }

    private void setupWheelPicker() {

        // Set wheel picker values
        wheelPickerValueArray = getResources().getStringArray(R.array.wheelPickerValueArray);
        // Loaded before any listener runs, because both the scroll listener and updateWheelPicker
        // index these arrays.
        wheelPickerTitleArray = getResources().getStringArray(R.array.wheelPickerTitleArray);
        wheelPickerDescArray = getResources().getStringArray(R.array.wheelPickerDescArray);

        // Initialise views
        wheelPicker = view.findViewById(R.id.wheel_picker);
        // The ring view and two overlay layers stacked over it; the inner overlay doubles as the
        // confirmation fade.
        boostView = view.findViewById(R.id.boost_canvas);
        boostViewOuterOverlay = view.findViewById(R.id.boost_canvas_outer_overlay);
        boostViewInnerOverlay = view.findViewById(R.id.boost_canvas_inner_overlay);
        info = view.findViewById(R.id.info);
        subInfo = view.findViewById(R.id.sub_info);
        checkMark = view.findViewById(R.id.check_mark);

        // Posted so it runs after the ring view has been laid out; each overlay then gets the
        // margin the ring view reports on all four sides.
        boostView.post(() -> {
            // Set boost canvas overlays
            int ringMargin = boostView.getOuterOverlayMargin();
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) boostViewOuterOverlay.getLayoutParams();
            layoutParams.topMargin = ringMargin;
            layoutParams.leftMargin = ringMargin;
            layoutParams.rightMargin = ringMargin;
            layoutParams.bottomMargin = ringMargin;
            boostViewOuterOverlay.setLayoutParams(layoutParams);

            ringMargin = boostView.getInnerOverlayMargin();
            layoutParams = (ConstraintLayout.LayoutParams) boostViewInnerOverlay.getLayoutParams();
            layoutParams.topMargin = ringMargin;
            layoutParams.leftMargin = ringMargin;
            layoutParams.rightMargin = ringMargin;
            layoutParams.bottomMargin = ringMargin;
            boostViewInnerOverlay.setLayoutParams(layoutParams);

            // The inner overlay stays invisible until the wheel settles and the confirmation fade
            // starts.
            boostViewInnerOverlay.setAlpha(0);
        });

        // Configure wheelPicker
        wheelPicker.setCircular(false);
        wheelPicker.setHapticFeedbackEnabled(false);
        wheelPicker.setWheelListener(new BaseWheelPickerView.WheelPickerViewListener() {
            @Override
            public void didSelectItem(BaseWheelPickerView pickerView, int index) {

            }

            @Override
            public void onScrollStateChanged(int state) {
                // Any non-zero state counts as scrolling, so both a drag and a fling set the flag.
                isScrolling = state != 0; // SCROLL_STATE_IDLE

                // A new drag aborts any pending confirmation: the posted apply is removed, the
                // flag is cleared, and the overlay fades back out.
                if (isScrolling) {

                    // Stop applying and remove animation and all callbacks
                    handler.removeCallbacks(runnableApply);
                    // Cleared before the fade is cancelled, because cancelling a view animation
                    // still delivers onAnimationEnd to its listener, which would otherwise post
                    // apply.
                    isApplying = false;
                    boostViewInnerOverlay.animate().cancel();
                    // setListener(null) drops the listener that would start apply when this fade
                    // ends.
                    boostViewInnerOverlay.animate()
                            .alpha(0)
                            .setDuration(fadeDuration)
                            .setStartDelay(0)
                            .setListener(null);

                    // Enter boost state
                    setBoostMode(true);

                    // Get the current index
                    int currentIndex = wheelPicker.getSelectedIndex();

                    // Log if the current index has been selected
                    if (currentIndex == lastSelectedIndex) {

                        // Get boost time title
                        String currentTitle = wheelPicker.getAdapter().getValues().get(currentIndex).getTitle();

                        // Log selected title
                        Utils.log(context, Log.DEBUG, TAG, "1504/" + currentTitle);

                    }

                } else {

                    // Get current heating status
                    Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
                    HeatingStatus heatingStatus = status.getHeatingStatus();
                    // A missing zone skips both the apply path and the scroll-stop log.
                    HeatingStatus.Zone zone = heatingStatus.getZones().get(zoneId);

                    // Null check
                    if (zone != null) {

                        // Check if the last (off) item is selected while boost, hold and schedule are all inactive
                        if (wheelPicker.getSelectedIndex() == wheelPickerValueArray.length - 1
                                && !(zone.isBoostActive() || (zone.isHoldActive() || zone.isScheduleActive()))) {

                            setBoostMode(false);
                            isApplying = false;

                        } else {

                            // Start applying
                            isApplying = true;
                            // Hides the check mark of any previous success before a new attempt.
                            checkMark.setAlpha(0);

                            // Set inner overlay alpha to 0
                            boostViewInnerOverlay.setAlpha(0);

                            // Start animate
                            boostViewInnerOverlay.animate()
                                    .alpha(1)
                                    .setDuration(1500)
                                    .setStartDelay(0)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            super.onAnimationEnd(animator);

                                            // Check if boost should be applied
                                            if (isApplying) {
                                                handler.post(runnableApply);
                                            }
                                        }
                                    });

                        }

                        // Log scroll stop
                        Utils.log(context, Log.DEBUG, TAG, "1505");

                    }

                }
            }
        });

        // Called repeatedly while the wheel moves; it updates the preview text and ring minutes as
        // the position changes.
        wheelPicker.setOnScrollListener(() -> {
            // Reacts only while the picker is moving; a settled picker is handled by
            // onScrollStateChanged.
            if (wheelPicker.getState() != 0) {

                // Stop applying and remove callbacks
                isApplying = false;
                handler.removeCallbacks(runnableApply);

                // Get current position
                wheelPicker.refreshCurrentPosition();

                // Get newly selected index
                int newSelectedIndex = wheelPicker.getSelectedIndex();

                // Check if scroll position has changed
                if (newSelectedIndex != lastScrolledIndex) {

                    // Entries titled OFF in upper case, undo boost, undo hold or an empty title
                    // carry no duration, so they go to the else branch that zeroes the ring.
                    if (!(wheelPicker.getAdapter().getValues().get(newSelectedIndex).getTitle().equals(getString(R.string.btn_off).toUpperCase()))
                            && !(wheelPicker.getAdapter().getValues().get(newSelectedIndex).getTitle().equals(getString(R.string.btn_undo_boost)))
                            && !(wheelPicker.getAdapter().getValues().get(newSelectedIndex).getTitle().equals(getString(R.string.btn_undo_hold)))
                            && !(wheelPicker.getAdapter().getValues().get(newSelectedIndex).getTitle().equals(""))) {

                        // Check if currently scrolling
                        if (isScrolling) {

                            // Get the value to be applied
                            String valueToApply = wheelPickerValueArray[newSelectedIndex];
                            double valueToApplyDouble = Double.parseDouble(valueToApply);

                            // Scroll manually to element if the position is incorrect
                            if (valueToApplyDouble == 9 && wheelPicker.getState() == 2 && wheelPicker.getLastDy() < 0) {
                                wheelPicker.setSelectedIndex(newSelectedIndex);
                            }

                            // Format text
                            String infoText;
                            String boost;
                            // Positive values are described as a boost; zero and negative values
                            // as a hold.
                            if (valueToApplyDouble > 0) {

                                // Set info text
                                infoText = getString(R.string.boost_desc, zoneName);
                                boost = "Boost";

                            } else {

                                // Set info text
                                infoText = getString(R.string.hold_desc, zoneName);
                                boost = "Hold";
                            }

                            // Format above
                            SpannableString spannableTitle = new SpannableString(infoText);
                            // Bolds the first occurrence of the word Boost or Hold inside the
                            // formatted description.
                            spannableTitle.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), infoText.indexOf(boost), infoText.indexOf(boost) + boost.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            // Update timerText
                            subInfo.setText("");

                            // Update boostView
                            boostView.setBoostMinutes((int) (valueToApplyDouble * 60));

                            // Update infoView
                            String infoTextValue = valueToApply.replace("-", "").replace("Hold ", "");
                            info.setText("");

                        }

                    } else {

                        // Check if currently scrolling
                        if (isScrolling) {

                            // Update boostView
                            boostView.setBoostMinutes(0);

                            info.setText("");
                            subInfo.setText("");

                        }

                    }

                    // Refresh lastScrolledIndex
                    lastScrolledIndex = newSelectedIndex;
                }
            }
        });
    }

    /**
     * Rebuilds the picker entries from the zone's stored state and must run after updateUI has
     * recomputed activeSchedule. In each branch an array entry, except the last one, is kept when
     * its value is negative or its length in minutes is greater than activeSchedule; for example,
     * with activeSchedule at 100, a 1.5 hour entry (90 minutes) is dropped and a 2 hour entry (120
     * minutes) is kept. Each branch then appends its own off or undo entries.
     */
    private void updateWheelPicker() {

        // Create values list for adapter
        List<WheelPickerView.Item> values = new ArrayList<>();

        // Get current status
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        HeatingStatus heatingStatus = status.getHeatingStatus();

        // Get zone
        HeatingStatus.Zone zone = heatingStatus.getZones().get(zoneId);
        // For a missing zone the list stays empty, so the adapter is cleared and index -1 is
        // selected below.
        if (zone != null) {

            // Check if advance off is set
            if (zone.isAdvanceOff()) {

                // Populate from 0
                for (int i = 0; i < wheelPickerTitleArray.length - 1; i++) {
                    double value = Double.parseDouble(wheelPickerValueArray[i]);

                    // Check if below zero
                    // Check if value in minutes is greater than the zone schedule end time
                    if (value < 0 || value * 60 > activeSchedule) {
                        values.add(new WheelPickerView.Item(String.valueOf(i),
                                wheelPickerTitleArray[i],
                                wheelPickerDescArray[i],
                                ContextCompat.getColor(context, R.color.colorWhite)));
                    }
                }

                // Add off
                values.add(new WheelPickerView.Item(String.valueOf(values.size() - 1),
                        getString(R.string.btn_off).toUpperCase(),
                        null,
                        ContextCompat.getColor(context, R.color.colorWhite)));

                // Add undo hold
                values.add(new WheelPickerView.Item(String.valueOf(values.size() - 1),
                        getString(R.string.btn_undo_hold),
                        null,
                        ContextCompat.getColor(context, R.color.colorWhite)));

            } else if (activeSchedule > 0 && zone.getMode() != Mode.scheduleOff && (zone.isBoostActive() || zone.isHoldActive())) {

                // Populate from 0
                for (int i = 0; i < wheelPickerTitleArray.length - 1; i++) {
                    double value = Double.parseDouble(wheelPickerValueArray[i]);

                    // Check if below zero
                    // Check if value in minutes is greater than the zone schedule end time
                    if (value < 0 || value * 60 > activeSchedule) {
                        values.add(new WheelPickerView.Item(String.valueOf(i),
                                wheelPickerTitleArray[i],
                                wheelPickerDescArray[i],
                                ContextCompat.getColor(context, R.color.colorWhite)));
                    }
                }

                // UNDO
                String undo = zone.isBoostActive() ? getString(R.string.btn_undo_boost) : getString(R.string.btn_undo_hold);

                values.add(new WheelPickerView.Item(String.valueOf(values.size() - 1),
                        undo,
                        null,
                        ContextCompat.getColor(context, R.color.colorWhite)));

            } else if (activeSchedule > 0 && zone.getMode() != Mode.scheduleOff && heatingStatus.getHolidayEndDate() == null) {

                // Populate from 0
                for (int i = 0; i < wheelPickerTitleArray.length - 1; i++) {
                    double value = Double.parseDouble(wheelPickerValueArray[i]);

                    // Check if below zero
                    // Check if value in minutes is greater than the zone schedule end time
                    if (value < 0 || value * 60 > activeSchedule) {
                        values.add(new WheelPickerView.Item(String.valueOf(i),
                                wheelPickerTitleArray[i],
                                wheelPickerDescArray[i],
                                ContextCompat.getColor(context, R.color.colorWhite)));
                    }
                }

                // Add off
                values.add(new WheelPickerView.Item(String.valueOf(values.size() - 1),
                        getString(R.string.btn_off).toUpperCase(),
                        null,
                        ContextCompat.getColor(context, R.color.colorWhite)));

            }

            // Check if no values available
            if (values.size() == 0) {
                for (int i = 0; i < wheelPickerTitleArray.length; i++) {
                    values.add(new WheelPickerView.Item(String.valueOf(i),
                            wheelPickerTitleArray[i],
                            wheelPickerDescArray[i],
                            ContextCompat.getColor(context, R.color.colorWhite)));
                }
            }
        }

        // Update adapter
        wheelPicker.getAdapter().setValues(values);

        // Change selected index
        lastSelectedIndex = values.size() - 1;
        wheelPicker.setSelectedIndex(values.size() - 1);

    }

    /**
     * Refreshes the whole control from the stored status: remaining boost and hold minutes,
     * minutes until the schedule ends, the picker list, the state, the selected position, the
     * countdown, the sub text and the ring segments. It returns early while the user scrolls or a
     * request is pending, so it cannot move the wheel under the user.
     */
    public void updateUI() {

        // Check if wheelPicker is currently not being scrolled
        if (isScrolling || isApplying || getContext() == null) return;

        // Get current heating status
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        HeatingStatus heatingStatus = status.getHeatingStatus();
        HeatingStatus.Zone zone = heatingStatus.getZones().get(zoneId);
        if (zone != null) {

            // Current time
            Date currentTime = new Date();

            // Init boost and hold time
            int boostTimeLeftMins = 0, holdTimeLeftMins = 0;

            // Work out boost in minutes
            Date boostEndDate = zone.getBoostEndTime();
            if (boostEndDate != null) {
                // An end time in the past counts as no boost at all.
                if (boostEndDate.getTime() > currentTime.getTime()) {

                    // Get minutes difference
                    boostTimeLeftMins = (int) TimeUnit.MILLISECONDS.toMinutes(boostEndDate.getTime() - currentTime.getTime());
                    if (boostTimeLeftMins == 0) {
                        boostTimeLeftMins = 1;
                    }
                }
            }

            // Work out hold in minutes
            Date holdEndDate = zone.getHoldEndTime();
            if (holdEndDate != null) {
                if (holdEndDate.getTime() > currentTime.getTime()) {

                    // Get minutes difference
                    holdTimeLeftMins = (int) TimeUnit.MILLISECONDS.toMinutes(holdEndDate.getTime() - currentTime.getTime());
                    // Same rounding as for boost: any hold with time left counts as at least one
                    // minute.
                    if (holdTimeLeftMins == 0) {
                        holdTimeLeftMins = 1;
                    }
                }
            }

            // Work out schedule in minutes
            activeSchedule = 0;
            Date scheduleEndDate = zone.getScheduleEndTime();
            if (zone.isScheduleActive()) {

                // Schedule has an end time
                if (scheduleEndDate != null) {

                    // Get minutes difference until the schedule ends
                    if (scheduleEndDate.getTime() > currentTime.getTime())
                        activeSchedule = (int) TimeUnit.MILLISECONDS.toMinutes(scheduleEndDate.getTime() - currentTime.getTime());

                } else {

                    // No end time
                    activeSchedule = 90 * 60;

                }

            }

            // Update wheel picker
            updateWheelPicker();

            // Calculate state
            if (zone.isBoostActive()) {
                currentState = BoostState.boosting;
            } else if (zone.isHoldActive()) {
                currentState = BoostState.initial;
            } else if (heatingStatus.getHolidayEndDate() != null) {
                currentState = BoostState.initial;
            } else if (!zone.isScheduleActive() || zone.getMode() == Mode.scheduleOff) {
                currentState = BoostState.initial;
            } else {
                currentState = BoostState.boosting;
            }

            // Check if everything is off
            if (boostTimeLeftMins == 0 && holdTimeLeftMins == 0 && (activeSchedule == 0 || zone.getMode() == Mode.scheduleOff || heatingStatus.getHolidayEndDate() != null)) {

                // Default state
                setBoostMode(false);

                // Last element (OFF)
                lastSelectedIndex = wheelPicker.getAdapter().getValueCount() - 1;
                wheelPicker.setSelectedIndex(lastSelectedIndex);

                // Clear timer
                info.setText("");
                subInfo.setText("");
                cancelTimer();

            } else {

                // Enter active state
                setBoostMode(true);

                // Calculate position
                if (!zone.isAdvanceOff()) {

                    // Value to set
                    double value = 0;

                    // Check if hold is active
                    if (holdTimeLeftMins > 0) {

                        // Round hold up to whole hours, as a negative value
                        value = -(float) Math.ceil((float) holdTimeLeftMins / 60);

                    } else if (boostTimeLeftMins > 0) {

                        // Get the value for boost
                        if (boostTimeLeftMins > 90) {
                            value = (float) Math.ceil((float) boostTimeLeftMins / 60);
                        } else if (boostTimeLeftMins > 75) {
                            value = 1.5;
                        } else {
                            if (boostTimeLeftMins > 60) {
                                value = 1.25;
                            } else if (boostTimeLeftMins > 45) {
                                value = 1;
                            } else if (boostTimeLeftMins > 30) {
                                value = 0.75;
                            } else if (boostTimeLeftMins > 15) {
                                value = 0.5;
                            } else {
                                value = 0.25;
                            }
                        }

                    } else {

                        // Check if schedule is active
                        if (activeSchedule > 0) {

                            // Round up minutes to boost
                            if (activeSchedule > 90) {
                                value = Utils.limit(1, 9, (float) Math.ceil((float) activeSchedule / 60));
                            } else if (activeSchedule > 75) {
                                value = 1.5;
                            } else {
                                if (activeSchedule > 60) {
                                    value = 1.25;
                                } else if (activeSchedule > 45) {
                                    value = 1;
                                } else if (activeSchedule > 30) {
                                    value = 0.75;
                                } else if (activeSchedule > 15) {
                                    value = 0.5;
                                } else {
                                    value = 0.25;
                                }
                            }

                        }

                    }

                    // Match value and set
                    for (int i = 0; i < wheelPickerValueArray.length; i++) {

                        // Break if a match is found
                        double currentValue = Double.parseDouble(wheelPickerValueArray[i]);
                        if (value == currentValue) {
                            // This index is into the full value array, while the adapter may hold
                            // a filtered list, so the matching adapter position is found by title.
                            for (int j = 0; j < wheelPicker.getAdapter().getValues().size(); j++) {
                                if (wheelPicker.getAdapter().getValues().get(j).getTitle().equals(wheelPickerTitleArray[i])) {
                                    lastSelectedIndex = j;
                                    wheelPicker.setSelectedIndex(j);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                } else {
                    // In the advance-off list the OFF entry is second to last, just before undo
                    // hold.
                    lastSelectedIndex = wheelPicker.getAdapter().getValueCount() - 2;
                    wheelPicker.setSelectedIndex(lastSelectedIndex);
                }

                // Set timerText and timer
                if (zone.isAdvanceOff()) {
                    cancelTimer();
                    info.setText(getString(R.string.advance_off));
                } else if (holdTimeLeftMins > 0) {
                    // Hold is checked before boost, so the countdown follows the hold end time
                    // when both have time left.
                    startTimer(zone.getHoldEndTime().getTime());
                } else if (boostTimeLeftMins > 0) {
                    startTimer(zone.getBoostEndTime().getTime());
                } else if (activeSchedule > 0 && scheduleEndDate != null) {
                    // A schedule with no end time leaves the info text as it was.
                    info.setText(scheduleTimeFormat.format(scheduleEndDate));
                }

                // Set text colors
                updateInfoTextColors();
                // Cleared first so a stale sub text does not remain when no branch below sets one.
                subInfo.setText("");

                // SUBINFO text
                SpannableString spannableSubTitle = null;

                // Set text for boost state
                if (zone.isAdvanceOff()) {

                    // Update boostView
                    boostView.setBoostMinutes(-activeSchedule);

                    // Format
                    String title = getString(R.string.advance_off_desc);
                    spannableSubTitle = new SpannableString(title);
                    // Bolds eight characters starting at the first occurrence of Timer in the
                    // description.
                    spannableSubTitle.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), title.indexOf("Timer"), title.indexOf("Timer") + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                } else if (holdTimeLeftMins > 0) {

                    // Update boostView
                    boostView.setBoostMinutes(-holdTimeLeftMins);

                    // Format
                    String title = getString(R.string.hold_running_desc);
                    spannableSubTitle = new SpannableString(title);
                    spannableSubTitle.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), title.indexOf("Hold"), title.indexOf("Hold") + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                } else if (boostTimeLeftMins > 0) {

                    // Update boostView
                    boostView.setBoostMinutes(boostTimeLeftMins);

                    // Format
                    String title = getString(R.string.boost_running_desc);
                    spannableSubTitle = new SpannableString(title);
                    spannableSubTitle.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), title.indexOf("Boost"), title.indexOf("Boost") + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                } else if (activeSchedule > 0) {

                    // Update boostView
                    boostView.setBoostMinutes(1);

                    // Format
                    String title;
                    if (zone.getScheduleEndTime() != null) {
                        title = getString(R.string.schedule_running_desc);
                    } else {
                        title = getString(R.string.schedule_running_indefinitely);
                    }
                    spannableSubTitle = new SpannableString(title);
                    // Bolds the word Timer in whichever schedule description was chosen.
                    spannableSubTitle.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), title.indexOf("Timer"), title.indexOf("Timer") + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Update info text
                subInfo.setText(spannableSubTitle);
            }
        }

        // Update the boost ring view
        updateBoostView();
    }

    /**
     * Switches the ring between boost and idle display with cross-fades; the isBoosting checks
     * make repeated calls with the same flag do nothing.
     */
    private void setBoostMode(boolean boost) {

        // Init fade duration
        if (fadeDuration == 0)
            fadeDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Check if boost mode is requested
        if (boost) {

            // Check if that it hasn't already started
            if (!boostView.isBoosting()) {

                // Start boost
                boostView.startBoost();
                // The ring starts fully transparent so it fades in, while the outer overlay fades
                // out at the same time.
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

            // Check if that it hasn't already stopped
            if (boostView.isBoosting()) {

                // Stop boost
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
                            public void onAnimationEnd(Animator animator) {
                                super.onAnimationEnd(animator);

                                // The boost is stopped only after the fade ends, so the ring stays
                                // drawn while it fades out.
                                boostView.stopBoost();

                            }
                        });

            }
        }
    }

    /**
     * Called after a request succeeds. The check mark appears at once through a zero-length
     * animator and its drawable, which must implement Animatable2, starts its own animation. The
     * overlay fades out after a one second delay.
     */
    private void indicateSuccess() {

        // Show the check mark
        ObjectAnimator checkMarkFadeIn = ObjectAnimator.ofFloat(checkMark, "alpha", 0f, 1f);
        checkMarkFadeIn.setDuration(0);
        checkMarkFadeIn.start();
        ((Animatable2) checkMark.getDrawable()).start();

        // Fade out
        boostViewInnerOverlay.animate()
                .alpha(0)
                .setDuration(fadeDuration)
                .setStartDelay(1000)
                .setListener(null);

        // Reset applying state
        isApplying = false;
        // isApplying is already false so updateUI is not skipped, and the timer pref is cleared so
        // the countdown restarts from the new end time.
        cancelTimer();
        updateUI();
    }

    /**
     * Same reset as on success but with no check mark; updateUI then restores the wheel from the
     * unchanged stored status.
     */
    private void indicateFailure() {

        // Reset applying state
        isApplying = false;

        // Fade out
        boostViewInnerOverlay.animate()
                .alpha(0)
                .setDuration(fadeDuration)
                .setStartDelay(1000)
                .setListener(null);
        cancelTimer();
        updateUI();
    }

    /**
     * Fills three start and end rows for the ring from today's schedule for this zone. Rows stay
     * at NO_TIME_SELECTED when no segment fills them, and a zone in scheduleOff mode or a missing
     * zone gets all rows cleared.
     */
    public void updateBoostView() {

        // Update the boost View
        int[][] minsIn = {
                {BoostView.NO_TIME_SELECTED, BoostView.NO_TIME_SELECTED}, // start, end mins
                {BoostView.NO_TIME_SELECTED, BoostView.NO_TIME_SELECTED},
                {BoostView.NO_TIME_SELECTED, BoostView.NO_TIME_SELECTED}
        };
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        HeatingStatus heatingStatus = status.getHeatingStatus();
        HeatingStatus.Zone zone = heatingStatus.getZones().get(zoneId);
        if (zone != null && zone.getMode() != Mode.scheduleOff) {

            // Get schedule from shared-preference
            Schedule schedule = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.SCHEDULE", Schedule.class);
            if (schedule != null) {

                // Get heating schedule
                HeatingSchedule heatingSchedule = schedule.getHeatingSchedule();
                if (heatingSchedule != null && heatingSchedule.getSchedules() != null) {

                    // Get schedule obj. for the correct zone
                    ScheduleData zoneSchedule = heatingSchedule.getSchedules().get(zoneId);
                    if (zoneSchedule != null) {

                        // Get current day index and day schedule
                        Calendar cal = Calendar.getInstance();
                        // The Calendar weekday is turned by Utils.getCurrentDayIndex into the key
                        // of the day map.
                        int currentDayIndex = Utils.getCurrentDayIndex(cal.get(Calendar.DAY_OF_WEEK));
                        HashMap<Integer, HashMap<Integer, String>> daySchedule = zoneSchedule.getSchedule().get(currentDayIndex);
                        if (daySchedule != null) {

                            // Go through each segment
                            for (int i = 0; i < daySchedule.size(); i++) {

                                // Get the segment
                                HashMap<Integer, String> segment = daySchedule.get(i);
                                // Key 0 holds the segment start time string and key 1 its end;
                                // incomplete segments leave their row empty.
                                if (segment != null && segment.get(0) != null && segment.get(1) != null) {

                                    // Utils.timeStringToSegmentBoost converts each time string
                                    // into the ring's minute value.
                                    minsIn[i][0] = Utils.timeStringToSegmentBoost(Objects.requireNonNull(segment.get(0)));
                                    minsIn[i][1] = Utils.timeStringToSegmentBoost(Objects.requireNonNull(segment.get(1)));

                                }
                            }

                            // Set data in boost view
                            boostView.setInfo(minsIn);

                        }
                    }
                }
            }

        } else {

            // Clear boost ranges
            boostView.setInfo(minsIn);

        }
    }

    /**
     * While currentState is still null, neither branch applies and the colour is left unchanged.
     */
    private void updateInfoTextColors() {

        // Update color
        if (currentState == BoostState.initial) {
            info.setTextColor(context.getColor(R.color.colorWhite));
        } else if (currentState == BoostState.boosting) {
            info.setTextColor(context.getColor(R.color.colorBoostOnStart));
        }
    }

    /**
     * Starts the info countdown to endTime, keeping the end time in prefs under timerEndTime. A
     * stored end time within five seconds of the new one is reused: with 1,000,000 stored and
     * 1,003,000 passed, the difference of 3000 keeps the timer running, while 1,600,000 cancels it
     * and starts over.
     */
    private void startTimer(long endTime) {

        // Check if the timer is already running, and that the end-time is different by more than 5 seconds
        if (prefs.contains("timerEndTime") && Math.abs(endTime - prefs.getLong("timerEndTime", 0)) > 5000) {
            cancelTimer();
        }

        // Check if the timer is already running
        if (timer == null) {

            // Save end time
            if (prefs.contains("timerEndTime")) {
                endTime = prefs.getLong("timerEndTime", 0);
            } else {
                prefs.edit().putLong("timerEndTime", endTime).apply();
            }

            // Get time from current instance
            Calendar rightNow = Calendar.getInstance();

            // Left in milliseconds
            timerLeftInMillis = endTime - rightNow.getTimeInMillis();

            // Check if timer has expired
            if (timerLeftInMillis > 0) {

                // Start counting down the remaining time
                timer = new CountDownTimer(timerLeftInMillis, 250) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                        // For example 125,400 ms left gives 125 seconds, so 2 minutes and 5
                        // seconds, shown as 02:05; minutes are not capped, so three hours show as
                        // 180:00.
                        int seconds = (int) (millisUntilFinished / 1000);
                        int minutes = seconds / 60;
                        seconds = seconds % 60;

                        // Ticks still run while the user drags or a request is pending, but the
                        // text is only replaced when neither is happening.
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
     * Stops the countdown and removes the stored end time, so the next startTimer call starts from
     * the end time it is given.
     */
    private void cancelTimer() {

        // Check if the timer is already running
        if (timer != null) {

            // Cancel timer
            timer.cancel();
            timer = null;

        }

        // Clear timer pref
        prefs.edit().remove("timerEndTime").apply();
    }

    /**
     * Rewrites a forwarded touch so its y value becomes the negated distance from the first
     * recorded y, which turns a downward drag into upward wheel movement. For example, a first y
     * of 200 and a current y of 260 give -60. The first y stays fixed after it is recorded, and a
     * first y of exactly 0 is recorded again on the next event. The event then goes to the wheel.
     */
    public void receiveEvent(MotionEvent event) {

        // Invert drag for positive scroll
        float currentY = event.getY();

        // Update diff
        if (initDragDiff == 0) {
            initDragDiff = currentY;
        }

        // Final diff
        float fluidDiff = currentY - initDragDiff;

        // Move event to corrected position
        event.setLocation(event.getX(), -fluidDiff);
        wheelPicker.dispatchTouchEvent(event);
    }

    /**
     * Sends the confirmed picker choice. With a running schedule and a mode other than
     * scheduleOff, OFF becomes an advance-off hold, undo entries cancel a boost or hold, and blank
     * titles do nothing. Otherwise only the sign of the value decides: positive boosts, zero
     * cancels, negative holds.
     */
    private void apply() {

        // Get the current index
        lastSelectedIndex = wheelPicker.getSelectedIndex();

        // Proceed if selected index is not -1
        if (lastSelectedIndex != -1) {

            // Get boost time title
            String currentTitle = wheelPicker.getAdapter().getValues().get(lastSelectedIndex).getTitle();

            // Log selected title
            Utils.log(context, Log.DEBUG, TAG, "1506/" + currentTitle);

            // Get current heating status
            Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
            HeatingStatus heatingStatus = status.getHeatingStatus();
            HeatingStatus.Zone zone = heatingStatus.getZones().get(zoneId);
            if (zone != null) {

                // Run an update with the updated data
                if (activeSchedule > 0 && zone.getMode() != Mode.scheduleOff) {

                    // OFF sends a hold with advance off; for example activeSchedule 150 gives 2.5
                    // hours, but with advanceOff set holdApply sends the flag instead of minutes.
                    if (currentTitle.equals(getString(R.string.btn_off).toUpperCase())) {

                        // Off is applied as a hold with advance off
                        holdApply((float) activeSchedule / 60, true);

                    } else if (currentTitle.equals(getString(R.string.btn_undo_boost)) || currentTitle.equals(getString(R.string.btn_undo_hold))) {

                        // Check if the boost is being initialised from 0
                        if (currentState == BoostState.initial) {

                            // Cancel the hold
                            holdCancel();

                        } else {

                            // Cancel whatever drives the schedule
                            if (zone.isBoostActive()) {
                                boostCancel();
                            } else {
                                holdCancel();
                            }

                        }

                    } else {

                        // Get the value to be applied
                        if (!currentTitle.equals("")) {

                            String valueToApply = wheelPickerValueArray[lastSelectedIndex];
                            double valueToApplyDouble = Double.parseDouble(valueToApply);

                            // Format text
                            if (valueToApplyDouble > 0) {

                                // This is a boost update
                                boostApply(valueToApplyDouble);

                            } else if (valueToApplyDouble == 0) {

                                // Cancel boost if active, otherwise cancel hold
                                if (zone.isBoostActive()) {
                                    boostCancel();
                                } else {
                                    holdCancel();
                                }

                            } else {

                                // This is a hold adjustment
                                holdApply(Math.abs(valueToApplyDouble), false);
                            }
                        }
                    }
                } else {

                    // Get the value to be applied
                    String valueToApply = wheelPickerValueArray[lastSelectedIndex];
                    double valueToApplyDouble = Double.parseDouble(valueToApply);

                    // Format text
                    if (valueToApplyDouble > 0) {

                        // This is a boost update
                        boostApply(valueToApplyDouble);

                    } else if (valueToApplyDouble == 0) {

                        // Cancel depending on which is active
                        if (zone.isBoostActive()) {
                            boostCancel();
                        } else if (zone.isHoldActive()) {
                            holdCancel();
                        }

                    } else {

                        // This is a hold update
                        holdApply(Math.abs(valueToApplyDouble), false);
                    }
                }
            }
        }
    }

    /**
     * Requests a boost of the given hours for this zone. The status and zone are read before the
     * call and updated in the callback, so the saved status is the snapshot taken here plus the
     * boost fields. Minutes are truncated, so 0.75 hours sends 45.
     */
    private void boostApply(double hours) {

        // Get current heating status
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        HeatingStatus heatingStatus = status.getHeatingStatus();
        HeatingStatus.Zone zone = heatingStatus.getZones().get(zoneId);

        // Make API call to apply
        HashMap<String, Integer> data = new HashMap<>();
        data.put("zoneId", zoneId);
        data.put("minutes", (int) (hours * 60));

        Utils.log(context, Log.DEBUG, TAG, "2018/c/" + DeviceType.heating.name());
        RetrofitService service = RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class);
        // Enqueued asynchronously; Retrofit on Android delivers the callback on the main thread,
        // where the views are touched.
        Call<JsonObject> call = service.setBoostOn(Utils.getToken(context), DeviceType.heating.name(), data);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2018/r/" + response.code());

                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        try {
                            // The Gson body is turned back into text and parsed with org.json to
                            // read the end time.
                            JSONObject result = new JSONObject(response.body().toString());

                            // A success code without an endTime field is handled as a failure and
                            // a fresh status is requested.
                            if (result.has("endTime")) {

                                // Parse the date format
                                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                                try {

                                    if (zone != null) {
                                        Date date = dateTimeFormat.parse(result.getString("endTime"));
                                        if (date != null) {

                                            // Update time with seconds
                                            Calendar c = Calendar.getInstance();
                                            c.setTime(date);
                                            // Seconds are replaced with the current second plus
                                            // one; parsed 10:30:00 at second 42 becomes 10:30:43,
                                            // and second 59 sets 60, which the lenient Calendar
                                            // rolls into the next minute.
                                            c.set(Calendar.SECOND, new DateTime().getSecondOfMinute() + 1);

                                            // A boost replaces any hold or advance off in the
                                            // stored zone.
                                            zone.setBoostActive(true);
                                            zone.setBoostEndTime(c.getTime());
                                            zone.setHoldActive(false);
                                            zone.setHoldEndTime(null);
                                            zone.setAdvanceOff(false);
                                            heatingStatus.getZones().put(zoneId, zone);

                                        }
                                    }
                                } catch (ParseException e) {
                                    Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                                }

                                // Refresh shared-pref
                                SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);

                                // Update UI
                                if (getContext() != null) {
                                    indicateSuccess();
                                }

                            } else {
                                if (getContext() != null) {
                                    indicateFailure();
                                }

                                // Get latest status
                                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);

                            }
                        } catch (JSONException e) {
                            if (getContext() != null) {
                                indicateFailure();
                            }
                            Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());

                            // Get latest status
                            ServiceUpdate.getServiceUpdate(context, DeviceType.heating);

                        }
                    } else {
                        if (getContext() != null) {
                            indicateFailure();
                        }

                        // Get latest status
                        ServiceUpdate.getServiceUpdate(context, DeviceType.heating);

                    }
                } else {

                    // A 401 only marks the token as expired, with no failure animation and no
                    // status refresh.
                    if (response.code() == 401) {

                        Utils.markTokenAsExpired(context);

                    } else {

                        // Update UI
                        if (getContext() != null) {
                            indicateFailure();
                        }

                        // A 500 shows the server error; other failure codes request a fresh status
                        // instead.
                        if (response.code() == 500) {

                            // Show error
                            Utils.showError(context, response);

                        } else {

                            // Get latest status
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

                // Get latest status
                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);

            }
        });
    }

    /**
     * Requests that the zone's boost is turned off. The body carries only the zone id, and any
     * success code clears both boost and hold fields locally without reading the body.
     */
    private void boostCancel() {

        // Get current heating status
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        HeatingStatus heatingStatus = status.getHeatingStatus();
        HeatingStatus.Zone zone = heatingStatus.getZones().get(zoneId);

        // Make API call to apply
        HashMap<String, Integer> data = new HashMap<>();
        data.put("zoneId", zoneId);

        Utils.log(context, Log.DEBUG, TAG, "2019/c/" + DeviceType.heating.name());
        RetrofitService service = RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class);
        Call<JsonObject> call = service.setBoostOff(Utils.getToken(context), DeviceType.heating.name(), data);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2019/r/" + response.code());
                if (response.isSuccessful()) {
                    // With a missing zone nothing is saved, yet success is still shown.
                    if (zone != null) {

                        // Update zone object
                        zone.setBoostActive(false);
                        zone.setBoostEndTime(null);
                        zone.setHoldActive(false);
                        zone.setHoldEndTime(null);
                        zone.setAdvanceOff(false);
                        heatingStatus.getZones().put(zoneId, zone);

                        // Refresh shared-pref
                        SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);

                    }

                    // Update UI
                    if (getContext() != null) {
                        indicateSuccess();
                    }

                } else {

                    if (response.code() == 401) {

                        Utils.markTokenAsExpired(context);

                    } else {

                        // Update UI
                        if (getContext() != null) {
                            indicateFailure();
                        }

                        if (response.code() == 500) {

                            // Show error
                            Utils.showError(context, response);

                        } else {

                            // Get latest status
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

                // Get latest status
                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);

            }
        });
    }

    /**
     * Requests a hold on the zone, sending either the advanceOff flag or the hold length in
     * minutes, never both; 2 hours sends "120". Values go as strings in this body, unlike the
     * integer bodies of the other requests.
     */
    private void holdApply(double hours, boolean advanceOff) {

        // Get current heating status
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        HeatingStatus heatingStatus = status.getHeatingStatus();
        HeatingStatus.Zone zone = heatingStatus.getZones().get(zoneId);

        // Convert hours to minutes
        int minutes = (int) (hours * 60);

        // Make API call to apply
        HashMap<String, String> data = new HashMap<>();
        data.put("zoneId", String.valueOf(zoneId));
        if (advanceOff) {
            data.put("advanceOff", String.valueOf(true));
        } else {
            data.put("minutes", String.valueOf(minutes));
        }

        Utils.log(context, Log.DEBUG, TAG, "2020/c/" + DeviceType.heating.name());
        RetrofitService service = RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class);
        Call<JsonObject> call = service.setHoldOn(Utils.getToken(context), DeviceType.heating.toString(), data);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2020/r/" + response.code());
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        try {
                            JSONObject result = new JSONObject(response.body().toString());

                            // As for boost, a success response must carry endTime to count as
                            // success.
                            if (result.has("endTime")) {

                                // Parse the date format
                                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                                try {

                                    if (zone != null) {
                                        Date date = dateTimeFormat.parse(result.getString("endTime"));
                                        if (date != null) {

                                            // Update time with seconds
                                            Calendar c = Calendar.getInstance();
                                            c.setTime(date);
                                            // Same seconds adjustment as the boost end time.
                                            c.set(Calendar.SECOND, new DateTime().getSecondOfMinute() + 1);

                                            // Update zone
                                            zone.setBoostActive(false);
                                            zone.setBoostEndTime(null);
                                            zone.setHoldActive(true);
                                            zone.setHoldEndTime(c.getTime());
                                            zone.setAdvanceOff(advanceOff);
                                            heatingStatus.getZones().put(zoneId, zone);

                                        }
                                    }
                                } catch (ParseException e) {
                                    Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                                }

                                // Refresh shared-pref
                                SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);

                                // Update UI
                                if (getContext() != null) {
                                    indicateSuccess();
                                }

                            } else {
                                if (getContext() != null) {
                                    indicateFailure();
                                }

                                // Get latest status
                                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);

                            }
                        } catch (JSONException e) {
                            if (getContext() != null) {
                                indicateFailure();
                            }
                            Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());

                            // Get latest status
                            ServiceUpdate.getServiceUpdate(context, DeviceType.heating);

                        }
                    } else {
                        if (getContext() != null) {
                            indicateFailure();
                        }

                        // Get latest status
                        ServiceUpdate.getServiceUpdate(context, DeviceType.heating);

                    }
                } else {

                    // Error handling matches boostApply: 401 marks the token, 500 shows the error,
                    // and other codes request a fresh status.
                    if (response.code() == 401) {

                        Utils.markTokenAsExpired(context);

                    } else {

                        // Update UI
                        if (getContext() != null) {
                            indicateFailure();
                        }

                        if (response.code() == 500) {

                            // Show error
                            Utils.showError(context, response);

                        } else {

                            // Get latest status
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

                // Get latest status
                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);

            }
        });
    }

    /**
     * Requests that the zone's hold is turned off; on success it clears boost, hold and advance
     * off locally, exactly as boostCancel does.
     */
    private void holdCancel() {

        // Get current heating status
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        HeatingStatus heatingStatus = status.getHeatingStatus();
        HeatingStatus.Zone zone = heatingStatus.getZones().get(zoneId);

        // Make API call to apply
        HashMap<String, Integer> data = new HashMap<>();
        data.put("zoneId", zoneId);

        Utils.log(context, Log.DEBUG, TAG, "2021/c/" + DeviceType.heating.name());
        RetrofitService service = RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class);
        Call<JsonObject> call = service.setHoldOff(Utils.getToken(context), DeviceType.heating.name(), data);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2021/r/" + response.code());
                if (response.isSuccessful()) {
                    // Any success code counts; the response body is not read.
                    if (zone != null) {

                        // Update zone object
                        zone.setBoostActive(false);
                        zone.setBoostEndTime(null);
                        zone.setHoldActive(false);
                        zone.setHoldEndTime(null);
                        zone.setAdvanceOff(false);
                        heatingStatus.getZones().put(zoneId, zone);

                        // Refresh shared-pref
                        SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);

                    }

                    // Update UI
                    if (getContext() != null) {
                        indicateSuccess();
                    }

                } else {

                    if (response.code() == 401) {

                        Utils.markTokenAsExpired(context);

                    } else {

                        // Update UI
                        if (getContext() != null) {
                            indicateFailure();
                        }

                        if (response.code() == 500) {

                            // Show error
                            Utils.showError(context, response);

                        } else {

                            // Get latest status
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

                // Get latest status
                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);

            }
        });
    }

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Logs the screen and rebuilds the control from the stored status each time the fragment
     * becomes visible.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Log screen name
        if (getActivity() != null) {
            ((App) getActivity().getApplication()).logScreen("dashboard_heating", TAG);
            Utils.log(context, Log.DEBUG, TAG, "3014");
        }

        // Update UI
        updateUI();
    }

    /**
     * The countdown and its stored end time are dropped; updateUI in onResume starts a new one.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Cancel the timer
        cancelTimer();
    }

    /**
     * Cancels the countdown again and logs the return to the dashboard screen name.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Cancel the timer
        cancelTimer();

        // Log screen name
        if (getActivity() != null) {
            ((App) getActivity().getApplication()).logScreen("dashboard", TAG);
            Utils.log(context, Log.DEBUG, TAG, "3012");
        }
    }

}
