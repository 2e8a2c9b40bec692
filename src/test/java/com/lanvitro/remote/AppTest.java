package com.lanvitro.remote;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.activities.LoginActivity;
import com.lanvitro.remote.services.GetStatusService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Runs the app under Robolectric against the stand-in server, doing the host's part as a phone
 * would: it starts the activities and services the app asks for, binds GetStatusService, starts
 * WorkManager, keeps a validated network, and moves the clock while the app waits.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Started anew before each test; the app finds it through the lanvitro.server system property.
     */
    protected StandInServer server;
    protected Application app;
    /** Intents the app sent outside itself (browser, email, settings). */
    protected final List<Intent> outside = new ArrayList<>();
    /**
     * The back stack, bottom first; finished activities stay in it until host() destroys them.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * One controller per service class, created on first start or bind and reused for later
     * intents; all are destroyed in stopHost.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void startHost() throws Exception {
        // frames come at the screen's pace, not back to back
        // a phone's VM: Retrofit then hands its callbacks to the main thread
        System.setProperty("java.vm.name", "Dalvik");
        // While the choreographer is paused, frames only run as the looper clock moves, one every
        // 16 ms.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        server = new StandInServer();
        server.start();
        // Set before any app code runs, so the app's client is built with this base URL.
        System.setProperty("lanvitro.server", server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        // The same ANDROID_ID in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a77c0ffee01");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Internet plus validated keeps the offline notice hidden; DashboardTest removes both to
        // bring it up.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // each test is a new process: androidx.startup and WorkManager start again with this app
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // The receiver BaseActivity keeps statically would otherwise belong to the previous test's
        // application.
        ReflectionHelpers.setStaticField(BaseActivity.class, "gotStatusReceiver", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Runs androidx.startup as its provider would at process start, which brings WorkManager
        // up.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // bindService hands out the binder of the same service instance that startService drives.
        ServiceController<GetStatusService> status = service(GetStatusService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GetStatusService.class), status.get().onBind(null));
    }

    @After
    public void stopHost() {
        // The server stops in finally, so a failing teardown still frees it for the next test.
        try {
            // the process ends with its screens; AppCompat would keep them for the next test
            closeAll();
            for (ServiceController<? extends Service> service : services.values()) {
                service.destroy();
            }
        } finally {
            server.stop();
            System.clearProperty("lanvitro.server");
        }
    }

    /** Closes every screen. */
    protected void closeAll() {
        // top() skips finishing screens and pass() lets host() remove them, so the loop ends with
        // an empty stack.
        for (Activity open = top(); open != null; open = top()) {
            open.finish();
            pass(50);
        }
    }

    /** Opens the app from the launcher. */
    protected Activity launch() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LoginActivity.class));
    }

    /** Starts an activity as the phone does for an intent that names it; the one below stops. */
    @SuppressWarnings("unchecked")
    protected Activity start(Intent intent) {
        // Taken before the new screen is added, so it is the screen that was shown.
        Activity below = top();
        // the screen shown pauses first, also when it is finishing
        if (!stack.isEmpty() && state(stack.get(stack.size() - 1)).isAtLeast(Lifecycle.State.RESUMED)) {
            stack.get(stack.size() - 1).pause();
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            stack.add(controller);
            // The new screen gets 20 ms for its first frames before the one below stops, as on a
            // phone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (below != null) {
                // With the new screen added, the one below sits at size - 2.
                stack.get(stack.size() - 2).stop();
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity the user sees. */
    protected Activity top() {
        // Finishing screens are skipped because host() only removes them on its next run.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).get().isFinishing()) {
                return stack.get(i).get();
            }
        }
        return null;
    }

    /** Waits until the screen shown is of the class, doing the host's part meanwhile. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T waitFor(Class<T> cls) {
        waitFor(() -> cls.isInstance(top()));
        return (T) top();
    }

    /** Does the host's part and moves the clock until the condition holds (60 s at most). */
    protected void waitFor(BooleanSupplier condition) {
        // A wall-clock bound, while the looper clock moves 50 ms per round; the sleep gives the
        // server and network threads real time to answer.
        long end = System.currentTimeMillis() + 60000;
        while (!host(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out on " + (top() == null ? "no screen" : top().getClass().getSimpleName() + ": " + texts(top())));
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Lets the clock run for the given time, doing the host's part. */
    protected void pass(long millis) {
        // Runs in 50 ms steps rounded up: pass(120) takes steps at 0, 50 and 100, i.e. 150 ms,
        // then one more host() call.
        for (long t = 0; t < millis; t += 50) {
            host(() -> false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        host(() -> false);
    }

    private boolean host(BooleanSupplier condition) {
        // Runs due main-looper work, starts the services and activities the app asked for, then
        // tears down finished screens.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            // Every start is delivered with flags 0 and startId 1.
            service(intent).startCommand(0, 1);
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            // Only intents that name a component of this package are run; all others go to
            // outside.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                start(intent);
            } else {
                outside.add(intent);
            }
        }
        // Walks from the top, so removing index i doesn't shift entries not yet visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                stack.remove(i);
                // After the removal, i equal to the size means the removed screen was the top one.
                boolean wasTop = i == stack.size();
                // each step once: a screen below or one that started another is already paused or stopped
                if (state(controller).isAtLeast(Lifecycle.State.RESUMED)) {
                    controller.pause();
                }
                if (state(controller).isAtLeast(Lifecycle.State.STARTED)) {
                    controller.stop();
                }
                controller.destroy();
                // The screen below comes back only if the removed one was on top and the new top
                // isn't finishing too; otherwise a later pass handles it.
                if (wasTop && !stack.isEmpty() && !stack.get(stack.size() - 1).get().isFinishing()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
            }
        }
        return condition.getAsBoolean();
    }

    private static Lifecycle.State state(ActivityController<? extends Activity> controller) {
        return ((LifecycleOwner) controller.get()).getLifecycle().getCurrentState();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(Intent intent) {
        try {
            ServiceController<? extends Service> controller = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
            // withIntent gives the reused controller the latest intent before startCommand.
            return controller.withIntent(intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> service(Class<T> cls) {
        // Keyed by class name; create() runs only the first time.
        return (ServiceController<T>) services.computeIfAbsent(cls.getName(), name -> Robolectric.buildService(cls).create());
    }

    /** Marks the first-run intros as seen, as a phone that opened the app before. */
    protected void introsSeen() {
        // apply() writes in the background, but the in-memory preferences hold the values at once,
        // before launch reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("com.lanvitro.remote.SHOW_BETA_INTRO", false)
                .putBoolean("com.lanvitro.remote.SHOW_ONBOARDING_APP_INTRO", false)
                .apply();
    }

    protected static <T extends View> T view(Activity activity, int id) {
        T view = activity.findViewById(id);
        // Fails with the view's resource name when the screen doesn't have it.
        assertNotNull(activity.getResources().getResourceEntryName(id), view);
        return view;
    }

    protected void type(Activity activity, int id, String text) {
        TextView view = view(activity, id);
        view.setText(text);
    }

    protected void click(Activity activity, int id) {
        View view = view(activity, id);
        view.performClick();
        // One host() round, so a screen or service the click started is taken care of.
        host(() -> false);
    }

    /** The texts on the screen, in order, visible views only. */
    protected static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view hides its whole subtree; empty texts are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Every text is followed by " | ", so the result ends with it, as DashboardTest's
            // exact match shows.
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The texts of the dialog shown last, in order. */
    protected static String alertTexts() {
        StringBuilder out = new StringBuilder();
        // Empty when no dialog has been shown.
        if (ShadowDialog.getLatestDialog() != null) {
            collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
    protected void alertButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Works for AppCompat's or the platform's AlertDialog; any other dialog fails the cast.
        View button = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        pass(50);
    }

    /** Taps the preference row with this key on the screen's preference fragment. */
    protected void clickPreference(Activity activity, String key) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            // Every fragment that holds the key gets the click.
            if (fragment instanceof PreferenceFragmentCompat && ((PreferenceFragmentCompat) fragment).findPreference(key) != null) {
                ((PreferenceFragmentCompat) fragment).findPreference(key).performClick();
            }
        }
        pass(50);
    }

    /** Taps what shows this text on the screen (a tile, a tab, a row), as a finger on it would. */
    protected void tapText(Activity activity, String text) {
        pass(50); // taps what the next frames draw, as a user does
        waitFor(() -> find(activity.getWindow().getDecorView(), text) != null);
        View view = find(activity.getWindow().getDecorView(), text);
        // The label itself is often not clickable; the nearest clickable ancestor takes the tap.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        host(() -> false);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Whole-text match, unlike texts().contains.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A finger pulling the screen's swipe_refresh_layout down from its top. The spinner's
     * animation, which is never drawn here, would tell the layout's listener when it ends: that
     * part is done directly.
     */
    protected void pullToRefresh(Activity activity) {
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout layout = view(activity, R.id.swipe_refresh_layout);
        long down = android.os.SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, 1, 0));
        // Ten moves of 40 px, 16 ms apart, take the finger from y 1 to 401 in 160 ms; the lift
        // follows at 176 ms.
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 16 * i, android.view.MotionEvent.ACTION_MOVE, x, 1 + 40 * i, 0));
        }
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 176, android.view.MotionEvent.ACTION_UP, x, 401, 0));
        // The pull must be long enough for the layout to start refreshing.
        org.junit.Assert.assertTrue("not refreshing", layout.isRefreshing());
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        host(() -> false);
    }

    /** Signs in from the launcher with email and password and returns the dashboard. */
    protected Activity signIn(String email, String password) {
        introsSeen();
        logIn(launch(), email, password);
        return waitFor(com.lanvitro.remote.activities.MainActivity.class);
    }

    /** Logs in on the sign-in screen: its choice page, the email check, then the password. */
    protected void logIn(Activity login, String email, String password) {
        click(login, R.id.btn_choose_login);
        type(login, R.id.user_check_input_email, email);
        click(login, R.id.btn_next);
        // The password page appears only after the email check is answered.
        waitFor(() -> login.findViewById(R.id.view_login).isShown());
        type(login, R.id.login_input_password, password);
        click(login, R.id.btn_login);
    }

    /** Signs in to ann@example.com, whose heating and tank screens were visited before. */
    protected Activity signInToDevices() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("com.lanvitro.remote.SHOW_ONBOARDING_DEVICE_HEATING", false)
                .putBoolean("com.lanvitro.remote.SHOW_ONBOARDING_DEVICE_IMMERSION", false).apply();
        Activity main = signIn("ann@example.com", "Password1!");
        waitFor(() -> texts(main).contains("Hot water"));
        return main;
    }
}
