package com.lanvitro.remote.classes.immersion;

/**
 * One network from the immersion's wifi scan. The signal level is in dBm, and the status is null
 * for a network the device has not saved.
 */
public class ImmersionWifiItem {
    private String ssid;
    /**
     * In dBm, so values are negative and closer to zero is stronger: -50 beats -80.
     */
    private int signalLevel;
    private boolean secure;
    private String status;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
