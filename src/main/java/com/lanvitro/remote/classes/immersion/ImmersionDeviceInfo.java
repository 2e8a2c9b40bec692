/*
 * Holds one immersion device's details as passed to the constructor: serial number, firmware
 * version, date added, Wi-Fi link state and SSID, and two flags. Only boostByMinutes can change
 * after construction, through its setter. The getters hand back the stored references as they are,
 * so the Date is the same instance the caller supplied.
 */
package com.lanvitro.remote.classes.immersion;

import java.util.Date;

public class ImmersionDeviceInfo {
    private final boolean dsmAvailable;
    /**
     * Not final, unlike the other fields, because setBoostByMinutes can change it after
     * construction.
     */
    private boolean boostByMinutes;
    private final String serialNumber;
    private final String firmwareVersion;
    private final Date deviceAddedDate;
    private final boolean wifiConnected;
    private final String wifiSsid;

    public ImmersionDeviceInfo(boolean dsmAvailable, boolean boostByMinutes,
                               String serialNumber, String firmwareVersion, Date deviceAddedDate,
                               boolean wifiConnected, String wifiSsid) {
        this.dsmAvailable = dsmAvailable;
        this.boostByMinutes = boostByMinutes;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.deviceAddedDate = deviceAddedDate;
        this.wifiConnected = wifiConnected;
        this.wifiSsid = wifiSsid;
    }

    public boolean isDsmAvailable() {
        return dsmAvailable;
    }

    public boolean isBoostByMinutes() {
        return boostByMinutes;
    }

    public void setBoostByMinutes(boolean boostByMinutes) {
        this.boostByMinutes = boostByMinutes;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Returns the stored Date instance itself, so a caller that changes it also changes the value
     * held here.
     */
    public Date getDeviceAddedDate() {
        return deviceAddedDate;
    }

    public boolean isWifiConnected() {
        return wifiConnected;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }
}
