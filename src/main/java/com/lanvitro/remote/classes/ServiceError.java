/*
 * Mutable holder for one service error. It keeps display texts (title, emoji, message), a url with
 * the strings titleUrl and titleDismiss, an id, a kind, the device it concerns and a severity
 * level. There is only the implicit no-arg constructor and unchecked setters, so any field may
 * still be null when read.
 */
package com.lanvitro.remote.classes;

/**
 * A service error from the status reply. A null device type means the error applies to every
 * device, and a blank error (null title) stands for none.
 */
public class ServiceError {

    /**
     * Severity steps declared from low to high, so ordinal() and compareTo follow that order;
     * reordering the constants changes both.
     */
    public enum ErrorLevel {
        low,
        medium,
        high
    }

    /**
     * Two kinds of error; the field has no default, so a type that was never set reads as null.
     */
    public enum Type {
        esri,
        subscription
    }

    private String title;
    private String emoji;
    private String message;
    private String url;
    private String titleUrl;
    private String titleDismiss;
    private String errorId;
    private Type type;
    /**
     * Typed as DeviceType rather than a string, so it can only hold one of that enum's constants
     * or null.
     */
    private DeviceType deviceType;
    private ErrorLevel level;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEmoji() {
        return emoji;
    }

    public void setEmoji(String emoji) {
        this.emoji = emoji;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitleUrl() {
        return titleUrl;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public String getTitleDismiss() {
        return titleDismiss;
    }

    public void setTitleDismiss(String titleDismiss) {
        this.titleDismiss = titleDismiss;
    }

    public String getErrorId() {
        return errorId;
    }

    public void setErrorId(String errorId) {
        this.errorId = errorId;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

}
