/*
 * Drives holiday mode through the settings screen, the holiday screen's day picker and calendar,
 * and the device chooser dialog. Each test then checks both the requests the server recorded and
 * the holiday dates it holds on the account. Days are set with choose(), which moves the
 * NumberPicker and calls its listener as a scroll would. apply() checks the chooser's enable rule
 * before ticking the devices asked for. The tests expect a "holiday-on" call to put the date on
 * the chosen devices and "holiday-off" to clear them. The app is expected to show this on the
 * dashboard, the device screens and the settings row.
 */
package com.lanvitro.remote;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.appcompat.widget.SwitchCompat;

import com.lanvitro.remote.activities.AppSettingsActivity;
import com.lanvitro.remote.activities.HolidayActivity;
import com.lanvitro.remote.activities.heating.HeatingActivity;
import com.lanvitro.remote.activities.immersion.ImmersionActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

import standin.Account;

public class HolidayTest extends AppTest {
    private static final String ANN = "ann@example.com";
    /**
     * The "devices" form value recorded when both devices are chosen, with immersion listed first.
     */
    private static final String BOTH = "[\"immersion\", \"heating\"]";

    @Test
    public void holidayForBothDevicesShowsOnTheDashboardAndDevicesUntilTurnedOff() {
        Activity main = signInToDevices();
        Activity settings = openSettings(main);
        click(settings, R.id.holiday_container);
        Activity holiday = waitFor(HolidayActivity.class);
        assertTrue(texts(holiday), texts(holiday).startsWith("Holiday mode | Turn holiday mode on?"));
        // Index n gives n + 1 nights: index 6 here ends seven days ahead, as index 2 gives three
        // days and index 0 gives tomorrow in the tests below.
        choose(holiday, 6);
        click(holiday, R.id.btn_apply);
        // Tapping apply is expected to open the device chooser, which is now the latest dialog for
        // apply() to work on.
        apply(true, true);
        waitFor(() -> server.calls("holiday-on").size() == 1);
        LocalDate end = LocalDate.now().plusDays(7);
        // The date travels in ISO form from LocalDate.toString, the same form the account stores.
        assertEquals(Map.of("date", end.toString(), "devices", BOTH), server.calls("holiday-on").get(0));
        assertEquals(end.toString(), server.account(ANN).heating.holiday);
        assertEquals(end.toString(), server.account(ANN).immersion.holiday);
        // After applying, the settings screen is on top again and its row shows the end date,
        // formatted by day(), and the device count.
        waitFor(() -> top() == settings && texts(settings).contains("Holiday mode ends on " + day(end) + " for 2 devices."));

        settings.finish();
        waitFor(() -> texts(main).contains("Holiday mode until " + day(end)));
        Activity heating = openDevice(main, "Living room", HeatingActivity.class);
        // The holiday banner appears only once the device screen has loaded its status, so it is
        // waited for rather than asserted.
        waitFor(() -> heating.findViewById(R.id.view_holiday_status).isShown());
        click(heating, R.id.view_holiday_status);
        assertEquals("Holiday mode | Holiday mode ends on " + day(end) + ". | Edit | OK | ", alertTexts());
        alertButton(BUTTON_POSITIVE);
        heating.finish();
        Activity tank = openDevice(main, "Hot water", ImmersionActivity.class);
        waitFor(() -> tank.findViewById(R.id.view_holiday_status).isShown());
        tank.finish();

        // off with the holiday screen's button, after its question
        Activity settings2 = openSettings(main);
        click(settings2, R.id.holiday_container);
        Activity on = waitFor(HolidayActivity.class);
        // With a holiday on, the screen shows the end date at midnight and both devices before
        // offering to turn it off or change the date.
        assertTrue(texts(on), texts(on).startsWith("Holiday mode | Holiday mode ends on\n" + day(end) + ", 12 AM\nfor: Hot water, Heating | Turn off | Change your return date?"));
        click(on, R.id.btn_turn_off);
        // Turning off asks first; the positive button confirms and only then is "holiday-off"
        // sent.
        assertEquals("Turn off set holiday mode? | Cancel holiday mode? | Cancel | Turn off | ", alertTexts());
        alertButton(BUTTON_POSITIVE);
        waitFor(() -> server.calls("holiday-off").size() == 1);
        assertNull(server.account(ANN).heating.holiday);
        assertNull(server.account(ANN).immersion.holiday);
        waitFor(() -> top() == settings2 && texts(settings2).contains(app.getString(R.string.holiday_desc)));
        settings2.finish();
        waitFor(() -> top() == main && !texts(main).contains("Holiday mode until"));
        Activity after = openDevice(main, "Living room", HeatingActivity.class);
        // The pause lets the screen load before the banner is checked hidden, since a check made
        // at once would pass before any status arrived.
        pass(500);
        assertFalse(after.findViewById(R.id.view_holiday_status).isShown());
    }

