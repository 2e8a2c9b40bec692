/*
 * Integer temperature bounds for regular heating, cylinder and immersion settings; the recommended
 * immersion range 50–65 lies inside the allowed 30–75.
 */
package com.lanvitro.remote.utils;

/**
 * Commonly used constants in the app
 */
public class Constants {

    public static final int HEATING_MIN_REGULAR_TEMP = 5;
    public static final int HEATING_MAX_REGULAR_TEMP = 30;
    public static final int HEATING_MIN_CYLINDER_TEMP = 30;
    public static final int HEATING_MAX_CYLINDER_TEMP = 75;

    public static final int IMMERSION_MIN_RECOMMENDED_TEMP = 50;
    public static final int IMMERSION_MAX_RECOMMENDED_TEMP = 65;
    public static final int IMMERSION_MIN_TEMP = 30;
    public static final int IMMERSION_MAX_TEMP = 75;
}
