/*
 * Carries one snapshot of the immersion device's status: heating state, temperature, target
 * thermostat, mode, boost details, schedule and holiday data, and when it was updated. The
 * no-argument constructor fills in placeholder defaults, and the full constructor takes every
 * value from the caller. Seven fields can be changed after construction through setters:
 * dsmEnabled, thermostat, mode, boostEndTime, boostRequestedLevel, holidayEndDate and
 * awaitingStatus. MenuFragment reads getMode to pick its mode icon and getThermostat to show the
 * target temperature.
 */
package com.lanvitro.remote.classes.immersion;

import com.lanvitro.remote.classes.Mode;

import java.util.Date;

public class ImmersionStatus {
    private boolean dsmEnabled;
    private final BurnerStatus burnerStatus;
    /**
     * Stored as a String, not a number, and null in the default snapshot.
     */
    private final String temperature;
    /**
     * MenuFragment formats this int into its target-temperature text.
     */
    private int thermostat;
    private final int currentLevel;
    private Mode mode;
    private Date boostEndTime;
    private int boostRequestedLevel;
    private final BoostInitiator boostInitiator;
    private final boolean scheduleActive;
    private final Date scheduleEndTime;
    /**
     * Stored as a String, unlike the other times here, which are Date values.
     */
    private String holidayEndDate;
    private boolean awaitingStatus;
    private final Date updatedAt;

    /**
     * Builds a placeholder snapshot with no burner activity, no boost initiator and no update
     * time. awaitingStatus is true, so the object marks itself as waiting for real data.
     */
    public ImmersionStatus() {
        this.dsmEnabled = false;
        this.burnerStatus = BurnerStatus.off;
        this.temperature = null;
        // The default target is 50, so a screen that reads this placeholder shows 50 and not zero.
        this.thermostat = 50;
        this.currentLevel = 0;
        // Defaults to scheduleOn, which gives MenuFragment the schedule-on icon for a placeholder
        // status.
        this.mode = Mode.scheduleOn;
        this.boostEndTime = null;
        // Starts at -1 in the default snapshot. No other setter default in this class is negative.
        this.boostRequestedLevel = -1;
        this.boostInitiator = null;
        this.scheduleActive = false;
        this.scheduleEndTime = null;
        this.holidayEndDate = null;
        this.awaitingStatus = true;
        this.updatedAt = null;
    }

    /**
     * Stores every argument without checking it, so null enums and dates pass straight through to
     * the getters.
     */
    public ImmersionStatus(boolean dsmEnabled, BurnerStatus burnerStatus, String temperature, int thermostat,
                           int currentLevel, Mode mode, Date boostEndTime, int boostRequestedLevel,
                           BoostInitiator boostInitiator, boolean scheduleActive, Date scheduleEndTime,
                           String holidayEndDate, boolean awaitingStatus, Date updatedAt) {
        this.dsmEnabled = dsmEnabled;
        this.burnerStatus = burnerStatus;
        this.temperature = temperature;
        this.thermostat = thermostat;
        this.currentLevel = currentLevel;
        this.mode = mode;
        this.boostEndTime = boostEndTime;
        this.boostRequestedLevel = boostRequestedLevel;
        this.boostInitiator = boostInitiator;
        this.scheduleActive = scheduleActive;
        this.scheduleEndTime = scheduleEndTime;
        this.holidayEndDate = holidayEndDate;
        this.awaitingStatus = awaitingStatus;
        this.updatedAt = updatedAt;
    }

    public boolean isDsmEnabled() {
        return dsmEnabled;
    }

    public void setDsmEnabled(boolean dsmEnabled) {
        this.dsmEnabled = dsmEnabled;
    }

    public BurnerStatus getBurnerStatus() {
        return burnerStatus;
    }

    public String getTemperature() {
        return temperature;
    }

    public int getThermostat() {
        return thermostat;
    }

    public void setThermostat(int thermostat) {
        this.thermostat = thermostat;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Date getBoostEndTime() {
        return this.boostEndTime;
    }

    /**
     * Unlike the other setters, this one returns this, so it can be chained onto construction or
     * onto another call.
     */
    public ImmersionStatus setBoostEndTime(Date boostEndTime) {
        this.boostEndTime = boostEndTime;
        return this;
    }

    public int getBoostRequestedLevel() {
        return boostRequestedLevel;
    }

    public void setBoostRequestedLevel(int boostRequestedLevel) {
        this.boostRequestedLevel = boostRequestedLevel;
    }

    public BoostInitiator getBoostInitiator() {
        return boostInitiator;
    }

    public boolean isScheduleActive() {
        return scheduleActive;
    }

    public Date getScheduleEndTime() {
        return scheduleEndTime;
    }

    public String getHolidayEndDate() {
        return holidayEndDate;
    }

    public void setHolidayEndDate(String holidayEndDate) {
        this.holidayEndDate = holidayEndDate;
    }

    public boolean isAwaitingStatus() {
        return awaitingStatus;
    }

    public void setAwaitingStatus(boolean awaitingStatus) {
        this.awaitingStatus = awaitingStatus;
    }

    public Date getUpdatedAt() {
        return this.updatedAt;
    }

    /**
     * Enum constants are lower-case, so valueOf and name() only match lower-case text such as
     * "on".
     */
    public enum BurnerStatus {
        on,
        off
    }

    public enum BoostInitiator {
        user,
        utility
    }

}
