package com.lanvitro.remote.classes.users;

/**
 * A user's installer: inactive with no url until the server says otherwise.
 */
public class Installer {
    /**
     * Starts false with a null url until the server's values are applied.
     */
    private boolean active;
    private String url;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
