/*
 * Tests moving older device logins, made of a device number and an optional password, to the new
 * account system. The paths run through the sign-in email check, the migration welcome screen and
 * the migration setup screen. Each test seeds server state or stored preferences, drives the
 * screens, then checks the recorded server calls and the MigrationUsers kept in shared
 * preferences. check leads from launch to the legacy fields, details waits for the setup's profile
 * page, and migrationUsers reads the stored entries back, so a test can see when an entry is added
 * or removed.
 */
package com.lanvitro.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvitro.remote.activities.FeedbackIntroActivity;
import com.lanvitro.remote.activities.LoginActivity;
import com.lanvitro.remote.activities.MainActivity;
import com.lanvitro.remote.activities.migration.MigrationSetupActivity;
import com.lanvitro.remote.activities.migration.MigrationWelcomeActivity;
import com.lanvitro.remote.activities.users.AccountsActivity;
import com.lanvitro.remote.classes.migration.MigrationUser;
import com.lanvitro.remote.classes.migration.MigrationUsers;
import com.lanvitro.remote.utils.SharedPreferenceHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.Account;

public class MigrationTest extends AppTest {
    /**
     * Entries in the older stored user-list format, each with an email, a heating token and a
     * device number; phoneWithSeveralLegacyUsersListsThem writes them into the "titanium"
     * preferences.
     */
    private static final String DAN = "{\"email\":\"dan@example.com\",\"token\":\"heating-token-dan\",\"deviceNum\":\"0871110004\"}";
    private static final String CARA = "{\"email\":\"cara@example.com\",\"token\":\"heating-token-cara\",\"deviceNum\":\"0871110003\"}";

    @Test
    public void legacyAccountWithPasswordMovesToNewAccount() {
        // This account has a legacy password, so the check shows a password field next to the
        // device number.
        Activity login = check("cara@example.com");
        assertTrue(login.findViewById(R.id.user_check_input_password).isShown());
        type(login, R.id.user_check_input_lanvitro_device_number, "0871110003");
        type(login, R.id.user_check_input_password, "Legacy123!");
        click(login, R.id.btn_next);
        Activity setup = details();
        // The setup shows the device and the email in one text split by a newline, and prefills
        // the name and the phone, with the phone split into its dialing code and its local number.
        assertTrue(texts(setup), texts(setup).contains("Device: 0871110003\nEmail: cara@example.com | Check your name and phone number | Cara | Nolan |  IE  +353 | 87 111 0003"));
        // Only the local part is retyped; the update sends it joined to the +353 code shown on the
        // page.
        type(setup, R.id.input_phone, "871110099");
        click(setup, R.id.btn_confirm);
        Activity main = waitFor(MainActivity.class);
        waitFor(() -> texts(main).contains("House"));
        Map<String, String> heating = server.calls("heating-login").get(0);
        // The legacy login sends the device number as unitnumber and the password as pincode;
        // joining the three fields with spaces lets one assert check all of them.
        assertEquals("cara@example.com 0871110003 Legacy123!", heating.get("email") + " " + heating.get("unitnumber") + " " + heating.get("pincode"));
        // The migrate call passes the token from that login along with the same password, so the
        // new account keeps that password.
        assertEquals(Map.of("heatingToken", "heating-token-cara", "password", "Legacy123!"), server.calls("migration-account-migrate").get(0));
        assertEquals("+353871110099", server.calls("user-update").get(0).get("phone"));
        assertTrue(server.account("cara@example.com").migrated);
        // A finished migration leaves no entry in the stored migration users.
        assertEquals(0, migrationUsers().size());
    }

