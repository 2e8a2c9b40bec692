/*
 * Plain holder for one devices-list row: a name, a drawable resource id, the intent to start on
 * tap and a subscription status. Fields start null or 0, and the getters return what the setters
 * stored.
 */
package com.lanvitro.remote.classes;

import android.content.Intent;

import com.lanvitro.remote.classes.heating.HeatingDeviceInfo;

/**
 * One row of the devices list. Only heating rows carry a subscription status; a null intent opens
 * nothing.
 */
public class DeviceItem {
    private String name;
    /**
     * A drawable resource id; it stays 0, which is no valid resource, until setImageResId runs.
     */
    private int imageResId;
    private Intent intent;
    private HeatingDeviceInfo.SubscriptionStatus subscriptionStatus;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImageResId() {
        return imageResId;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public HeatingDeviceInfo.SubscriptionStatus getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public void setSubscriptionStatus(HeatingDeviceInfo.SubscriptionStatus subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

}
