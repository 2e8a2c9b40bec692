/*
 * Shows a settings row for holiday mode across the heating and immersion devices, built from the
 * status object cached in shared preferences. Binding finds the row's views and calls initHoliday,
 * which reads the cached status, sets the switch and description, and attaches listeners through
 * setupHoliday. Turning the switch on opens the holiday screen. Turning it off asks for
 * confirmation and then calls setHolidayOff, whose reply updates or refreshes the cached status
 * and calls initHoliday again. The status field is shared between these steps: initHoliday
 * replaces it on each call, and the off reply edits it before saving it back.
 */
package com.lanvitro.remote.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.HolidayActivity;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.heating.HeatingStatus;
import com.lanvitro.remote.classes.immersion.ImmersionStatus;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class HolidayPreference extends Preference {

    private static final String TAG = HolidayPreference.class.getSimpleName();

    /**
     * Context given at construction, used to read preferences and strings, build the dialog and
     * start activities.
     */
    private final Context context;
    private ConstraintLayout holiday;
    private SwitchCompat switchHoliday;
    private TextView holidayDesc;
    /**
     * Status last read by initHoliday; a successful off reply clears its end dates and saves this
     * same object back.
     */
    private Status status;

    public HolidayPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // The row uses its own layout, whose container, switch and description views are looked up
        // on each bind.
        setLayoutResource(R.layout.preference_holiday);

        this.context = context;
    }

    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The views are found again on every bind, since the preference can be bound to a new
        // holder; initHoliday then works on these current views.
        holiday = (ConstraintLayout) holder.findViewById(R.id.holiday_container);
        switchHoliday = (SwitchCompat) holder.findViewById(R.id.holiday_switch);
        holidayDesc = (TextView) holder.findViewById(R.id.holiday_desc);

        initHoliday();
    }

    /**
     * Rebuilds the switch and description from the cached status. It can be called again after a
     * network reply or a change to the status preference, and it returns early with the views
     * untouched when nothing is cached, or before the row is first bound (a new settings fragment
     * listens from its resume on; binding then runs this).
     */
    public void initHoliday() {
        status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);

        if (status == null || switchHoliday == null) {
            return;
        }

        ImmersionStatus immersionStatus = status.getImmersionStatus();
        HeatingStatus heatingStatus = status.getHeatingStatus();

        // Starts unchecked so a status with no end dates leaves the switch off; each device with
        // an end date turns it back on.
        switchHoliday.setChecked(false);

        // holidayEndDate keeps the last end date found, so when both devices have one the heating
        // date is shown; deviceCount counts devices with an end date (0, 1 or 2) for the plural
        // text.
        String holidayEndDate = null;
        int deviceCount = 0;

        // Immersion
        if (immersionStatus != null && immersionStatus.getHolidayEndDate() != null) {

            holidayEndDate = immersionStatus.getHolidayEndDate();
            deviceCount++;

            switchHoliday.setChecked(true);
        }

        // Heating
        if (heatingStatus != null && heatingStatus.getHolidayEndDate() != null) {

            holidayEndDate = heatingStatus.getHolidayEndDate();
            deviceCount++;

            switchHoliday.setChecked(true);
        }

        // Holiday mode is on.
        if (holidayEndDate != null) {

            Date currentDate = new Date();
            Date endDate = null;
            try {

                // Parsed as a plain year-month-day date at local midnight; a value in another form
                // is logged and leaves endDate null, so the description keeps its previous text.
                endDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(holidayEndDate);

            } catch (ParseException e) {

                Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
            }

            if (endDate != null) {

                // Whole days between now and the end date, as the absolute millisecond difference
                // divided by 86400000 and truncated; an end date 400 days ahead gives 400 and the
                // year is added, one 30 days ahead gives 30 and only month and day are shown, and
                // a past date is counted the same way.
                int nights = (int) ((Math.abs(endDate.getTime() - currentDate.getTime())) / 86400000L);

                String endDateText = new SimpleDateFormat("MMMM d", Locale.getDefault()).format(endDate);
                if (nights >= 365) { // Add the year when the end date is a year or more away.

                    endDateText = endDateText + ", " + new SimpleDateFormat("yyyy", Locale.getDefault()).format(endDate);
                }

                // The detailed text takes the end date and a plural device phrase chosen by
                // deviceCount, so one device and two devices read differently.
                String descText = context.getString(R.string.holiday_on_desc_detailed, endDateText, context.getResources().getQuantityString(R.plurals.holiday_device_count, deviceCount, deviceCount));
                Spannable spannable = new SpannableString(descText);

                // Bold and accent spans cover the text from three characters past the first "on"
                // up to the first "for", the stretch that holds the end date in the detailed
                // string.
                spannable.setSpan(new StyleSpan(Typeface.BOLD), descText.indexOf("on") + 3, descText.indexOf("for"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(context.getColor(R.color.colorAccent)), descText.indexOf("on") + 3, descText.indexOf("for"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holidayDesc.setText(spannable);
            }

        } else {

            holidayDesc.setText(context.getString(R.string.holiday_desc));
        }

        // Listeners are attached after the views show the status; each call replaces the previous
        // listeners rather than adding more.
        setupHoliday();
    }

    private void setupHoliday() {

        // Open the holiday screen.
        holiday.setOnClickListener(v -> {

            Intent intent = new Intent(context, HolidayActivity.class);
            context.startActivity(intent);
        });

        // Consume move events so the switch can't be dragged.
        switchHoliday.setOnTouchListener((v, event) ->
                event.getActionMasked() == MotionEvent.ACTION_MOVE);

        // Toggle holidays.
        switchHoliday.setOnCheckedChangeListener((buttonView, isChecked) -> {

            // Only react to user presses; the change is applied after confirmation.
            if (buttonView.isPressed()) {

                // Revert the change until it is confirmed.
                switchHoliday.setChecked(!switchHoliday.isChecked());

                // Holiday mode is off: open the holiday screen to select an end date.
                if (!switchHoliday.isChecked()) {

                    Intent intent = new Intent(context, HolidayActivity.class);
                    context.startActivity(intent);

                } else { // Go holiday mode off.

                    // Turning off goes through a confirmation dialog, and the switch stays checked
                    // unless a later reply shows holiday mode cleared.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Turn off set holiday mode?");
                    builder.setMessage(context.getString(R.string.holiday_cancel));
                    builder.setPositiveButton(R.string.btn_turn_off, (dialog, id) -> {

                        // The switch stays disabled until the reply arrives, whatever its outcome.
                        // After any reply it is enabled again and refreshed.
                        switchHoliday.setEnabled(false);

                        Utils.log(context, Log.DEBUG, TAG, "1117");

                        // Turn off holiday mode.
                        setHolidayOff();
                    });
                    // Both ways of backing out set the switch checked again, matching the state
                    // restored by the revert above.
                    builder.setNegativeButton(R.string.btn_cancel, (dialog, id) ->
                            // User cancelled the dialog.
                            switchHoliday.setChecked(true));
                    builder.setOnCancelListener(dialog -> {
                        // User cancelled the dialog.
                        switchHoliday.setChecked(true);
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * Sends the turn-off request with the stored token and handles the reply in the callback; both
     * the reply and the failure path end by enabling the switch and re-reading the cached status
     * through initHoliday.
     */
    private void setHolidayOff() {

        Utils.log(context, Log.DEBUG, TAG, "2023/c");

        Retrofit retrofit = RetrofitInstance.getRetrofitInstance(context);
        RetrofitService retrofitService = retrofit.create(RetrofitService.class);
        Call<JsonObject> call = retrofitService.setHolidayOff(Utils.getToken(context));
        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                Utils.log(context, Log.DEBUG, TAG, "2023/r/" + response.code());

                // On success both devices' end dates are cleared in the cached status and it is
                // saved, so the next initHoliday shows holiday mode as off.
                if (response.isSuccessful()) {

                    if (status.getHeatingStatus() != null) {

                        status.getHeatingStatus().setHolidayEndDate(null);
                    }
                    if (status.getImmersionStatus() != null) {

                        status.getImmersionStatus().setHolidayEndDate(null);
                    }

                    // Saving under the status key also notifies a settings fragment that is
                    // listening, which calls initHoliday on its own.
                    SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);

                } else if (response.code() == 401) {

                    // A 401 means the token was refused: it is marked expired and the cached
                    // status is left unchanged.
                    Utils.markTokenAsExpired(context);

                } else if (response.code() == 500) {

                    Utils.showError(context, response);

                } else {

                    // Any other failing code asks for fresh service data instead of showing an
                    // error.
                    ServiceUpdate.getServiceUpdate(context, null);
                }

                switchHoliday.setEnabled(true);
                initHoliday();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                // A network failure leaves the cached status as it was, so after initHoliday the
                // switch returns to the state it showed before the dialog.
                Utils.log(context, Log.ERROR, TAG, "2023/e/" + t.getMessage());

                // Update data.
                ServiceUpdate.getServiceUpdate(context, null);
                switchHoliday.setEnabled(true);
                initHoliday();
            }
        });
    }
}
