/*
 * Declares the two history periods, weekly and monthly.
 */
package com.lanvitro.remote.classes;

public enum HistoryPeriod {
    weekly,
    monthly
}
