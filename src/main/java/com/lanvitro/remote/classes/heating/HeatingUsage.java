/*
 * Holds heating usage as a map from zone number to Zone, where each Zone pairs two date-keyed
 * maps: hours on per week and a min/max Temperature per day. Constructors store the maps passed in
 * without copying, so later changes made by the caller show through the getters.
 */
package com.lanvitro.remote.classes.heating;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Heating usage per zone, keyed by zone number. Each zone keeps the server's date order for its
 * weekly on-time hours and its daily temperature range.
 */
public class HeatingUsage {
    /**
     * A HashMap, so iterating it gives no guaranteed zone order; sort the keys where zones must
     * appear in sequence.
     */
    private HashMap<Integer, Zone> zones;

    public HeatingUsage(HashMap<Integer, Zone> zones) {
        this.zones = zones;
    }

    public HashMap<Integer, Zone> getZones() {
        return zones;
    }

    public void setZones(HashMap<Integer, Zone> zones) {
        this.zones = zones;
    }

    public static class Zone {
        private final LinkedHashMap<String, Integer> onTime;
        private final LinkedHashMap<String, Temperature> temperatures;

        public Zone(LinkedHashMap<String, Integer> onTime, LinkedHashMap<String, Temperature> temperatures) {
            this.onTime = onTime;
            this.temperatures = temperatures;
        }

        public LinkedHashMap<String, Integer> getOnTime() {
            return onTime;
        }

        public LinkedHashMap<String, Temperature> getTemperatures() {
            return temperatures;
        }
    }

    public static class Temperature {
        /**
         * Boxed Integers, so min or max may be null, and unboxing a null one into an int throws
         * NullPointerException.
         */
        private final Integer min;
        private final Integer max;

        public Temperature(Integer min, Integer max) {
            this.min = min;
            this.max = max;
        }

        public Integer getMin() {
            return min;
        }

        public Integer getMax() {
            return max;
        }
    }
}
