/*
 * Tests the settings, help and about screens, the theme, shake-to-feedback, the tip after several
 * days, and the upload of the debug log. Navigation goes through preference rows: row scrolls the
 * list until a shown TextView has the title, climbs to the RecyclerView's child, clicks it, then
 * lets 100 ms pass. restart closes every screen, resets the default night mode and runs
 * App.onCreate again, so only stored settings can bring the theme back. Intents sent outside the
 * app, such as the email chooser and browser links, are read from the outside list, newest last.
 */
package com.lanvitro.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.lanvitro.remote.activities.AboutActivity;
import com.lanvitro.remote.activities.AppSettingsActivity;
import com.lanvitro.remote.activities.HelpActivity;
import com.lanvitro.remote.activities.MainActivity;
import com.lanvitro.remote.activities.heating.HeatingActivity;
import com.lanvitro.remote.activities.onboarding.OnboardingFeaturesActivity;
import com.lanvitro.remote.classes.users.User;
import com.lanvitro.remote.classes.users.Users;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.workers.SendDebugLogsWorker;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

public class SettingsTest extends AppTest {

    @Test
    public void settingsHelpAboutThemeAndReport() {
        Activity settings = settings(signIn("ann@example.com", "Password1!"));
        assertTrue(texts(settings), texts(settings).contains("Manage devices | 2 devices | Heating settings | Hot water settings | Holiday mode"));

        // the theme applies at once: the screens are made again in the dark
        row(settings, "Theme");
        // The theme choice is a list dialog; position 1 is picked, and the test then expects a
        // dark screen.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Robolectric remakes an activity only when the frame that lays it out comes at once
        ShadowChoreographer.setPaused(false);
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        // Running the main looper while frames are unpaused lets the recreation finish here;
        // pausing again afterwards restores the setting the other steps expect.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowChoreographer.setPaused(true);
        // The settings screen found after the theme change must report night mode in its own
        // configuration.
        assertTrue(night(waitFor(AppSettingsActivity.class)));

        row(top(), "About");
        // About shows the version name and the build number.
        assertTrue(texts(waitFor(AboutActivity.class)).contains("Version | 2.0.15-beta-887\nReleased 2024 | Build | 887"));
        top().onBackPressed();

        row(waitFor(AppSettingsActivity.class), "Help");
        Activity help = waitFor(HelpActivity.class);
        row(help, "App features");
        Activity tour = waitFor(OnboardingFeaturesActivity.class);
        TextView next = view(tour, R.id.btn_next);
        // Seven taps move from page 1 to page 8, where Next reads Finish; the tap after that
        // closes the tour.
        for (int page = 1; page < 8; page++) {
            click(tour, R.id.btn_next);
        }
        waitFor(() -> texts(tour).contains("8 of 8 | Dark mode") && "Finish".contentEquals(next.getText()));
        click(tour, R.id.btn_next);
        // Finishing returns to the same help screen that opened the tour.
        assertEquals(help, waitFor(HelpActivity.class));

        // report app issues: an email with a screenshot of the screen, and the log to the server
        row(help, "Report an app issue");
        Intent send = email();
        // The recipient is checked as the first entry of EXTRA_EMAIL.
        assertEquals("feedback@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri screenshot = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lanvitro.remote.fileprovider", screenshot.getAuthority());
        // The screenshot is shared through the app's file provider; removing the "/cache/" prefix
        // maps its path back into the cache directory, where the file must not be empty.
        assertTrue(new File(app.getCacheDir(), screenshot.getPath().replaceFirst("^/cache/", "")).length() > 0);
        waitFor(() -> !server.calls("app-debug").isEmpty());
        // The uploaded log records the theme as dark, between semicolons.
        assertTrue(server.calls("app-debug").get(0).get("debugLog").contains(";1125/dark;"));

        // the theme holds when the app starts again
        restart();
        Activity main = waitFor(MainActivity.class);
        // The dark theme survives the restart, so it comes from stored settings and not from the
        // reset default.
        assertTrue(night(main));
        settings = settings(main);
        scrollTo(settings, "Theme");
        assertTrue(texts(settings).contains("Theme | Dark"));
    }

    @Test
    public void shakeSendsFeedbackOnlyWhileItsSettingIsOn() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // An accelerometer is added before sign-in, so the app finds one to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Activity main = signIn("ann@example.com", "Password1!");
        shake(sensors);
        // Shaking is on from the start: one shake offers one email.
        assertEquals(1, emails());

        Activity help = help(settings(main));
        // Tapping the row switches the setting off; after help is left, a shake offers no new
        // email.
        row(help, "Shake to send feedback");
        help.onBackPressed();
        shake(sensors);
        assertEquals(1, emails());

