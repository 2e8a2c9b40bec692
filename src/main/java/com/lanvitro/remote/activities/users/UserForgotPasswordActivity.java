/*
 * Collects an email address, checks it, and then asks the server whether the account has been
 * migrated. A migrated account gets a second call that requests a password reset. Any other
 * account hands a web URL to Utils.openIntent, either directly or after the user picks one of two
 * options. updateButtons(false) locks the field and button while a request is pending, and the
 * error paths unlock them again, sending a 500 to Utils.showError and other failures to
 * ServiceUpdate. A layout listener tracks whether the soft keyboard is open so that a toolbar
 * reset action appears only then, and both back and toolbar navigation go through confirmExit.
 */
package com.lanvitro.remote.activities.users;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.Utils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

@SuppressWarnings("FieldCanBeLocal")
public class UserForgotPasswordActivity extends BaseActivity {
    private static final String TAG = UserForgotPasswordActivity.class.getSimpleName();
    private TextInputEditText inputEmail;
    private Button btnReset;
    /**
     * Filled from the launching intent's "email" extra, then overwritten by validateInput with the
     * trimmed text; both network calls read this field, so validation must run before either one.
     */
    private String email;
    private Context context;
    /**
     * Written by the layout listener in init and read by onCreateOptionsMenu to decide whether the
     * toolbar reset action is visible.
     */
    private boolean isKeyboardOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_forgot_password);

        context = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> confirmExit());

        inputEmail = findViewById(R.id.input_email);
        inputEmail.requestFocus();

        init();
    }

    private void init() {
        if (getIntent().hasExtra("email")) {
            email = getIntent().getStringExtra("email");
            inputEmail.setText(email);
            inputEmail.setSelection(email.length());
        }

        btnReset = findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(v -> {
            String validation = validateInput();
            if (validation != null) {
                Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_error);
                if (icon != null) {
                    // setError with a custom drawable needs bounds set on it first, so the icon is
                    // sized here to 45 by 45 pixels before it is attached.
                    icon.setBounds(0, 0, 45, 45);
                    inputEmail.setError(validation, icon);
                    inputEmail.requestFocus();
                }
            } else {
                // Locks the input before the asynchronous call so a second tap cannot start a
                // parallel request; the failure branches below unlock it again.
                updateButtons(false);
                checkMigrationAccount();
            }
        });

        final View rootView = getWindow().getDecorView().getRootView();
        // Runs on every layout pass, so the keyboard flag and the menu are recomputed whenever the
        // visible frame changes.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int screenHeight = rootView.getRootView().getHeight();

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            int keypadHeight = screenHeight - r.bottom;
            // For a screen 2000 tall, r.bottom of 1200 gives 800, which is above 300 and counts as
            // open; r.bottom of 1950 gives 50 and counts as closed.
            isKeyboardOpened = keypadHeight > screenHeight * 0.15; // 0.15 ratio is perhaps enough to determine keypad height.

            // Forces onCreateOptionsMenu to run again so the action's visibility follows the new
            // flag.
            invalidateOptionsMenu();
        });
    }

    private String validateInput() {
        String validation = "The email field must contain a valid email address.";
        if (!TextUtils.isEmpty(inputEmail.getText())) {
            email = Objects.requireNonNull(inputEmail.getText()).toString().trim();
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                validation = null;
            }
        }
        return validation;
    }

    /**
     * Sends the validated email as the "email" entry of a map and branches on the flags of the
     * first returned user.
     */
    private void checkMigrationAccount() {
        Utils.log(context, Log.DEBUG, TAG, "2033/c/email");

        HashMap<String, String> map = new HashMap<>();
        map.put("email", email);

        Retrofit retrofit = RetrofitInstance.getRetrofitInstance(this);
        RetrofitService service = retrofit.create(RetrofitService.class);

        Call<JsonObject> call = service.checkMigrationAccount(map);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2033/r/" + response.code());
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response.body().toString());
                            // Reads the first element of "result"; a missing key, an empty array
                            // or a missing boolean throws JSONException, which the catch below
                            // handles by unlocking the input.
                            JSONArray jResultArray = jsonResponse.getJSONArray("result");
                            JSONObject jUser = jResultArray.getJSONObject(0);
                            // migrated is checked first, so passwordSet only decides the outcome
                            // for accounts that are not migrated.
                            if (jUser.getBoolean("migrated")) {
                                requestPasswordReset();

                            } else if (jUser.getBoolean("passwordSet")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("Choose an option");
                                String[] options = {
                                        getString(R.string.login_forgot_login_details),
                                        getString(R.string.login_forgot_password)};

                                // which is the tapped row index: 0 is the first option and opens
                                // the login-details URL, and any other row opens the password URL;
                                // the activity then finishes.
                                builder.setItems(options, (dialog, which) -> {
                                            String url;
                                            if (which == 0)
                                                url = getString(R.string.url_heating_forgot_login_details);
                                            else
                                                url = getString(R.string.url_heating_forgot_password);
                                            Utils.openIntent(context, url, null);
                                            finish();
                                        });
                                // Dismissing the dialog without choosing is the only way back to
                                // an editable screen in this branch, since choosing a row finishes
                                // the activity.
                                builder.setOnCancelListener(dialog -> updateButtons(true));
                                builder.create().show();

                            } else {
                                // Neither migrated nor passwordSet: goes straight to the
                                // login-details page without offering a choice.
                                String url = getString(R.string.url_heating_forgot_login_details);
                                Utils.openIntent(context, url, null);
                                finish();
                            }
                        } catch (JSONException e) {
                            updateButtons(true);
                            Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                            ServiceUpdate.getServiceUpdate(context, null);
                        }
                    }
                } else {
                    updateButtons(true);
                    // A 500 response is handed to Utils.showError; every other unsuccessful code
                    // goes to ServiceUpdate instead.
                    if (response.code() == 500) {
                        Utils.showError(context, response);
                    } else {
                        ServiceUpdate.getServiceUpdate(context, null);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                updateButtons(true);
                Utils.log(context, Log.ERROR, TAG, "2033/e/" + t.getMessage());
                ServiceUpdate.getServiceUpdate(context, null);
            }
        });
    }

    /**
     * Reached only from a migrated account; passes the email directly rather than in a map, and
     * the input stays locked from the original tap until one of these branches runs.
     */
    private void requestPasswordReset() {
        Utils.log(context, Log.DEBUG, TAG, "2007/c");

        Retrofit retrofit = RetrofitInstance.getRetrofitInstance(this);
        RetrofitService service = retrofit.create(RetrofitService.class);

        Call<JsonObject> call = service.resetUserPassword(email);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call,
                                   @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2007/r/" + response.code());
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        try {
                            JSONObject jObject = new JSONObject(response.body().toString());
                            // Success is judged by the presence of "message" rather than by the
                            // status code alone; the dialog's OK button finishes the activity.
                            if (jObject.has("message")) {
                                DialogInterface.OnClickListener positiveListener = (dialog, which) -> finish();
                                Utils.showAlert(context,
                                        "Success",
                                        jObject.getString("message"),
                                        getString(R.string.btn_ok),
                                        positiveListener,
                                        null,
                                        null,
                                        false);
                            } else {
                                updateButtons(true);
                                ServiceUpdate.getServiceUpdate(context, null);
                            }
                        } catch (JSONException e) {
                            updateButtons(true);
                            Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                            ServiceUpdate.getServiceUpdate(context, null);
                        }
                    } else {
                        updateButtons(true);
                        ServiceUpdate.getServiceUpdate(context, null);
                    }
                } else {
                    updateButtons(true);
                    if (response.code() == 500) {
                        Utils.showError(context, response);
                    } else {
                        ServiceUpdate.getServiceUpdate(context, null);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                updateButtons(true);
                Utils.log(context, Log.ERROR, TAG, "2007/e/" + t.getMessage());
                ServiceUpdate.getServiceUpdate(context, null);
            }
        });
    }


    /**
     * Toggles both enabled and clickable on the button, and enabled on the field, so one flag
     * drives every input on the screen.
     */
    private void updateButtons(boolean allow) {
        btnReset.setEnabled(allow);
        btnReset.setClickable(allow);
        inputEmail.setEnabled(allow);
    }

    /**
     * An empty field exits immediately; otherwise the user must confirm, and the positive button
     * calls super.onBackPressed so it skips this class's override, which would only reopen this
     * dialog.
     */
    private void confirmExit() {
        if (!TextUtils.isEmpty(inputEmail.getText())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Exit?");
            builder.setMessage("Are you sure you want to cancel and exit this screen?");
            builder.setPositiveButton(getString(R.string.btn_exit), (dialog, which) -> super.onBackPressed());
            builder.setNegativeButton(getString(R.string.btn_cancel), null);
            builder.show();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_action, menu);
        MenuItem item = menu.findItem(R.id.action);
        if (item != null) {
            item.setTitle(R.string.btn_reset);
            // Hidden unless the layout listener last saw the keyboard open.
            item.setVisible(isKeyboardOpened);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action) {
            // Forwards to the button only while it is enabled, so the toolbar action goes through
            // the same validation and cannot start a second request while one is pending.
            if (btnReset.isEnabled()) btnReset.performClick();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        App app = (App) getApplication();
        // Logged on every resume, not only on first creation.
        app.logScreen("account_password_reset", TAG);
        Utils.log(this, Log.DEBUG, TAG, "3005");
    }
}