    @Test
    public void legacyAccountWithoutPasswordSetsOne() {
        Activity login = check("dan@example.com");
        // Without a legacy password the field stays hidden, and the device number alone identifies
        // the login.
        assertFalse(login.findViewById(R.id.user_check_input_password).isShown());
        click(login, R.id.btn_next);
        // An empty device number is rejected on the screen; the wrong number tried next gives one
        // combined error that does not say which part was wrong.
        waitFor(() -> texts(login).contains("The lanvitro device number field cannot be blank."));
        type(login, R.id.user_check_input_lanvitro_device_number, "0871110005");
        click(login, R.id.btn_next);
        waitFor(() -> texts(login).contains("The email, device number or password is incorrect."));
        type(login, R.id.user_check_input_lanvitro_device_number, "0871110004");
        click(login, R.id.btn_next);
        Activity setup = waitFor(MigrationSetupActivity.class);
        // After the right number, the token is stored under that device number, but migrate is not
        // called yet: it waits for the new password from the setup.
        assertEquals("heating-token-dan", migrationUsers().getUser("0871110004").getToken());
        assertTrue(server.calls("migration-account-migrate").isEmpty());
        type(setup, R.id.input_password, "newpass99");
        click(setup, R.id.btn_next);
        // This password has letters and digits but no special character, so it fails the rule.
        assertEquals("The password must be minimum 8 characters & includes 1 letter, 1 number and 1 special character.", error(setup, R.id.input_password));
        type(setup, R.id.input_password, "NewPass9!");
        // The new password passes the rule, but the confirmation differs in one digit, which gives
        // the mismatch error.
        type(setup, R.id.input_confirm_password, "NewPass8!");
        click(setup, R.id.btn_next);
        assertEquals("The passwords does not match.", error(setup, R.id.input_confirm_password));
        type(setup, R.id.input_confirm_password, "NewPass9!");
        click(setup, R.id.btn_next);
        details();
        type(setup, R.id.input_first_name, "Dan");
        type(setup, R.id.input_last_name, "Kelly");
        // No dialing code is prefilled on this path; the update below shows that the number is
        // sent with +44.
        type(setup, R.id.input_phone, "7911123456");
        click(setup, R.id.btn_confirm);
        Activity main = waitFor(MainActivity.class);
        waitFor(() -> texts(main).contains("Ground floor"));
        assertEquals("NewPass9!", server.account("dan@example.com").password);
        // The whole body of the first user-update is compared, so an extra or missing field fails;
        // yearOfBirth is "0" because no birth year is entered on this path.
        assertEquals(Map.of("firstName", "Dan", "lastName", "Kelly", "email", "dan@example.com", "phone", "+447911123456", "yearOfBirth", "0"),
                server.calls("user-update").get(0));
    }

    @Test
    public void mergedAccountsAlertGoesOnToSetup() {
        // With a hot-water device also on the server account, the same sign-in shows the
        // merged-accounts alert before the profile page.
        server.account("cara@example.com").immersion = new Account.Immersion();
        Activity login = check("cara@example.com");
        type(login, R.id.user_check_input_lanvitro_device_number, "0871110003");
        type(login, R.id.user_check_input_password, "Legacy123!");
        click(login, R.id.btn_next);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Accounts merged | Your device logins have been merged into one account. | OK | ", alertTexts());
        alertButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(texts(details()).contains("Cara | Nolan"));
    }

    @Test
    public void phoneWithSeveralLegacyUsersListsThem() {
        // Seeds the older "userList" store with three logins; the list screen later shows only two
        // accounts, so the third entry, whose token is "gone", is left out.
        app.getSharedPreferences("titanium", Context.MODE_PRIVATE).edit()
                .putString("userList", "[" + DAN + "," + CARA + ",{\"email\":\"x@example.com\",\"token\":\"gone\",\"deviceNum\":\"0871110009\"}]").apply();
        launch();
        // This test does not mark the intros as seen, so the feedback intro's start button is
        // tapped first.
        click(waitFor(FeedbackIntroActivity.class), R.id.btn_start);
        Activity welcome = waitFor(MigrationWelcomeActivity.class);
        waitFor(() -> migrationUsers() != null);
        // The check sends each token together with its device number, as devicePhoneNumber, in a
        // JSON list.
        assertTrue(server.calls("migration-account-check").get(0).get("heatingTokens").contains("{\"devicePhoneNumber\":\"0871110004\",\"token\":\"heating-token-dan\"}"));
        click(welcome, R.id.btn_begin);
        Activity accounts = waitFor(AccountsActivity.class);
        assertEquals("Several logins found | You have more than one device login. Each one needs its own account details. | OK | ", alertTexts());
        alertButton(DialogInterface.BUTTON_POSITIVE);
        // Both accounts are listed as still needing details, in an order that differs from the
        // stored list.
        assertTrue(texts(accounts), texts(accounts).contains("2 accounts | cara@example.com | 0871110003 | Details needed | dan@example.com | 0871110004 | Details needed"));
        ((RecyclerView) view(accounts, R.id.recycler_view)).getChildAt(0).performClick();
        Activity setup = waitFor(MigrationSetupActivity.class);
        assertTrue(texts(setup).contains("Device: 0871110003\nEmail: cara@example.com"));

        // the account had a password: the new one replaces it
        type(setup, R.id.input_password, "NewPass9!");
        type(setup, R.id.input_confirm_password, "NewPass9!");
        click(setup, R.id.btn_next);
        details();
        // The prefilled name and phone are accepted unchanged.
        click(setup, R.id.btn_confirm);
        waitFor(() -> texts(waitFor(MainActivity.class)).contains("House"));
        assertEquals(Map.of("heatingToken", "heating-token-cara", "password", "NewPass9!"), server.calls("migration-account-migrate").get(0));
        assertEquals("NewPass9!", server.account("cara@example.com").password);
    }

