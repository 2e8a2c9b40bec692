/*
 * Tests creating an account and handling its password through the screens. It covers the register
 * page of the sign-in screen, the details screen that completes registration, the account
 * management screen for changing the password and signing out, and the forgot-password screen.
 * registerPage fills in the email and both passwords, then taps Register; it is reused to try each
 * validation case in turn on the same sign-in screen. The asserts compare what the screens show
 * with the server's stored account and its recorded calls.
 */
package com.lanvitro.remote;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvitro.remote.activities.AppSettingsActivity;
import com.lanvitro.remote.activities.LoginActivity;
import com.lanvitro.remote.activities.users.AccountsActivity;
import com.lanvitro.remote.activities.users.UserEmptyDashboardActivity;
import com.lanvitro.remote.activities.users.UserForgotPasswordActivity;
import com.lanvitro.remote.activities.users.UserManageActivity;
import com.lanvitro.remote.activities.users.UserRegisterActivity;
import com.lanvitro.remote.activities.users.UserSetNewPasswordActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Account;

/** Register a new account, forgot password, set a new password. */
public class RegisterTest extends AppTest {
    @Test
    public void registersChangesThePasswordSignsOutAndSignsInAgain() {
        introsSeen();
        Activity login = launch();
        // Valid, matching passwords lead from the sign-in screen to the details screen.
        registerPage(login, "fay@example.com", "Secret12!", "Secret12!");
        Activity details = waitFor(UserRegisterActivity.class);
        type(details, R.id.input_first_name, "Fay");
        type(details, R.id.input_last_name, "Quinn");
        type(details, R.id.input_phone, "7400123456");
        click(details, R.id.input_birth_year);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.number_picker)).setValue(1990);
        alertButton(BUTTON_POSITIVE);
        // The age box is never tapped here, yet the register call still carries overAgeLimit as
        // true, while marketing stays false.
        click(details, R.id.checkbox_terms);
        click(details, R.id.btn_register);
        Activity empty = waitFor(UserEmptyDashboardActivity.class);
        waitFor(() -> texts(empty).contains("Set up a device | fay@example.com"));
        Account fay = server.account("fay@example.com");
        // The fields are joined with spaces: the phone is stored with +44 and the birth year as
        // 1990.
        assertEquals("Fay Quinn +447400123456 1990 Secret12!", fay.firstName + " " + fay.lastName + " " + fay.phone + " " + fay.yearOfBirth + " " + fay.password);
        assertEquals("true true false", String.join(" ", server.calls("user-register").get(0).get("overAgeLimit"),
                server.calls("user-register").get(0).get("agreeTandc"), server.calls("user-register").get(0).get("agreeMarketing")));

        // the account screen: a wrong current password shows the server's error, then the change
        shadowOf(empty).clickMenuItem(R.id.action_settings);
        clickPreference(waitFor(AppSettingsActivity.class), "accounts");
        Activity accounts = waitFor(AccountsActivity.class);
        // Lets the list lay out its rows, so that getChildAt(0) finds the account row.
        pass(50);
        ((RecyclerView) view(accounts, R.id.recycler_view)).getChildAt(0).findViewById(R.id.btn_action_container).performClick();
        Activity manage = waitFor(UserManageActivity.class);
        clickPreference(manage, "setNewPassword");
        Activity password = waitFor(UserSetNewPasswordActivity.class);
        type(password, R.id.input_current_password, "Wrong123!");
        type(password, R.id.input_new_password, "Better34!");
        type(password, R.id.input_confirm_password, "Better34!");
        click(password, R.id.btn_update);
        // The server's error for the wrong current password appears in an alert; only the current
        // password is retyped, because the new ones keep their text.
        waitFor(() -> alertTexts().contains("The password is incorrect."));
        alertButton(BUTTON_POSITIVE);
        type(password, R.id.input_current_password, "Secret12!");
        click(password, R.id.btn_update);
        // A successful change returns to the management screen.
        waitFor(() -> top() == manage);
        assertEquals("Better34!", fay.password);

        clickPreference(manage, "logout");
        // Logout asks for confirmation, and the positive button signs out to the sign-in screen.
        alertButton(BUTTON_POSITIVE);
        Activity again = waitFor(LoginActivity.class);
        logIn(again, "fay@example.com", "Better34!");
        Activity back = waitFor(UserEmptyDashboardActivity.class);
        waitFor(() -> texts(back).contains("fay@example.com"));
    }

    @Test
    public void registerChecksPasswordsEmailNameAndTerms() {
        introsSeen();
        Activity login = launch();
        // This password has letters and digits but no special character, so the rule text appears
        // once Register is tapped.
        registerPage(login, "fay@example.com", "secret12", "secret12");
        assertTrue(alertTexts().contains("Password Requirements")); // shown while the confirmation is typed
        waitFor(() -> texts(login).contains("Required: 8 characters, 1 letter, 1 number & 1 special character."));
        // Passwords that differ only in the last character fail on the screen.
        registerPage(login, "fay@example.com", "Secret12!", "Secret12?");
        waitFor(() -> texts(login).contains("The passwords do not match."));
        // Neither error reached the server: the email check runs only after both checks on the
        // screen pass.
        assertTrue(server.calls("user-email-exist-check").isEmpty());
        // An email the server already knows is refused at the email check.
        registerPage(login, "ann@example.com", "Secret12!", "Secret12!");
        waitFor(() -> texts(login).contains("An account with this email already exists. Please log in instead."));

        registerPage(login, "fay@example.com", "Secret12!", "Secret12!");
        Activity details = waitFor(UserRegisterActivity.class);
        type(details, R.id.input_phone, "7400123456");
        // The missing first name is caught on the screen and shown as the field's error.
        click(details, R.id.btn_register);
        assertEquals("The first name field cannot be blank.", ((EditText) view(details, R.id.input_first_name)).getError().toString());
        type(details, R.id.input_first_name, "Fay");
        type(details, R.id.input_last_name, "Quinn");
        // The age box alone is not enough: without the terms box no register call is made.
        click(details, R.id.checkbox_age);
        click(details, R.id.btn_register);
        waitFor(() -> texts(details).contains("You must agree to the terms of use to register."));
        assertTrue(server.calls("user-register").isEmpty());
    }

    @Test
    public void forgotPasswordRequestsAResetForAValidEmail() {
        introsSeen();
        Activity login = launch();
        click(login, R.id.btn_choose_login);
        // An address without a top-level domain is typed before the forgot-password screen opens;
        // Reset then shows a field error and calls nothing.
        type(login, R.id.user_check_input_email, "ann@example");
        click(login, R.id.btn_forgot_password);
        Activity forgot = waitFor(UserForgotPasswordActivity.class);
        click(forgot, R.id.btn_reset);
        assertEquals("The email field must contain a valid email address.", ((EditText) view(forgot, R.id.input_email)).getError().toString());
        assertTrue(server.calls("migration-account-check").isEmpty());

        type(forgot, R.id.input_email, "ann@example.com");
        click(forgot, R.id.btn_reset);
        // The success text does not say whether the account exists, and names the address that was
        // entered.
        waitFor(() -> alertTexts().contains("Success | If an account exists for ann@example.com, an email with a reset link is on its way."));
        // A valid email makes one migration-account-check, then a reset request for that email.
        assertEquals(1, server.calls("migration-account-check").size());
        assertEquals("ann@example.com", server.calls("user-password-reset-request").get(0).get("email"));
        alertButton(BUTTON_POSITIVE);
        // Dismissing the alert returns to the sign-in screen.
        waitFor(() -> top() == login);
    }

    /** Fills the register page of the sign-in screen and taps Register. */
    private void registerPage(Activity login, String email, String password, String confirmation) {
        // Selects the register page on each call, so repeated calls refill the same page.
        click(login, R.id.btn_choose_register);
        type(login, R.id.register_input_email, email);
        type(login, R.id.register_input_password, password);
        type(login, R.id.register_input_confirm_password, confirmation);
        click(login, R.id.btn_register);
    }
}
