/*
 * Mutable holder for one dashboard tile: its kind, heading texts, canvas text, icon, an attached
 * View, the intent or url it opens, a battery level, three flags and the two states the tile moves
 * between. Booleans start false and object fields null until their setters run. The class itself
 * runs no animation and checks no field against another, so a tile may carry both an intent and a
 * url.
 */
package com.lanvitro.remote.classes.dashboard;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lanvitro.remote.classes.BatteryLevel;

/**
 * One dashboard tile. The tile animates from its initial state to its new state; a state left
 * null is drawn as off.
 */
public class DashboardItem {

    /**
     * Tile kinds; each heating zone has its own constant, so another zone would need a new
     * constant here.
     */
    public enum Type {
        heatingZone1,
        heatingZone2,
        heatingZone3,
        immersion,
        esri,
        installer
    }

    /**
     * alwaysOn is a state of its own beside on, so a test against on alone does not match it.
     */
    public enum State {
        on,
        off,
        alwaysOn
    }

    private Type type;
    private String heading;
    private String subHeading;
    private String info;
    private String canvasText;
    private Drawable icon;
    /**
     * The item keeps a reference to this View, so the view and its Context stay reachable for as
     * long as the item does.
     */
    private View view;
    private Intent intent;
    private String url;
    private BatteryLevel batteryLevel;
    /**
     * The boiler, loading and schedule-off flags all start false until their setters run.
     */
    private boolean boilerOn;
    private boolean loading;
    private boolean scheduleOff;
    /**
     * Both state fields start null, and nothing here forces stateInit and stateNew to differ, so a
     * tile may move from a state to the same state.
     */
    private State stateInit;
    private State stateNew;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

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

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getCanvasText() {
        return canvasText;
    }

    public void setCanvasText(String canvasText) {
        this.canvasText = canvasText;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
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

    public BatteryLevel getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(BatteryLevel batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public boolean isBoilerOn() {
        return boilerOn;
    }

    public void setBoilerOn(boolean boilerOn) {
        this.boilerOn = boilerOn;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isScheduleOff() {
        return scheduleOff;
    }

    public void setScheduleOff(boolean scheduleOff) {
        this.scheduleOff = scheduleOff;
    }

    public State getStateInit() {
        return stateInit;
    }

    public void setStateInit(State stateInit) {
        this.stateInit = stateInit;
    }

    public State getStateNew() {
        return stateNew;
    }

    public void setStateNew(State stateNew) {
        this.stateNew = stateNew;
    }

}
