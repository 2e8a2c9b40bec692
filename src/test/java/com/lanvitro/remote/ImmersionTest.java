/*
 * Tests the hot-water tank screen by feeding it synthetic touch events. Drags on the tank set a
 * boost level, and swipes turn the mode wheel and the schedule dial. Menu dialogs set the
 * temperature, the mode and the demand-response opt-in. Each test starts with openTank, which
 * marks the feature intro as seen and signs in. Checks go against the server's recorded calls
 * through last() and the account's tank state through tank(). Several tests first set the
 * account's mode to "Schedule Off" so no scheduled timer interferes.
 */
package com.lanvitro.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.lanvitro.remote.activities.ModeActivity;
import com.lanvitro.remote.activities.immersion.ImmersionActivity;
import com.lanvitro.remote.activities.immersion.ImmersionDeviceInfoActivity;
import com.lanvitro.remote.activities.immersion.ImmersionSettingsActivity;
import com.lanvitro.remote.views.tank.TankView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import standin.Account;

public class ImmersionTest extends AppTest {
    /** Signs in and taps the dashboard's hot-water tile (its feature intro seen before). */
    private ImmersionActivity openTank(String email, String password) {
        // Written before sign-in so the intro flag is already off when the tank screen opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("com.lanvitro.remote.SHOW_ONBOARDING_DEVICE_IMMERSION", false).apply();
        Activity main = signIn(email, password);
        waitFor(() -> texts(main).contains("Hot water"));
        tapText(main, "Hot water");
        return waitFor(ImmersionActivity.class);
    }