    @Test
    public void theCalendarsDateGoesToTheDevicesChosen() {
        Activity main = signInToDevices();
        click(openSettings(main), R.id.holiday_container);
        Activity holiday = waitFor(HolidayActivity.class);
        // the custom slot holds no date until one is picked
        choose(holiday, 45);
        DatePickerDialog calendar = (DatePickerDialog) ShadowDialog.getLatestDialog();
        calendar.cancel();
        // Lets the cancel be handled before apply is tapped.
        pass(100);
        click(holiday, R.id.btn_apply);
        assertEquals("Select a date to proceed", ShadowToast.getTextOfLatestToast());
        assertTrue(server.calls("holiday-on").isEmpty());

        // tomorrow up to a year ahead; 100 days is beyond the picker's 45
        click(holiday, R.id.btn_calendar_pick);
        calendar = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's limits are epoch millis; date() turns them into local dates in the system
        // zone for comparison.
        assertEquals(LocalDate.now().plusDays(1), date(calendar.getDatePicker().getMinDate()));
        assertEquals(LocalDate.now().plusDays(365), date(calendar.getDatePicker().getMaxDate()));
        LocalDate end = LocalDate.now().plusDays(100);
        // DatePickerDialog months are zero-based, hence getMonthValue() - 1.
        calendar.updateDate(end.getYear(), end.getMonthValue() - 1, end.getDayOfMonth());
        alertButton(BUTTON_POSITIVE);
        NumberPicker picker = view(holiday, R.id.number_picker);
        assertEquals(45, picker.getValue());
        // The custom slot's label now carries the picked night count, 100, and the return date in
        // the UK "EEE, MMM d" pattern.
        assertEquals("100 nights  (Return on " + DateTimeFormatter.ofPattern("EEE, MMM d", Locale.UK).format(end) + ")", picker.getDisplayedValues()[45]);
        // scrolled off the custom slot and back, the picked date holds
        choose(holiday, 44);
        choose(holiday, 45);
        click(holiday, R.id.btn_apply);
        // Only heating is ticked, so the request names heating alone and immersion keeps no
        // holiday.
        apply(false, true);
        waitFor(() -> server.calls("holiday-on").size() == 1);
        assertEquals(Map.of("date", end.toString(), "devices", "[\"heating\"]"), server.calls("holiday-on").get(0));
        assertNull(server.account(ANN).immersion.holiday);

        // an update goes to the device on holiday, without the chooser
        Activity settings = waitFor(AppSettingsActivity.class);
        waitFor(() -> texts(settings).contains("Holiday mode ends on " + day(end) + " for 1 device."));
        click(settings, R.id.holiday_container);
        Activity update = waitFor(HolidayActivity.class);
        // Index 2 ends three days ahead. With heating already on holiday, apply sends straight to
        // that device, so apply() is not called and no chooser is handled.
        choose(update, 2);
        click(update, R.id.btn_apply);
        waitFor(() -> server.calls("holiday-on").size() == 2);
        assertEquals(Map.of("date", LocalDate.now().plusDays(3).toString(), "devices", "[\"heating\"]"), server.calls("holiday-on").get(1));
    }

