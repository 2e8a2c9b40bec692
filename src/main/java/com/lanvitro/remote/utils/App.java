/*
 * Sets up process-wide state when the app starts. First it reads the default shared preferences
 * and sets analytics and crash-reporting user ids, then shake-to-feedback and a log rotation
 * timestamp, and finally applies the stored theme. It also exposes instance methods for logging
 * screen views, opening the feedback flow and creating notification channels. Those methods rely
 * on fields assigned in onCreate.
 */
package com.lanvitro.remote.utils;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.lanvitro.remote.utils.shaky.EmailShakeDelegate;
import com.lanvitro.remote.utils.shaky.Shaky;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Extend app class for onCreate event
 */
public class App extends Application {

    /**
     * Channel ids registered by createPushNotificationChannels; notifications posted to either
     * channel must use the same string.
     */
    public static final String NOTIFICATION_CHANNEL_GENERAL = "com.lanvitro.remote.NOTIFICATION_CHANNEL_GENERAL";
    public static final String NOTIFICATION_CHANNEL_URGENT = "com.lanvitro.remote.NOTIFICATION_CHANNEL_URGENT";

    private SharedPreferences prefs;
    private Shaky shaky;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();

        // initApp must run first because setupTheme reads the prefs field it assigns.
        initApp();
        setupTheme();
    }

    private void initApp() {
        // Init Firebase Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // 0 is read as "no active user", so no id is ever sent to analytics or Crashlytics for it.
        int userId = prefs.getInt(SharedPreferenceHelper.PREF_ACTIVE_USER_ID, 0);
        if (userId != 0) {
            firebaseAnalytics.setUserId(String.valueOf(userId));
            FirebaseCrashlytics.getInstance().setUserId(String.valueOf(userId));
        }

        // Init shaky for sending feedback on shake
        shaky = Shaky.with(this, new EmailShakeDelegate("feedback@mail.example"));

        // Remember when the logs were last rotated
        if (!prefs.contains(SharedPreferenceHelper.PREF_LOGS_LAST_ROTATED_TIME)) {
            // Written only when the key is absent, so later launches keep the first timestamp.
            prefs.edit().putLong(SharedPreferenceHelper.PREF_LOGS_LAST_ROTATED_TIME, (new Date()).getTime()).apply();
        }
    }

    private void setupTheme() {
        // Apply theme
        if (!prefs.contains(SharedPreferenceHelper.PREF_THEME)) {
            // On first launch the theme is stored as "light" before it is read back.
            prefs.edit().putString(SharedPreferenceHelper.PREF_THEME, "light").apply();
        }

        String theme = prefs.getString(SharedPreferenceHelper.PREF_THEME, "default");
        ThemeHelper.applyTheme(theme);
    }

    /**
     * Log screen view to analytics
     * @param screenName String
     * @param screenClass String
     */
    public void logScreen(String screenName, String screenClass) {
        // Requires onCreate to have run, since firebaseAnalytics is only assigned in initApp.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public void openShaky() {
        shaky.startFeedbackFlow();
    }

    /*
     * Create Push Notification channels (Android O+)
     */
    public void createPushNotificationChannels() {
        // Notification channels exist only from API 26; on older versions the method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channelGeneral = new NotificationChannel(NOTIFICATION_CHANNEL_GENERAL, "General notifications", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationChannel channelUrgent = new NotificationChannel(NOTIFICATION_CHANNEL_URGENT, "Urgent notifications", NotificationManager.IMPORTANCE_HIGH);
            List<NotificationChannel> channelList = new ArrayList<>();
            channelList.add(channelGeneral);
            channelList.add(channelUrgent);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannels(channelList);
            }
        }
    }
}
