/*
 * Pairs heating usage with immersion usage in one holder. Both parts are optional. The no-arg
 * constructor leaves them null, and either can be set or replaced later, so readers must check
 * each getter for null.
 */
package com.lanvitro.remote.classes;

import com.lanvitro.remote.classes.heating.HeatingUsage;
import com.lanvitro.remote.classes.immersion.ImmersionUsage;

public class Usage {

    private HeatingUsage heatingUsage;
    private ImmersionUsage immersionUsage;

    public Usage() {
        heatingUsage = null;
        immersionUsage = null;
    }

    public Usage(HeatingUsage heatingUsage, ImmersionUsage immersionUsage) {
        this.heatingUsage = heatingUsage;
        this.immersionUsage = immersionUsage;
    }

    public HeatingUsage getHeatingUsage() {
        return heatingUsage;
    }

    public void setHeatingUsage(HeatingUsage heatingUsage) {
        this.heatingUsage = heatingUsage;
    }

    public ImmersionUsage getImmersionUsage() {
        return immersionUsage;
    }

    public void setImmersionUsage(ImmersionUsage immersionUsage) {
        this.immersionUsage = immersionUsage;
    }

}
