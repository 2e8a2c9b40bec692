/*
 * Maps a theme preference string onto AppCompat's process-wide default night mode. "light" and
 * "dark" force a fixed mode. Any other string, including DEFAULT_MODE, falls to the adaptive
 * branch, and a null mode throws NullPointerException from the string switch.
 */
package com.lanvitro.remote.utils;

import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

public final class ThemeHelper {
    private static final String LIGHT_MODE = "light";
    private static final String DARK_MODE = "dark";
    static final String DEFAULT_MODE = "default";

    private ThemeHelper() {
    }

    public static void applyTheme(String mode) {
        switch (mode) {
            case LIGHT_MODE:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case DARK_MODE:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                // Android 10 (Q) and later have a system-wide dark setting to follow, so older
                // versions switch to dark only when battery saver is on.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
                }
                break;
        }
    }
}
