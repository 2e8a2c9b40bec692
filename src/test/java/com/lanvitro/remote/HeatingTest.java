/*
 * Drives one heating zone's screen end to end under Robolectric, against AppTest's server: boost
 * and hold from the wheel, the target dialog, the schedule dial and its copy dialog, and the mode
 * screen. It also covers replies that arrive late, are refused or need a confirmation first. Each
 * test first shapes the ANN account's data and feature flags on the server, opens zone 1 through
 * the dashboard, then acts by spinning the wheel, dragging on the dial or tapping dialog buttons.
 * Checks compare the screen's joined text, the dial's timer array and the parameters the server
 * recorded for each call name. The helpers build a week of ranges, find the dial on show and turn
 * quarter-hour positions into touch points on its ring.
 */
package com.lanvitro.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.lanvitro.remote.activities.ModeActivity;
import com.lanvitro.remote.activities.heating.HeatingActivity;
import com.lanvitro.remote.activities.onboarding.OnboardingFeaturesActivity;
import com.lanvitro.remote.fragments.schedule.ScheduleCanvasFragment;
import com.lanvitro.remote.views.schedule.ScheduleView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

import sh.tyy.wheelpicker.WheelPickerView;
import standin.Account;

public class HeatingTest extends AppTest {
    /**
     * Email of the account every test signs in with, and whose zone 1 it changes on the server.
     */
    private static final String ANN = "ann@example.com";

