/*
 * Mutable holder for an account's profile, installer, token and token status. Field initialisers
 * run in both constructors, so tokenStatus starts valid either way and installer starts as a new
 * Installer unless the seven-argument constructor replaces it.
 */
package com.lanvitro.remote.classes.users;

/**
 * A logged-in account, stored with Gson in preferences. A new user's token counts as valid and it
 * has an inactive installer, so readers need no null checks for either.
 */
public class User {

    public enum TokenStatus {
        valid,
        expired
    }

    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    /**
     * 0 means no year given.
     */
    private int yearOfBirth;
    private Installer installer = new Installer();
    /**
     * Null after the no-arg constructor until setToken or stored data fills it.
     */
    private String token;
    private TokenStatus tokenStatus = TokenStatus.valid;

    /**
     * No-arg constructor; Gson calls it when one exists, so fields missing from the stored JSON
     * keep the defaults set above.
     */
    public User() {
    }

    /**
     * Passing null for installer stores null and undoes the default. tokenStatus is not a
     * parameter, so it stays valid until setTokenStatus changes it.
     */
    public User(String firstName, String lastName, String email, String phone, int yearOfBirth, Installer installer, String token) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
        this.yearOfBirth = yearOfBirth;
        this.installer = installer;
        this.token = token;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getYearOfBirth() {
        return yearOfBirth;
    }

    public void setYearOfBirth(int yearOfBirth) {
        this.yearOfBirth = yearOfBirth;
    }

    public Installer getInstaller() {
        return installer;
    }

    public void setInstaller(Installer installer) {
        this.installer = installer;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public TokenStatus getTokenStatus() {
        return tokenStatus;
    }

    public void setTokenStatus(TokenStatus tokenStatus) {
        this.tokenStatus = tokenStatus;
    }

}
