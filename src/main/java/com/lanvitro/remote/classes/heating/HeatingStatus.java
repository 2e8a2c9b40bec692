/*
 * Holds the latest heating reading: per-zone state keyed by integer, a holiday end date, the time
 * of the update and whether a fresh reading is still awaited. The zone map and update time are
 * fixed at construction. Each Zone's mode, temperatures, boost, hold, active and advance fields
 * can be changed in place, while its burner and schedule fields keep the values they were built
 * with. The no-arg constructor returns null zones, so readers must check isAwaitingStatus or null
 * before using getZones.
 */
package com.lanvitro.remote.classes.heating;

import com.lanvitro.remote.classes.Mode;

import java.util.Date;
import java.util.HashMap;

public class HeatingStatus {

    private final HashMap<Integer, Zone> zones;
    /**
     * Held as text and changeable after construction, unlike the final updatedAt Date.
     */
    private String holidayEndDate;
    /**
     * setAwaitingStatus changes only this flag and leaves zones and updatedAt untouched, so
     * earlier zone data stays readable while a new reading is pending.
     */
    private boolean awaitingStatus;
    private final Date updatedAt;

    public HeatingStatus() {
        zones = null;
        holidayEndDate = null;
        // An empty status starts as awaiting: zones is null and awaitingStatus is true.
        awaitingStatus = true;
        updatedAt = null;
    }

    public HeatingStatus(HashMap<Integer, Zone> zones, String holidayEndDate, boolean awaitingStatus, Date updatedAt) {
        this.zones = zones;
        this.holidayEndDate = holidayEndDate;
        this.awaitingStatus = awaitingStatus;
        this.updatedAt = updatedAt;
    }

    public HashMap<Integer, Zone> getZones() {
        return zones;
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
        return updatedAt;
    }

    /**
     * State of one zone. Fields without final can be updated in place. burnerStatus,
     * scheduleActive and scheduleEndTime are final and keep their constructor values for the
     * Zone's whole life.
     */
    public static class Zone {

        private boolean active;
        private final BurnerStatus burnerStatus;
        private Mode mode;
        /**
         * Both temperature and thermostat are plain ints. No unit or range is checked here, and
         * the setters accept any value.
         */
        private int temperature;
        private int thermostat;
        /**
         * boostActive and boostEndTime are set by separate setters and nothing keeps them in step,
         * so ending a boost means updating both; the same holds for the hold flag and its end
         * time.
         */
        private boolean boostActive;
        private Date boostEndTime;
        private boolean holdActive;
        private Date holdEndTime;
        private final boolean scheduleActive;
        private final Date scheduleEndTime;
        private boolean advanceOff;

        public Zone(boolean active, BurnerStatus burnerStatus, Mode mode, int temperature, int thermostat, boolean boostActive, Date boostEndTime, boolean holdActive, Date holdEndTime, boolean scheduleActive, Date scheduleEndTime, boolean advanceOff) {
            this.active = active;
            this.burnerStatus = burnerStatus;
            this.mode = mode;
            this.temperature = temperature;
            this.thermostat = thermostat;
            this.boostActive = boostActive;
            this.boostEndTime = boostEndTime;
            this.holdActive = holdActive;
            this.holdEndTime = holdEndTime;
            this.scheduleActive = scheduleActive;
            this.scheduleEndTime = scheduleEndTime;
            this.advanceOff = advanceOff;
        }

        public boolean isActive() {
            return active;
        }

        public BurnerStatus getBurnerStatus() {
            return burnerStatus;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public Mode getMode() {
            return mode;
        }

        /**
         * Returns this zone so calls can chain, e.g. zone.setMode(m).setBoostEndTime(null). Only
         * this setter and setBoostEndTime return the Zone; the other setters return void and end a
         * chain.
         */
        public Zone setMode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public int getTemperature() {
            return temperature;
        }

        public void setTemperature(int temperature) {
            this.temperature = temperature;
        }

        public int getThermostat() {
            return thermostat;
        }

        public void setThermostat(int thermostat) {
            this.thermostat = thermostat;
        }

        public boolean isBoostActive() {
            return boostActive;
        }

        public void setBoostActive(boolean boostActive) {
            this.boostActive = boostActive;
        }

        public Date getBoostEndTime() {
            return boostEndTime;
        }

        public Zone setBoostEndTime(Date boostEndTime) {
            this.boostEndTime = boostEndTime;
            return this;
        }

        public boolean isHoldActive() {
            return holdActive;
        }

        public void setHoldActive(boolean holdActive) {
            this.holdActive = holdActive;
        }

        public Date getHoldEndTime() {
            return holdEndTime;
        }

        public void setHoldEndTime(Date holdEndTime) {
            this.holdEndTime = holdEndTime;
        }

        public boolean isScheduleActive() {
            return scheduleActive;
        }

        public Date getScheduleEndTime() {
            return scheduleEndTime;
        }

        public boolean isAdvanceOff() {
            return advanceOff;
        }

        public void setAdvanceOff(boolean advanceOff) {
            this.advanceOff = advanceOff;
        }

        /**
         * Burner state given at construction for this zone; since the field is final, it cannot
         * change until a new Zone replaces this one.
         */
        public enum BurnerStatus {
            on,
            off
        }

    }
}
