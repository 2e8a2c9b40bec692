/*
 * Lists the accounts stored in shared preferences and lets the user switch the active account, log
 * accounts out and drop pending migration entries. onCreate wires the toolbar and a RecyclerView
 * whose adapter wraps the shared accountsList. onResume and every switch or removal rebuild that
 * list through setupAccountsList, which also reloads the users and migrationUsers caches that the
 * other methods read. switchActiveUser sets the static isAccountSwitched flag, and onBackPressed
 * reads it to restart at LoginActivity instead of simply going back.
 */
package com.lanvitro.remote.activities.users;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.activities.LoginActivity;
import com.lanvitro.remote.activities.migration.MigrationSetupActivity;
import com.lanvitro.remote.adapters.AccountItemAdapter;
import com.lanvitro.remote.classes.migration.MigrationUser;
import com.lanvitro.remote.classes.migration.MigrationUsers;
import com.lanvitro.remote.classes.users.AccountItem;
import com.lanvitro.remote.classes.users.User;
import com.lanvitro.remote.classes.users.Users;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.Credentials;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountsActivity extends BaseActivity {

    /**
     * Static, so it is shared by every instance: switchActiveUser sets it, a fresh launch clears
     * it, and onBackPressed reads it to decide whether to restart the login flow.
     */
    public static boolean isAccountSwitched;

    private static final String TAG = "AccountsActivity";
    /**
     * The adapter is built over this same list instance, so setupAccountsList clears and refills
     * it in place and then only has to notify the adapter; the field is final and is never
     * replaced.
     */
    private final ArrayList<AccountItem> accountsList = new ArrayList<>();
    private Context context;
    private AccountItemAdapter accountItemAdapter;
    private SharedPreferences prefs;
    /**
     * Loaded by setupAccountsList; switchActiveUser, removeUser(int) and logout look users up
     * here, so they depend on a list build having run first, which onResume provides.
     */
    private Users users;
    /**
     * Stays null when no migration data is stored; removeUser(String) reads it without a null
     * check.
     */
    private MigrationUsers migrationUsers;
    /**
     * Copied onto every migration row's intent so the next screen knows it was reached from the
     * migration welcome flow.
     */
    private boolean isFromMigrationWelcome;
    /**
     * Kept so that a second logout cancels the previous toast instead of stacking another one
     * behind it.
     */
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_accounts);
        context = AccountsActivity.this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // from migration welcome screen
        if (getIntent().hasExtra("fromMigrationWelcome")) {
            isFromMigrationWelcome = true;
            Utils.showAlert(context,
                    getString(R.string.migration_multiple_logins_title),
                    getString(R.string.migration_multiple_logins_desc),
                    getString(R.string.btn_ok), null, null, null, false);
        }

        // A fresh launch starts with the switch flag cleared, so a switch made in an earlier
        // visit does not force a restart now. A recreated instance keeps the flag.
        if (savedInstanceState == null)
            AccountsActivity.isAccountSwitched = false;
        // Must run before onResume, because setupAccountsList calls notifyDataSetChanged on the
        // adapter created here.
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        accountItemAdapter = new AccountItemAdapter(accountsList);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(accountItemAdapter);
    }

    /**
     * Builds rows in a fixed order: the active user, then the other stored users, then migration
     * entries. For example, three stored users with active id 5 plus one migration entry give four
     * rows, and the header shows the plural string for 4.
     */
    private void setupAccountsList() {
        // Cleared first so repeated calls from onResume, switches and logouts do not duplicate
        // rows.
        accountsList.clear();

        users = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.USERS", Users.class);
        if (users != null && users.size() != 0) {
            // An id of 0 means no active user: the active row is skipped and the loop below lists
            // every user whose id is not 0.
            int activeUserId = prefs.getInt("com.lanvitro.remote.ACTIVE_USER_ID", 0);

            if (activeUserId != 0) {
                User user = users.getUser(activeUserId);
                AccountItem accountItem = new AccountItem();
                accountItem.setUserId(activeUserId);
                String username = user.getFirstName();
                if (user.getLastName() != null)
                    username += " " + user.getLastName();
                accountItem.setTitle(username);
                accountItem.setDesc(user.getEmail());
                // With a valid token the active row opens UserManageActivity for that id;
                // otherwise it opens LoginActivity prefilled with the user's email to sign in
                // again.
                if (user.getTokenStatus() == User.TokenStatus.valid) {
                    accountItem.setStatus(AccountItem.Status.active);
                    accountItem.setIntent(new Intent(context, UserManageActivity.class)
                            .putExtra("userId", activeUserId));
                } else {
                    accountItem.setStatus(AccountItem.Status.expired);
                    accountItem.setIntent(new Intent(context, LoginActivity.class)
                            .putExtra("setupAnotherAccount", true)
                            .putExtra("userEmail", user.getEmail()));
                    // Hides the toolbar up button while the active account is expired; nothing in
                    // this class turns it back on.
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        getSupportActionBar().setHomeButtonEnabled(false);
                    }
                }

                accountsList.add(accountItem);
            }

            // show other accounts
            for (Map.Entry<Integer, User> userEntry : users.getUsers().entrySet()) {
                // The Integer key is unboxed and compared by value with the int active id.
                if (userEntry.getKey() != activeUserId) {
                    User userEntity = userEntry.getValue();
                    AccountItem accountItem = new AccountItem();
                    accountItem.setUserId(userEntry.getKey());
                    String username = userEntity.getFirstName();
                    if (userEntity.getLastName() != null)
                        username += " " + userEntity.getLastName();
                    accountItem.setTitle(username);
                    accountItem.setDesc(userEntity.getEmail());
                    if (userEntity.getTokenStatus() == User.TokenStatus.valid) {
                        // A valid non-active account gets a null intent, so its row starts no
                        // screen.
                        accountItem.setStatus(AccountItem.Status.inactive);
                        accountItem.setIntent(null);
                    } else {
                        accountItem.setStatus(AccountItem.Status.expired);
                        accountItem.setIntent(new Intent(context, LoginActivity.class)
                                .putExtra("setupAnotherAccount", true)
                                .putExtra("userEmail", userEntity.getEmail()));
                    }

                    accountsList.add(accountItem);
                }
            }
        } else {
            // With no stored users, the active id and all cached per-account data are removed and
            // Glide's memory cache is cleared, the same keys that switchActiveUser clears.
            prefs.edit()
                    .remove("com.lanvitro.remote.ACTIVE_USER_ID")
                    .remove("com.lanvitro.remote.APP_INFO")
                    .remove("com.lanvitro.remote.DEVICE_INFO")
                    .remove("com.lanvitro.remote.SCHEDULE")
                    .remove("com.lanvitro.remote.STATUS")
                    .remove("com.lanvitro.remote.USAGE")
                    .apply();
            Glide.get(this).clearMemory();
        }

        // Migration entries are appended whether or not regular users exist; each map key is shown
        // as the row description and passed on as lanvitroDeviceNumber.
        migrationUsers = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.MIGRATION_USERS", MigrationUsers.class);
        if (migrationUsers != null) {
            for (Map.Entry<String, MigrationUser> migrationItem : migrationUsers.getUsers().entrySet()) {
                MigrationUser migrationUser = migrationItem.getValue();
                AccountItem accountItem = new AccountItem();
                accountItem.setTitle(migrationUser.getEmail());
                accountItem.setDesc(migrationItem.getKey());
                accountItem.setStatus(AccountItem.Status.migration);
                Intent migrationIntent;
                // The checks run in order. An entry migrated elsewhere goes to login with its
                // device number. Otherwise, if the main account is not migrated, it goes to a
                // plain add-account login. Only when both checks pass does it open
                // MigrationSetupActivity.
                if (migrationUser.isMigratedElsewhere()) {
                    migrationIntent = new Intent(context, LoginActivity.class)
                            .putExtra("setupAnotherAccount", true)
                            .putExtra("lanvitroDeviceNumber", migrationItem.getKey());
                    accountItem.setMigratedElsewhere(true);
                } else if (!migrationUser.isMainAccountMigrated()) {
                    migrationIntent = new Intent(context, LoginActivity.class).putExtra("setupAnotherAccount", true);
                    accountItem.setMainAccountMigrated(false);
                } else {
                    migrationIntent = new Intent(context, MigrationSetupActivity.class)
                            .putExtra("lanvitroDeviceNumber", migrationItem.getKey());
                }

                if (isFromMigrationWelcome)
                    migrationIntent.putExtra("fromMigrationWelcome", true);
                accountItem.setIntent(migrationIntent);
                accountsList.add(accountItem);
            }
        }

        accountItemAdapter.notifyDataSetChanged();

        TextView headerCount = findViewById(R.id.title);
        headerCount.setText(getResources().getQuantityString(R.plurals.accounts_count, accountsList.size(), accountsList.size()));

        // The listener is set again on every rebuild; each call simply replaces the previous one.
        findViewById(R.id.btn_add_account).setOnClickListener(v -> {
            Intent addAccount = new Intent(context, LoginActivity.class).putExtra("setupAnotherAccount", true);
            startActivity(addAccount);
        });
    }

    /**
     * Stores the new active id and drops the previous account's cached data and images before any
     * screen reads them. It then rebuilds the list so the chosen account moves to the top.
     */
    public void switchActiveUser(int userId) {
        prefs.edit()
                .putInt("com.lanvitro.remote.ACTIVE_USER_ID", userId)
                .remove("com.lanvitro.remote.APP_INFO")
                .remove("com.lanvitro.remote.DEVICE_INFO")
                .remove("com.lanvitro.remote.SCHEDULE")
                .remove("com.lanvitro.remote.STATUS")
                .remove("com.lanvitro.remote.USAGE")
                .apply();
        Glide.get(this).clearMemory();
        AccountsActivity.isAccountSwitched = true;
        // The rebuild reloads users, and the alert below reads the email from that reloaded copy.
        setupAccountsList();
        Utils.showAlert(context, getString(R.string.alert_title),
                getString(R.string.accounts_switched, users.getUser(userId).getEmail()),
                getString(R.string.btn_ok), null, null, null,
                true);

        Utils.log(context, Log.DEBUG, TAG, "1123/" + userId);
    }

    /**
     * Confirms with a dialog and, on confirm, removes the migration entry locally, saves it and
     * rebuilds the list; no network request is made.
     */
    public void removeUser(String number) {
        User user = migrationUsers.getUser(number);
        DialogInterface.OnClickListener onLogoutListener = (dialog, which) -> {
            migrationUsers.removeUser(number);
            SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.MIGRATION_USERS", migrationUsers);
            setupAccountsList();
        };

        Utils.showAlert(context, getString(R.string.logout_title, user.getEmail()), getString(R.string.logout_desc), getString(R.string.btn_logout), onLogoutListener, getString(R.string.btn_cancel), null, false);
    }

    public void removeUser(final int userId) {
        User user = users.getUser(userId);
        String username = user.getFirstName();
        // Unlike the list rows, an empty last name is skipped here, so the title has no trailing
        // space.
        if (user.getLastName() != null && !user.getLastName().equals(""))
            username += " " + user.getLastName();

        DialogInterface.OnClickListener onLogoutListener = (dialog, which) -> logout(userId);
        Utils.showAlert(context, getString(R.string.logout_title, username), getString(R.string.logout_desc), getString(R.string.btn_logout), onLogoutListener, getString(R.string.btn_cancel), null, false);
    }

    private void logout(int userId) {
        // The token is read before the request because the user is removed from users once the
        // call completes.
        String authorization = Credentials.basic("", users.getUser(userId).getToken());
        // The active id is cleared at once, before the server replies, so a rebuild during the
        // call no longer treats this user as active.
        if (userId == prefs.getInt("com.lanvitro.remote.ACTIVE_USER_ID", 0))
            prefs.edit().remove("com.lanvitro.remote.ACTIVE_USER_ID").apply();

        Utils.log(context, Log.DEBUG, TAG, "2002/c");
        RetrofitService retrofitService = RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class);
        retrofitService.logout(authorization).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2002/r/" + response.code());

                // Any response, whatever its HTTP code, counts as logged out and removes the user
                // locally.
                users.removeUser(userId);
                SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.USERS", users);
                if (toast != null) toast.cancel();
                toast = Toast.makeText(context, "Account logged out", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                setupAccountsList();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Utils.log(context, Log.ERROR, TAG, "2002/e/" + t.getMessage());

                // A failed request still removes and saves the user, so the account is always
                // dropped locally, but no toast is shown.
                users.removeUser(userId);
                SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.USERS", users);
                setupAccountsList();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item shows the help alert; the item id is not checked.
        Utils.showAlert(context, getString(R.string.btn_help), getString(R.string.accounts_help_desc), getString(R.string.btn_ok), null, null, null, true);

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // After a switch, back restarts at LoginActivity and finishAffinity closes this task's
        // activities, so no screen keeps the old account's state.
        if (AccountsActivity.isAccountSwitched) {
            startActivity(new Intent(this, LoginActivity.class));
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((App) getApplication()).logScreen("accounts_manage", TAG);

        Utils.log(this, Log.DEBUG, TAG, "3008");
        // Rebuilding on every resume picks up changes made in LoginActivity, UserManageActivity or
        // MigrationSetupActivity.
        setupAccountsList();
    }

}
