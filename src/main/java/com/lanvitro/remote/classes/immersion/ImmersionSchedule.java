/*
 * Wraps one ScheduleData for the immersion device, which can be null until a schedule is set.
 */
package com.lanvitro.remote.classes.immersion;

import com.lanvitro.remote.classes.ScheduleData;

public class ImmersionSchedule {
    private ScheduleData scheduleData;

    public ImmersionSchedule() {
        // The no-argument constructor leaves the schedule null, so callers of getSchedule must
        // allow for null.
        this.scheduleData = null;
    }

    public ImmersionSchedule(ScheduleData scheduleData) {
        this.scheduleData = scheduleData;
    }

    public ScheduleData getSchedule() {
        return scheduleData;
    }

    public void setSchedule(ScheduleData scheduleData) {
        this.scheduleData = scheduleData;
    }

}