    @Test
    public void theSettingsSwitchTurnsItOffOnlyAfterItsQuestion() {
        LocalDate end = LocalDate.now().plusDays(3);
        Account ann = server.account(ANN);
        // Both holidays are set on the account before sign-in, so the app sees them on its first
        // load.
        ann.heating.holiday = ann.immersion.holiday = end.toString();
        Activity settings = openSettings(signInToDevices());
        waitFor(() -> texts(settings).contains("Holiday mode ends on " + day(end) + " for 2 devices."));
        SwitchCompat holidaySwitch = view(settings, R.id.holiday_switch);
        assertTrue(holidaySwitch.isChecked());
        // A real press through touch events rather than performClick, so the switch reacts as to a
        // finger.
        touch(holidaySwitch);
        assertEquals("Turn off set holiday mode? | Cancel holiday mode? | Cancel | Turn off | ", alertTexts());
        alertButton(BUTTON_NEGATIVE);
        // Cancelling the question leaves the switch checked and sends no "holiday-off".
        assertTrue(holidaySwitch.isChecked());
        touch(holidaySwitch);
        alertButton(BUTTON_POSITIVE);
        waitFor(() -> server.calls("holiday-off").size() == 1);
        waitFor(() -> !holidaySwitch.isChecked() && texts(settings).contains(app.getString(R.string.holiday_desc)));
        assertNull(ann.heating.holiday);
        // off, the switch opens the holiday screen
        touch(holidaySwitch);
        // With holiday off, touching the switch opens the holiday screen instead of asking a
        // question.
        waitFor(HolidayActivity.class);
    }

    @Test
    public void aRefusedHolidayIsToldAndCanBeTriedAgain() {
        Activity main = signInToDevices();
        click(openSettings(main), R.id.holiday_container);
        Activity holiday = waitFor(HolidayActivity.class);
        choose(holiday, 0);
        click(holiday, R.id.btn_apply);
        // the heating unit is taken off the account meanwhile
        Account.Heating unit = server.account(ANN).heating;
        // The unit is removed after the chooser is open but before it is confirmed, so the server
        // refuses the request that follows.
        server.account(ANN).heating = null;
        apply(true, true);
        waitFor(() -> alertTexts().equals("Error | No heating unit attached | OK | "));
        alertButton(BUTTON_POSITIVE);
        // After the error the holiday screen stays on top with apply enabled, so the same choice
        // can be sent again.
        assertTrue(top() == holiday && view(holiday, R.id.btn_apply).isEnabled());
        server.account(ANN).heating = unit;
        click(holiday, R.id.btn_apply);
        apply(true, true);
        waitFor(() -> server.account(ANN).heating.holiday != null);
        // Index 0 chosen earlier means a return date of tomorrow.
        assertEquals(LocalDate.now().plusDays(1).toString(), server.account(ANN).immersion.holiday);
    }


    /** The dashboard toolbar's settings icon. */
    private Activity openSettings(Activity main) {
        // Runs the options item as if its toolbar icon were tapped.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return waitFor(AppSettingsActivity.class);
    }

    private Activity openDevice(Activity main, String tile, Class<? extends Activity> device) {
        tapText(main, tile);
        return waitFor(device);
    }

    /** Scrolls the days picker to an index: the picker tells its listener, as a finger's scroll does. */
    private static void choose(Activity holiday, int index) {
        NumberPicker picker = view(holiday, R.id.number_picker);
        // The old value is kept so the listener gets the same old and new pair a scroll would
        // give.
        int old = picker.getValue();
        picker.setValue(index);
        // NumberPicker.setValue does not call the value-change listener, so it is called here by
        // hand.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, index);
    }

    /** In the device chooser: apply is off until a device is ticked; ticks the ones asked and applies. */
    private void apply(boolean immersion, boolean heating) {
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        Button apply = chooser.getButton(BUTTON_POSITIVE);
        assertFalse(apply.isEnabled());
        // Ticking heating enables apply and unticking it disables it again, so at least one device
        // must be ticked.
        chooser.findViewById(R.id.device_heating).performClick();
        assertTrue(apply.isEnabled());
        chooser.findViewById(R.id.device_heating).performClick();
        assertFalse(apply.isEnabled());
        // Both checks leave nothing ticked, so only the devices asked for end up ticked before
        // confirming.
        if (immersion) chooser.findViewById(R.id.device_immersion).performClick();
        if (heating) chooser.findViewById(R.id.device_heating).performClick();
        alertButton(BUTTON_POSITIVE);
    }

    /** A finger's tap: pressed while the click runs. */
    private void touch(View view) {
        long down = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart; the pause after lets the resulting click and
        // anything it posts run.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        pass(100);
    }

    private static String day(LocalDate date) {
        // Month name and day of month in the default locale, as the app's holiday texts show the
        // end date.
        return DateTimeFormatter.ofPattern("MMMM d", Locale.getDefault()).format(date);
    }

    private static LocalDate date(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