        // turned on again on a help screen opened while it was off
        row(help(waitFor(AppSettingsActivity.class)), "Shake to send feedback");
        shake(sensors);
        assertEquals(2, emails());
    }

    @Test
    public void helpFollowsTheDeviceItWasOpenedFrom() {
        Activity main = signIn("ann@example.com", "Password1!");
        waitFor(() -> texts(main).contains("Living room"));
        // the first visit to a zone plays its tour, then the zone opens
        tapText(main, "Living room");
        click(waitFor(OnboardingFeaturesActivity.class), R.id.btn_skip);
        Activity zone = waitFor(HeatingActivity.class);
        click(zone, R.id.nav_menu);
        click(zone, R.id.menu_help);
        row(waitFor(HelpActivity.class), "Frequently asked questions");
        // Help opened from a heating zone links its FAQ to the heating page.
        assertEquals(app.getString(R.string.url_faq_heating), lastOutside().getDataString());

        // the second visit opens the zone at once
        top().onBackPressed();
        // Each zone screen is finished directly, so the main screen is on top again.
        waitFor(HeatingActivity.class).finish();
        tapText(waitFor(MainActivity.class), "Living room");
        waitFor(HeatingActivity.class).finish();

        row(help(settings(waitFor(MainActivity.class))), "Frequently asked questions");
        // Opened from settings, the FAQ row links to the general support page instead.
        assertEquals(app.getString(R.string.url_support), lastOutside().getDataString());
    }

    @Test
    public void appTipShowsOnceAfterTwoDays() {
        signIn("ann@example.com", "Password1!");
        // Moves the first login time three days back (3 × 86,400,000 ms), past the two days in the
        // test's name, before the app starts again.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("com.lanvitro.remote.FIRST_LOGIN_TIME", System.currentTimeMillis() - 3 * 86400000L).apply();
        restart();
        Activity tip = waitFor(OnboardingFeaturesActivity.class);
        // The tip is a four-page tour that starts at History.
        assertTrue(texts(tip).contains("1 of 4 | History"));
        click(tip, R.id.btn_skip);
        waitFor(MainActivity.class);

        // A second restart goes straight to the main screen, so the tip shows only once.
        restart();
        waitFor(MainActivity.class);
    }

    @Test
    public void expiredSessionWhileSendingTheLog() {
        settings(signIn("ann@example.com", "Password1!"));
        row(top(), "Help");
        // Clearing the server tokens makes the log upload's request fail.
        server.account("ann@example.com").tokens.clear();
        row(waitFor(HelpActivity.class), "Report an app issue");
        waitFor(() -> !server.calls("app-debug").isEmpty());
        waitFor(() -> reports().stream().allMatch(w -> w.getState().isFinished()));
        // the log's worker marks the session expired and ends well: it has no screen to warn on
        assertTrue(reports().toString(), reports().stream().allMatch(w -> w.getState() == WorkInfo.State.SUCCEEDED));
        Users users = SharedPreferenceHelper.getPref(app, "com.lanvitro.remote.USERS", Users.class);
        // The worker marks the stored user for this account as expired.
        assertEquals(User.TokenStatus.expired, users.getUser(server.account("ann@example.com").userId).getTokenStatus());
    }

    private List<WorkInfo> reports() {
        try {
            // The work is tagged with the worker's class name; get blocks on the future, and any
            // exception it throws becomes an assertion failure.
            return WorkManager.getInstance(app).getWorkInfosByTag(SendDebugLogsWorker.class.getName()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private Activity settings(Activity main) {
        // The dashboard must have loaded its zones before the settings menu item is clicked.
        waitFor(() -> texts(main).contains("Living room"));
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return waitFor(AppSettingsActivity.class);
    }

    private Activity help(Activity settings) {
        row(settings, "Help");
        return waitFor(HelpActivity.class);
    }

    /** Closes every screen and starts the app again as a new process: App.onCreate runs again. */
    private Activity restart() {
        closeAll();
        // Resets the night mode for the whole process, so after onCreate only what the app stored
        // can set the theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        app.onCreate();
        return launch();
    }

    private static boolean night(Activity activity) {
        // Reads the night bits of the activity's resource configuration, the mode the screen was
        // built with.
        return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** The email the app offers through the chooser. */
    private Intent email() {
        waitFor(() -> emails() > 0);
        Intent chooser = lastOutside();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private int emails() {
        // Lets 100 ms pass so that pending starts reach the outside list before they are counted.
        pass(100);
        // Only chooser intents count as offered emails.
        return (int) outside.stream().filter(i -> Intent.ACTION_CHOOSER.equals(i.getAction())).count();
    }

    private Intent lastOutside() {
        pass(100);
        return outside.get(outside.size() - 1);
    }

    private void shake(SensorManager sensors) {
        // Shaky takes one shake a second, by the wall clock
        try {
            // 1100 ms keeps each call more than a second after the last one.
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A z reading of four times gravity, well above the 1 g of a resting phone, counts as a
        // shake in these tests.
        float[] push = {0, 0, 4 * SensorManager.GRAVITY_EARTH};
        shadowOf(sensors).sendSensorEventToListeners(new SensorEvent(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, push));
    }

    /** Clicks the row of the preference screen that shows this title. */
    private void row(Activity activity, String title) {
        View row = scrollTo(activity, title);
        // The title sits inside nested views; climbing until the parent is the RecyclerView
        // reaches the whole row, the item that takes the click.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        pass(100);
    }

    /** Scrolls the preference list until the text shows. */
    private View scrollTo(Activity activity, String text) {
        View decor = activity.getWindow().getDecorView();
        Predicate<View> shown = v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
        // Each round scrolls the first RecyclerView found by 100 px until a shown TextView has
        // exactly this text.
        waitFor(() -> {
            if (find(decor, shown) != null) {
                return true;
            }
            ((RecyclerView) find(decor, v -> v instanceof RecyclerView)).scrollBy(0, 100);
            return false;
        });
        return find(decor, shown);
    }

    private static View find(View view, Predicate<View> test) {
        // Searches depth first, a parent before its children, and returns the first match; hidden
        // views never match, and a view inside a hidden parent is not shown either.
        if (view.isShown() && test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
