package com.lanvitro.remote.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class SharedPreferenceHelper {

    public static final String PREF_USERS = "com.lanvitro.remote.USERS";
    public static final String PREF_ACTIVE_USER_ID = "com.lanvitro.remote.ACTIVE_USER_ID";
    public static final String PREF_DEVICE_INFO = "com.lanvitro.remote.DEVICE_INFO";
    public static final String PREF_APP_FEATURES = "com.lanvitro.remote.APP_FEATURES";
    public static final String PREF_APP_INFO = "com.lanvitro.remote.APP_INFO";
    public static final String PREF_SCHEDULE = "com.lanvitro.remote.SCHEDULE";
    public static final String PREF_STATUS = "com.lanvitro.remote.STATUS";
    public static final String PREF_USAGE = "com.lanvitro.remote.USAGE";
    public static final String PREF_THEME = "com.lanvitro.remote.THEME";
    public static final String PREF_SHOW_BETA_INTRO = "com.lanvitro.remote.SHOW_BETA_INTRO";
    public static final String PREF_LAST_ACTIVE_TIME = "com.lanvitro.remote.LAST_ACTIVE_TIME";
    public static final String PREF_FIRST_LOGIN_TIME = "com.lanvitro.remote.FIRST_LOGIN_TIME";
    public static final String PREF_LOGS_LAST_ROTATED_TIME = "com.lanvitro.remote.LOG_LAST_ROTATED_TIME";
    public static final String PREF_MIGRATION_USERS = "com.lanvitro.remote.MIGRATION_USERS";
    public static final String PREF_PUSH_NOTIFICATION_PERMISSION_REQUESTED = "com.lanvitro.remote.PUSH_NOTIFICATION_PERMISSION_REQUESTED";
    public static final String PREF_DEVICE_SETUP_COMPLETE = "com.lanvitro.remote.DEVICE_SETUP_COMPLETE";

    // App onboarding
    public static final String PREF_SHOW_ONBOARDING_APP_INTRO = "com.lanvitro.remote.SHOW_ONBOARDING_APP_INTRO";
    public static final String PREF_SHOW_ONBOARDING_DEVICE_HEATING =  "com.lanvitro.remote.SHOW_ONBOARDING_DEVICE_HEATING";
    public static final String PREF_SHOW_ONBOARDING_DEVICE_IMMERSION =  "com.lanvitro.remote.SHOW_ONBOARDING_DEVICE_IMMERSION";
    public static final String PREF_SHOW_ONBOARDING_APP_TIP = "com.lanvitro.remote.SHOW_ONBOARDING_APP_TIP";
    public static final String PREF_SHOW_TOOLTIP_TANK = "com.lanvitro.remote.SHOW_TOOLTIP_TANK";

    // Shake to send feedback
    public static final String PREF_SHAKE_TO_SEND_FEEDBACK = "com.lanvitro.remote.SHAKE_TO_SEND_FEEDBACK";

    private SharedPreferenceHelper() {
    }

    /**
     * Save preference to a Shared Preference key
     * @param context the activity context
     * @param key one of SharedPreferenceHelper constants
     * @param object object or model to save as it's converted to JSON via GSON
     */
    public static void savePref(Context context, String key, Object object) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Save and load both use the same date format; if one changes without the other, stored
        // dates will no longer parse.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();

        prefs.edit().putString(key, gson.toJson(object)).apply();
    }

    /**
     * Get preference from a Shared Preference key
     * @param context the activity context
     * @param key one of SharedPreferenceHelper constants
     * @param type object type you're trying to get (eg. Status)
     * @param <T> generic type
     * @return object if key exists, null otherwise
     */
    public static <T> T getPref(Context context, String key, Class<T> type) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();

        // If the key is missing, Gson parses an empty string and returns null, which gives the
        // documented null result.
        return gson.fromJson(prefs.getString(key, ""), type);
    }

    /**
     * Delete a Shared Preference key
     * @param context the activity context
     * @param key one of SharedPreferenceHelper constants
     */
    public static void removePref(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
    }

    /**
     * Reset the user, app info, device, schedule, status and usage Shared Preferences
     *
     * @param context the activity context
     */
    public static void resetAllPref(Context context) {
        // Only these account and device keys are removed. Theme, onboarding flags and timestamps
        // stay after a reset.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(SharedPreferenceHelper.PREF_USERS)
                .remove(SharedPreferenceHelper.PREF_ACTIVE_USER_ID)
                .remove(SharedPreferenceHelper.PREF_APP_INFO)
                .remove(SharedPreferenceHelper.PREF_DEVICE_INFO)
                .remove(SharedPreferenceHelper.PREF_SCHEDULE)
                .remove(SharedPreferenceHelper.PREF_STATUS)
                .remove(SharedPreferenceHelper.PREF_USAGE)
                .apply();

        // Clear Glide's memory cache
        Glide.get(context).clearMemory();
    }
}
