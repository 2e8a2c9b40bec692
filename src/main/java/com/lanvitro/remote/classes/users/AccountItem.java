/*
 * Mutable holder for one account row: a user id, title, description, a status, the intent to open
 * and two migration flags. userId starts at 0 and migratedElsewhere at false until set, while
 * mainAccountMigrated has its own initialiser.
 */
package com.lanvitro.remote.classes.users;

import android.content.Intent;

/**
 * One row of the accounts list. A migration row's main account counts as migrated unless it is
 * set otherwise.
 */
public class AccountItem {

    /**
     * Four statuses; migration is a status value of its own, and the class does not tie it to
     * either boolean migration flag.
     */
    public enum Status {
        active,
        inactive,
        expired,
        migration
    }

    /**
     * 0 until setUserId runs, so an unset row reports user id 0.
     */
    private int userId;
    private String title;
    private String desc;
    private Status status;
    private Intent intent;
    private boolean migratedElsewhere;
    /**
     * Initialised at declaration, so each new item starts true and only
     * setMainAccountMigrated(false) clears it.
     */
    private boolean mainAccountMigrated = true;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public boolean isMigratedElsewhere() {
        return migratedElsewhere;
    }

    public void setMigratedElsewhere(boolean migratedElsewhere) {
        this.migratedElsewhere = migratedElsewhere;
    }

    public boolean isMainAccountMigrated() {
        return mainAccountMigrated;
    }

    public void setMainAccountMigrated(boolean mainAccountMigrated) {
        this.mainAccountMigrated = mainAccountMigrated;
    }

}
