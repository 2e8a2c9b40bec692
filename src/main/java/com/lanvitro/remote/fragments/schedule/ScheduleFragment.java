/*
 * Shows and edits a weekly on/off schedule for either the immersion device or one heating zone,
 * one pager page per weekday, and uploads the result. The schedule is read from cached preferences
 * into scheduleDataInit and scheduleDataNew, and edits arrive through the shared
 * ScheduleEditViewModel and the copy-days dialog. Each edit is applied to scheduleDataNew,
 * refreshes the day icons and switches the page fragments into edit mode. Apply sends
 * scheduleDataNew to the server, caches the returned schedule and resets the pages, and Cancel
 * reloads the cached schedule. After a successful upload the user may be offered to switch the
 * mode to schedule-on.
 */
package com.lanvitro.remote.fragments.schedule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;
import androidx.viewpager.widget.ViewPager;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.activities.heating.HeatingActivity;
import com.lanvitro.remote.activities.immersion.ImmersionActivity;
import com.lanvitro.remote.classes.BoostState;
import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.classes.Mode;
import com.lanvitro.remote.classes.Schedule;
import com.lanvitro.remote.classes.ScheduleData;
import com.lanvitro.remote.classes.ScheduleEdit;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.heating.HeatingSchedule;
import com.lanvitro.remote.classes.heating.HeatingStatus;
import com.lanvitro.remote.classes.immersion.ImmersionSchedule;
import com.lanvitro.remote.classes.immersion.ImmersionStatus;
import com.lanvitro.remote.retrofit.NetworkConnectionInterceptor;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.retrofit.ScheduleDeserializer;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.ScheduleEditViewModel;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.lanvitro.remote.utils.ZoomOutPageTransformer;
import com.lanvitro.remote.views.schedule.ScheduleIconView;
import com.google.gson.JsonObject;

