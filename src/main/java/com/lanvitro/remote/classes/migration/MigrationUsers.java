/*
 * Keeps MigrationUser objects in a HashMap keyed by email string, with lookup, replace and remove
 * by that key.
 */
package com.lanvitro.remote.classes.migration;

import java.util.HashMap;

public class MigrationUsers {
    private final HashMap<String, MigrationUser> users;

    public MigrationUsers() {
        users = new HashMap<>();
    }

    /**
     * Returns the map field itself, so changes made through it change this collection.
     */
    public HashMap<String, MigrationUser> getUsers() {
        return users;
    }

    public MigrationUser getUser(String email) {
        // Returns null when no user is stored under that exact email string. Keys are compared
        // with case intact.
        return users.get(email);
    }

    public void setUser(String email, MigrationUser user) {
        // An existing entry for the same email is replaced.
        users.put(email, user);
    }

    public void removeUser(String email) {
        users.remove(email);
    }

    public int size() {
        return users.size();
    }

}
