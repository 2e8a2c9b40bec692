package com.lanvitro.remote.utils.shaky;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Feedback flow: keeps the resumed activity, listens for a shake while the help screen's
 * shake-to-send-feedback setting is on, and hands a screenshot of the screen to the delegate.
 */
public class Shaky implements Application.ActivityLifecycleCallbacks, SensorEventListener {
    private static final String TAG = "Shaky";
    /**
     * A shake is an acceleration above 2.7 g; a second one within 1 second is ignored.
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
    private static final long SHAKE_INTERVAL = 1000;

    private final EmailShakeDelegate delegate;
    private final SensorManager sensorManager;
    private Activity activity;
    private long lastShakeTime;

    /**
     * Each instance registers its own lifecycle callbacks, so create it once, from the
     * Application, before any activity resumes.
     */
    private Shaky(Application application, EmailShakeDelegate delegate) {
        this.delegate = delegate;
        sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        application.registerActivityLifecycleCallbacks(this);
    }

    public static Shaky with(Application application, EmailShakeDelegate delegate) {
        return new Shaky(application, delegate);
    }

    /**
     * Takes a screenshot of the current screen and opens the delegate's email. Does nothing when
     * no activity is resumed.
     */
    public void startFeedbackFlow() {
        if (activity == null) return;

        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // Kept under the cache directory's "shaky" folder, which xml/provider_paths shares.
        File dir = new File(activity.getCacheDir(), "shaky");
        File screenshot = new File(dir, "screenshot.png");
        // mkdirs returns false when the folder already exists, which is fine. Every shot
        // overwrites the same file.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            // PNG is lossless, so the quality value is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Utils.log(activity, Log.ERROR, TAG, e.getMessage());
            // If the write fails the email still opens, just without an attachment.
            screenshot = null;
        }

        delegate.submit(activity, screenshot);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        this.activity = activity;
        // Registered on every resume and dropped on every pause, so the sensor only listens while
        // some activity is in front.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        sensorManager.unregisterListener(this);
        // The kept activity is cleared only if it is still this one, so a newer resumed activity
        // is not lost.
        if (this.activity == activity) {
            this.activity = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Converted to units of g: a phone at rest reads about 1 (9.81 / 9.81), well under the 2.7
        // threshold.
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;

        long now = System.currentTimeMillis();
        // The setting is read on each shake, so a change on the help screen holds at once.
        if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD_GRAVITY && now - lastShakeTime > SHAKE_INTERVAL && isShakeOn()) {
            // lastShakeTime starts at 0, so the first shake always passes the interval check.
            lastShakeTime = now;
            startFeedbackFlow();
        }
    }

    /**
     * The help screen's setting, on until the user turns it off.
     */
    private boolean isShakeOn() {
        return activity != null && PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(SharedPreferenceHelper.PREF_SHAKE_TO_SEND_FEEDBACK, true);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
