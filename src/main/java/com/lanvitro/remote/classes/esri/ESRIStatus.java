/*
 * Holds one ESRI reading: a temperature kept as text, an integer current level and the time it was
 * updated. The no-arg constructor gives a null temperature, a null date and level 0.
 */
package com.lanvitro.remote.classes.esri;

import java.util.Date;

public class ESRIStatus {

    private final String temperature;
    private final int currentLevel;
    private final Date updatedAt;

    public ESRIStatus() {
        temperature = null;
        // A level of 0 is also what the empty constructor sets, so 0 alone cannot tell an empty
        // status from a real reading of zero.
        currentLevel = 0;
        updatedAt = null;
    }

    public ESRIStatus(String temperature, int currentLevel, Date updatedAt) {
        this.temperature = temperature;
        this.currentLevel = currentLevel;
        this.updatedAt = updatedAt;
    }

    public String getTemperature() {
        return temperature;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }
}
