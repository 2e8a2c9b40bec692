/*
 * Tests the dashboard's tiles, notices and navigation through AppTest's host loop. Tiles and
 * notices are found by their text within their RecyclerViews. Long presses are built from raw
 * MotionEvents sent to the activity, while pass moves the clock between them. The tests change
 * server state directly on the account objects and wait for the app's polls to show it; boosts are
 * checked in the server's call log. Network loss is played by replacing the active network's
 * capabilities and notifying every registered callback.
 */
package com.lanvitro.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvitro.remote.activities.AppSettingsActivity;
import com.lanvitro.remote.activities.HolidayActivity;
import com.lanvitro.remote.activities.MainActivity;
import com.lanvitro.remote.activities.heating.HeatingActivity;
import com.lanvitro.remote.activities.onboarding.OnboardingFeaturesActivity;
import com.lanvitro.remote.fragments.dashboard.DashboardTankFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

public class DashboardTest extends AppTest {

    /** The tile whose heading is the text. */
    private static View tile(Activity main, String heading) {
        RecyclerView grid = view(main, R.id.tiles_recycler_view);
        // Only attached children are scanned; a child without a heading view is skipped.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(R.id.heading);
            if (text != null && heading.contentEquals(text.getText())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no tile " + heading + ": " + texts(main));
    }

    private static void touch(Activity activity, long down, int action, float x, float y) {
        // All events of one gesture share down as their start time, and each carries the current
        // uptime; every event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Presses the tile until the peek opens, then drags the finger up by dy pixels and lifts it. */
    private void longPressAndDrag(Activity main, View tile, int dy) {
        int[] at = new int[2];
        // The tile's center is taken in window coordinates, because events go to the activity's
        // window rather than to the tile.
        tile.getLocationInWindow(at);
        float x = at[0] + tile.getWidth() / 2f, y = at[1] + tile.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(main, down, MotionEvent.ACTION_DOWN, x, y);
        // The finger holds 200 ms past the long-press timeout, so the peek is open before any
        // move.
        pass(ViewConfiguration.getLongPressTimeout() + 200);
        // The finger moves up in 10-pixel steps, 20 ms apart. dy 150 gives 15 moves, and dy 0
        // gives none, just a press and a lift.
        for (int moved = 10; moved <= dy; moved += 10) {
            touch(main, down, MotionEvent.ACTION_MOVE, x, y - moved);
            pass(20);
        }
        // the finger rests before it lifts, so the wheel stops where it was dragged to
        pass(200);
        // A final move to exactly dy covers any remainder when dy is not a multiple of 10.
        touch(main, down, MotionEvent.ACTION_MOVE, x, y - dy);
        touch(main, down, MotionEvent.ACTION_UP, x, y - dy);
    }

    @Test
    public void tilesShowStatusAndABoostFromATileReachesTheServerAndTheTile() {
        Activity main = signIn("ann@example.com", "Password1!");
        waitFor(() -> texts(main).contains("Bedrooms"));
        // The full screen text pins the tile order and each value, including Bedrooms reading OFF.
        assertEquals("Home | ann@example.com | 19° | Living room | OFF | 17° | Bedrooms | 40% | Hot water | Installer | ", texts(main));

        // Bedrooms is on schedule off: held and dragged up three rows from OFF, its wheel boosts 45 minutes
        longPressAndDrag(main, tile(main, "Bedrooms"), 150);
        waitFor(() -> !server.calls("boost-on").isEmpty());
        // One boost call, for zone 2 and 45 minutes, with every value sent as a string.
        assertEquals(List.of(Map.of("device", "heating", "zoneId", "2", "minutes", "45")), server.calls("boost-on"));
        waitFor(() -> texts(main).contains("Boost running"));
        // main's texts are read after this back, so it does not leave the dashboard.
        main.onBackPressed();
        // the next poll shows the boost on the tile, which no longer reads OFF, and a change made on the server
        server.account("ann@example.com").heating.zones.get(1).temperature = 23;
        // Zone index 1 feeds the first tile, Living room, which now reads 23°.
        waitFor(() -> texts(main).startsWith("Home | ann@example.com | 23° | Living room | 17° | Bedrooms | 40%"));
    }

    @Test
    public void aLongPressOpensTheScreenOfAnAlwaysOnZoneOrTheTankPeek() {
        // The zone's mode is set before sign-in, so the first status the app loads already carries
        // it.
        server.account("ann@example.com").heating.zones.get(1).mode = "Always On";
        Activity main = signIn("ann@example.com", "Password1!");
        waitFor(() -> texts(main).contains("Hot water"));

        // boost does nothing on an always-on zone: that zone's own screen opens
        longPressAndDrag(main, tile(main, "Living room"), 0);
        Activity heating = waitFor(HeatingActivity.class);
        waitFor(() -> texts(heating).contains("Living room"));
        heating.finish();
        waitFor(MainActivity.class);

        // the tank's peek takes the drag as the level wanted
        longPressAndDrag(main, tile(main, "Hot water"), 60);
        assertTrue(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("immersion") instanceof DashboardTankFragment);
        waitFor(() -> !server.calls("boost-on").isEmpty());
        assertEquals("immersion", server.calls("boost-on").get(0).get("device"));
        // The exact level depends on how the drag maps to a percentage, so the test only requires
        // more than the tile's 40%.
        assertTrue(Integer.parseInt(server.calls("boost-on").get(0).get("percentage")) > 40);
    }

    /** The notice whose title holds the text. */
    private static View notice(Activity main, String title) {
        RecyclerView notices = view(main, R.id.notify_recycler_view);
        for (int i = 0; i < notices.getChildCount(); i++) {
            TextView text = notices.getChildAt(i).findViewById(R.id.btn_notify_text);
            if (text.getText().toString().contains(title)) {
                // The notice's button is returned, not the row, since the button takes the tap.
                return notices.getChildAt(i).findViewById(R.id.btn_notify);
            }
        }
        throw new AssertionError("no notice " + title + ": " + texts(main));
    }

    @Test
    public void noticesShowServiceErrorsAndTheHoliday() {
        Activity main = signIn("ann@example.com", "Password1!");
        // Changes made after sign-in show only once the app polls again, hence the wait that
        // follows.
        server.account("ann@example.com").heating.subscriptionStatus = "expired";
        server.account("ann@example.com").heating.holiday = LocalDate.now().plusDays(10).toString();
        waitFor(() -> texts(main).contains("Subscription ended") && texts(main).contains("Holiday mode until"));
        // a high error also comes up as an alert
        assertTrue(alertTexts(), alertTexts().contains("The heating unit's subscription is expired"));
        alertButton(DialogInterface.BUTTON_POSITIVE);

        // the holiday notice opens an alert whose Edit goes to the holiday screen
        notice(main, "Holiday mode until").performClick();
        assertTrue(alertTexts(), alertTexts().contains("Holiday mode ends on"));
        // In this alert, Edit is the negative button.
        alertButton(DialogInterface.BUTTON_NEGATIVE);
        waitFor(HolidayActivity.class);
    }

    @Test
    public void noticesShowNoNetworkAndRepeatedFailures() {
        Activity main = signIn("ann@example.com", "Password1!");
        waitFor(() -> texts(main).contains("Living room"));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities validated = cm.getNetworkCapabilities(network);
        // An empty capability set has no internet or validated capability; onLost goes to each
        // callback, as the system would send it.
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(network);
        }
        waitFor(() -> texts(main).contains("No internet connection"));

        // The saved validated capabilities come back, and onAvailable is sent to each callback.
        shadowOf(cm).setNetworkCapabilities(network, validated);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        waitFor(() -> !texts(main).contains("No internet connection"));
        // the server can't be reached: a single failure shows nothing, the fourth on shows a network error
        System.setProperty("lanvitro.server", "http://127.0.0.1:1/");
        // After 25 s of failing polls there is no error yet; 60 s more, then up to 60 s of
        // waiting, lets enough failures add up.
        pass(25000);
        assertFalse(texts(main), texts(main).contains("Network error"));
        pass(60000);
        waitFor(() -> texts(main).contains("Network error"));
    }

    @Test
    public void aTileMenuAndBackOpenTheirScreens() {
        Activity main = signIn("ann@example.com", "Password1!");
        waitFor(() -> texts(main).contains("Living room"));
        // the first time, a zone's tile opens its onboarding, then the zone's screen
        tile(main, "Living room").performClick();
        Activity onboarding = waitFor(OnboardingFeaturesActivity.class);
        assertTrue(texts(onboarding), texts(onboarding).contains("Heating boost"));
        click(onboarding, R.id.btn_skip);
        Activity heating = waitFor(HeatingActivity.class);
        waitFor(() -> texts(heating).startsWith("Living room"));
        heating.finish();
        waitFor(MainActivity.class);

        shadowOf(main).clickMenuItem(R.id.action_settings);
        waitFor(AppSettingsActivity.class).finish();
        waitFor(MainActivity.class);

        // back twice leaves
        main.onBackPressed();
        // The first back only shows a toast, and main stays open.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
