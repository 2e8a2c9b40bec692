/*
 * Carries an immutable snapshot of the phone, its screen, the app and its account counts. Every
 * value is passed in at construction and read back through getters, and none is checked or changed
 * on the way.
 */
package com.lanvitro.remote.classes;

public class AppInfo {

    /**
     * Not a constructor argument, so every instance reports the same operating system through
     * getOs.
     */
    private final static String OS = "Android";

    private final String phoneId;
    private final String manufacturer;
    private final String model;
    private final String osVersion;
    private final String appVersion;
    /**
     * Kept as a float, unlike the int screen sizes, so fractional scales are not rounded.
     */
    private final float fontScale;
    private final int screenWidth;
    private final int screenHeight;
    private final int numOfAccounts;
    /**
     * Counted separately from numOfAccounts. Nothing here checks how the two counts relate.
     */
    private final int numOfTitaniumAccounts;

    public AppInfo(String phoneId, String manufacturer, String model, String osVersion, String appVersion, float fontScale, int screenWidth, int screenHeight, int numOfAccounts, int numOfTitaniumAccounts) {
        this.phoneId = phoneId;
        this.manufacturer = manufacturer;
        this.model = model;
        this.osVersion = osVersion;
        this.appVersion = appVersion;
        this.fontScale = fontScale;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.numOfAccounts = numOfAccounts;
        this.numOfTitaniumAccounts = numOfTitaniumAccounts;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public float getFontScale() {
        return fontScale;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getNumOfAccounts() {
        return numOfAccounts;
    }

    public int getNumOfTitaniumAccounts() {
        return numOfTitaniumAccounts;
    }

    public String getOs() {
        return OS;
    }
}