    @Test
    public void storedLegacyUserMovedElsewhereSignsIn() {
        // The server reports this login as already migrated, while the local MigrationUsers still
        // holds it, which is what the welcome screen finds at launch.
        server.account("cara@example.com").migrated = true;
        MigrationUser cara = new MigrationUser();
        cara.setEmail("cara@example.com");
        cara.setToken("heating-token-cara");
        MigrationUsers users = new MigrationUsers();
        users.setUser("0871110003", cara);
        SharedPreferenceHelper.savePref(app, "com.lanvitro.remote.MIGRATION_USERS", users);
        introsSeen();
        launch();
        Activity welcome = waitFor(MigrationWelcomeActivity.class);
        // The welcome screen's check marks the stored entry as moved elsewhere before Begin is
        // tapped.
        waitFor(() -> migrationUsers().getUser("0871110003").isMigratedElsewhere());
        click(welcome, R.id.btn_begin);
        assertEquals("Already moved | This device has already been moved to another account. Log in with that account to control it. | OK | ", alertTexts());
        alertButton(DialogInterface.BUTTON_POSITIVE);
        Activity login = waitFor(LoginActivity.class);
        // The login screen is prefilled with the stored entry's email.
        assertEquals("cara@example.com", ((TextView) view(login, R.id.login_input_email)).getText().toString());
        type(login, R.id.login_input_password, "Legacy123!");
        click(login, R.id.btn_login);
        Activity main = waitFor(MainActivity.class);
        waitFor(() -> texts(main).contains("House"));
        // Signing in with that account removes the entry that is no longer needed.
        assertNull(migrationUsers().getUser("0871110003"));
    }

    /** From the launcher to the email check of the sign-in screen, which shows the legacy fields. */
    private Activity check(String email) {
        // Marks the intros as seen, so that launch returns the sign-in screen.
        introsSeen();
        Activity login = launch();
        click(login, R.id.btn_choose_login);
        type(login, R.id.user_check_input_email, email);
        click(login, R.id.btn_next);
        // The device number field appearing shows that the server recognised the email as a legacy
        // login.
        waitFor(() -> login.findViewById(R.id.user_check_input_lanvitro_device_number).isShown());
        return login;
    }

    /** Waits for the profile page of the setup. */
    private Activity details() {
        Activity setup = waitFor(MigrationSetupActivity.class);
        // The setup has a password page before the profile page, and the confirm button shows only
        // on the profile page.
        waitFor(() -> setup.findViewById(R.id.btn_confirm).isShown());
        return setup;
    }

    private MigrationUsers migrationUsers() {
        return SharedPreferenceHelper.getPref(app, "com.lanvitro.remote.MIGRATION_USERS", MigrationUsers.class);
    }

    private static String error(Activity activity, int id) {
        // String.valueOf turns a missing error into the text "null", so the assert reports a
        // failed comparison instead of throwing.
        return String.valueOf(((TextView) view(activity, id)).getError());
    }

}
