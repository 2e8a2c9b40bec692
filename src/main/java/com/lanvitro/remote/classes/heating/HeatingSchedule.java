/*
 * Wraps the heating schedules as a map from integer key to ScheduleData. The no-arg constructor
 * leaves the map null. setSchedules replaces the whole map rather than merging into it.
 */
package com.lanvitro.remote.classes.heating;

import com.lanvitro.remote.classes.ScheduleData;

import java.util.HashMap;

public class HeatingSchedule {

    private HashMap<Integer, ScheduleData> schedules;

    public HeatingSchedule() {
        schedules = null;
    }

    public HeatingSchedule(HashMap<Integer, ScheduleData> schedules) {
        this.schedules = schedules;
    }

    public HashMap<Integer, ScheduleData> getSchedules() {
        return schedules;
    }

    public void setSchedules(HashMap<Integer, ScheduleData> schedules) {
        this.schedules = schedules;
    }

}
