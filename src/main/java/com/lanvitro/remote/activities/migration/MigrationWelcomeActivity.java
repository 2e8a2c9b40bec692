/*
 * Loads users to migrate and has the server check them, then routes the user from the begin
 * button. The users come from the saved migration preference or, when a "userList" key exists in
 * the shared preferences file named "titanium", are rebuilt from that JSON list. The server check
 * marks each user, drops invalid ones and saves the result. The click handler reads that saved set
 * back and sends one user to login or setup, several users to account selection, and otherwise
 * resets to an empty set and restarts at login. The isChecking and isReady fields carry the
 * check's progress from the Retrofit callback to the click handler.
 */
package com.lanvitro.remote.activities.migration;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.lanvitro.remote.BuildConfig;
import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.activities.LoginActivity;
import com.lanvitro.remote.activities.users.AccountsActivity;
import com.lanvitro.remote.classes.migration.MigrationUser;
import com.lanvitro.remote.classes.migration.MigrationUsers;
import com.lanvitro.remote.retrofit.NetworkConnectionInterceptor;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Welcome screen shown before migrating accounts from the old app's stored data.
 */
public class MigrationWelcomeActivity extends BaseActivity {
    // constants
    private static final String TAG = "MigrationWelcomeActivity";
    // variable declaration
    private Context context;
    /**
     * Working set that the server check reads and edits; the click handler reads its own copy back
     * from preferences instead of this field.
     */
    private MigrationUsers migrationUsers;
    /**
     * Set only after a successful response is parsed and saved, and never set back to false, so it
     * stays false after any failed or skipped check.
     */
    private boolean isReady;
    /**
     * True from just before the request is queued until either callback runs, so taps made while
     * the check is pending are ignored.
     */
    private boolean isChecking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migration_welcome);
        context = this;
        // Must run after context is assigned above, because loading and the server check both use
        // it.
        initMigrationUsers();

        Button btn = findViewById(R.id.btn_begin);
        btn.setOnClickListener(v -> {
            // check for network connection
            if (new NetworkConnectionInterceptor(this).isConnected()) {
                // This local shadows the field; after a successful check it holds what the
                // callback saved, so users the server marked invalid are already gone.
                MigrationUsers migrationUsers = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.MIGRATION_USERS", MigrationUsers.class);
                // isReady turns true only after the check-account response has been parsed and
                // saved; a tap while the check is pending is ignored, and a tap after a failed
                // check falls through to the reset branch below even when stored users exist.
                if (isChecking) {
                    return;
                }
                if (isReady && migrationUsers.size() > 0) {
                    // With exactly one entry the loop below runs once; migratedElsewhere is tested
                    // before the main-account flag, so it wins when both apply.
                    if (migrationUsers.size() == 1) {
                        for (Map.Entry<String, MigrationUser> entry : migrationUsers.getUsers().entrySet()) {
                            MigrationUser migrationUser = entry.getValue();
                            if (migrationUser.isMigratedElsewhere()) {
                                // migrated elsewhere
                                Utils.showAlert(context,
                                        context.getString(R.string.migration_migrated_elsewhere_title),
                                        context.getString(R.string.migration_migrated_elsewhere_desc),
                                        context.getString(R.string.btn_ok),
                                        (dialogInterface, i) -> {
                                            // start login activity
                                            Intent intent = new Intent(context, LoginActivity.class);
                                            intent.putExtra("setupAnotherAccount", true);
                                            intent.putExtra("lanvitroDeviceNumber", entry.getKey());
                                            startActivity(intent);
                                        },
                                        null,
                                        null,
                                        false);
                            } else if (!migrationUser.isMainAccountMigrated()) {
                                // cannot be setup as a sub account
                                Utils.showAlert(context,
                                        context.getString(R.string.migration_sub_account_title),
                                        context.getString(R.string.migration_sub_account_desc, migrationUser.getEmail()),
                                        context.getString(R.string.btn_ok),
                                        (dialogInterface, i) -> {
                                            // start login activity to setup new account
                                            Intent intent = new Intent(context, LoginActivity.class);
                                            intent.putExtra("setupAnotherAccount", true);
                                            startActivity(intent);
                                        },
                                        null,
                                        null,
                                        false);
                            } else {
                                // start migration page
                                Intent intent = new Intent(context, MigrationSetupActivity.class);
                                // The device number is the key the user is stored under in the
                                // saved set, so the setup screen gets that key rather than a user
                                // object.
                                intent.putExtra("lanvitroDeviceNumber", entry.getKey());
                                startActivity(intent);
                            }
                        }
                    } else {
                        // redirect to account selection activity
                        Intent intent = new Intent(this, AccountsActivity.class);
                        intent.putExtra("fromMigrationWelcome", true);
                        startActivity(intent);
                    }
                } else {
                    // save a baseline
                    MigrationUsers newMigrationUsers = new MigrationUsers();
                    // Overwriting with an empty set means later reads of this preference find no
                    // users to migrate.
                    SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.MIGRATION_USERS", newMigrationUsers);
                    // redirect to new login activity
                    Intent initIntent = new Intent(context, LoginActivity.class);
                    startActivity(initIntent);
                    // Closes this activity and the ones below it in the task, so Back from login
                    // does not return to this screen.
                    finishAffinity();
                }
            } else {
                // display network error popup
                Utils.showAlert(context,
                        "Error",
                        getString(R.string.alert_no_network_2),
                        getString(R.string.btn_ok),
                        (dialog, which) -> finish(),
                        null,
                        null,
                        false);
            }
        });
        // Runs on every creation of this screen and clears the flag that shows the app intro.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.lanvitro.remote.SHOW_ONBOARDING_APP_INTRO", false)
                .apply();
        // version
        TextView version = findViewById(R.id.version);
        // Shows the integer build number, not the version name.
        version.setText(String.valueOf(BuildConfig.VERSION_CODE));
    }

    private void initMigrationUsers() {
        // Starting point, replaced entirely below when the "titanium" list is present.
        migrationUsers = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.MIGRATION_USERS", MigrationUsers.class);
        // check for titanium data
        SharedPreferences titaniumPreferences = getSharedPreferences("titanium", Context.MODE_PRIVATE);
        // The presence of the key alone triggers the rebuild, so a list with no usable entries
        // still discards the saved set.
        if (titaniumPreferences.getAll().containsKey("userList")) {
            migrationUsers = new MigrationUsers();
            try {
                // A malformed entry throws and ends the loop early; users added before it are kept
                // and still checked.
                JSONArray users = new JSONArray(titaniumPreferences.getString("userList", ""));
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.getJSONObject(i);
                    // Entries with an empty token are skipped; users are keyed by deviceNum, so a
                    // repeated deviceNum replaces the earlier entry.
                    if (!user.getString("token").equals("")) {
                        MigrationUser migrationUser = new MigrationUser();
                        migrationUser.setEmail(user.getString("email"));
                        migrationUser.setToken(user.getString("token"));
                        migrationUsers.setUser(user.getString("deviceNum"), migrationUser);
                    }
                }
            } catch (JSONException e) {
                Utils.log(null, Log.ERROR, TAG, e.getMessage());
            }
        }
        // With no users no request is made, isReady stays false and a tap takes the reset branch.
        if (migrationUsers.size() > 0) {
            checkMigrationAccount();
        }
    }

    private void checkMigrationAccount() {
        Utils.log(context, Log.DEBUG, TAG, "2033/c/token");
        // service call
        HashMap<String, String> params = new HashMap<>();
        // Each user becomes a {token, devicePhoneNumber} map; the JSONArray of maps is sent as one
        // JSON string, e.g. two users give an array of two such objects in the "heatingTokens"
        // parameter.
        List<Map<String, String>> heatingTokens = new ArrayList<>();
        for (Map.Entry<String, MigrationUser> entry : migrationUsers.getUsers().entrySet()) {
            Map<String, String> heatingToken = new HashMap<>();
            heatingToken.put("token", entry.getValue().getToken());
            heatingToken.put("devicePhoneNumber", entry.getKey());
            heatingTokens.add(heatingToken);
        }
        params.put("heatingTokens", new JSONArray(heatingTokens).toString());
        RetrofitService service = RetrofitInstance.getRetrofitInstance(this).create(RetrofitService.class);
        Call<JsonObject> call = service.checkMigrationAccount(params);
        // Set before enqueue so a tap made before the callback arrives returns early.
        isChecking = true;
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2033/r/" + response.code());
                // Cleared on every response, so after a non-success code taps are no longer
                // ignored but fall to the reset branch, since isReady stays false.
                isChecking = false;
                if (response.isSuccessful()) {
                    // do processing
                    if (response.body() != null) {
                        try {
                            // The Gson body is turned back into text and reparsed with org.json to
                            // read the result array.
                            JSONObject jsonResponse = new JSONObject(response.body().toString());
                            JSONArray results = jsonResponse.getJSONArray("result");
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject result = results.getJSONObject(i);
                                String key = result.getString("devicePhoneNumber");
                                MigrationUser migrationUser = migrationUsers.getUser(key);
                                // valid false removes the user; valid and migrated marks it as
                                // migrated elsewhere; valid and not migrated clears that mark and
                                // copies passwordSet and, if sent, mainAccountMigrated.
                                if (result.getBoolean("valid")) {
                                    if (result.getBoolean("migrated")) {
                                        migrationUser.setMigratedElsewhere(true);
                                    } else {
                                        // firstly set to false
                                        migrationUser.setMigratedElsewhere(false);
                                        migrationUser.setPasswordSet(result.getBoolean("passwordSet"));
                                        if (result.has("mainAccountMigrated")) {
                                            migrationUser.setMainAccountMigrated(result.getBoolean("mainAccountMigrated"));
                                        }
                                    }
                                    migrationUsers.setUser(key, migrationUser);
                                } else {
                                    migrationUsers.removeUser(key);
                                }
                            }
                            // save migration users
                            SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.MIGRATION_USERS", migrationUsers);
                            // update the flag
                            isReady = true;
                        } catch (JSONException e) {
                            Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                        }
                    }
                } else {
                    // A 500 shows the server error; any other failing code, like a network failure
                    // below, fetches a service update instead, and isReady stays false in both
                    // cases.
                    if (response.code() == 500) {
                        Utils.showError(context, response);
                    } else {
                        ServiceUpdate.getServiceUpdate(context, null); // fetch a service update
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                Utils.log(context, Log.ERROR, TAG, "2033/e/" + t.getMessage());
                // Cleared here too, so a failed request does not block taps; they go to the reset
                // branch.
                isChecking = false;
                ServiceUpdate.getServiceUpdate(context, null); // fetch a service update
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((App) getApplication()).logScreen("migration_welcome", TAG);
        Utils.log(this, Log.DEBUG, TAG, "3053");
    }
}