    /** A finger on the tank from one fill level to another (fractions of the tank's height). */
    private void drag(TankView tank, float from, float to) {
        // The usable height leaves out a 50 dp band, converted to pixels with the usual rounding.
        // A fill fraction f maps to y = (1 - f) * height: with a height of 500 px, 0.4 is y 300.
        float height = tank.getHeight() - (int) (50 * tank.getResources().getDisplayMetrics().density + 0.5f);
        float x = tank.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        tank.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, (1 - from) * height, 0));
        // Four moves 20 ms apart, each a quarter of the way: from 0.4 to 0.73 the finger passes
        // 0.4825, 0.565, 0.6475 and 0.73.
        for (int i = 1; i <= 4; i++) {
            pass(20);
            tank.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, (1 - from - (to - from) * i / 4) * height, 0));
        }
        tank.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, (1 - to) * height, 0));
        pass(20);
    }

    /** A finger moving a view from one point to another and lifting there. */
    private void swipe(View v, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Ten equal steps 30 ms apart, then a 200 ms rest, so the lift follows a finger resting at
        // the end point rather than a moving one.
        for (int i = 1; i <= 10; i++) {
            pass(30);
            v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        pass(200);
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** The view of this id that is on screen (pages beside the shown one are not). */
    private static <T extends View> T onScreen(View v, int id) {
        // getGlobalVisibleRect is false for a view with no visible part, so pager pages off screen
        // are skipped; the depth-first search returns the first match, with the type left to the
        // caller.
        if (v.getId() == id && v.getGlobalVisibleRect(new Rect())) return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = onScreen(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    private static NumberPicker picker() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.number_picker);
    }

    private Account.Immersion tank(String email) {
        return server.account(email).immersion;
    }

    @Test
    public void boostByDragStopsOnTheLine() {
        tank("ann@example.com").mode = "Schedule Off"; // no timer running, whatever the hour
        ImmersionActivity screen = openTank("ann@example.com", "Password1!");
        TankView tank = view(screen, R.id.tank_canvas);
        // 40% is the level the account's tank reports before any drag.
        waitFor(() -> texts(screen).startsWith("Hot water | 40%"));
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals("Drag to boost", ((TextView) shadowOf(app).getLatestPopupWindow().getContentView()).getText().toString());

        // Released at 0.73 of the height, the readout shows 75%, and 75 is also what the boost
        // request carries.
        drag(tank, 0.4f, 0.73f);
        assertTrue(texts(screen).startsWith("Hot water | 75%"));
        // The header switches to a two-digit time and "Boost running" once the server confirms the
        // boost.
        waitFor(() -> texts(screen).matches("Hot water \\| \\d\\d:\\d\\d \\| Boost running \\|.*"));
        assertEquals("75", last(server.calls("boost-on")).get("percentage"));
        assertEquals(75, tank("ann@example.com").boostLevel);
        // The "Drag to boost" hint is gone after the first drag.
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());

        // a finger put on a multiple of ten, while the boost runs
        drag(tank, 0.603f, 0.607f);
        waitFor(() -> server.calls("boost-on").size() == 2);
        assertEquals("60", last(server.calls("boost-on")).get("percentage"));
        waitFor(() -> texts(screen).contains("Boost running"));

        // back to the water line
        drag(tank, 0.55f, 0.3f);
        waitFor(() -> server.calls("boost-off").size() == 1);
        waitFor(() -> texts(screen).startsWith("Hot water | 40% | Boost"));
        assertTrue(tank("ann@example.com").boostEnd <= System.currentTimeMillis());
    }

    @Test
    public void boostDuringHolidayAsksFirst() {
        Account.Immersion water = tank("ann@example.com");
        water.mode = "Schedule Off";
        water.holiday = LocalDate.now().plusDays(3).toString();
        ImmersionActivity screen = openTank("ann@example.com", "Password1!");
        waitFor(() -> texts(screen).contains("40%"));
        drag(view(screen, R.id.tank_canvas), 0.4f, 0.8f);
        // A boost while holiday is on asks first; the negative button turns holiday off, after
        // which the boost is sent at 80 from the drag to 0.8.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && alertTexts().startsWith("Holiday mode is on"));
        alertButton(DialogInterface.BUTTON_NEGATIVE); // turn holiday off
        waitFor(() -> server.calls("boost-on").size() == 1);
        assertEquals(1, server.calls("holiday-off").size());
        assertNull(water.holiday);
        assertEquals("80", last(server.calls("boost-on")).get("percentage"));
        waitFor(() -> texts(screen).contains("Boost running"));
    }

    @Test
    public void menuSetsTemperatureModeAndOptIn() {
        tank("ann@example.com").mode = "Schedule Off";
        ImmersionActivity screen = openTank("ann@example.com", "Password1!");
        click(screen, R.id.nav_menu);
        waitFor(() -> texts(screen).contains("Target temperature 60°C"));

        // 30 to 75; outside 50 to 65 only after a second confirmation
        click(screen, R.id.menu_temperature);
        // The picker allows 30 to 75 degrees.
        assertEquals(30, picker().getMinValue());
        assertEquals(75, picker().getMaxValue());
        picker().setValue(45);
        // 45 is below the recommended range, so a second question follows; its negative button
        // cancels and nothing is sent.
        alertButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alertTexts(), alertTexts().contains("lower than recommended"));
        alertButton(DialogInterface.BUTTON_NEGATIVE);
        click(screen, R.id.menu_temperature);
        picker().setValue(60);
        // 60 is the current value, which is why only one "temperature-update" is counted once 70
        // is confirmed.
        alertButton(DialogInterface.BUTTON_POSITIVE); // unchanged
        click(screen, R.id.menu_temperature);
        picker().setValue(70);
        alertButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alertTexts(), alertTexts().contains("higher than recommended"));
        alertButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> texts(screen).contains("Target temperature 70°C"));
        assertEquals(1, server.calls("temperature-update").size());
        assertEquals(70, tank("ann@example.com").thermostat);

        click(screen, R.id.menu_settings);
        Activity settings = waitFor(ImmersionSettingsActivity.class);
        assertTrue(texts(settings).contains("Set target temperature | Target temp: 70°"));
        tapText(settings, "Device info");
        Activity info = waitFor(ImmersionDeviceInfoActivity.class);
        waitFor(() -> texts(info).contains("Serial number | IM-1001 | Firmware version | 1.7.0"));
        info.finish();
        waitFor(() -> top() == settings);
        tapText(settings, "Mode");
        ModeActivity mode = waitFor(ModeActivity.class);

        // the demand-response opt-in
        Checkable utility = view(mode, android.R.id.switch_widget);
        // The opt-in starts off; tapping its row asks first, and the positive button sends
        // enabled=true.
        assertFalse(utility.isChecked());
        tapText(mode, "Utility control");
        alertButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(utility::isChecked);
        assertEquals("true", last(server.calls("dsm-update")).get("enabled"));
        assertTrue(tank("ann@example.com").dsmEnabled);

        // Choosing mode3 and applying leaves the account in "Always On", after a confirmation for
        // that mode.
        click(mode, R.id.mode3);
        click(mode, R.id.btn_apply);
        alertButton(DialogInterface.BUTTON_POSITIVE); // Always On asks first
        waitFor(() -> !view(mode, R.id.btn_apply).isShown());
        assertEquals("Always On", tank("ann@example.com").mode);

        mode.finish();
        waitFor(() -> texts(settings).contains("Mode | Always On"));
        settings.finish();
        waitFor(() -> top() == screen);
        click(screen, R.id.nav_boost);
        // On the boost tab an Always On tank shows this message with a way to change mode instead
        // of a boost.
        waitFor(() -> texts(screen).contains("Hot water is Always On | Change mode"));
    }

    @Test
    public void alwaysOnWheelSetsTheModeAndTimeBoostIsNotDragged() {
        ImmersionActivity screen = openTank("eve@example.com", "Password5!");
        // The change button is the Always On view of the boost tab, so this tank is expected to
        // start in that mode.
        waitFor(() -> view(screen, R.id.btn_change).isShown());
        // This drag must not start a boost, as checked once the mode is set.
        drag(view(screen, R.id.tank_canvas), 0.7f, 0.9f);
        click(screen, R.id.nav_menu);
        tapText(screen, "Mode");
        ModeActivity mode = waitFor(ModeActivity.class);
        assertFalse(texts(mode).contains("Utility control")); // not offered by this tank
        mode.finish();
        waitFor(() -> top() == screen);
        click(screen, R.id.nav_boost);

        click(screen, R.id.btn_change);
        View wheel = view(screen, R.id.wheel_picker);
        // One row of the wheel in pixels; a swipe down by one row moves the wheel one item.
        float row = wheel.getResources().getDimensionPixelSize(sh.tyy.wheelpicker.R.dimen.text_wheel_picker_item_height);
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        swipe(wheel, x, y, x, y + row); // to Schedule Off, then on to Schedule On before it applies
        pass(300);
        swipe(wheel, x, y, x, y + row);
        waitFor(() -> texts(screen).contains("Monday"));
        // The one-second wait lets any delayed request go out: only one mode update, for Schedule
        // On, may arrive.
        pass(1000);
        assertTrue(server.calls("boost-on").isEmpty());
        assertEquals(1, server.calls("heating-mode-update").size());
        assertEquals("Schedule On", tank("eve@example.com").mode);
    }

    @Test
    public void scheduleEditReachesTheServer() {
        ImmersionActivity screen = openTank("ann@example.com", "Password1!");
        click(screen, R.id.nav_schedule);
        // The schedule pager keeps neighbouring pages, so the canvas is looked up only among views
        // on screen.
        waitFor(() -> onScreen(screen.getWindow().getDecorView(), R.id.schedule_canvas) != null);
        View canvas = onScreen(screen.getWindow().getDecorView(), R.id.schedule_canvas);
        // drawn once, as the display does: the dial learns its ring's size from its first drawing
        canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
        // the end of the 05:00-07:00 range (notch 28 of 96, clockwise from the top) to 08:00
        float c = canvas.getWidth() / 2f, r = 0.36f * canvas.getWidth();
        // A point on the ring at radius 0.36 of the width and angle a clockwise from the top is (c
        // + r sin a, c - r cos a). With 96 notches of 3.75 degrees, notch 28 at 105 degrees is
        // 07:00 and notch 32 at 120 degrees is 08:00.
        swipe(canvas, c + r * (float) Math.sin(Math.toRadians(105)), c - r * (float) Math.cos(Math.toRadians(105)),
                c + r * (float) Math.sin(Math.toRadians(120)), c - r * (float) Math.cos(Math.toRadians(120)));
        assertTrue(texts(screen).contains("End | 08:00"));
        // The apply button is also found on screen, so the one on the shown page is clicked.
        onScreen(screen.getWindow().getDecorView(), R.id.btn_apply).performClick();
        waitFor(() -> !server.calls("schedule-update").isEmpty());
        Map<String, String> call = last(server.calls("schedule-update"));
        assertEquals("immersion", call.get("device"));
        // The sent schedule holds the edited range with times as HHmm strings.
        assertTrue(call.get("schedule"), call.get("schedule").contains("{\"start\":\"0500\",\"end\":\"0800\"}"));
        assertTrue(server.account("ann@example.com").schedule.get("immersion").toString().contains("\"0800\""));
        waitFor(() -> texts(screen).contains("Schedule applied"));
    }

    private static Map<String, String> last(List<Map<String, String>> calls) {
        // The latest recorded call; the list must not be empty.
        return calls.get(calls.size() - 1);
    }
}
