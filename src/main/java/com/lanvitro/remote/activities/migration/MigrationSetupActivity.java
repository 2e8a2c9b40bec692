/*
 * Runs a two-step account migration, and the view flipper shows one step at a time. On the
 * password step (child 0) a validated new password is sent with the stored migration token. The
 * returned token and user id replace the migration entry, and the user's details are then fetched.
 * The details step (child 1) is prefilled from that fetch and submits first name, last name and
 * phone, then restarts at LoginActivity. validateInput, updateButtons, the options menu and
 * confirmExit all branch on the flipper's displayed child, so that index is the shared state
 * deciding which page's fields and buttons are in play.
 */
package com.lanvitro.remote.activities.migration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.activities.LoginActivity;
import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.classes.migration.MigrationUser;
import com.lanvitro.remote.classes.migration.MigrationUsers;
import com.lanvitro.remote.classes.users.User;
import com.lanvitro.remote.classes.users.Users;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.retrofit.UserDeserializer;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;
import com.hbb20.CountryCodePicker;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MigrationSetupActivity extends BaseActivity {
    private static final String TAG = "MigrationSetupActivity";
    /**
     * Index 0 is the new password and index 1 its confirmation; validateInput uses these same
     * indices as error keys, and the click handler uses them to pick the field that shows the
     * error.
     */
    private final TextInputEditText[] inputPasswords = new TextInputEditText[2];
    /**
     * Index 0 is the first name, 1 the last name and 2 the phone, matching the error keys
     * validateInput writes on the details step.
     */
    private final TextInputEditText[] inputNames = new TextInputEditText[3];
    private App app;
    private Context context;
    private SharedPreferences prefs;
    private ViewFlipper viewFlipper;
    private CountryCodePicker countryCodePicker;
    private Button btnNext, btnConfirm;
    private ConstraintLayout accountInfoIndicator;
    /**
     * The password and name/phone values are assigned by validateInput as each check passes, and
     * migrateAccount and updateUserProfile read them afterwards.
     */
    private String lanvitroDeviceNumber, password, userFirstName, userLastName, userPhone;
    /**
     * Set from the migration response's "userId", or from the "userId" intent extra (default 0)
     * when onResume skips the password step; it keys the user in the stored USERS map.
     */
    private int userId;
    /**
     * Written by the global layout listener and read by onCreateOptionsMenu to show the toolbar
     * action only while the keyboard is up.
     */
    private boolean isKeyboardOpened;

    /**
     * Sets up the toolbar, account banner and both pages; setupAccountInfo runs before the flipper
     * is looked up, but the flipper is found before any listener that reads it can fire.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migration_setup);
        app = (App) getApplication();
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Toolbar navigation goes through the same discard check as the back key.
        toolbar.setNavigationOnClickListener(v -> confirmExit());

        setupAccountInfo();
        viewFlipper = findViewById(R.id.view_flipper);
        setupPasswordView();
        setupDetailsView();
    }

    private void setupAccountInfo() {
        // The device number is the key into the stored MIGRATION_USERS map, here and in
        // migrateAccount.
        lanvitroDeviceNumber = getIntent().getStringExtra("lanvitroDeviceNumber");
        // Without an "email" extra the email is read from the stored migration users, and this
        // assumes an entry for lanvitroDeviceNumber is present there.
        String userEmail = getIntent().hasExtra("email") ?
                getIntent().getStringExtra("email") :
                SharedPreferenceHelper.getPref(MigrationSetupActivity.this, "com.lanvitro.remote.MIGRATION_USERS", MigrationUsers.class).getUser(lanvitroDeviceNumber).getEmail();

        // The bold spans rely on the formatted text holding "Device: " before its first newline
        // and "Email: " after it.
        String userAccountInfo = getString(R.string.migration_setup_account_info_indicator, lanvitroDeviceNumber, userEmail);
        Spannable userAccountInfoSpannable = new SpannableString(userAccountInfo);
        // The offsets 8 and 7 are the lengths of "Device: " and "Email: ". For a text such as
        // "Device: 42\nEmail: a@b", the first span covers "42" (indices 8 to 10) and the second
        // runs from just after "Email: " to the end of the text.
        userAccountInfoSpannable.setSpan(new StyleSpan(Typeface.BOLD), userAccountInfo.indexOf("Device: ") + 8, userAccountInfo.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        userAccountInfoSpannable.setSpan(new StyleSpan(Typeface.BOLD), userAccountInfo.indexOf("Email: ") + 7, userAccountInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        accountInfoIndicator = findViewById(R.id.account_info_indicator);

        // Hide the account info and show the menu action while the soft keyboard is open
        final View activityRootView = getWindow().getDecorView().getRootView();
        // The listener runs on every layout pass of the window and is never removed, so visibility
        // and menu state follow the keyboard for the activity's life.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            activityRootView.getWindowVisibleDisplayFrame(r);
            // heightDiff is the part of the root view hidden below the visible frame. With a 2000
            // px root and a frame bottom of 1200, the difference is 800, above the 300 px
            // threshold (15%), so the keyboard counts as open.
            int heightDiff = activityRootView.getRootView().getHeight() - r.bottom;
            if (heightDiff > activityRootView.getRootView().getHeight() * 0.15) {
                accountInfoIndicator.setVisibility(View.GONE);
                isKeyboardOpened = true;
            } else {
                accountInfoIndicator.setVisibility(View.VISIBLE);
                isKeyboardOpened = false;
            }
            // Rebuilds the menu so onCreateOptionsMenu picks up the new isKeyboardOpened value.
            invalidateOptionsMenu();
        });

        ((TextView) findViewById(R.id.account_info_indicator_desc)).setText(userAccountInfoSpannable);
    }

    /**
     * Binds the password fields and routes the Next button through validateInput, calling
     * migrateAccount only when no error comes back.
     */
    private void setupPasswordView() {
        inputPasswords[0] = findViewById(R.id.input_password);
        inputPasswords[1] = findViewById(R.id.input_confirm_password);
        btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(view -> {
            HashMap<Integer, String> editTextErrors = validateInput();
            if (!editTextErrors.isEmpty()) {
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_error);
                if (drawable != null) {
                    // setError with a drawable needs its bounds set, or the icon is not drawn at a
                    // usable size.
                    drawable.setBounds(0, 0, 45, 45);

                    // validateInput stops at the first failing check, so the map holds at most one
                    // entry and its key indexes inputPasswords directly.
                    Map.Entry<Integer, String> entry = editTextErrors.entrySet().iterator().next();
                    inputPasswords[entry.getKey()].setError(entry.getValue(), drawable);
                    inputPasswords[entry.getKey()].requestFocus();
                }
            } else {
                migrateAccount();
            }
        });
    }

    /**
     * Binds the name and phone fields, ties the phone field to the country picker, and routes
     * Confirm through validateInput to updateUserProfile.
     */
    private void setupDetailsView() {
        inputNames[0] = findViewById(R.id.input_first_name);
        inputNames[1] = findViewById(R.id.input_last_name);
        inputNames[2] = findViewById(R.id.input_phone);
        // The phone field is the last input, so its keyboard key finishes input instead of moving
        // to another field.
        inputNames[2].setImeOptions(EditorInfo.IME_ACTION_DONE);

        countryCodePicker = findViewById(R.id.country_code_picker);
        // Registering the phone field lets the picker combine it with the chosen country code in
        // isValidFullNumber and getFullNumberWithPlus.
        countryCodePicker.registerCarrierNumberEditText(inputNames[2]);
        countryCodePicker.setDialogEventsListener(new CountryCodePicker.DialogEventsListener() {
            @Override
            public void onCcpDialogOpen(Dialog dialog) {
                Window window = dialog.getWindow();
                if (window != null) {
                    Rect displayRectangle = new Rect();
                    window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                    // Sizes the country dialog to 80% of the visible frame in both directions, for
                    // example 864 by 1536 on a 1080 by 1920 frame.
                    window.setLayout((int) (displayRectangle.width() * 0.8f), (int) (displayRectangle.height() * 0.8f));
                }
                app.logScreen("country_code_picker", TAG);
                Utils.log(context, Log.DEBUG, TAG, "3011");
            }

            @Override
            public void onCcpDialogCancel(DialogInterface dialog) {
            }

            @Override
            public void onCcpDialogDismiss(DialogInterface dialogInterface) {
            }
        });
        btnConfirm = findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(view -> {
            HashMap<Integer, String> editTextErrors = validateInput();
            if (!editTextErrors.isEmpty()) {
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_error);
                if (drawable != null) {
                    drawable.setBounds(0, 0, 45, 45);

                    Map.Entry<Integer, String> entry = editTextErrors.entrySet().iterator().next();
                    // Same single-error pattern as the Next button, but keys index inputNames.
                    inputNames[entry.getKey()].setError(entry.getValue(), drawable);
                    inputNames[entry.getKey()].requestFocus();
                }
            } else {
                updateUserProfile();
            }
        });
    }

    /**
     * Checks one field at a time in screen order and stops at the first failure, so at most one
     * error is returned. Each check that passes stores its value in the matching field, which the
     * calling handler relies on when the map comes back empty.
     */
    private HashMap<Integer, String> validateInput() {
        HashMap<Integer, String> editTextErrors = new HashMap<>();
        if (viewFlipper.getDisplayedChild() == 0) {
            if (!TextUtils.isEmpty(inputPasswords[0].getText())) {
                if (Utils.isValidPassword(Objects.requireNonNull(inputPasswords[0].getText()).toString())) {
                    // password is assigned before the confirmation is checked, so it can hold a
                    // value even when an error is returned; it is only sent when the map is empty.
                    password = inputPasswords[0].getText().toString();

                    if (!TextUtils.isEmpty(inputPasswords[1].getText())) {
                        String confirmedPassword = Objects.requireNonNull(inputPasswords[1].getText()).toString();

                        if (!password.equals(confirmedPassword)) {
                            editTextErrors.put(1, "The passwords does not match.");
                        }
                    } else {
                        editTextErrors.put(1, "The password field cannot be blank.");
                    }
                } else {
                    editTextErrors.put(0, "The password must be minimum 8 characters & includes 1 letter, 1 number and 1 special character.");
                }
            } else {
                editTextErrors.put(0, "The password field cannot be blank.");
            }
        } else {
            if (!TextUtils.isEmpty(inputNames[0].getText())) {
                userFirstName = Objects.requireNonNull(inputNames[0].getText()).toString();

                if (!TextUtils.isEmpty(inputNames[1].getText())) {
                    userLastName = Objects.requireNonNull(inputNames[1].getText()).toString();

                    if (!TextUtils.isEmpty(inputNames[2].getText())) {
                        // The picker validates the carrier number together with the selected
                        // country code, not the raw field text alone.
                        if (countryCodePicker.isValidFullNumber()) {
                            userPhone = countryCodePicker.getFullNumberWithPlus();
                        } else {
                            editTextErrors.put(2, "A valid phone number is required.");
                        }
                    } else {
                        editTextErrors.put(2, "The phone field cannot be blank.");
                    }
                } else {
                    editTextErrors.put(1, "The last name field cannot be blank.");
                }
            } else {
                editTextErrors.put(0, "The first name field cannot be blank.");
            }
        }
        return editTextErrors;
    }

    /**
     * Only the controls of the page on display change. This matters in migrateAccount, where
     * re-enabling runs while the password page is still shown, because the page switch happens
     * later in an async callback.
     */
    private void updateButtons(boolean enable) {
        if (viewFlipper.getDisplayedChild() == 0) {
            btnNext.setEnabled(enable);
            btnNext.setClickable(enable);

            for (TextInputEditText item : inputPasswords) {
                item.setEnabled(enable);
            }
        } else {
            btnConfirm.setEnabled(enable);
            btnConfirm.setClickable(enable);

            for (TextInputEditText item : inputNames) {
                item.setEnabled(enable);
            }
        }
    }

    /**
     * Disables the password page, then posts the new password with the token from this device's
     * migration entry. On success it stores the new session, drops the migration entry and chains
     * into loadUserDetails.
     */
    private void migrateAccount() {
        updateButtons(false);
        Utils.log(context, Log.DEBUG, TAG, "2034/c");

        MigrationUsers migrationUsers = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.MIGRATION_USERS", MigrationUsers.class);
        MigrationUser migrationUser = migrationUsers.getUser(lanvitroDeviceNumber);

        if (migrationUser != null) {
            RetrofitService service = RetrofitInstance.getRetrofitInstance(this).create(RetrofitService.class);
            Call<JsonObject> call = service.migrateAccount(migrationUser.getToken(), password);
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                    Utils.log(context, Log.DEBUG, TAG, "2034/r/" + response.code());

                    if (response.isSuccessful()) {
                        if (response.body() != null) {
                            try {
                                // The Gson body is re-parsed with org.json so the
                                // has/getInt/getString checks can be used; a missing or mistyped
                                // value lands in the JSONException branch.
                                JSONObject jsonObject = new JSONObject(response.body().toString());

                                if (jsonObject.has("token") && jsonObject.has("userId")) {
                                    // Removes the cached app, device, schedule, status and usage
                                    // entries, makes the returned user id the active one and turns
                                    // off the onboarding intro, all in one apply.
                                    prefs.edit().remove("com.lanvitro.remote.APP_INFO")
                                            .remove("com.lanvitro.remote.DEVICE_INFO")
                                            .remove("com.lanvitro.remote.SCHEDULE")
                                            .remove("com.lanvitro.remote.STATUS")
                                            .remove("com.lanvitro.remote.USAGE")
                                            .putInt("com.lanvitro.remote.ACTIVE_USER_ID", jsonObject.getInt("userId"))
                                            .putBoolean("com.lanvitro.remote.SHOW_ONBOARDING_APP_INTRO", false)
                                            .apply();

                                    // The first login time is written once and kept on later
                                    // migrations or logins.
                                    if (!prefs.contains("com.lanvitro.remote.FIRST_LOGIN_TIME")) {
                                        prefs.edit().putLong("com.lanvitro.remote.FIRST_LOGIN_TIME", new Date().getTime()).apply();
                                    }

                                    Glide.get(context).clearMemory();

                                    User user = new User();
                                    user.setToken(jsonObject.getString("token"));
                                    user.setTokenStatus(User.TokenStatus.valid);

                                    // USERS may not exist yet, so a new map is created.
                                    // loadUserDetails and updateUserProfile later read this saved
                                    // entry back by userId.
                                    Users users = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.USERS", Users.class);
                                    userId = jsonObject.getInt("userId");

                                    if (users == null) {
                                        users = new Users();
                                    }

                                    users.setUser(userId, user);
                                    SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.USERS", users);

                                    // only delete the current entry in MigrationUsers shared preference
                                    migrationUsers.removeUser(lanvitroDeviceNumber);
                                    SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.MIGRATION_USERS", migrationUsers);

                                    // A true "hasImmersion" means the server merged accounts, and
                                    // the user is told with a one-button alert while the flow
                                    // continues.
                                    if (jsonObject.getBoolean("hasImmersion")) {
                                        Utils.showAlert(context, getString(R.string.migration_merged_accounts_title), getString(R.string.migration_merged_accounts_desc), getString(R.string.btn_ok), null, null, null, false);
                                    }

                                    // Only starts the request; the page switch happens in its
                                    // callback.
                                    loadUserDetails();
                                } else {
                                    ServiceUpdate.getServiceUpdate(context, null);
                                }
                            } catch (JSONException e) {
                                Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                            }
                            // Runs right after loadUserDetails is enqueued, while the password
                            // page is still displayed, so it re-enables the password controls.
                            updateButtons(true);
                        }
                    } else {
                        updateButtons(true);

                        // 404 and any other unhandled code both trigger the service update check;
                        // only 500 shows the server error.
                        if (response.code() == 404) {
                            ServiceUpdate.getServiceUpdate(context, null);
                        } else if (response.code() == 500) {
                            Utils.showError(context, response);
                        } else {
                            ServiceUpdate.getServiceUpdate(context, null);
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                    updateButtons(true);

                    Utils.log(context, Log.ERROR, TAG, "2034/e/" + t.getMessage());
                    ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                }
            });
        }
    }

    /**
     * Fetches the current user with a Retrofit instance that parses User through UserDeserializer.
     * On success it prefills the details page, saves the user under userId and slides to the
     * second page; 401 marks the token as expired.
     */
    private void loadUserDetails() {
        Utils.log(context, Log.DEBUG, TAG, "2003/c");

        RetrofitService service = RetrofitInstance.getRetrofitInstance(this, User.class, new UserDeserializer(context)).create(RetrofitService.class);
        Call<User> call = service.getUser(Utils.getToken(context));
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                Utils.log(context, Log.DEBUG, TAG, "2003/r/" + response.code());

                if (response.isSuccessful()) {
                    User user = response.body();
                    if (user != null) {
                        inputNames[0].setText(user.getFirstName());
                        inputNames[1].setText(user.getLastName());
                        // Fills the picker and its registered phone field from the stored full
                        // number.
                        countryCodePicker.setFullNumber(user.getPhone());

                        // Expects the USERS map to exist already, written by migrateAccount or by
                        // an earlier session when arriving with passwordAlreadySet.
                        Users users = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.USERS", Users.class);
                        users.setUser(userId, user);
                        SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.USERS", users);

                        // Animations are set before the switch so the move to the details page
                        // slides left.
                        viewFlipper.setOutAnimation(context, R.anim.slide_out_to_left);
                        viewFlipper.setInAnimation(context, R.anim.slide_in_from_right);
                        viewFlipper.setDisplayedChild(1);
                        // The menu action title becomes Confirm for the new page.
                        invalidateOptionsMenu();

                        btnNext.setVisibility(View.GONE);
                        btnConfirm.setVisibility(View.VISIBLE);

                        // Removing the extra stops onResume from loading the details again on the
                        // next resume.
                        getIntent().removeExtra("passwordAlreadySet");
                    } else {
                        ServiceUpdate.getServiceUpdate(context, null);
                    }
                } else if (response.code() == 401) {
                    Utils.markTokenAsExpired(context);
                } else if (response.code() == 500) {
                    Utils.showError(context, response);
                } else {
                    ServiceUpdate.getServiceUpdate(context, null);
                }
            }

            @Override
            public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                Utils.log(context, Log.ERROR, TAG, "2003/e/" + t.getMessage());
                ServiceUpdate.getServiceUpdate(context, null);
            }
        });
    }

    /**
     * Sends the validated names and phone together with the stored user's email and year of birth,
     * which this screen does not edit. On success it updates the local copy and restarts at login.
     */
    private void updateUserProfile() {
        updateButtons(false);
        Utils.log(context, Log.DEBUG, TAG, "2005/c");

        Users users = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.USERS", Users.class);
        // The user must already be in USERS under userId, saved by migrateAccount or
        // loadUserDetails.
        User user = users.getUser(userId);

        RetrofitService service = RetrofitInstance.getRetrofitInstance(this).create(RetrofitService.class);
        Call<JsonObject> call = service.updateUserProfile(Utils.getToken(context), userFirstName, userLastName,
                user.getEmail(), userPhone, user.getYearOfBirth());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2005/r/" + response.code());

                if (response.isSuccessful()) {
                    // The local copy changes only after the server accepts the update, so a failed
                    // call leaves stored data as it was.
                    user.setFirstName(userFirstName);
                    user.setLastName(userLastName);
                    user.setPhone(userPhone);
                    users.setUser(userId, user);
                    SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.USERS", users);

                    updateButtons(true);

                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                    // finishAffinity closes this activity and those below it in the task, leaving
                    // LoginActivity as the start of the flow.
                    finishAffinity();
                } else {
                    updateButtons(true);

                    if (response.code() == 401) {
                        Utils.markTokenAsExpired(context);
                    } else if (response.code() == 500) {
                        Utils.showError(context, response);
                    } else {
                        ServiceUpdate.getServiceUpdate(context, null);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                updateButtons(true);

                Utils.log(context, Log.ERROR, TAG, "2005/e/" + t.getMessage());
                ServiceUpdate.getServiceUpdate(context, null);
            }
        });
    }

    /**
     * On the password page it asks before leaving only when either password field has text; with
     * both empty it finishes at once.
     */
    private void confirmExit() {
        if (viewFlipper.getDisplayedChild() == 0) {
            if (!TextUtils.isEmpty(inputPasswords[0].getText()) || !TextUtils.isEmpty(inputPasswords[1].getText())) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Discard changes?");
                builder.setMessage("Are you sure you want to exit this screen without saving your changes?");
                builder.setPositiveButton(getString(R.string.btn_discard), (dialogInterface, i) -> {
                    // Calling the superclass handler skips this class's onBackPressed override, so
                    // the dialog does not reopen.
                    super.onBackPressed();
                });
                builder.setNegativeButton(getString(R.string.btn_cancel), null);
                builder.show();
            } else {
                finish();
            }
        }
    }

    /**
     * Inflates a single action that mirrors the current page's button. Its title follows the
     * displayed child, and it shows only while the keyboard hides the on-screen buttons.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_action, menu);

        MenuItem item = menu.findItem(R.id.action);
        if (item != null) {
            if (viewFlipper.getDisplayedChild() == 0) {
                item.setTitle(getString(R.string.btn_next));
            } else if (viewFlipper.getDisplayedChild() == 1) {
                item.setTitle(getString(R.string.btn_confirm));
            }
            item.setVisible(isKeyboardOpened);
        }

        return true;
    }

    /**
     * The menu action clicks the page's button, so it runs the same validation and requests as a
     * tap.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action) {
            if (viewFlipper.getDisplayedChild() == 0) {
                btnNext.performClick();
            } else if (viewFlipper.getDisplayedChild() == 1) {
                btnConfirm.performClick();
            }
        }
        return true;
    }

    /**
     * Back and toolbar navigation both go through confirmExit.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Logs the screen on every resume. When the caller marks the password as already set, the user
     * id comes from the intent and the flow jumps to loading details; loadUserDetails clears the
     * extra on success.
     */
    @Override
    protected void onResume() {
        super.onResume();
        app.logScreen("migration_setup", TAG);
        Utils.log(this, Log.DEBUG, TAG, "3052");

        if (getIntent().hasExtra("passwordAlreadySet")) {
            userId = getIntent().getIntExtra("userId", 0);
            loadUserDetails();
        }
    }
}
