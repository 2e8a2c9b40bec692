/*
 * Mutable holder for one tile of that dashboard: heading, subheading, icon, a background colour,
 * and the intent and url it may open. Both targets can be set at once, and the class does not
 * choose between them.
 */
package com.lanvitro.remote.classes.users;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One tile of the dashboard shown to a user with no device; it opens its intent or its url.
 */
public class UserEmptyDashboardItem {
    private String heading;
    private String subHeading;
    private Drawable icon;
    /**
     * A colour int, not a resource id; it starts at 0, which as an ARGB colour is fully
     * transparent black.
     */
    private int backgroundColor;
    private Intent intent;
    private String url;

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getSubHeading() {
        return subHeading;
    }

    public void setSubHeading(String subHeading) {
        this.subHeading = subHeading;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
