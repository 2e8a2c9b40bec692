/*
 * Drives the account screens end to end through AppTest's host loop and checks both what the
 * screens show and what the server records for each account. The helpers at the bottom build each
 * starting point. annThenBob signs Ann in and adds Bob from the list. openAccounts reaches the
 * list through the dashboard's settings menu, and manage opens row 0's management screen. Every
 * step waits with waitFor for the activity it expects to be on top before it touches that
 * activity's views. Server-side effects such as tokens, password and the deletion flag are read
 * straight from the server's account objects.
 */
package com.lanvitro.remote;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvitro.remote.activities.AppSettingsActivity;
import com.lanvitro.remote.activities.LoginActivity;
import com.lanvitro.remote.activities.MainActivity;
import com.lanvitro.remote.activities.users.AccountsActivity;
import com.lanvitro.remote.activities.users.UserEditActivity;
import com.lanvitro.remote.activities.users.UserEmptyDashboardActivity;
import com.lanvitro.remote.activities.users.UserManageActivity;
import com.lanvitro.remote.activities.users.UserRequestDeletionActivity;
import com.lanvitro.remote.activities.users.UserSetNewPasswordActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Account;

public class AccountsTest extends AppTest {

    @Test
    public void switchesEditsSignsOutAndRequestsDeletion() {
        // Bob was added last, so he is active and listed first with Active and Manage, while Ann
        // is below with Log out.
        Activity accounts = openAccounts(annThenBob());
        assertTrue(texts(accounts), texts(accounts).contains("2 accounts | Bob Walsh | bob@example.com | Active | Manage | Ann Byrne | ann@example.com | Log out"));
        // Tapping Ann's card, row 1, switches the active account and confirms it in an alert.
        row(accounts, 1, R.id.account_card);
        assertTrue(alertTexts().contains("Switched to ann@example.com"));
        alertButton(BUTTON_POSITIVE);
        accounts.onBackPressed();
        Activity main = waitFor(MainActivity.class);
        waitFor(() -> texts(main).contains("Living room"));

        // After the switch Ann is active and in row 0, so manage lands on her screen.
        Activity manage = manage(main);
        waitFor(() -> texts(manage).contains("Name | Ann Byrne | Email | ann@example.com | Phone number | +353871110001"));
        clickPreference(manage, "editDetails");
        Activity edit = waitFor(UserEditActivity.class);
        type(edit, R.id.input_first_name, "Annie");
        // The digits are typed without a prefix; the shown and stored number becomes
        // +353871119999.
        type(edit, R.id.input_phone, "871119999");
        click(edit, R.id.input_birth_year);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.number_picker)).setValue(1990);
        alertButton(BUTTON_POSITIVE);
        click(edit, R.id.btn_update);
        waitFor(() -> top() == manage);
        assertTrue(texts(manage).contains("Name | Annie Byrne | Email | ann@example.com | Phone number | +353871119999"));
        // ann refers to the server's own account object, so the later asserts on it see what each
        // request changed.
        Account ann = server.account("ann@example.com");
        assertEquals("Annie +353871119999 1990", ann.firstName + " " + ann.phone + " " + ann.yearOfBirth);

        clickPreference(manage, "setNewPassword");
        Activity password = waitFor(UserSetNewPasswordActivity.class);
        type(password, R.id.input_current_password, "Password1!");
        type(password, R.id.input_new_password, "Password9!");
        type(password, R.id.input_confirm_password, "Password9!");
        click(password, R.id.btn_update);
        waitFor(() -> top() == manage);
        assertEquals("Password9!", ann.password);

        // An extra token plays a session on another phone; logging out of all other devices must
        // leave only one token.
        ann.tokens.add("token-other-phone");
        clickPreference(manage, "moreActions");
        clickPreference(manage, "logoutAll");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_password)).setText("Password9!");
        alertButton(BUTTON_POSITIVE);
        waitFor(() -> alertTexts().contains("You are now logged out of all other devices."));
        alertButton(BUTTON_POSITIVE);
        assertEquals(1, ann.tokens.size());

        manage.onBackPressed();
        manage.onBackPressed();
        // The wait accepts any AccountsActivity on top, and list is whichever instance that is.
        waitFor(() -> top() instanceof AccountsActivity);
        Activity list = top();
        // Row 1 is now Bob, who is inactive, so his action button logs out after a confirmation.
        row(list, 1, R.id.btn_action_container);
        assertTrue(alertTexts().contains("Log out of Bob Walsh?"));
        alertButton(BUTTON_POSITIVE);
        waitFor(() -> texts(list).contains("1 account | Annie Byrne | ann@example.com | Active | Manage | Add account"));
        assertEquals("[token-bob]", server.account("bob@example.com").tokens.toString()); // the app's session ended

        // Row 0 is Ann, the active account, whose action opens her management screen.
        row(list, 0, R.id.btn_action_container);
        Activity manageAnn = waitFor(UserManageActivity.class);
        clickPreference(manageAnn, "moreActions");
        clickPreference(manageAnn, "requestAccountDeletion");
        Activity deletion = waitFor(UserRequestDeletionActivity.class);
        type(deletion, R.id.input_password, "Password9!");
        click(deletion, R.id.btn_proceed);
        // Proceed first shows a confirmation; its positive button sends the request, and a result
        // alert follows.
        alertButton(BUTTON_POSITIVE);
        waitFor(() -> alertTexts().contains("Your request has been sent."));
        alertButton(BUTTON_POSITIVE);
        Activity login = waitFor(LoginActivity.class);
        assertTrue(texts(login).contains("I have an account"));
        assertTrue(ann.deletionRequested);
    }

    @Test
    public void expiredActiveSessionLeadsToAccountsAndSignsOut() {
        // annThenBob leaves Bob active; clearing his tokens on the server invalidates his stored
        // session before the list opens.
        Activity empty = annThenBob();
        server.account("bob@example.com").tokens.clear();
        Activity accounts = openAccounts(empty);
        // Managing the active account needs the server, which rejects the session and shows the
        // session alert.
        row(accounts, 0, R.id.btn_action_container);
        waitFor(() -> alertTexts().contains(app.getString(R.string.alert_session)));
        alertButton(BUTTON_POSITIVE);
        // Confirming the alert opens a new AccountsActivity, so the wait also requires an instance
        // other than accounts.
        waitFor(() -> top() instanceof AccountsActivity && top() != accounts);
        Activity expired = top();
        // Bob's row now reads Session expired, and its action is Log out instead of Manage.
        assertTrue(texts(expired), texts(expired).contains("2 accounts | Bob Walsh | bob@example.com | Session expired | Log out | Ann Byrne"));

        // signing out the expired active account leaves no account active
        row(expired, 0, R.id.btn_action_container);
        alertButton(BUTTON_POSITIVE);
        waitFor(() -> texts(expired).contains("1 account | Ann Byrne | ann@example.com | Log out | Add account"));
        // The active-user key is removed rather than set to Ann, who stays in the list without
        // Active.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("com.lanvitro.remote.ACTIVE_USER_ID"));
    }

    @Test
    public void profileChecksInputAndPassword() {
        Activity manage = manage(signIn("ann@example.com", "Password1!"));
        clickPreference(manage, "editDetails");
        UserEditActivity edit = waitFor(UserEditActivity.class);
        // Each error() call taps update, so every check below is a real submit stopped by
        // validation on the phone.
        type(edit, R.id.input_email, "ann@");
        assertEquals("The email field must contain a valid email address.", error(edit, R.id.input_email));
        // Bob's email passes the checks on the phone; only the server rejects it, once the form is
        // valid and sent.
        type(edit, R.id.input_email, "bob@example.com");
        type(edit, R.id.input_first_name, "");
        assertEquals("The first name field cannot be blank.", error(edit, R.id.input_first_name));
        type(edit, R.id.input_first_name, "Ann");
        type(edit, R.id.input_phone, "12");
        assertEquals("A valid phone number is required.", error(edit, R.id.input_phone));
        // No invalid form so far reached the server.
        assertTrue(server.calls("user-update").isEmpty());
        type(edit, R.id.input_phone, "871110001");
        click(edit, R.id.btn_update);
        waitFor(() -> alertTexts().contains("An account with this email already exists."));
        edit.onBackPressed();
        alertButton(BUTTON_POSITIVE);
        waitFor(() -> top() == manage);

        clickPreference(manage, "moreActions");
        clickPreference(manage, "logoutAll");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_password)).setText("wrong");
        alertButton(BUTTON_POSITIVE);
        waitFor(() -> alertTexts().contains("The password is incorrect."));

        // moreActions was opened above, so it is not tapped again here.
        clickPreference(manage, "requestAccountDeletion");
        Activity deletion = waitFor(UserRequestDeletionActivity.class);
        // error() taps proceed with the field still empty, which triggers the blank check.
        assertEquals("The password field cannot be blank.", error(deletion, R.id.input_password));
        type(deletion, R.id.input_password, "wrong");
        click(deletion, R.id.btn_proceed);
        alertButton(BUTTON_POSITIVE);
        waitFor(() -> alertTexts().contains("The password is incorrect."));
        assertFalse(server.account("ann@example.com").deletionRequested);
    }

    /** Signs in Ann, then adds Bob (no devices) from the accounts list; Bob is then active. */
    private Activity annThenBob() {
        Activity accounts = openAccounts(signIn("ann@example.com", "Password1!"));
        click(accounts, R.id.btn_add_account);
        Activity login = waitFor(LoginActivity.class);
        logIn(login, "bob@example.com", "Password2!");
        // Bob has no devices, so his login ends on the empty dashboard rather than MainActivity.
        return waitFor(UserEmptyDashboardActivity.class);
    }

    private Activity openAccounts(Activity dashboard) {
        shadowOf(dashboard).clickMenuItem(R.id.action_settings);
        clickPreference(waitFor(AppSettingsActivity.class), "accounts");
        Activity accounts = waitFor(AccountsActivity.class);
        // Gives the list time to lay out its rows before callers index into them.
        pass(50);
        return accounts;
    }

    private Activity manage(Activity dashboard) {
        // Row 0 is the active account, whose action button opens its management screen.
        row(openAccounts(dashboard), 0, R.id.btn_action_container);
        return waitFor(UserManageActivity.class);
    }

    private void row(Activity activity, int position, int id) {
        RecyclerView list = view(activity, R.id.recycler_view);
        // position indexes the RecyclerView's attached child views, counted from the first row
        // laid out.
        list.getChildAt(position).findViewById(id).performClick();
        pass(50);
    }

    /** Taps the screen's update or proceed button and returns the error the field shows. */
    private String error(Activity activity, int field) {
        click(activity, activity instanceof UserEditActivity ? R.id.btn_update : R.id.btn_proceed);
        CharSequence error = ((EditText) view(activity, field)).getError();
        // Returns null when the field shows no error.
        return error == null ? null : error.toString();
    }
}
