/*
 * Declares three history kinds: weeklyOnTime, temperature and energyUsage.
 */
package com.lanvitro.remote.classes;

public enum HistoryType {
    weeklyOnTime,
    temperature,
    energyUsage
}
