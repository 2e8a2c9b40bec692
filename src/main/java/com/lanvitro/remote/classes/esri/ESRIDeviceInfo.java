/*
 * Pairs an ESRI device's battery level with a report URL. Both fields are final, set at
 * construction and returned as given.
 */
package com.lanvitro.remote.classes.esri;

import com.lanvitro.remote.classes.BatteryLevel;

public class ESRIDeviceInfo {

    private final BatteryLevel batteryLevel;
    private final String reportUrl;

    public ESRIDeviceInfo(BatteryLevel batteryLevel, String reportUrl) {
        this.batteryLevel = batteryLevel;
        this.reportUrl = reportUrl;
    }

    public BatteryLevel getBatteryLevel() {
        return batteryLevel;
    }

    public String getReportUrl() {
        return reportUrl;
    }

}
