/*
 * Bundles the heating, immersion and ESRI device details with a brand name, a brand image URL and
 * a brand image timeout. Only the heating and immersion parts can change after construction,
 * through their setters. The ESRI part and the brand fields are final.
 */
package com.lanvitro.remote.classes;

import com.lanvitro.remote.classes.esri.ESRIDeviceInfo;
import com.lanvitro.remote.classes.heating.HeatingDeviceInfo;
import com.lanvitro.remote.classes.immersion.ImmersionDeviceInfo;

public class DeviceInfo {

    private HeatingDeviceInfo heatingDeviceInfo;
    private ImmersionDeviceInfo immersionDeviceInfo;
    private final ESRIDeviceInfo esriDeviceInfo;
    private final String brandName;
    private final String brandImageUrl;
    private final long brandImageTimeout;

    /**
     * Empty form. Every device part is null, brandName is an empty string rather than null, and
     * brandImageTimeout is zero. Callers must check the device getters and getBrandImageUrl for
     * null.
     */
    public DeviceInfo() {
        heatingDeviceInfo = null;
        immersionDeviceInfo = null;
        esriDeviceInfo = null;
        brandName = "";
        brandImageUrl = null;
        brandImageTimeout = 0;
    }

    public DeviceInfo(HeatingDeviceInfo heatingDeviceInfo, ImmersionDeviceInfo immersionDeviceInfo, ESRIDeviceInfo esriDeviceInfo, String brandName, String brandImageUrl, long brandImageTimeout) {
        this.heatingDeviceInfo = heatingDeviceInfo;
        this.immersionDeviceInfo = immersionDeviceInfo;
        this.esriDeviceInfo = esriDeviceInfo;
        this.brandName = brandName;
        this.brandImageUrl = brandImageUrl;
        this.brandImageTimeout = brandImageTimeout;
    }

    public HeatingDeviceInfo getHeatingDeviceInfo() {
        return heatingDeviceInfo;
    }

    /**
     * Lets the heating part be filled in or replaced on an object built empty, since this field is
     * not final.
     */
    public void setHeatingDeviceInfo(HeatingDeviceInfo heatingDeviceInfo) {
        this.heatingDeviceInfo = heatingDeviceInfo;
    }

    public ImmersionDeviceInfo getImmersionDeviceInfo() {
        return immersionDeviceInfo;
    }

    public void setImmersionDeviceInfo(ImmersionDeviceInfo immersionDeviceInfo) {
        this.immersionDeviceInfo = immersionDeviceInfo;
    }

    public ESRIDeviceInfo getEsriDeviceInfo() {
        return esriDeviceInfo;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getBrandImageUrl() {
        return brandImageUrl;
    }

    public long getBrandImageTimeout() {
        return brandImageTimeout;
    }
}