import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScheduleFragment extends Fragment {

    /**
     * Tag passed with every log call from this fragment.
     */
    private static final String TAG = ScheduleFragment.class.getSimpleName();

    private Context context;
    /**
     * Restored in onCreate from the "deviceType" argument; it decides which cached schedule and
     * status branch is read and which activity type the context is cast to.
     */
    private DeviceType deviceType;
    private View view;
    private ViewPager viewPager;
    private ScreenSlidePagerAdapter fragmentPagerAdapter;
    /**
     * Page fragments cached by position by ScreenSlidePagerAdapter.getItem, so calling getItem(i)
     * from this class always reaches the same page instance that the pager shows.
     */
    private HashMap<Integer, Fragment> fragments;
    private AutoTransition autoTransition;
    private ScheduleEditViewModel model;
    /**
     * Created once on the first successful upload and reused, so the edit observer can cancel a
     * pending completion with removeCallbacks.
     */
    private Runnable updateScheduleCompleteRunnable;
    /**
     * Posts the delayed completion runnable on the thread that created the fragment, normally the
     * main thread.
     */
    private final Handler handler = new Handler();

    private ProgressBar progressBar;
    private ImageView checkMark;
    private ConstraintLayout transitionContainer;

    /**
     * Drag state for the copy dialog; -1 in every field means no drag is in progress, and
     * ACTION_UP resets all four to -1.
     */
    private int dragInitPos = -1;
    private int dragLastPos = -1;
    private int dragSetMode = -1;
    private int dragInitDirection = -1;

    /**
     * True while there are unsaved edits. It controls whether Cancel, Apply and the second copy
     * button are shown, and whether page resets are skipped.
     */
    public boolean touch = false;
    /**
     * True until updateBtnDaysIndicator has run once. While it is true, the day indicators and the
     * copy button stay hidden, and page-change events do not update the indicators.
     */
    private boolean isInitialState = true;
    /**
     * Index of today in the Monday-first order, recomputed from the calendar whenever the day
     * buttons are refreshed.
     */
    private int currentDay;
    /**
     * Heating zone whose schedule is shown; it is read from HeatingActivity only for heating and
     * stays 0 for immersion.
     */
    private int zoneId;

    /**
     * Schedule as last loaded from the cache; scheduleDataNew is assigned the same object
     * reference, so edits made through either field show in both.
     */
    private ScheduleData scheduleDataInit;
    private ScheduleData scheduleDataNew;

    private static final int NUM_DAYS = 7;
    /**
     * Per-day views indexed 0 = Monday to 6 = Sunday, the same order as the pager positions.
     */
    private final ConstraintLayout[] btnDays = new ConstraintLayout[NUM_DAYS];
    private final ScheduleIconView[] btnDaysIcons = new ScheduleIconView[NUM_DAYS];
    private final View[] btnDaysIndicators = new View[NUM_DAYS];
    private final TextView[] btnDaysText = new TextView[NUM_DAYS];

    private Button btnCopy;
    private Button btnCopy2;
    private Button btnCancel;
    private Button btnApply;

    /**
     * Views of the copy dialog, rebuilt each time initCopyDialog inflates a new dialog layout.
     */
    private ConstraintLayout[] constraintLayoutsArray;
    private ScheduleIconView[] scheduleIconsArray;
    private CheckBox[] checkBoxArray;

    /**
     * Passes the device type as its enum name so onCreate can rebuild it with DeviceType.valueOf
     * after the fragment is recreated.
     */
    public static ScheduleFragment newInstance(DeviceType deviceType) {
        Bundle args = new Bundle();
        args.putString("deviceType", deviceType.name());

        ScheduleFragment fragment = new ScheduleFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // valueOf throws if the stored string matches no constant, so the argument must come
            // from newInstance.
            deviceType = DeviceType.valueOf(getArguments().getString("deviceType"));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Every findViewById below depends on this inflated root, which is kept in view for later
        // lookups.
        view = inflater.inflate(R.layout.fragment_schedule, container, false);

        context = view.getContext();

        viewPager = view.findViewById(R.id.pager);

        btnCopy = view.findViewById(R.id.btn_copy);
        btnCopy2 = view.findViewById(R.id.btn_copy2);
        btnCancel = view.findViewById(R.id.btn_cancel);
        btnApply = view.findViewById(R.id.btn_apply);

        progressBar = view.findViewById(R.id.progress_bar);
        checkMark = view.findViewById(R.id.check_mark);
        transitionContainer = view.findViewById(R.id.transition_container);

        // The view model is scoped to the activity, so the page fragments that post edits and this
        // fragment share one instance; initScheduleViewModel needs model to be non-null.
        if (getActivity() != null) {
            model = new ViewModelProvider(getActivity()).get(ScheduleEditViewModel.class);
        }

        // zoneId has to be set before initSchedule, which picks the heating zone's schedule by
        // this id.
        if (deviceType == DeviceType.heating) {
            zoneId = ((HeatingActivity) context).zoneId;
        }

        // Order matters: the pager adapter has to exist before initScheduleCanvas and the later
        // loops call getItem, and the data has to be loaded before the pages are filled.
        setupDayNavigation();
        setupViewPager();
        initSchedule();
        initScheduleCanvas();
        initScheduleViewModel();
        setupCopyButtonListener();
        setupApplyButtonListener();
        setupCancelButtonListener();

        // Short 100 ms animation used whenever the button row changes visibility.
        autoTransition = new AutoTransition();
        autoTransition.setDuration(100);

        updateButtons();

        return view;
    }

    /**
     * Maps the seven day buttons and their icon, indicator and label views to indexes 0 to 6, then
     * makes each button jump the pager to its day.
     */
    private void setupDayNavigation() {
        btnDays[0] = view.findViewById(R.id.btn_monday);
        btnDays[1] = view.findViewById(R.id.btn_tuesday);
        btnDays[2] = view.findViewById(R.id.btn_wednesday);
        btnDays[3] = view.findViewById(R.id.btn_thursday);
        btnDays[4] = view.findViewById(R.id.btn_friday);
        btnDays[5] = view.findViewById(R.id.btn_saturday);
        btnDays[6] = view.findViewById(R.id.btn_sunday);

        btnDaysIcons[0] = view.findViewById(R.id.btn_monday_icon);
        btnDaysIcons[1] = view.findViewById(R.id.btn_tuesday_icon);
        btnDaysIcons[2] = view.findViewById(R.id.btn_wednesday_icon);
        btnDaysIcons[3] = view.findViewById(R.id.btn_thursday_icon);
        btnDaysIcons[4] = view.findViewById(R.id.btn_friday_icon);
        btnDaysIcons[5] = view.findViewById(R.id.btn_saturday_icon);
        btnDaysIcons[6] = view.findViewById(R.id.btn_sunday_icon);

        btnDaysIndicators[0] = view.findViewById(R.id.btn_monday_indicator);
        btnDaysIndicators[1] = view.findViewById(R.id.btn_tuesday_indicator);
        btnDaysIndicators[2] = view.findViewById(R.id.btn_wednesday_indicator);
        btnDaysIndicators[3] = view.findViewById(R.id.btn_thursday_indicator);
        btnDaysIndicators[4] = view.findViewById(R.id.btn_friday_indicator);
        btnDaysIndicators[5] = view.findViewById(R.id.btn_saturday_indicator);
        btnDaysIndicators[6] = view.findViewById(R.id.btn_sunday_indicator);

        btnDaysText[0] = view.findViewById(R.id.btn_monday_text);
        btnDaysText[1] = view.findViewById(R.id.btn_tuesday_text);
        btnDaysText[2] = view.findViewById(R.id.btn_wednesday_text);
        btnDaysText[3] = view.findViewById(R.id.btn_thursday_text);
        btnDaysText[4] = view.findViewById(R.id.btn_friday_text);
        btnDaysText[5] = view.findViewById(R.id.btn_saturday_text);
        btnDaysText[6] = view.findViewById(R.id.btn_sunday_text);

        for (int i = 0; i < btnDays.length; i++) {
            // A copy of the loop index is needed because the lambda can only capture effectively
            // final locals.
            int finalI = i;
            btnDays[i].setOnClickListener(view -> {
                viewPager.setCurrentItem(finalI);
                updateBtnDaysIndicator();
                Utils.log(context, Log.DEBUG, TAG, "1203");
            });
        }
    }

    /**
     * Draws each day's schedule into its small icon; it does nothing when the data or its schedule
     * is missing.
     */
    private void initBtnDaysIcons() {
        for (int i = 0; i < NUM_DAYS; i++) {
            if (btnDaysIcons[i] != null && scheduleDataNew != null && scheduleDataNew.getSchedule() != null) {
                int[] scheduleDayArray = scheduleDataNew.getScheduleDayArray(i);
                btnDaysIcons[i].setInfo(scheduleDayArray);
                btnDaysIcons[i].setFocused(true);
            }
        }
    }

    /**
     * Shows the indicator under the active page and dims the other icons to half alpha; labels
     * stay fully opaque for both today and the active page. The first call only hides the
     * indicators and the copy button and then clears isInitialState, so the indicators appear from
     * the second call on.
     */
    private void updateBtnDaysIndicator() {
        int activePos = viewPager.getCurrentItem();

        for (int i = 0; i < NUM_DAYS; i++) {
            if (!isInitialState) {
                btnDaysIndicators[i].setVisibility(i == activePos ? View.VISIBLE : View.INVISIBLE);
                btnDaysIcons[i].setAlpha(i == activePos ? 1.0f : 0.5f);
                btnCopy.setVisibility(View.VISIBLE);
            } else {
                btnDaysIndicators[i].setVisibility(View.INVISIBLE);
                btnCopy.setVisibility(View.INVISIBLE);
            }

            // Recomputed inside the loop, so the value is the same on every pass unless the day
            // changes while the loop runs.
            currentDay = Utils.getCurrentDayIndex(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
            btnDaysText[i].setAlpha(i == currentDay || i == activePos ? 1.0f : 0.5f);
        }

        if (isInitialState)
            isInitialState = false;
    }

    /**
     * Marks today at full alpha and the other days at half alpha on both icons and labels, without
     * regard to which page is active.
     */
    public void updateBtnDaysCurrentDay() {
        currentDay = Utils.getCurrentDayIndex(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));

        for (int i = 0; i < btnDays.length; i++) {
            btnDaysIcons[i].setAlpha(i == currentDay ? 1.0f : 0.5f);
            btnDaysText[i].setAlpha(i == currentDay ? 1.0f : 0.5f);
        }
    }

    /**
     * Builds the seven-page pager on the activity's fragment manager, keeps every page alive
     * through the offscreen limit, and opens on today's page.
     */
    private void setupViewPager() {
        fragments = new HashMap<>();
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentPagerAdapter = new ScreenSlidePagerAdapter(fragmentManager);
            viewPager.setAdapter(fragmentPagerAdapter);
            // A limit of NUM_DAYS keeps all seven page fragments alive, so the loops that call
            // getItem(i) reach pages that still hold their views.
            viewPager.setOffscreenPageLimit(NUM_DAYS);
            viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // An offset of 0 means the pager has settled exactly on a page, so this logs
                    // once per page reached instead of on every scroll frame.
                    if (positionOffset == 0) {
                        Utils.log(context, Log.DEBUG, TAG, "1205/" + Utils.getCurrentDayString(position));
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    // The first selection happens while the pager is being set up; it is skipped
                    // so the first updateBtnDaysIndicator call, made later, does the
                    // hide-and-clear pass.
                    if (!isInitialState) {
                        updateBtnDaysIndicator();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        Utils.log(context, Log.DEBUG, TAG, "1204");
                    }
                }
            });
            currentDay = Utils.getCurrentDayIndex(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
            viewPager.setCurrentItem(currentDay);

            // Reads the same adapter back from the pager; the field already refers to it.
            fragmentPagerAdapter = (ScreenSlidePagerAdapter) viewPager.getAdapter();
        }
    }

    /**
     * Posted to the next loop pass, so it sees the state after the current event. Unsaved edits
     * (touch) keep the user on their page; otherwise the pager returns to today and the indicators
     * go back to their initial hidden state.
     */
    public void resetActivePage() {
        new Handler().post(() -> {
            if (!touch) {
                viewPager.setCurrentItem(currentDay);
                isInitialState = true;
                updateBtnDaysIndicator();
            }
        });
    }

    /**
     * Loads the cached schedule for this device: the immersion schedule, or for heating the entry
     * for zoneId. An empty ScheduleData is used whenever nothing is cached for that branch. The
     * new copy starts as the same object, and the day icons are drawn from it.
     */
    private void initSchedule() {
        Schedule schedule = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.SCHEDULE", Schedule.class);
        if (schedule != null) {
            if (deviceType == DeviceType.immersion) {
                ImmersionSchedule immersionSchedule = schedule.getImmersionSchedule();
                if (immersionSchedule != null) {
                    scheduleDataInit = immersionSchedule.getSchedule();
                }
                else {
                    scheduleDataInit = new ScheduleData();
                }
            }
            else {
                HeatingSchedule heatingSchedule = schedule.getHeatingSchedule();
                if (heatingSchedule != null) {
                    scheduleDataInit = heatingSchedule.getSchedules().get(zoneId);
                }
                else {
                    scheduleDataInit = new ScheduleData();
                }
            }
        } else {
            scheduleDataInit = new ScheduleData();
        }

        scheduleDataNew = scheduleDataInit;

        initBtnDaysIcons();
    }

    private void initScheduleCanvas() {
        // The pages are only filled when there is schedule content; otherwise they keep whatever
        // they had at creation.
        if (scheduleDataInit != null && scheduleDataInit.getSchedule() != null) {
            for (int i = 0; i < NUM_DAYS; i++) {
                ScheduleCanvasFragment fragment = (ScheduleCanvasFragment) fragmentPagerAdapter.getItem(i);
                fragment.initSchedule(scheduleDataInit, i);
            }
        }
    }

    /**
     * Reloads the cached schedule like initSchedule, resets every page, and leaves edit mode if it
     * was active.
     */
    private void resetScheduleCanvas() {
        // As in initSchedule, an empty ScheduleData is used when no schedule has been saved yet.
        Schedule schedule = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.SCHEDULE", Schedule.class);
        if (deviceType == DeviceType.immersion) {
            ImmersionSchedule immersionSchedule = schedule != null ? schedule.getImmersionSchedule() : null;
            if (immersionSchedule != null) {
                scheduleDataInit = immersionSchedule.getSchedule();
            }
            else {
                scheduleDataInit = new ScheduleData();
            }
        }
        else {
            HeatingSchedule heatingSchedule = schedule != null ? schedule.getHeatingSchedule() : null;
            if (heatingSchedule != null) {
                scheduleDataInit = heatingSchedule.getSchedules().get(zoneId);
            }
            else {
                scheduleDataInit = new ScheduleData();
            }
        }

        scheduleDataNew = scheduleDataInit;

        for (int i = 0; i < NUM_DAYS; i++) {
            ScheduleCanvasFragment fragment = ((ScheduleCanvasFragment) fragmentPagerAdapter.getItem(i));
            fragment.resetSchedule();
        }

        // The button row is only rebuilt when edit mode is being left.
        if (touch) {
            touch = false;
            updateButtons();
        }
    }

    /**
     * Every edit posted by a page is applied here: edit replaces a day's timers, and delete
     * removes a segment from a day. The first edit while touch is false also enters edit mode on
     * all seven pages and shows the Cancel and Apply buttons; later edits only redraw the icons.
     */
    private void initScheduleViewModel() {
        model.getEditedSchedule().observe(getViewLifecycleOwner(), editedSchedule -> {
            if (editedSchedule.getType() == ScheduleEdit.Type.edit) {
                scheduleDataNew.setScheduleByDay(editedSchedule.getSelectedDay(), editedSchedule.getTimers());
            } else if (editedSchedule.getType() == ScheduleEdit.Type.delete) {
                scheduleDataNew.deleteRange(editedSchedule.getSelectedDay(), editedSchedule.getSegment());
            }

            initBtnDaysIcons();

            if (!touch) {
                // Cancels a pending completion runnable from an earlier upload, so it cannot
                // rebuild the buttons after edit mode has just started.
                handler.removeCallbacks(updateScheduleCompleteRunnable);

                btnApply.setEnabled(true);
                btnApply.setClickable(true);
                btnCancel.setEnabled(true);
                btnCancel.setClickable(true);
                touch = true;
                updateButtons();

                // Every page is switched into edit mode, not only the one that was edited, so all
                // days show the same state.
                for (int i = 0; i < NUM_DAYS; i++) {
                    ScheduleCanvasFragment fragment = (ScheduleCanvasFragment) fragmentPagerAdapter.getItem(i);
                    fragment.initScheduleCanvas();
                    fragment.scheduleCanvas.enterEditMode();
                }

                updateBtnDaysIndicator();
            }
        });
    }

    /**
     * Reloads the cached schedule after an upload and passes each page !touch, which is true once
     * updateScheduleComplete has cleared touch.
     */
    public void reInitSchedule() {
        Schedule schedule = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.SCHEDULE", Schedule.class);
        if (deviceType == DeviceType.immersion) {
            ImmersionSchedule immersionSchedule = schedule.getImmersionSchedule();
            if (immersionSchedule != null) {
                scheduleDataInit = immersionSchedule.getSchedule();
            }
            else {
                scheduleDataInit = new ScheduleData();
            }
        }
        else {
            HeatingSchedule heatingSchedule = schedule.getHeatingSchedule();
            if (heatingSchedule != null) {
                scheduleDataInit = heatingSchedule.getSchedules().get(zoneId);
            }
            else {
                scheduleDataInit = new ScheduleData();
            }
        }

        scheduleDataNew = scheduleDataInit;

        for (int i = 0; i < NUM_DAYS; i++) {
            ScheduleCanvasFragment fragment = (ScheduleCanvasFragment) fragmentPagerAdapter.getItem(i);
            fragment.reInitSchedule(scheduleDataInit, !touch);
        }

        initBtnDaysIcons();
    }

    /**
     * btnCopy only works after the initial state has passed, when it is visible; btnCopy2, shown
     * only in edit mode, opens the dialog unconditionally.
     */
    private void setupCopyButtonListener() {
        btnCopy.setOnClickListener(v -> {
            if (!isInitialState) {
                initCopyDialog();

                Utils.log(context, Log.DEBUG, TAG, "1206");
            }
        });

        btnCopy2.setOnClickListener(v -> {
            initCopyDialog();

            Utils.log(context, Log.DEBUG, TAG, "1207");
        });
    }

    /**
     * Opens a dialog for copying the active page's day onto other days. The source day is checked
     * and locked, the other days are toggled by dragging across their rows, and the positive
     * button copies the day and uploads at once through btnApply. The page buttons are hidden
     * while the dialog is open.
     */
    private void initCopyDialog() {
        btnCancel.setVisibility(View.GONE);
        btnApply.setVisibility(View.GONE);
        btnCopy2.setVisibility(View.GONE);

        btnCopy.setEnabled(false);
        btnCopy.setClickable(false);

        for (int i = 0; i < NUM_DAYS; i++) {
            ScheduleCanvasFragment fragment = (ScheduleCanvasFragment) fragmentPagerAdapter.getItem(i);
            fragment.hideDisplayText();
        }

        // Starts all false; the source day is set to true below, and the positive button only adds
        // checked days, never clears one.
        boolean[] mSelectedItems = new boolean[NUM_DAYS];
        int mCurrentDay = viewPager.getCurrentItem();
        Arrays.fill(mSelectedItems, false);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context, R.style.CopyScheduleDialog);
        final View v = getLayoutInflater().inflate(R.layout.dialog_copy_schedule, view.findViewById(R.id.constraint_layout), false);

        scheduleIconsArray = new ScheduleIconView[NUM_DAYS];
        scheduleIconsArray[0] = v.findViewById(R.id.btn_monday_icon);
        scheduleIconsArray[1] = v.findViewById(R.id.btn_tuesday_icon);
        scheduleIconsArray[2] = v.findViewById(R.id.btn_wednesday_icon);
        scheduleIconsArray[3] = v.findViewById(R.id.btn_thursday_icon);
        scheduleIconsArray[4] = v.findViewById(R.id.btn_friday_icon);
        scheduleIconsArray[5] = v.findViewById(R.id.btn_saturday_icon);
        scheduleIconsArray[6] = v.findViewById(R.id.btn_sunday_icon);

        checkBoxArray = new CheckBox[NUM_DAYS];
        checkBoxArray[0] = v.findViewById(R.id.check_monday);
        checkBoxArray[1] = v.findViewById(R.id.check_tuesday);
        checkBoxArray[2] = v.findViewById(R.id.check_wednesday);
        checkBoxArray[3] = v.findViewById(R.id.check_thursday);
        checkBoxArray[4] = v.findViewById(R.id.check_friday);
        checkBoxArray[5] = v.findViewById(R.id.check_saturday);
        checkBoxArray[6] = v.findViewById(R.id.check_sunday);

        // The source day is always part of the selection and its box is disabled, so the drag
        // handler and the Apply check both skip it.
        mSelectedItems[mCurrentDay] = true;
        checkBoxArray[mCurrentDay].setChecked(true);
        checkBoxArray[mCurrentDay].setEnabled(false);

        // Draws the preview icons once before any box changes; the drag handler calls it again
        // after each toggle.
        updateCopyDialog();

        constraintLayoutsArray = new ConstraintLayout[NUM_DAYS];
        constraintLayoutsArray[0] = v.findViewById(R.id.layout_monday);
        constraintLayoutsArray[1] = v.findViewById(R.id.layout_tuesday);
        constraintLayoutsArray[2] = v.findViewById(R.id.layout_wednesday);
        constraintLayoutsArray[3] = v.findViewById(R.id.layout_thursday);
        constraintLayoutsArray[4] = v.findViewById(R.id.layout_friday);
        constraintLayoutsArray[5] = v.findViewById(R.id.layout_saturday);
        constraintLayoutsArray[6] = v.findViewById(R.id.layout_sunday);

        // Check boxes are toggled by dragging across the day rows instead of clicking
        for (int i = 0; i < NUM_DAYS; i++) {
            // Clicks are disabled so a tap cannot toggle a box apart from the drag logic;
            // returning true from the row listener consumes the whole gesture.
            checkBoxArray[i].setClickable(false);

            constraintLayoutsArray[i].setOnTouchListener((view, motionEvent) -> {
                initCopyDialogDragListener(motionEvent);
                return true;
            });
        }

        TextView title = v.findViewById(R.id.title);
        String currentDay = Utils.getCurrentDayString(mCurrentDay);
        // Upper-cases only the first character of the day name, e.g. "monday" becomes "Monday"; a
        // null name is passed on unchanged.
        title.setText(getString(R.string.schedule_copy, currentDay != null ? currentDay.substring(0, 1).toUpperCase() + currentDay.substring(1) : currentDay));

        mBuilder.setView(v);

        mBuilder.setPositiveButton(R.string.btn_apply, (dialogInterface, which) -> {
            btnCopy.setEnabled(true);
            btnCopy.setClickable(true);

            for (int i = 0; i < NUM_DAYS; i++) {
                if (checkBoxArray[i].isChecked()) {
                    mSelectedItems[i] = true;
                }
            }

            // Copies the day on the active page to every selected day; the active page is still
            // the one that was the source day when the dialog opened.
            scheduleDataNew.copySchedule(viewPager.getCurrentItem(), mSelectedItems);
            initBtnDaysIcons();

            for (int i = 0; i < NUM_DAYS; i++) {
                ScheduleCanvasFragment fragment = ((ScheduleCanvasFragment) fragmentPagerAdapter.getItem(i));
                // Puts every page into edit mode, and gives each selected day the copied array so
                // its page redraws.
                fragment.scheduleCanvas.enterEditMode();

                if (mSelectedItems[i]) {
                    fragment.setCopiedSchedule(scheduleDataNew.getScheduleDayArray(i));
                }
            }

            if (!touch) {
                touch = true;
            }

            updateButtons();
            // Clicking Apply programmatically uploads the copied schedule at once, with the same
            // connectivity check and progress display as a manual tap.
            btnApply.performClick();
        });

        mBuilder.setNegativeButton(R.string.btn_cancel, (dialogInterface, i) -> {
            btnCopy.setEnabled(true);
            btnCopy.setClickable(true);

            // Restores the page buttons according to touch, since they were hidden when the dialog
            // opened.
            updateButtons();
        });

        // Not cancelable, so the dialog only closes through its two buttons, each of which
        // re-enables btnCopy.
        mBuilder.setCancelable(false);

        final AlertDialog dialog = mBuilder.create();
        dialog.show();

        // The window is only available once show() has run; the dialog is made as wide as the
        // fragment's root view and anchored to the top, with a background chosen by night mode.
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            ColorDrawable colorDrawable;
            int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    colorDrawable = new ColorDrawable(Color.parseColor("#1D1D1D"));
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                default:
                    colorDrawable = new ColorDrawable(context.getColor(R.color.colorBoostOffStart));
                    break;
            }
            InsetDrawable insetDrawable = new InsetDrawable(colorDrawable, 0);

            layoutParams.copyFrom(window.getAttributes());
            window.setBackgroundDrawable(insetDrawable);
            layoutParams.width = view.getRootView().getWidth();
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.TOP;
            layoutParams.windowAnimations = R.style.Custom_DialogAnimation;

            window.setAttributes(layoutParams);
        }

        // Buttons exist only after show(); Apply starts disabled because at first only the source
        // day is checked.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);

        // Apply is only enabled once at least one day other than the source day is selected
        for (int i = 0; i < NUM_DAYS; i++) {
            // Listeners are attached after the source day was checked programmatically, so that
            // check never ran them. Each change rescans all boxes: Apply is enabled when any day
            // other than mCurrentDay is checked, e.g. source 2 with box 4 checked enables it, and
            // unchecking 4 again disables it.
            checkBoxArray[i].setOnCheckedChangeListener((compoundButton, isChecked) -> {
                boolean enablePositiveButton = false;
                for (int j = 0; j < NUM_DAYS; j++) {
                    if (checkBoxArray[j].isChecked() && j != mCurrentDay) {
                        enablePositiveButton = true;
                    }
                }

                positiveButton.setEnabled(enablePositiveButton);
            });
        }

        // Records the screen view and a log entry through the hosting activity type for this
        // device.
        if (deviceType == DeviceType.immersion) {
            ImmersionActivity immersionActivity = (ImmersionActivity) context;
            if (immersionActivity != null) {
                ((App) immersionActivity.getApplication()).logScreen(deviceType.name() + "_schedule_copy", TAG);

                Utils.log(context, Log.DEBUG, TAG, "3040");
            }
        }
        else {
            HeatingActivity heatingActivity = (HeatingActivity) context;
            if (heatingActivity != null) {
                ((App) heatingActivity.getApplication()).logScreen(deviceType.name() + "_schedule_copy", TAG);

                Utils.log(context, Log.DEBUG, TAG, "3026");
            }
        }
    }

    /**
     * Previews the copy result: each checked day shows the active page's schedule, and each
     * unchecked day shows its own.
     */
    private void updateCopyDialog() {
        for (int i = 0; i < NUM_DAYS; i++) {
            if (scheduleIconsArray[i] != null && scheduleDataNew != null && scheduleDataNew.getSchedule() != null) {
                int[] scheduleDayArray = checkBoxArray[i].isChecked() ? scheduleDataNew.getScheduleDayArray(viewPager.getCurrentItem()) : scheduleDataNew.getScheduleDayArray(i);
                scheduleIconsArray[i].setInfo(scheduleDayArray);
                scheduleIconsArray[i].setFocused(true);
            }
        }
    }

    // dragSetMode: 1 = checking days, 0 = unchecking days; dragInitDirection: 1 = rightwards, 0 = leftwards
    private void initCopyDialogDragListener(MotionEvent motionEvent) {
        float x = motionEvent.getRawX();

        // Moves are handled like the initial press, so each event sets the row currently under the
        // finger.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < constraintLayoutsArray.length; i++) {
                if (x > constraintLayoutsArray[i].getLeft() && x < constraintLayoutsArray[i].getRight()) {
                    if (checkBoxArray[i].isEnabled()) {
                        // Set only once per gesture: an unchecked start row gives mode 1 (check),
                        // a checked one gives mode 0 (uncheck).
                        if (dragSetMode == -1) {
                            dragInitPos = i;
                            dragSetMode = checkBoxArray[i].isChecked() ? 0 : 1;
                            checkBoxArray[dragInitPos].setPressed(true);
                        }

                        // The direction stays unset while the finger is still on the start row;
                        // lastPos is primed to -1 when going rightwards and 7 when going
                        // leftwards, so the first comparison on a new row treats it as moving
                        // forward.
                        if (dragInitDirection == -1) {
                            if (i > dragInitPos) {
                                dragLastPos = -1;
                                dragInitDirection = 1;
                            } else if (i < dragInitPos) {
                                dragLastPos = 7;
                                dragInitDirection = 0;
                            }
                        }
                    }

                    // Check-mode example, starting on unchecked row 2: row 2 is checked. Moving to
                    // 3 sets direction 1, checks 3 and sets lastPos to 3; moving to 4 checks 4.
                    // Moving back to 3 finds 3 < lastPos 4, so row 4 (i + 1) is unchecked and
                    // lastPos becomes 3. Back at 2, row 3 is unchecked and the direction is
                    // cleared again.
                    if (dragSetMode == 1) {
                        if (dragInitDirection == 1) {
                            if (i < dragInitPos || i < dragLastPos) {
                                if (checkBoxArray[i + 1].isEnabled()) {
                                    // dragSetMode is 1 here, so this always unchecks the row the
                                    // finger just left.
                                    checkBoxArray[i + 1].setChecked(dragSetMode != 1);
                                    updateCopyDialog();
                                }

                                dragLastPos = i;

                                if (i == dragInitPos) {
                                    dragInitDirection = -1;
                                }
                            } else {
                                if (checkBoxArray[i].isEnabled()) {
                                    checkBoxArray[i].setChecked(dragSetMode == 1);
                                    updateCopyDialog();
                                }
                            }

                            // Only a move further right advances lastPos; a step back already set
                            // lastPos in the branch above.
                            if (i >= dragLastPos) {
                                dragLastPos = i;
                            }

                            // Once the finger has left the start row, its pressed highlight is
                            // cleared.
                            if (dragLastPos != dragInitPos) {
                                checkBoxArray[dragInitPos].setPressed(false);
                            }
                        } else if (dragInitDirection == 0) {
                            if (i > dragInitPos || i > dragLastPos) {
                                if (checkBoxArray[i - 1].isEnabled()) {
                                    checkBoxArray[i - 1].setChecked(dragSetMode != 1);
                                    updateCopyDialog();
                                }

                                dragLastPos = i;

                                if (i == dragInitPos) {
                                    dragInitDirection = -1;
                                }
                            } else {
                                if (checkBoxArray[i].isEnabled()) {
                                    checkBoxArray[i].setChecked(dragSetMode == 1);
                                    updateCopyDialog();
                                }
                            }

                            if (i <= dragLastPos) {
                                dragLastPos = i;
                            }

                            if (dragLastPos != dragInitPos) {
                                checkBoxArray[dragInitPos].setPressed(false);
                            }
                        } else {
                            if (checkBoxArray[i].isEnabled()) {
                                checkBoxArray[i].setChecked(dragSetMode == 1);
                                updateCopyDialog();
                            }
                        }
                    } else if (dragSetMode == 0) {
                        if (checkBoxArray[i].isEnabled()) {
                            checkBoxArray[i].setChecked(false);
                            updateCopyDialog();
                        }
                        dragLastPos = i;

                        if (i != dragInitPos) {
                            checkBoxArray[dragInitPos].setPressed(false);
                        }
                    }
                }
            }
        }

        // On release the start row's highlight is cleared, one of two log entries is written
        // depending on whether the finger ended over the start row, and all drag state goes back
        // to -1 for the next gesture.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (dragInitPos != -1) {
                checkBoxArray[dragInitPos].setPressed(false);

                if (x > constraintLayoutsArray[dragInitPos].getLeft() && x < constraintLayoutsArray[dragInitPos].getRight()) {
                    Utils.log(context, Log.DEBUG, TAG, "1208");
                } else {
                    Utils.log(context, Log.DEBUG, TAG, "1209");
                }
            }

            dragInitPos = -1;
            dragLastPos = -1;
            dragSetMode = -1;
            dragInitDirection = -1;
        }
    }

    private void setupCancelButtonListener() {
        btnCancel.setOnClickListener(view -> {
            reset();

            Utils.log(context, Log.DEBUG, TAG, "1213");
        });
    }

    /**
     * The page reset is posted, so it runs after resetScheduleCanvas below has already cleared
     * touch; the pager therefore returns to today even when Cancel is pressed during editing.
     */
    public void reset() {
        new Handler().post(() -> {
            if (!touch) {
                viewPager.setCurrentItem(currentDay);
            }
        });

        resetScheduleCanvas();
        initBtnDaysIcons();
    }

    /**
     * Without a connection only an alert is shown and edit mode stays as it is. With one, both
     * buttons are locked and the row turns into a progress spinner while updateSchedule runs.
     */
    private void setupApplyButtonListener() {
        btnApply.setOnClickListener(view -> {
            NetworkConnectionInterceptor networkConnectionInterceptor = new NetworkConnectionInterceptor(context);
            if (networkConnectionInterceptor.isConnected()) {
                btnApply.setEnabled(false);
                btnApply.setClickable(false);
                btnCancel.setEnabled(false);
                btnCancel.setClickable(false);
                // The Cancel text is emptied instead of hiding the button; updateButtons restores
                // the text when the row is rebuilt.
                btnCancel.setText("");

                TransitionManager.beginDelayedTransition(transitionContainer, autoTransition);
                btnApply.setVisibility(View.GONE);
                btnCopy2.setVisibility(View.GONE);
                checkMark.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                updateSchedule();
            }
            else {
                Utils.showAlert(context, "Error", getString(R.string.alert_no_network_2), getString(R.string.btn_ok), null, null, null, true);
            }

            Utils.log(context, Log.DEBUG, TAG, "1212");
        });
    }

    /**
     * Shows Cancel, Apply and the second copy button only while touch is true, with the visibility
     * change animated.
     */
    private void updateButtons() {
        TransitionManager.beginDelayedTransition(transitionContainer, autoTransition);

        if (touch) {
            btnCancel.setText(getString(R.string.btn_cancel));
            btnCancel.setVisibility(View.VISIBLE);
            btnApply.setVisibility(View.VISIBLE);
            btnCopy2.setVisibility(View.VISIBLE);
        } else {
            btnCancel.setVisibility(View.GONE);
            btnApply.setVisibility(View.GONE);
            btnCopy2.setVisibility(View.GONE);
        }
    }

    /**
     * Tints the action texts, the spinner and the check mark to match the screen background. Night
     * mode uses one color regardless of boost; in day mode the color follows the boost state, and
     * any state other than the three listed leaves the tints unchanged.
     */
    public void updateButtonsColors(BoostState boostState) {
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                btnApply.setTextColor(context.getColor(R.color.colorBackground));
                btnCancel.setTextColor(context.getColor(R.color.colorBackground));
                btnCopy2.setTextColor(context.getColor(R.color.colorBackground));

                // From Android Q the BlendModeColorFilter API is used; older versions take the
                // PorterDuff overload with the same SRC_IN effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    progressBar.getIndeterminateDrawable().setColorFilter(new BlendModeColorFilter(context.getColor(R.color.colorBackground), BlendMode.SRC_IN));
                } else {
                    progressBar.getIndeterminateDrawable().setColorFilter(context.getColor(R.color.colorBackground), PorterDuff.Mode.SRC_IN);
                }

                checkMark.setColorFilter(context.getColor(R.color.colorBackground));
                break;
            case Configuration.UI_MODE_NIGHT_NO:
            default:
                if (boostState == BoostState.initial) {
                    btnApply.setTextColor(context.getColor(R.color.colorBoostOffEnd));
                    btnCancel.setTextColor(context.getColor(R.color.colorBoostOffEnd));
                    btnCopy2.setTextColor(context.getColor(R.color.colorBoostOffEnd));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        progressBar.getIndeterminateDrawable().setColorFilter(new BlendModeColorFilter(context.getColor(R.color.colorBoostOffEnd), BlendMode.SRC_IN));
                    } else {
                        progressBar.getIndeterminateDrawable().setColorFilter(context.getColor(R.color.colorBoostOffEnd), PorterDuff.Mode.SRC_IN);
                    }

                    checkMark.setColorFilter(context.getColor(R.color.colorBoostOffEnd));
                } else if (boostState == BoostState.boosting) {
                    btnApply.setTextColor(context.getColor(R.color.colorBoostOnEnd));
                    btnCancel.setTextColor(context.getColor(R.color.colorBoostOnEnd));
                    btnCopy2.setTextColor(context.getColor(R.color.colorBoostOnEnd));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        progressBar.getIndeterminateDrawable().setColorFilter(new BlendModeColorFilter(context.getColor(R.color.colorBoostOnEnd), BlendMode.SRC_IN));
                    } else {
                        progressBar.getIndeterminateDrawable().setColorFilter(context.getColor(R.color.colorBoostOnEnd), PorterDuff.Mode.SRC_IN);
                    }

                    checkMark.setColorFilter(context.getColor(R.color.colorBoostOnEnd));
                } else if (boostState == BoostState.disabled) {
                    btnApply.setTextColor(context.getColor(R.color.colorAlwaysOnEnd));
                    btnCancel.setTextColor(context.getColor(R.color.colorAlwaysOnEnd));
                    btnCopy2.setTextColor(context.getColor(R.color.colorAlwaysOnEnd));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        progressBar.getIndeterminateDrawable().setColorFilter(new BlendModeColorFilter(context.getColor(R.color.colorAlwaysOnEnd), BlendMode.SRC_IN));
                    } else {
                        progressBar.getIndeterminateDrawable().setColorFilter(context.getColor(R.color.colorAlwaysOnEnd), PorterDuff.Mode.SRC_IN);
                    }

                    checkMark.setColorFilter(context.getColor(R.color.colorAlwaysOnEnd));
                }
                break;
        }
    }

    /**
     * Supplies the seven day pages; only the visible page is resumed, because of
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        ScreenSlidePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Creates a page at most once per position, so the pager and this fragment's loops
            // share one instance for each day.
            Fragment fragment = fragments.get(position);

            if (fragment == null) {
                fragment = new ScheduleCanvasFragment();
                fragments.put(position, fragment);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_DAYS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.day_monday);
                case 1:
                    return getString(R.string.day_tuesday);
                case 2:
                    return getString(R.string.day_wednesday);
                case 3:
                    return getString(R.string.day_thursday);
                case 4:
                    return getString(R.string.day_friday);
                case 5:
                    return getString(R.string.day_saturday);
                case 6:
                    return getString(R.string.day_sunday);
                default:
                    // Positions outside 0 to 6 fall back to the base title; with getCount fixed at
                    // seven they do not occur from the pager.
                    return super.getPageTitle(position);
            }
        }
    }

    /**
     * Sends scheduleDataNew as a JSON array for this device, plus zoneId for heating, and handles
     * the reply asynchronously. Every failure path except the 401 branch unlocks the buttons and
     * hides the spinner, so the user can retry.
     */
    private void updateSchedule() {
        Utils.log(context, Log.DEBUG, TAG, "2017/c/" + deviceType.name());

        HashMap<String, String> fields = new HashMap<>();
        fields.put("schedule", scheduleDataNew.toJSONArray());
        if (deviceType == DeviceType.heating) {
            fields.put("zoneId", String.valueOf(zoneId));
        }

        // The Retrofit instance is built with the schedule deserializer so that the body is parsed
        // into a Schedule.
        RetrofitService service = RetrofitInstance.getRetrofitInstance(context, Schedule.class, new ScheduleDeserializer()).create(RetrofitService.class);
        Call<Schedule> call = service.updateSchedule(Utils.getToken(context), deviceType.name(), fields);
        call.enqueue(new Callback<Schedule>() {
            @Override
            public void onResponse(@NonNull Call<Schedule> call, @NonNull Response<Schedule> response) {
                Utils.log(context, Log.DEBUG, TAG, "2017/r/" + response.code());

                if (response.isSuccessful()) {
                    Schedule schedule = response.body();

                    if (schedule != null) {
                        // The server's reply replaces the cached schedule, so reInitSchedule below
                        // reloads exactly what was confirmed.
                        SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.SCHEDULE", schedule);

                        // Each page is reset to the server's array for its day; when the reply has
                        // no schedule for this device or zone, the pages are left as they are.
                        for (int i = 0; i < NUM_DAYS; i++) {
                            ScheduleData scheduleData = null;

                            if (deviceType == DeviceType.immersion) {
                                if (schedule.getImmersionSchedule() != null && schedule.getImmersionSchedule().getSchedule() != null) {
                                    scheduleData = schedule.getImmersionSchedule().getSchedule();
                                }
                            } else {
                                if (schedule.getHeatingSchedule() != null && schedule.getHeatingSchedule().getSchedules() != null) {
                                    scheduleData = schedule.getHeatingSchedule().getSchedules().get(zoneId);
                                }
                            }

                            if (scheduleData != null) {
                                ScheduleCanvasFragment fragment = ((ScheduleCanvasFragment) fragmentPagerAdapter.getItem(i));
                                fragment.resetNewSchedule(scheduleData.getScheduleDayArray(i));
                            }
                        }

                        // updateScheduleComplete clears touch before reInitSchedule runs, so the
                        // pages receive true for their second argument.
                        updateScheduleComplete();
                        reInitSchedule();

                        if (context != null) {
                            ((BaseActivity) context).runGetStatusService(2000);
                            if (deviceType == DeviceType.immersion) {
                                ((ImmersionActivity) context).initScheduleIcon();
                            } else {
                                ((HeatingActivity) context).initScheduleIcon();
                                checkAdvanceOff();
                            }
                        }

                        // Runs after the status refresh was requested but reads the status
                        // currently cached.
                        checkMode();
                    }
                    else {
                        btnApply.setEnabled(true);
                        btnApply.setClickable(true);
                        btnCancel.setEnabled(true);
                        btnCancel.setClickable(true);
                        progressBar.setVisibility(View.GONE);
                        updateButtons();

                        ServiceUpdate.getServiceUpdate(context, deviceType);
                    }
                } else if (response.code() == 401) {
                    // Only marks the token as expired; the buttons stay locked and the spinner
                    // stays in this branch.
                    Utils.markTokenAsExpired(context);
                } else {
                    btnApply.setEnabled(true);
                    btnApply.setClickable(true);
                    btnCancel.setEnabled(true);
                    btnCancel.setClickable(true);
                    progressBar.setVisibility(View.GONE);
                    updateButtons();

                    // A 500 shows the error from the response; other codes request a service
                    // update.
                    if (response.code() == 500) {
                        Utils.showError(context, response);
                    } else {
                        ServiceUpdate.getServiceUpdate(context, deviceType);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<Schedule> call, @NonNull Throwable t) {
                btnApply.setEnabled(true);
                btnApply.setClickable(true);
                btnCancel.setEnabled(true);
                btnCancel.setClickable(true);
                progressBar.setVisibility(View.GONE);
                updateButtons();

                try {
                    Utils.log(context, Log.ERROR, TAG, "2017/e/" + t.getMessage());

                    // A timeout may still have reached the server, so instead of an alert a
                    // service update is requested.
                    if (t instanceof SocketTimeoutException) {
                        ServiceUpdate.getServiceUpdate(context, deviceType);
                    } else {
                        Utils.showAlert(context, "Error", t.getMessage(), context.getString(R.string.btn_ok), null, null, null, true);
                    }
                } catch (WindowManager.BadTokenException e) {
                    Utils.log(context, Log.ERROR, TAG, "1701/" + t.getMessage());
                }
            }
        });
    }

    /**
     * Shows the check mark, leaves edit mode and labels each page as applied; after 1200 ms the
     * runnable brings back the buttons, hides the check mark and redraws the pages.
     */
    private void updateScheduleComplete() {
        progressBar.setVisibility(View.GONE);
        checkMark.setVisibility(View.VISIBLE);
        touch = false;

        for (int i = 0; i < NUM_DAYS; i++) {
            ((ScheduleCanvasFragment) fragmentPagerAdapter.getItem(i)).displayDay.setText(context.getString(R.string.schedule_applied));
        }

        if (updateScheduleCompleteRunnable == null) {
            updateScheduleCompleteRunnable = () -> {
                btnApply.setEnabled(true);
                btnApply.setClickable(true);
                btnCancel.setEnabled(true);
                btnCancel.setClickable(true);
                checkMark.setVisibility(View.GONE);
                updateButtons();

                for (int i = 0; i < NUM_DAYS; i++) {
                    ScheduleCanvasFragment fragment = (ScheduleCanvasFragment) fragmentPagerAdapter.getItem(i);
                    fragment.initScheduleCanvas();
                }
            };
        }

        handler.postDelayed(updateScheduleCompleteRunnable, 1200);
    }

    /**
     * Reads the cached status and, when this device or zone is set to schedule-off or always-on,
     * offers to switch it to schedule-on; the positive button calls turnScheduleOn. Any other mode
     * shows nothing.
     */
    public void checkMode() {
        DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> turnScheduleOn();

        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);

        if (deviceType == DeviceType.immersion) {
            ImmersionStatus immersionStatus = status.getImmersionStatus();
            if (immersionStatus.getMode() == Mode.scheduleOff) {
                Utils.showAlert(context, context.getString(R.string.schedule_switch_to_schedule_on_title), context.getString(R.string.schedule_switch_to_schedule_on_desc), context.getString(R.string.schedule_switch_to_schedule_on_positive), onClickListener, context.getString(R.string.schedule_switch_to_schedule_on_negative), null, false);
            } else if (immersionStatus.getMode() == Mode.alwaysOn) {
                Utils.showAlert(context, context.getString(R.string.schedule_switch_to_schedule_on_title), context.getString(R.string.schedule_switch_to_schedule_on_desc_2), context.getString(R.string.schedule_switch_to_schedule_on_positive), onClickListener, context.getString(R.string.schedule_switch_to_schedule_on_negative_2), null, false);
            }
        } else {
            // For heating, the zone for zoneId is looked up and a zone absent from the map shows
            // no prompt.
            HeatingStatus.Zone zone = status.getHeatingStatus().getZones().get(zoneId);
            if (zone != null) {
                if (zone.getMode() == Mode.scheduleOff) {
                    Utils.showAlert(context, context.getString(R.string.schedule_switch_to_schedule_on_title), context.getString(R.string.schedule_switch_to_schedule_on_desc), context.getString(R.string.schedule_switch_to_schedule_on_positive), onClickListener, context.getString(R.string.schedule_switch_to_schedule_on_negative), null, false);
                } else if (zone.getMode() == Mode.alwaysOn) {
                    Utils.showAlert(context, context.getString(R.string.schedule_switch_to_schedule_on_title), context.getString(R.string.schedule_switch_to_schedule_on_desc_2), context.getString(R.string.schedule_switch_to_schedule_on_positive), onClickListener, context.getString(R.string.schedule_switch_to_schedule_on_negative_2), null, false);
                }
            }
        }
    }

    /**
     * When the zone has advance-off set and its schedule is active, asks the server to release the
     * hold; on success the cached zone clears its hold and advance-off fields and the status is
     * saved again.
     */
    private void checkAdvanceOff() {
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        HeatingStatus.Zone zone = status.getHeatingStatus().getZones().get(zoneId);
        if (zone != null && zone.isAdvanceOff() && zone.isScheduleActive()) {
            HashMap<String, Integer> fields = new HashMap<>();
            fields.put("zoneId", zoneId);

            Utils.log(context, Log.DEBUG, TAG, "2021/c/" + DeviceType.heating.name());

            RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class).setHoldOff(Utils.getToken(context), DeviceType.heating.toString(), fields).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                    Utils.log(context, Log.DEBUG, TAG, "2021/r/" + response.code());

                    if (response.isSuccessful()) {
                        zone.setHoldActive(false);
                        zone.setHoldEndTime(null);
                        zone.setAdvanceOff(false);
                        // The same zone object is put back and the whole status is saved, so other
                        // screens reading the cache see the cleared hold.
                        status.getHeatingStatus().getZones().put(zoneId, zone);
                        SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);

                        // The callback can arrive after the fragment has detached; getContext() is
                        // null then and the activity calls are skipped.
                        if (getContext() != null) {
                            ((BaseActivity) context).runGetStatusService(2000);
                            ((HeatingActivity) context).updateBoostFragment();
                        }
                    } else if (response.code() == 401) {
                        Utils.markTokenAsExpired(context);
                    } else if (response.code() == 500) {
                        Utils.showError(context, response);
                    } else {
                        ServiceUpdate.getServiceUpdate(context, deviceType);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                    Utils.log(context, Log.ERROR, TAG, "2021/e/" + t.getMessage());
                    ServiceUpdate.getServiceUpdate(context, deviceType);
                }
            });
        }
    }

    /**
     * Asks the server to set this device, or this zone for heating, to schedule-on; on success the
     * cached status is updated and the activity's mode label is refreshed.
     */
    private void turnScheduleOn() {
        Utils.log(context, Log.DEBUG, TAG, "2024/c/" + deviceType.name());

        HashMap<String, String> fields = new HashMap<>();
        fields.put("mode", "Schedule On");
        if (deviceType == DeviceType.heating) {
            fields.put("zoneId", String.valueOf(zoneId));
        }

        RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class).updateMode(Utils.getToken(context), deviceType.name(), fields).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2024/r/" + response.code());

                if (response.isSuccessful()) {
                    Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
                    if (deviceType == DeviceType.immersion) {
                        // Leaving always-on restores the normal background first; the mode is then
                        // saved as schedule-on.
                        if (status.getImmersionStatus().getMode() == Mode.alwaysOn) {
                            ((ImmersionActivity) context).setBackgroundColor(BoostState.initial);
                        }

                        status.getImmersionStatus().setMode(Mode.scheduleOn);
                        SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);
                        ((ImmersionActivity) context).updateScheduleIconModeLabel();
                    } else {
                        HeatingStatus.Zone zone = status.getHeatingStatus().getZones().get(zoneId);
                        if (zone != null) {
                            zone.setMode(Mode.scheduleOn);
                        }

                        // The zone is put back under zoneId even when the lookup found none.
                        status.getHeatingStatus().getZones().put(zoneId, zone);
                        SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);
                        ((HeatingActivity) context).updateScheduleIconModeLabel();
                    }
                } else if (response.code() == 401) {
                    Utils.markTokenAsExpired(context);
                } else if (response.code() == 500) {
                    Utils.showError(context, response);
                } else {
                    ServiceUpdate.getServiceUpdate(context, deviceType);
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                Utils.log(context, Log.ERROR, TAG, "2024/e/" + t.getMessage());
                ServiceUpdate.getServiceUpdate(context, deviceType);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Order matters: the indicator pass sets icon alphas by active page, then
        // updateBtnDaysCurrentDay overrides them so only today's icon and label are at full alpha.
        updateBtnDaysIndicator();
        updateBtnDaysCurrentDay();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // A configuration change such as a night mode switch reaches this fragment without
        // recreating it, so only today's highlight is refreshed here.
        super.onConfigurationChanged(newConfig);

        updateBtnDaysCurrentDay();
    }
}
