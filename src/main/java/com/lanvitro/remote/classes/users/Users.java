/*
 * Keeps User objects in a HashMap keyed by int user id, which is boxed to Integer.
 */
package com.lanvitro.remote.classes.users;

import java.util.HashMap;

public class Users {
    private final HashMap<Integer, User> users;

    public Users() {
        users = new HashMap<>();
    }

    public HashMap<Integer, User> getUsers() {
        // Returns the map field itself, not a copy.
        return users;
    }

    public User getUser(int userId) {
        return users.get(userId);
    }

    public void setUser(int userId, User user) {
        // Replaces any user already stored under the same id.
        users.put(userId, user);
    }

    public void removeUser(int userId) {
        users.remove(userId);
    }

    public int size() {
        return users.size();
    }

}
