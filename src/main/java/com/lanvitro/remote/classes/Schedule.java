/*
 * Holds a heating schedule and an immersion schedule side by side, and either one may be null. The
 * no-argument constructor leaves both null. Each setter fills or replaces one part without
 * touching the other, so callers must check for null before reading either part.
 */
package com.lanvitro.remote.classes;

import com.lanvitro.remote.classes.heating.HeatingSchedule;
import com.lanvitro.remote.classes.immersion.ImmersionSchedule;

public class Schedule {

    private HeatingSchedule heatingSchedule;
    private ImmersionSchedule immersionSchedule;

    public Schedule() {
        this.heatingSchedule = null;
        this.immersionSchedule = null;
    }

    public Schedule(HeatingSchedule heatingSchedule, ImmersionSchedule immersionSchedule) {
        this.heatingSchedule = heatingSchedule;
        this.immersionSchedule = immersionSchedule;
    }

    public HeatingSchedule getHeatingSchedule() {
        return heatingSchedule;
    }

    public void setHeatingSchedule(HeatingSchedule heatingSchedule) {
        this.heatingSchedule = heatingSchedule;
    }

    public ImmersionSchedule getImmersionSchedule() {
        return immersionSchedule;
    }

    public void setImmersionSchedule(ImmersionSchedule immersionSchedule) {
        this.immersionSchedule = immersionSchedule;
    }
}
