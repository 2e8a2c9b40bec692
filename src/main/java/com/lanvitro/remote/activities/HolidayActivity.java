package com.lanvitro.remote.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.lanvitro.remote.R;
import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.heating.HeatingStatus;
import com.lanvitro.remote.classes.immersion.ImmersionStatus;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen for setting or cancelling holiday mode. The picker's index always maps to days from
 * today: index i means i + 1 days, and the last index always opens the custom date dialog.
 */
public class HolidayActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

    private static final String TAG = "HolidayActivity";
    private App app; // application-class
    private Context context; // context activity

    private Calendar calendar;
    private final SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
    private final SimpleDateFormat dateFormat2 = new SimpleDateFormat("EEE, MMM d", Locale.UK);

    private String currentDateString, selectedDateString, customDateString;

    private int numOfDays = 1;
    private NumberPicker numberPicker;
    private String[] numberPickerArray;

    private Button btnTurnOff, btnApply, btnCalendarPick; // buttons on the form
    private boolean touch = false; // was form touched?
    private boolean isHolidayInitiallyOn = false; // was holiday set for one of devices initially?

    /**
     * Order matters. The apply button must exist before the indicator renames it. The calendar
     * strings must be set before the indicator reads them. The picker must be built before the
     * indicator selects a value in it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set the content view from layout
        setContentView(R.layout.activity_holiday);
        app = (App) getApplication(); // get global custom application
        context = this; // get this context for passing

        // setup action bar (to display navigation icon and exit the screen)
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> confirmExit()); // handle exit

        setupApplyButtonListener(); // listener for the apply button
        initCalendar(); // initialise the calendar button
        initNumberPicker(); // initialise the number picker
        initHolidayOnIndicator(); // initialise the indicator if holiday is already set or not
    }

    /**
     * Sets today's string and a default selection of tomorrow, both in the "dd/MM/yyyy" form of
     * holiday_format_date. setHolidayOn later parses the selection with dateFormat1.
     */
    private void initCalendar() {
        calendar = Calendar.getInstance(TimeZone.getDefault()); // get device default timezone
        // get current date string with needed format, e.g "16/10/2020"
        currentDateString = getString(R.string.holiday_format_date, calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
        // The default selection is one day ahead, matching picker index 0, which means 1 day.
        calendar.add(Calendar.DATE, 1); // indicate the next day
        // get the next date string (to be set initially after opening this activity, if holiday
        // mode set off), e.g "17/10/2020"
        selectedDateString = getString(R.string.holiday_format_date, calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));

        btnCalendarPick = findViewById(R.id.btn_calendar_pick); // get calendar button by id
        btnCalendarPick.setOnClickListener(v -> showDatePicker()); // go to custom date screen
    }

    /**
     * Opens the date picker at the stored holiday end date, or at tomorrow if none is stored. The
     * selectable range always runs from tomorrow to 365 days from today.
     */
    private void showDatePicker() {
        updateButtons(false); // disable buttons
        // get the single object form Shared Pref to work with
        Status status = SharedPreferenceHelper.getPref(context,
                "com.lanvitro.remote.STATUS", Status.class);

        // retrieve the holiday end date for all possible devices
        ImmersionStatus immersionModel = status.getImmersionStatus(); // get the immersionModel status
        HeatingStatus heatingModel = status.getHeatingStatus(); // get the heating and water status
        String holidayOnEndDate = null; // holidayOnEndDate to set in date picker (if it is not set, use tomorrow)

        if (immersionModel != null && immersionModel.getHolidayEndDate() != null)
            holidayOnEndDate = immersionModel.getHolidayEndDate(); // get the immersionModel's holiday end date, if possible
        // This check runs second, so when both devices hold an end date, the heating date is the
        // one shown.
        if (heatingModel != null && heatingModel.getHolidayEndDate() != null)
            holidayOnEndDate = heatingModel.getHolidayEndDate(); // get the heating's holiday end date, if possible

        DatePickerDialog dialog = null; // initialise the dialog
        if (holidayOnEndDate == null) { // if no holiday end date is set
            // need to change it to tomorrow and set

            calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.add(Calendar.DATE, 1); // set tomorrow's date

            // create the date picker object starting on tomorrow
            dialog = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        } else { // if there is a holidayOnEndDate
            // it needed to be parsed and then set properly for the picker
            Date date = null; // create a date object
            try {
                // parse the holiday end date string from text to date
                date = new SimpleDateFormat("yyyy-MM-dd", Locale.UK)
                        .parse(holidayOnEndDate);
            } catch (ParseException e) { // in case of failure
                Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage()); // write exception to log
            }

            // If the stored date fails to parse, the dialog stays null and nothing opens. The
            // buttons stay disabled from the call above.
            if (date != null) { // if there is no error while parsing, continue
                calendar = Calendar.getInstance(TimeZone.getDefault());
                calendar.setTime(date); // set the actual holiday end date

                // create the date picker object
                dialog = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            }
        }

        if (dialog != null) { // final check for not null values
            // The calendar is rebuilt because the branches above left it at the start date, not at
            // today.
            calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.add(Calendar.DATE, 1); // set tomorrow as the minimum date
            // set the allowed range of dates
            dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
            // Tomorrow plus 364 days: the latest selectable date is 365 days from today.
            calendar.add(Calendar.DATE, 364);
            dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
            // Cancelling must re-enable the buttons, because they were disabled on entry.
            dialog.setOnCancelListener(dialog1 -> updateButtons(true)); // listen for cancelling
            dialog.show(); // show dialog
            app.logScreen("holiday_date_picker", TAG); // log the screen view
            Utils.log(this, Log.DEBUG, TAG, "3032");
        }
    }

    /**
     * Maps the chosen date to a picker index. For a date 10 days ahead, numOfDays is 10 and the
     * index is 9. Beyond 45 days, the picker grows to 47 items so that index 45 can hold the
     * chosen date and index 46 stays "Select custom date".
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) { // after selecting some date
        selectedDateString = getString(R.string.holiday_format_date, dayOfMonth, month + 1, year); // get the selected date
        touch = true; // as the screen was touched, set true
        numOfDays = Utils.getDaysBetween(currentDateString, selectedDateString); // get the difference between the dates
        // if the difference is between today and 45 days, just select the matching option
        if (numOfDays <= 45) numberPicker.setValue(numOfDays - 1);
        else { // if the selected date is later than 45 days from today
            // The displayed values are cleared before the maximum grows. NumberPicker rejects a
            // displayed array shorter than its range, and a stale array would also be replaced
            // below.
            numberPicker.setDisplayedValues(null); // remove adjustable values
            // check if the array is still old (and may be not updated after adding items)
            if (numberPickerArray.length == 46) { // then it needed to be updated
                // initialise the array with 47 items
                initNumberPickerArray(47);
                // set the new maximum for the picker
                numberPicker.setMaxValue(numberPickerArray.length - 1);
            }
            try {
                // get just selected date object
                Date selectedDate = dateFormat1.parse(selectedDateString);
                // The year is added only past 365 days, where "MMM d" alone would be ambiguous.
                if (selectedDate != null) {
                    // format nicely the selected date and store in the array
                    numberPickerArray[45] = getResources().getQuantityString(R.plurals.holiday_duration,
                            numOfDays, numOfDays) + "  (Return on " + dateFormat2.format(selectedDate) +
                            (numOfDays > 365 ? ", " + year : "") + ")";
                }
            } catch (ParseException e) { // otherwise parsing exception
                Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage()); // write exception to the log
            }
            numberPicker.setDisplayedValues(numberPickerArray);
            // Index 45 is the slot holding the custom date once the array has 47 items.
            customDateString = selectedDateString; // remember the date held by the custom slot
            numberPicker.setValue(45); // set the custom date option
        }
        updateButtons(true); // enable the buttons
    }

    /**
     * The first build has 46 items: indices 0 to 44 give 1 to 45 days, and index 45 is "Select
     * custom date".
     */
    private void initNumberPicker() {
        initNumberPickerArray(46); // assign the array and initialise with 46 items
        // assign from the layout the number picker component
        numberPicker = findViewById(R.id.number_picker);
        // set the possible range of the values
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(numberPickerArray.length - 1);
        // assign the array with values for the picker
        numberPicker.setDisplayedValues(numberPickerArray);
        // Wrapping is off so that scrolling past 45 days cannot jump back to 1 day, or back again
        // from the custom item.
        numberPicker.setWrapSelectorWheel(false); // do not allow to repeat values

        // when the value is changed, check if it is the last menu item (custom dialog),
        // if so launch dialog, otherwise recalculate date/number of days to/from today
        numberPicker.setOnValueChangedListener((numberPicker, oldValue, newValue) -> {
            // The custom item holds no date of its own. Landing on it opens the dialog instead of
            // changing numOfDays.
            if (newValue == numberPickerArray.length - 1) showDatePicker(); // show the date picker
            else if (newValue == numberPickerArray.length - 2 && numberPickerArray.length == 47) {
                // this is the custom date option holding its own value, so restore that date
                selectedDateString = customDateString;
                numOfDays = Utils.getDaysBetween(currentDateString, customDateString);
                touch = true; // as the screen was touched, set true
            } else { // otherwise set to the new selected value
                // Index 0 means 1 day, so index 4 gives numOfDays 5 and an end date five days
                // after today.
                numOfDays = newValue + 1; // calculate the number of days to/from today
                calendar = Calendar.getInstance(TimeZone.getDefault());
                calendar.add(Calendar.DATE, numOfDays); // add the difference to today and store the date

                // generate the string for the selected date
                selectedDateString = getString(R.string.holiday_format_date, calendar.get(Calendar.DATE),
                        calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
                touch = true; // as the screen was touched, set true
            }
        });

        // set on click listener to handle the touch on the last menu option
        numberPicker.setOnClickListener(view -> {
            // The value-changed listener does not fire when the custom item is already selected,
            // so a tap must reopen the dialog.
            if (numberPicker.getValue() == numberPickerArray.length - 1)
                showDatePicker(); // show the dialog for date picker
        });
    }

    /**
     * Rebuilds every label from today, so dates roll over if the screen stays open past midnight.
     * It also resets the shared calendar field. The last slot is always "Select custom date".
     */
    private void initNumberPickerArray(int arraySize) {
        calendar = Calendar.getInstance(TimeZone.getDefault());
        // initialise the array with value
        numberPickerArray = new String[arraySize];

        // loop incrementing only the actual days, but last option which will be always "custom"
        for (int i = 0; i < numberPickerArray.length - 1; i++) { // use the days number as an index
            // The day is added before formatting, so index 0 shows tomorrow as the return date.
            calendar.add(Calendar.DATE, 1); // increment the day
            // generate the picker option, e.g "5 days  (Return on Thu, Sep 3)" and store into dedicated array index
            numberPickerArray[i] = getResources().getQuantityString(R.plurals.holiday_duration, i + 1, i + 1) +
                    "  (Return on " + dateFormat2.format(calendar.getTime()) + ")";
        } // do the same for every option, adding next day to the calendar (today original)
        numberPickerArray[numberPickerArray.length - 1] = "Select custom date"; // set the last option "custom"
    }

    /**
     * Shows the "holiday on" panel when either device has a stored end date, and preselects that
     * date in the picker. Afterwards, selectedDateString holds the stored "yyyy-MM-dd" form, not
     * "dd/MM/yyyy".
     */
    private void initHolidayOnIndicator() {
        // get the single object form Shared Pref to work with
        Status status = SharedPreferenceHelper.getPref(context,
                "com.lanvitro.remote.STATUS", Status.class);

        // get the immersionModel and heating & water status objects
        ImmersionStatus immersionModel = status.getImmersionStatus();
        HeatingStatus heatingModel = status.getHeatingStatus();
        // array will contain which device is enabled with holiday mode (format: immersionModel/heating)
        boolean[] isHolidaySet = {false, false};

        if (immersionModel != null && immersionModel.getHolidayEndDate() != null) { // if immersionModel is not null
            selectedDateString = immersionModel.getHolidayEndDate(); // get the holiday end date for immersionModel
            isHolidaySet[0] = true; // enabled for the above case
        }

        if (heatingModel != null && heatingModel.getHolidayEndDate() != null) { // if heating is not null
            // The heating date wins when both devices have one, as it does in showDatePicker.
            selectedDateString = heatingModel.getHolidayEndDate(); // get the holiday end date for heating
            isHolidaySet[1] = true; // enabled for the above case
        }

        // check if the selected date is set
        if (!selectedDateString.equals("")) {
            // it needed to be parsed and then set properly for the picker
            // create a date object
            Date holidayEndDate = null;
            try {
                // parse the holiday end date string from text
                holidayEndDate = new SimpleDateFormat("yyyy-MM-dd", Locale.UK)
                        .parse(selectedDateString);
            } catch (ParseException e) { // in case of failure
                Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage()); // write exception to log
            }

            // When parsing fails, the screen stays in its "holiday off" layout and
            // isHolidayInitiallyOn stays false.
            if (holidayEndDate != null) { // if there is no error while parsing, continue

                // find layout elements and assign to them for future usage
                ConstraintLayout holidayOnIndicator = findViewById(R.id.holiday_on_indicator);
                TextView holidayOnIndicatorDescription = findViewById(R.id.holiday_on_indicator_desc);
                TextView holidayQuestion = findViewById(R.id.holiday_question);

                // change the visibility and show the panel with the Holiday On indicator
                holidayOnIndicator.setVisibility(View.VISIBLE);
                holidayQuestion.setText(getString(R.string.holiday_on_question));
                btnApply.setText(getString(R.string.btn_update));
                setupTurnOffButtonListener(); // setup listener for the button to turn the holiday off

                // The holiday is shown as starting at midnight. The time text follows the device's
                // 12-hour or 24-hour setting.
                String holidayOnTime = DateFormat.is24HourFormat(this) ? "00:00" : "12 AM";
                String dateFormat = "MMMM d"; // default format for the date

                // calculate the difference between the current date and the
                // date previously selected by the user
                int days = Utils.getDaysBetween(currentDateString, dateFormat1.format(holidayEndDate));
                numOfDays = days;

                if (numOfDays <= 45) { // if the difference is between today and 45 days, just select the matching option
                    // Matches onDateSet: a stored date 7 days ahead selects index 6.
                    numberPicker.setValue(days - 1);
                } else { // if the selected date is later than 45 days from today
                    // initialise the array with 47 items
                    initNumberPickerArray(47);
                    // set the new maximum for the picker
                    numberPicker.setMaxValue(numberPickerArray.length - 1);
                    // generate new string in the array for the selected date
                    numberPickerArray[45] = getResources().getQuantityString(R.plurals.holiday_duration,
                            numOfDays, numOfDays) + "  (Return on " + dateFormat2.format(holidayEndDate) +
                            (numOfDays > 365 ? ", " + new SimpleDateFormat("yyyy", Locale.UK)
                                    .format(holidayEndDate) : "") + ")";

                    numberPicker.setDisplayedValues(numberPickerArray); // update the content values of picker
                    customDateString = dateFormat1.format(holidayEndDate); // remember the date held by the custom slot
                    numberPicker.setValue(45); // set the custom date option
                }

                // build the rest of the sentence with the end date and time
                String holidayDate = getString(R.string.holiday_on_desc_more_detailed,
                        "\n" + new SimpleDateFormat(dateFormat, Locale.UK).format(holidayEndDate) +
                                (numOfDays > 365 ? ", " + new SimpleDateFormat("yyyy", Locale.UK)
                                        .format(holidayEndDate) : "") + ", " + holidayOnTime);

                // check what devices are enabled with holiday mode
                if (isHolidaySet[0] && isHolidaySet[1]) { // if both
                    // The description string is expected to end so that the device names follow
                    // directly after it.
                    holidayOnIndicatorDescription.setText(holidayDate +
                            getString(R.string.device_immersion) + //separate with comma
                            ", " + getString(R.string.device_heating));
                } else if (isHolidaySet[0]) { // if only immersionModel
                    holidayOnIndicatorDescription.setText(holidayDate +
                            getString(R.string.device_immersion));
                } else { // if only heating & water
                    holidayOnIndicatorDescription.setText(holidayDate +
                            getString(R.string.device_heating));
                }

                // make the date part of the description bold
                Spannable spannable = new SpannableString(holidayOnIndicatorDescription.getText());
                // The bold span runs from the newline before the date to the first "for" in the
                // text. Both must be present in holiday_on_desc_more_detailed, otherwise indexOf
                // returns -1 and setSpan throws.
                spannable.setSpan(new StyleSpan(Typeface.BOLD),
                        spannable.toString().indexOf("\n"),
                        spannable.toString().indexOf("for"),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holidayOnIndicatorDescription.setText(spannable);

                // This makes apply reuse the devices that already have a holiday, instead of
                // asking again.
                isHolidayInitiallyOn = true;
            }
        }
    }

    /**
     * The turn-off button is only wired once a holiday is shown. Until then btnTurnOff stays null,
     * which updateButtons allows for.
     */
    private void setupTurnOffButtonListener() {
        btnTurnOff = findViewById(R.id.btn_turn_off); // get turn off button by id
        btnTurnOff.setOnClickListener(v -> { // set listener for the button
            AlertDialog.Builder builder = new AlertDialog.Builder(HolidayActivity.this);
            builder.setTitle("Turn off set holiday mode?");
            builder.setMessage(getString(R.string.holiday_cancel));
            builder.setPositiveButton(R.string.btn_turn_off, (dialog, which) -> {
                // The buttons stay disabled until the request ends. Success finishes the screen,
                // and failure re-enables them.
                updateButtons(false); // disable buttons
                setHolidayOff(); // set off after confirmed by user
            });
            builder.setNegativeButton(R.string.btn_cancel, null);
            builder.show();
        });
    }

    /**
     * Apply sends straight away when a holiday is already on, or when only one device exists.
     * Otherwise the user must choose devices in a dialog.
     */
    private void setupApplyButtonListener() {
        // get apply button by id
        btnApply = findViewById(R.id.btn_apply);
        // set listener for the button
        btnApply.setOnClickListener(v -> {
            // if pressed on button, but does not select custom date
            if (numberPicker.getValue() != numberPickerArray.length - 1) {
                // get the single object form Shared Pref to work with
                Status status = SharedPreferenceHelper.getPref(context,
                        "com.lanvitro.remote.STATUS", Status.class);

                // get the status of both devices
                ImmersionStatus immersionModel = status.getImmersionStatus();
                HeatingStatus heatingModel = status.getHeatingStatus();

                // check what device is available and depends on it, which case will be activated
                if (isHolidayInitiallyOn || (immersionModel == null || heatingModel == null)) {
                    // init the array of devices types
                    ArrayList<DeviceType> devicesTypes = new ArrayList<>();
                    // With no holiday on and only one device present, that device is the only
                    // choice.
                    if (!isHolidayInitiallyOn) {
                        if (immersionModel != null)
                            devicesTypes.add(DeviceType.immersion);
                        else if (heatingModel != null)
                            devicesTypes.add(DeviceType.heating);
                    } else {
                        // With a holiday already on, the update goes to exactly the devices that
                        // hold an end date.
                        if (immersionModel != null && immersionModel.getHolidayEndDate() != null)
                            devicesTypes.add(DeviceType.immersion);
                        if (heatingModel != null && heatingModel.getHolidayEndDate() != null)
                            devicesTypes.add(DeviceType.heating);
                    }
                    setHolidayOn(devicesTypes); // set the holiday mode
                } else showConfirmDevicesDialog(); // show the dialog to choose the appliances
            } else {
                // show toast message saying that they selected the last menu option
                Toast.makeText(context, "Select a date to proceed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Lets the user tick immersion, heating or both. The apply button is only enabled while at
     * least one tick is visible.
     */
    private void showConfirmDevicesDialog() {
        // build the Alert Dialog with custom theme to show nicely the devices
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(HolidayActivity.this, R.style.Custom_AlertDialog)
        );
        // get the dialog's custom view
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_holiday_devices, null);
        builder.setView(dialogView); // set the custom view from layout
        // layout elements
        CardView cardViewImmersion = dialogView.findViewById(R.id.device_immersion);
        ImageView imgViewImmersion = dialogView.findViewById(R.id.device_immersion_border_selected);
        CardView cardViewHeating = dialogView.findViewById(R.id.device_heating);
        ImageView imgViewHeating = dialogView.findViewById(R.id.device_heating_border_selected);
        // hide the selection ticks initially, their visibility shows which device is selected
        imgViewImmersion.setVisibility(View.GONE);
        imgViewHeating.setVisibility(View.GONE);

        // positive button after choosing options
        builder.setPositiveButton(R.string.btn_apply, (dialog, which) -> {
            // Buttons are disabled first so that a second tap cannot send a second request.
            updateButtons(false); // disable buttons to prevent 2 times calling
            ArrayList<DeviceType> devicesTypes = new ArrayList<>();
            // Tick visibility is the only record of what was selected.
            if (imgViewImmersion.getVisibility() == View.VISIBLE)
                devicesTypes.add(DeviceType.immersion);
            if (imgViewHeating.getVisibility() == View.VISIBLE)
                devicesTypes.add(DeviceType.heating);
            setHolidayOn(devicesTypes);
        });

        builder.setNegativeButton(R.string.btn_cancel, null); // ignore negative button

        final AlertDialog alertOnOff = builder.create(); // create the dialog

        // toggle on/off the ticks on the view of devices
        cardViewImmersion.setOnClickListener(v -> {
            // invert if the tick is visible, make invisible
            if (imgViewImmersion.getVisibility() == View.VISIBLE) {
                imgViewImmersion.setVisibility(View.GONE);
            } else imgViewImmersion.setVisibility(View.VISIBLE);
            // block or not the buttons to avoid empty choosing
            alertOnOff.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(imgViewImmersion.getVisibility()
                    != View.GONE || imgViewHeating.getVisibility() != View.GONE);
        });

        // toggle on/off the ticks on the view of devices
        cardViewHeating.setOnClickListener(v -> {
            // invert if the tick is visible, make invisible
            if (imgViewHeating.getVisibility() == View.VISIBLE) {
                imgViewHeating.setVisibility(View.GONE);
            } else imgViewHeating.setVisibility(View.VISIBLE);
            // block or not the buttons to avoid empty choosing
            alertOnOff.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(imgViewImmersion.getVisibility()
                    != View.GONE || imgViewHeating.getVisibility() != View.GONE);
        });

        alertOnOff.show(); // show the dialog
        // getButton only returns the button after show(), so the initial disable has to come here.
        // With nothing ticked, apply cannot be pressed.
        alertOnOff.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    // switch for sending a new instruction to set on holiday date mode
    private void setHolidayOn(ArrayList<DeviceType> devicesTypes) {
        // get the single object form Shared Pref to work with
        Status status = SharedPreferenceHelper.getPref(this,
                "com.lanvitro.remote.STATUS", Status.class);

        // check if it the screen was reopen and end date still remains in text view
        ImmersionStatus immersionModel = status.getImmersionStatus();
        HeatingStatus heatingModel = status.getHeatingStatus();
        // The screen closes without a request when nothing was touched and the selection still
        // equals a stored end date. Both values are then in "yyyy-MM-dd" form, because
        // initHolidayOnIndicator copied it.
        if (!touch && ((immersionModel != null && immersionModel.getHolidayEndDate() != null &&
                immersionModel.getHolidayEndDate().equals(selectedDateString)) ||
                (heatingModel != null && heatingModel.getHolidayEndDate() != null &&
                        heatingModel.getHolidayEndDate().equals(selectedDateString)))) {
            finish(); // return to the previous screen
        } else { // otherwise, do the regular updates
            try { // parse the date
                // Converts the "dd/MM/yyyy" selection to the request form. For example,
                // "17/10/2020" becomes "2020-10-17".
                String endDateString = new SimpleDateFormat("yyyy-MM-dd", Locale.UK)
                        .format(Objects.requireNonNull(dateFormat1 // parse the date
                                .parse(selectedDateString)));

                // iterate through the selected devices and prepare the array for request
                String[] requestDevices = new String[devicesTypes.size()];
                for (int i = 0; i < requestDevices.length; i++) {
                    // e.g. ["heating"], ["immersion"] or ["heating", "immersion"]
                    requestDevices[i] = "\"" + devicesTypes.get(i).name() + "\"";
                }

                HashMap<String, String> requestBody = new HashMap<>();
                // select the set off date, e.g. "2020-08-13"
                requestBody.put("date", endDateString);
                // Arrays.toString joins the names as a single string, e.g. ["immersion",
                // "heating"].
                requestBody.put("devices", Arrays.toString(requestDevices));

                // write log about new attempt to update holiday mode
                Utils.log(context, Log.DEBUG, TAG, "1116/" + numOfDays);
                Utils.log(context, Log.DEBUG, TAG, "2022/c");
                // call device Api endpoint with the authorisation token
                // to set holiday mode date with selected devices
                Call<JsonObject> call = RetrofitInstance.getRetrofitInstance(this).create(RetrofitService.class)
                        .setHolidayOn(Utils.getToken(context), requestBody);
                call.enqueue(new Callback<JsonObject>() {
                    @Override // when the server returns the response successfully
                    public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                        Utils.log(context, Log.DEBUG, TAG, "2022/r/" + response.code());
                        if (response.isSuccessful()) { // if the response is successful
                            // get the single object form Shared Pref to work with
                            Status status = SharedPreferenceHelper.getPref(context,
                                    "com.lanvitro.remote.STATUS", Status.class);
                            // update only for selected devices from status
                            for (int i = 0; i < devicesTypes.size(); i++) {
                                // Only the devices sent in this request get the new end date in
                                // the cached status.
                                if (devicesTypes.get(i) == DeviceType.immersion)
                                    status.getImmersionStatus().setHolidayEndDate(endDateString);
                                else if (devicesTypes.get(i) == DeviceType.heating)
                                    status.getHeatingStatus().setHolidayEndDate(endDateString);
                                // if the device is something else, skip it
                            }
                            // The cache is saved before finishing, so the previous screen reads
                            // the new end date.
                            SharedPreferenceHelper.savePref(context,
                                    "com.lanvitro.remote.STATUS", status);
                            finish(); // return to the previous screen
                        } else { // if the server returns other than 200 status code
                            // Every error path re-enables the buttons, so the user can try again.
                            updateButtons(true); // enable buttons again
                            // mark the token as expired
                            if (response.code() == 401)
                                Utils.markTokenAsExpired(context);
                            else if (response.code() == 500) // in case of 500 error, notify the user
                                Utils.showError(context, response);
                            else { // in all other cases perform get updated data from Api call
                                // For other error codes, the status is refreshed from the server,
                                // since the cached status may be out of date.
                                ServiceUpdate.getServiceUpdate(context, null);
                            }
                        }
                    }

                    @Override // when the server fails to return the response successfully
                    public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                        updateButtons(true); // enable buttons again
                        Utils.log(context, Log.ERROR, TAG, "2022/e/" + t.getMessage());
                        // After a network failure, a refresh is requested because the server state
                        // is unknown.
                        ServiceUpdate.getServiceUpdate(context, null);
                    }
                });
            } catch (ParseException e) { // in case of parsing exception
                Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage()); // write exception to the log
                updateButtons(true); // enable buttons again
            }
        }
    }

    // method/function for switching off the holiday mode
    private void setHolidayOff() {
        Utils.log(context, Log.DEBUG, TAG, "1117");
        Utils.log(context, Log.DEBUG, TAG, "2023/c");
        /// get the single object form Shared Pref to work with
        Status status = SharedPreferenceHelper.getPref(this,
                "com.lanvitro.remote.STATUS", Status.class);
        // call device Api endpoint with the authorisation token
        // to turn off holiday mode
        Call<JsonObject> call = RetrofitInstance.getRetrofitInstance(HolidayActivity.this)
                .create(RetrofitService.class).setHolidayOff(Utils.getToken(HolidayActivity.this));
        call.enqueue(new Callback<JsonObject>() {
            @Override // when the server returns the response successfully
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2023/r/" + response.code());
                // The status read before the call is written back, with both end dates cleared.
                if (response.isSuccessful()) { // if the response is successful
                    // Either device may be absent from the status.
                    if (status.getHeatingStatus() != null) // not to have null pointer exception
                        status.getHeatingStatus().setHolidayEndDate(null);
                    if (status.getImmersionStatus() != null)
                        status.getImmersionStatus().setHolidayEndDate(null);
                    // cache the updated status
                    SharedPreferenceHelper.savePref(context,
                            "com.lanvitro.remote.STATUS", status);
                    finish(); // return to the previous screen
                } else { // if the server returns other than 200 status code
                    updateButtons(true); // enable buttons again
                    // mark the token as expired
                    if (response.code() == 401)
                        Utils.markTokenAsExpired(context);
                    else if (response.code() == 500) // in case of 500 error, notify the user
                        Utils.showError(context, response);
                    else { // in all other cases perform get updated data from Api call
                        ServiceUpdate.getServiceUpdate(context, null);
                    }
                }
            }

            @Override // when the server fails to return the response successfully
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                updateButtons(true); // enable buttons again
                Utils.log(context, Log.ERROR, TAG, "2023/e/" + t.getMessage());
                ServiceUpdate.getServiceUpdate(context, null);
            }
        });
    }

    /**
     * Enables or disables every action button together. The turn-off button is skipped while it
     * has not been looked up.
     */
    private void updateButtons(boolean isEnable) {
        if (btnTurnOff != null) { // in case the turnOff button is initialised before
            btnTurnOff.setClickable(isEnable);
            btnTurnOff.setEnabled(isEnable);
        }
        btnApply.setClickable(isEnable);
        btnApply.setEnabled(isEnable);
        btnCalendarPick.setClickable(isEnable);
        btnCalendarPick.setEnabled(isEnable);
    }

    /**
     * Asks before discarding only when the picker or the date dialog changed something.
     */
    private void confirmExit() {
        if (touch) { // if smth has been changed in the screen
            // show confirmation alert box
            Utils.showAlert(this, getString(R.string.holiday_discard_title),
                    getString(R.string.holiday_discard_desc),
                    getString(R.string.btn_discard),
                    (dialog, which) -> super.onBackPressed(), // call parent back pressed method
                    getString(R.string.btn_cancel), null, true);
        } else finish(); // finish the activity
    }

    // when the system back button has been used
    @Override
    public void onBackPressed() {
        // Back goes through the same discard check as the toolbar arrow.
        confirmExit();
    }

    @Override // after resuming the activity, send statistic about screen opening
    protected void onResume() {
        super.onResume();
        // Logged on every resume, not only on first creation.
        app.logScreen("holiday", TAG); // log the screen view
        Utils.log(this, Log.DEBUG, TAG, "3031");
    }
}