    @Test
    public void zoneOneTakesBoostHoldTargetScheduleAndMode() {
        week("[]");
        HeatingActivity heating = openLivingRoom();
        assertTrue(texts(heating), texts(heating).startsWith("Living room | 19° | Target 21° |"));

        spin(heating, "2h");
        // the countdown of the boost shows
        waitFor(() -> texts(heating).matches("Living room \\| 1[12]\\d:\\d\\d \\| .*Boost running.*"));
        // Recorded calls print as a list of parameter maps; the 2h row sends minutes=120 for zone
        // 1.
        assertEquals("[{device=heating, minutes=120, zoneId=1}]", server.calls("boost-on").toString());

        spin(heating, "Hold 2h");
        waitFor(() -> texts(heating).contains("Hold active"));
        assertEquals("[{device=heating, minutes=120, zoneId=1}]", server.calls("hold-on").toString());

        click(heating, R.id.thermostat_target);
        NumberPicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.number_picker);
        // The target picker spans 5 to 30.
        assertEquals("5..30", picker.getMinValue() + ".." + picker.getMaxValue());
        picker.setValue(23);
        alertButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> server.account(ANN).heating.zones.get(1).thermostat == 23);
        assertTrue(texts(heating).contains("Target 23°"));

        // a range 12:00-13:00 today, copied to tomorrow; the copy's Apply sends the week
        click(heating, R.id.nav_schedule);
        // Quarter 48 is 12:00. The first drag marks a range there, and the second stretches its
        // end from 49 to 52, which is 13:00, giving the 1200-1300 range checked below.
        ScheduleView dial = today(heating);
        drag(dial, 48, 48);
        drag(dial, 49, 52);
        click(heating, R.id.btn_copy);
        // COPY_ROWS runs Monday first, so getValue() - 1 indexes it; plus(1) wraps Sunday round to
        // Monday, so tomorrow's row is always found.
        DayOfWeek day = LocalDate.now().getDayOfWeek();
        View row = ShadowDialog.getLatestDialog().findViewById(COPY_ROWS[day.plus(1).getValue() - 1]);
        // Waiting for a width ensures the dialog has laid out its rows before touch coordinates
        // are read from them.
        waitFor(() -> row.getWidth() > 0);
        // A down and an up at the same point make a tap that selects tomorrow for the copy.
        touch(row, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, row.getLeft() + row.getWidth() / 2f, 10);
        touch(row, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, row.getLeft() + row.getWidth() / 2f, 10);
        alertButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> texts(heating).contains("Schedule applied"));
        // The first schedule-update carries the whole week as JSON text. Today and tomorrow must
        // each hold the single 12:00-13:00 range, and the sent text is the failure message.
        String sent = server.calls("schedule-update").get(0).get("schedule");
        for (DayOfWeek d : new DayOfWeek[]{day, day.plus(1)}) {
            assertTrue(sent, sent.contains("{\"day\":\"" + name(d) + "\",\"ranges\":[{\"start\":\"1200\",\"end\":\"1300\"}]}"));
        }
        // The six slots hold three start/end pairs in quarter hours, with -100 in the unused ones,
        // so today keeps exactly the one range after applying.
        assertArrayEquals(new int[]{48, 52, -100, -100, -100, -100}, today(heating).getTimers());

        click(heating, R.id.nav_menu);
        click(heating, R.id.menu_mode);
        ModeActivity mode = waitFor(ModeActivity.class);
        click(mode, R.id.mode3);
        click(mode, R.id.btn_apply);
        // Always On asks first, and no mode update is sent before it is confirmed.
        assertTrue(alertTexts().contains("Set to always on?"));
        assertTrue(server.calls("heating-mode-update").isEmpty());
        alertButton(DialogInterface.BUTTON_POSITIVE);
        // The apply button hides once the change has gone through; mode3 is stored as Always On.
        waitFor(() -> !view(mode, R.id.btn_apply).isShown());
        assertEquals("Always On", server.account(ANN).heating.zones.get(1).mode);
        mode.onBackPressed();
        waitFor(() -> top() == heating);
        // Back on the zone, the schedule mode label reads ON for Always On.
        assertEquals("ON", ((TextView) view(heating, R.id.nav_schedule_mode_label)).getText().toString());
    }

    @Test
    public void aModeChosenWhileTheLastIsSentStaysToApply() {
        HeatingActivity heating = openLivingRoom();
        click(heating, R.id.nav_menu);
        click(heating, R.id.menu_mode);
        ModeActivity mode = waitFor(ModeActivity.class);
        // Schedule Off is sent, and Always On chosen before the reply
        view(mode, R.id.mode2).performClick();
        view(mode, R.id.btn_apply).performClick();
        view(mode, R.id.mode3).performClick();
        // Apply is enabled again once the first reply has been handled.
        waitFor(() -> view(mode, R.id.btn_apply).isEnabled());
        assertEquals("Schedule Off", server.account(ANN).heating.zones.get(1).mode);
        assertTrue(view(mode, R.id.btn_apply).isShown());
    }

    @Test
    public void theMenuOffersTheZoneTargetWithoutTheTanksFeature() {
        server.features().getAsJsonObject("immersion").addProperty("setTemperature", false);
        HeatingActivity heating = openLivingRoom();
        click(heating, R.id.nav_menu);
        waitFor(() -> texts(heating).contains("Heating settings"));
        assertTrue(texts(heating), view(heating, R.id.menu_temperature).isShown());
    }

    @Test
    public void aScheduleWhoseReplyComesAfterTheZoneClosedIsKept() {
        HeatingActivity heating = openLivingRoom();
        click(heating, R.id.nav_schedule);
        ScheduleView dial = today(heating);
        drag(dial, 48, 48);
        drag(dial, 49, 52);
        // the server answers once the screen is gone
        synchronized (server) {
            click(heating, R.id.btn_apply);
            heating.finish();
            pass(50);
        }
        waitFor(() -> server.calls("schedule-update").size() == 1);
        pass(1500);
        assertTrue(server.calls("schedule-update").get(0).get("schedule").contains("1200"));
    }

    @Test
    public void undoingABoostAsksAsCancelBoostSays() throws InterruptedException {
        // the day's range ends at midnight, and the timer shows only while a minute of it is left
        long toMidnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - System.currentTimeMillis();
        // Within three minutes of midnight, the test sleeps until one second past it, so the
        // whole-day range has well over a minute left while the test runs.
        if (toMidnight < 180_000) Thread.sleep(toMidnight + 1000);
        // cancelBoost asks, cancelHold doesn't: undoing a boost follows cancelBoost
        server.features().getAsJsonObject("heating").addProperty("cancelHold", false);
        // One range over the whole day, so once the boost is undone the zone falls back to its
        // timer.
        week("[{\"start\":\"0000\",\"end\":\"2400\"}]");
        server.account(ANN).heating.zones.get(1).boostEnd = System.currentTimeMillis() + 15 * 60_000;
        HeatingActivity heating = openLivingRoom();
        waitFor(() -> texts(heating).contains("Boost running"));

        spin(heating, "Undo boost");
        waitFor(() -> alertTexts().contains("Undo the boost?"));
        assertTrue(server.calls("boost-off").isEmpty());
        alertButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> texts(heating).contains("Timer on until"));
        // After confirming, the zone shows its timer again, and one boost-off for zone 1 has been
        // recorded.
        assertEquals("[{device=heating, zoneId=1}]", server.calls("boost-off").toString());
    }

    @Test
    public void boostOnHolidayAsksToEndTheHolidayFirst() {
        week("[]");
        server.account(ANN).heating.holiday = LocalDate.now().plusDays(3).toString();
        HeatingActivity heating = openLivingRoom();
        assertTrue(texts(heating).contains("Holiday mode status"));

        spin(heating, "60m");
        waitFor(() -> alertTexts().contains("Holiday mode is on"));
        alertButton(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> texts(heating).contains("Boost running"));
        assertNull(server.account(ANN).heating.holiday);
        assertEquals("[{device=heating, minutes=60, zoneId=1}]", server.calls("boost-on").toString());
        waitFor(() -> !texts(heating).contains("Holiday mode status"));
    }

    @Test
    public void refusedTargetShowsTheReasonUntilTheStatusBringsTheUnitsValue() {
        HeatingActivity heating = openLivingRoom();
        Account.Zone zone = server.account(ANN).heating.zones.remove(1);
        click(heating, R.id.thermostat_target);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.number_picker)).setValue(25);
        alertButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> alertTexts().contains("No such heating zone"));
        server.account(ANN).heating.zones.put(1, zone);
        waitFor(() -> texts(heating).contains("Target 21°"));
        assertEquals(21, zone.thermostat);
    }

    @Test
    public void scheduleTakesThreeRangesAndAsksBeforeDroppingAnEdit() {
        HeatingActivity heating = openLivingRoom();
        click(heating, R.id.nav_schedule);
        ScheduleView dial = today(heating);
        // The day starts with 06:30-09:00 and 17:00-22:30, that is quarters 26-36 and 68-90, in
        // the first two pairs.
        assertArrayEquals(new int[]{26, 36, 68, 90, -100, -100}, dial.getTimers());
        // A tap at 12:00 adds the one-quarter range 48-49 in the free third pair. A tap at 10:00
        // (quarter 40) then changes nothing, because all three pairs are in use.
        drag(dial, 48, 48);
        drag(dial, 40, 40);
        assertArrayEquals(new int[]{26, 36, 68, 90, 48, 49}, dial.getTimers());
        // a tap inside 06:30-09:00 offers to delete it; then a range fits again
        drag(dial, 31, 31);
        ((View) dial.getParent()).findViewById(R.id.btn_delete).performClick();
        // With 06:30-09:00 deleted, the tap at 10:00 takes the freed first pair as 40-41, while
        // 12:00-12:15 keeps its slot.
        drag(dial, 40, 40);
        assertArrayEquals(new int[]{40, 41, 68, 90, 48, 49}, dial.getTimers());

        // Leaving for the boost page with unsaved edits asks to discard them; confirming restores
        // the original day and sends no schedule.
        click(heating, R.id.nav_boost);
        assertTrue(alertTexts().contains("Discard changes?"));
        alertButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> view(heating, R.id.wheel_picker).isShown());
        assertArrayEquals(new int[]{26, 36, 68, 90, -100, -100}, today(heating).getTimers());
        assertTrue(server.calls("schedule-update").isEmpty());
    }

    /**
     * Ids of the copy dialog's day rows from Monday to Sunday, indexed by DayOfWeek.getValue() -
     * 1.
     */
    private static final int[] COPY_ROWS = {R.id.layout_monday, R.id.layout_tuesday, R.id.layout_wednesday, R.id.layout_thursday,
            R.id.layout_friday, R.id.layout_saturday, R.id.layout_sunday};

    /**
     * Full English day name, the form used for the day keys in the schedule JSON built here and
     * matched in the sent week.
     */
    private static String name(DayOfWeek day) {
        return day.getDisplayName(TextStyle.FULL, Locale.ENGLISH);
    }

    /** Gives zone 1 of Ann's unit the same ranges every day ("[]": its timer never runs). */
    private void week(String ranges) {
        // Builds the seven day entries with a comma before each one but the first; for example,
        // week("[]") gives "Monday":{"ranges":[]},"Tuesday":{"ranges":[]} and so on.
        StringBuilder days = new StringBuilder();
        for (DayOfWeek d : DayOfWeek.values()) {
            days.append(days.length() == 0 ? "" : ",").append('"').append(name(d)).append("\":{\"ranges\":").append(ranges).append('}');
        }
        // Assigns a whole new schedule holding only heating zone1's days, so anything the
        // account's schedule held before is replaced.
        server.account(ANN).schedule = JsonParser.parseString("{\"heating\":{\"zone1\":{\"day\":{" + days + "}}}}").getAsJsonObject();
    }

    /** Signs Ann in and taps zone 1's tile on the dashboard, skipping the tour of a first visit. */
    private HeatingActivity openLivingRoom() {
        Activity main = signIn(ANN, "Password1!");
        RecyclerView tiles = view(main, R.id.tiles_recycler_view);
        waitFor(() -> texts(main).contains("Living room"));
        // Taps every attached tile whose heading reads Living room; only children that are laid
        // out are searched.
        for (int i = 0; i < tiles.getChildCount(); i++) {
            if (((TextView) tiles.getChildAt(i).findViewById(R.id.heading)).getText().toString().equals("Living room")) {
                tiles.getChildAt(i).performClick();
            }
        }
        click(waitFor(OnboardingFeaturesActivity.class), R.id.btn_skip);
        HeatingActivity heating = waitFor(HeatingActivity.class);
        // Waiting for Target means the zone's status has been drawn before a test reads the
        // screen.
        waitFor(() -> texts(heating).contains("Target"));
        return heating;
    }

    /** Flicks the wheel to the row with this title until it comes to rest there. */
    private void spin(HeatingActivity heating, String title) {
        WheelPickerView wheel = view(heating, R.id.wheel_picker);
        List<WheelPickerView.Item> rows = wheel.getAdapter().getValues();
        int index = 0;
        // Finds the row by title; a title not on the wheel runs past the end of the list and
        // throws.
        while (!rows.get(index).getTitle().equals(title)) {
            index++;
        }
        int target = index;
        // If the wheel already rests on the target, it is moved one row off (to 1 from 0, else to
        // the row above), so that landing on the target is a new selection.
        if (wheel.getSelectedIndex() == target) {
            wheel.setSelectedIndex(target == 0 ? 1 : target - 1);
        }
        // Each poll re-issues the animated move whenever the wheel is at state 0 but off target,
        // so a fling that settles on another row is retried.
        waitFor(() -> {
            if (wheel.getState() == 0 && wheel.getSelectedIndex() != target) {
                wheel.setSelectedIndex(target, true, null);
            }
            return wheel.getState() == 0 && wheel.getSelectedIndex() == target;
        });
    }

    /** The dial of the day page shown (today's, unless another day was picked). */
    private ScheduleView today(HeatingActivity heating) {
        // A one-element array lets the lambda hand back the dial it finds.
        ScheduleView[] dial = new ScheduleView[1];
        waitFor(() -> {
            // Only resumed ScheduleCanvasFragments are taken, so fragments that exist but aren't
            // resumed are passed over.
            for (Fragment fragment : heating.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ScheduleCanvasFragment && fragment.isResumed()) {
                    dial[0] = fragment.getView().findViewById(R.id.schedule_canvas);
                }
            }
            return dial[0] != null;
        });
        return dial[0];
    }

    /** A finger on the dial's ring from one quarter hour to another (0 = midnight, clockwise). */
    private void drag(ScheduleView dial, int from, int to) {
        // the phone has drawn the dial: the ring takes its size while drawing
        dial.draw(new Canvas(Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888)));
        // All three events share one down time, so they form a single gesture.
        long down = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // A quarter hour is 3.75 degrees (96 per turn), and the point lies 0.36 of the width
            // from the centre. For 48 the angle is 180°, so x = c and y = c + r, the bottom of the
            // ring, which is noon.
            double angle = Math.toRadians((i == 0 ? from : to) * 3.75), c = dial.getWidth() / 2.0, r = dial.getWidth() * 0.36;
            touch(dial, down, actions[i], (float) (c + r * Math.sin(angle)), (float) (c - r * Math.cos(angle)));
        }
    }

    private void touch(View view, long down, int action, float x, float y) {
        // The coordinates are taken as the view's own, with no meta keys held.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled after dispatch because obtain takes it from a shared pool.
        event.recycle();
        pass(20);
    }
}
