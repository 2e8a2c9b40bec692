/*
 * Extends User with three account-migration flags, each readable and writable.
 */
package com.lanvitro.remote.classes.migration;

import com.lanvitro.remote.classes.users.User;

public class MigrationUser extends User {
    private boolean isMigratedElsewhere;
    private boolean isPasswordSet;
    /**
     * Defaults to true, while the other two flags default to false, so a new instance counts the
     * main account as migrated until a caller sets it otherwise.
     */
    private boolean isMainAccountMigrated = true;

    public boolean isMigratedElsewhere() {
        return isMigratedElsewhere;
    }

    public void setMigratedElsewhere(boolean migratedElsewhere) {
        isMigratedElsewhere = migratedElsewhere;
    }

    public boolean isPasswordSet() {
        return isPasswordSet;
    }

    public void setPasswordSet(boolean passwordSet) {
        isPasswordSet = passwordSet;
    }

    public boolean isMainAccountMigrated() {
        return isMainAccountMigrated;
    }

    public void setMainAccountMigrated(boolean mainAccountMigrated) {
        isMainAccountMigrated = mainAccountMigrated;
    }

}
