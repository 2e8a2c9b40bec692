/*
 * Declares the four battery levels: high, medium, low and empty.
 */
package com.lanvitro.remote.classes;

public enum BatteryLevel {
    high,
    medium,
    low,
    empty
}
