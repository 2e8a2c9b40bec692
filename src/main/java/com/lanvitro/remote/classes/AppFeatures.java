/*
 * Groups two immutable sets of feature settings, one for heating and one for immersion. Both are
 * fixed at construction and read back through getters.
 */
package com.lanvitro.remote.classes;

public class AppFeatures {

    /**
     * Stored as passed in, without null checks, so either part can be absent if the caller
     * supplies null.
     */
    private final HeatingAppFeatures heatingAppFeatures;
    private final ImmersionAppFeatures immersionAppFeatures;

    public AppFeatures(HeatingAppFeatures heatingAppFeatures, ImmersionAppFeatures immersionAppFeatures) {
        this.heatingAppFeatures = heatingAppFeatures;
        this.immersionAppFeatures = immersionAppFeatures;
    }

    public HeatingAppFeatures getHeatingAppFeatures() {
        return heatingAppFeatures;
    }

    public ImmersionAppFeatures getImmersionAppFeatures() {
        return immersionAppFeatures;
    }

    /**
     * Heating settings. Boost and hold each pair an on/off flag with a minimum int, beside flags
     * for advanceOff, cancelBoost and cancelHold and an autoApplyTimeout int. The class applies no
     * range or unit to the ints, so callers must agree on them.
     */
    public static class HeatingAppFeatures {
        private final boolean boost;
        private final int boostMinimum;
        private final boolean hold;
        private final int holdMinimum;
        private final boolean advanceOff;
        private final boolean cancelBoost;
        private final boolean cancelHold;
        private final int autoApplyTimeout;

        public HeatingAppFeatures(boolean boost, int boostMinimum, boolean hold, int holdMinimum, boolean advanceOff, boolean cancelBoost, boolean cancelHold, int autoApplyTimeout) {
            this.boost = boost;
            this.boostMinimum = boostMinimum;
            this.hold = hold;
            this.holdMinimum = holdMinimum;
            this.advanceOff = advanceOff;
            this.cancelBoost = cancelBoost;
            this.cancelHold = cancelHold;
            this.autoApplyTimeout = autoApplyTimeout;
        }

        public boolean isBoost() {
            return boost;
        }

        /**
         * Returned exactly as stored. Nothing here ties it to isBoost, so it holds a value even
         * when boost is false.
         */
        public int getBoostMinimum() {
            return boostMinimum;
        }

        public boolean isHold() {
            return hold;
        }

        public int getHoldMinimum() {
            return holdMinimum;
        }

        public boolean isAdvanceOff() {
            return advanceOff;
        }

        public boolean isCancelBoost() {
            return cancelBoost;
        }

        public boolean isCancelHold() {
            return cancelHold;
        }

        public int getAutoApplyTimeout() {
            return autoApplyTimeout;
        }
    }

    /**
     * Immersion settings carry a single flag, read through isSetTemperature.
     */
    public static class ImmersionAppFeatures {
        private final boolean setTemperature;

        public ImmersionAppFeatures(boolean setTemperature) {
            this.setTemperature = setTemperature;
        }

        public boolean isSetTemperature() {
            return setTemperature;
        }
    }

}
