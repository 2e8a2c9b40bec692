/*
 * Collects the second stage of account registration: names, a phone number with country code, an
 * optional birth year and three consent checkboxes. These are sent together with the email and
 * password that arrive in the launching intent. The register button validates fields in a fixed
 * order and shows only the first problem, either as an error on a text field or as a red snackbar
 * for checkbox problems. On a response carrying a token and user id, the activity stores the user
 * in shared preferences and opens the empty dashboard. While a request is in flight, isRegistering
 * locks the form, the toolbar action and the exit prompt; a keyboard-height listener shows a
 * toolbar register action that mirrors the button.
 */
package com.lanvitro.remote.activities.users;

import static com.lanvitro.remote.utils.Utils.log;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.classes.users.Installer;
import com.lanvitro.remote.classes.users.User;
import com.lanvitro.remote.classes.users.Users;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;
import com.hbb20.CountryCodePicker;

import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("ConstantConditions")
@RequiresApi(api = Build.VERSION_CODES.O)
public class UserRegisterActivity extends BaseActivity {

    private final static String TAG = "UserRegisterActivity";

    private Context context;
    private App app;
    /**
     * Index order matters: 0 first name, 1 last name, 2 phone, 3 birth year; validateInput uses
     * the same numbers as map keys, and keys 3 and 4 stand for checkbox problems instead.
     */
    private final TextInputEditText[] input = new TextInputEditText[4];
    /**
     * Index 0 is the age confirmation, 1 the terms agreement and 2 marketing consent; all three
     * states are sent as separate flags with the request.
     */
    private final CheckBox[] checkbox = new CheckBox[3];
    private Button btnRegister;
    private ProgressBar progressBar;
    private CountryCodePicker countryCodePicker;
    private NumberPicker numberPicker;
    /**
     * Read once when the activity is constructed and used for the picker range; the age check in
     * the year dialog reads the calendar again instead.
     */
    private final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    private Snackbar snackbar;
    /**
     * These three are filled by validateInput as each check passes, so register relies on a
     * successful validation having run just before it.
     */
    private String userFirstName;
    private String userLastName;
    private String userPhone;
    /**
     * Zero means no year was chosen; it is then left out of the request and the picker opens on
     * the current year.
     */
    private int userYearOfBirth;
    private boolean isKeyboardOpened;
    /**
     * True from the moment a valid form is submitted until the request ends with any outcome other
     * than success; updateButtons mirrors it onto every control.
     */
    private boolean isRegistering;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register);

        app = (App) getApplication();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar arrow goes through the same confirmation as the back key, so it cannot leave
        // mid-request either.
        toolbar.setNavigationOnClickListener(v -> confirmExit());

        context = this;
        progressBar = findViewById(R.id.progress_bar);

        // Treat the keyboard as open when it covers more than 15% of the screen
        final View activityRootView = getWindow().getDecorView().getRootView();
        // Example: a 2000 px root with a visible frame ending at 1200 gives an 800 px gap, above
        // the 300 px threshold, so the keyboard counts as open. Invalidating the menu on every
        // layout pass makes onCreateOptionsMenu rebuild the toolbar action with the new
        // visibility.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            activityRootView.getWindowVisibleDisplayFrame(r);
            final int screenHeight = activityRootView.getRootView().getHeight();
            final int keypadHeight = screenHeight - r.bottom;
            isKeyboardOpened = keypadHeight > screenHeight * 0.15;
            invalidateOptionsMenu();
        });

        input[0] = findViewById(R.id.input_first_name);
        input[0].requestFocus();
        input[1] = findViewById(R.id.input_last_name);
        input[2] = findViewById(R.id.input_phone);
        input[2].setImeOptions(EditorInfo.IME_ACTION_DONE);
        input[3] = findViewById(R.id.input_birth_year);
        // The birth year field is set only through the picker dialog, not by typing.
        input[3].setOnClickListener(v -> showYearPickerDialog());

        setupInputCountryCode();
        setupCheckboxes();
        setupRegisterButton();
    }

    private void setupInputCountryCode() {
        countryCodePicker = findViewById(R.id.country_code_picker);
        // Registering the phone field lets the picker combine the selected country code with the
        // typed digits, which isValidFullNumber and getFullNumberWithPlus depend on.
        countryCodePicker.registerCarrierNumberEditText(input[2]);
        countryCodePicker.setDialogEventsListener(new CountryCodePicker.DialogEventsListener() {
            @Override
            public void onCcpDialogOpen(Dialog dialog) {
                Window dialogWindow = dialog.getWindow();
                if (dialogWindow != null) {
                    Rect displayRectangle = new Rect();
                    dialogWindow.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                    // The country list dialog is sized to 80% of the visible frame, so a 1080 by
                    // 1920 frame yields an 864 by 1536 dialog.
                    dialogWindow.setLayout((int) (displayRectangle.width() * 0.8f), (int) (displayRectangle.height() * 0.8f));
                }
                app.logScreen("country_code_picker", TAG);
                log(context, Log.DEBUG, TAG, "3011");
            }

            @Override
            public void onCcpDialogCancel(DialogInterface dialog) {

            }

            @Override
            public void onCcpDialogDismiss(DialogInterface dialog) {

            }
        });
    }

    private void setupCheckboxes() {
        checkbox[0] = findViewById(R.id.checkbox_age);
        checkbox[1] = findViewById(R.id.checkbox_terms);
        checkbox[2] = findViewById(R.id.checkbox_marketing);
        // Only the "terms of use" words inside the checkbox label are tappable; cancelling pending
        // input events keeps the same tap from also toggling the checkbox.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                view.cancelPendingInputEvents();
                Utils.openIntent(context, getString(R.string.url_terms_of_use), null);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint drawState) {
                super.updateDrawState(drawState);
                drawState.setUnderlineText(true);
            }
        };
        SpannableString text = new SpannableString("terms of use");
        text.setSpan(clickableSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // expandTemplate substitutes the bold, underlined link text into the placeholder of the
        // string resource.
        checkbox[1].setText(TextUtils.expandTemplate(getString(R.string.acc_register_check_terms), text));
        // Without a link movement method the clickable span would not receive taps.
        checkbox[1].setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setupRegisterButton() {
        dismissKeyboard();
        btnRegister = findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(view -> {
            // The snackbar is indefinite, so an earlier validation message is cleared before
            // checking again.
            if (snackbar != null) snackbar.dismiss();
            HashMap<Integer, String> hashMap = validateInput();
            if (!hashMap.isEmpty()) {
                Drawable errorIcon = ContextCompat.getDrawable(this, R.drawable.ic_error);
                if (errorIcon != null) {
                    errorIcon.setBounds(0, 0, 45, 45);
                    // validateInput stops at the first failure and returns at most one entry, so
                    // the first entry is the only problem to show.
                    Map.Entry<Integer, String> entry = hashMap.entrySet().iterator().next();
                    int index = entry.getKey();
                    // Keys 3 and 4 are checkbox problems with no text field to mark, so they go to
                    // a snackbar; keys 0 to 2 put an error icon on that field and focus it.
                    if (index > 2) showSnackbar(hashMap.get(index));
                    else {
                        input[index].setError(hashMap.get(index), errorIcon);
                        input[index].requestFocus();
                    }
                }
            } else {
                // The flag is set before the request starts so the form locks and a second tap or
                // the toolbar action cannot send a duplicate.
                isRegistering = true;
                updateButtons();
                register();
            }
        });
    }

    /**
     * Checks run in nested order and return at the first failure, so an empty map means everything
     * passed. Example: first name "Ana" with a blank last name stores userFirstName and returns
     * {1: last name message}. The birth year and marketing checkbox are never checked here.
     */
    private HashMap<Integer, String> validateInput() {
        HashMap<Integer, String> hashMap = new HashMap<>();
        if (!TextUtils.isEmpty(input[0].getText())) {
            userFirstName = input[0].getText().toString();
            if (!TextUtils.isEmpty(input[1].getText())) {
                userLastName = input[1].getText().toString();
                if (!TextUtils.isEmpty(input[2].getText())) {
                    // Blank and invalid phone numbers share key 2, so both mark the phone field.
                    if (countryCodePicker.isValidFullNumber()) {
                        userPhone = countryCodePicker.getFullNumberWithPlus();
                        if (checkbox[0].isChecked()) {
                            if (!checkbox[1].isChecked())
                                hashMap.put(4, "You must agree to the terms of use to register.");
                        } else hashMap.put(3, "You must be 18 or over to register.");
                    } else hashMap.put(2, "A valid phone number is required.");
                } else hashMap.put(2, "The phone field cannot be blank.");
            } else hashMap.put(1, "The last name field cannot be blank.");
        } else hashMap.put(0, "The first name field cannot be blank.");
        return hashMap;
    }

    private void showYearPickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_select_year, null, false);
        builder.setView(dialogView);
        builder.setTitle("Select year of birth");
        numberPicker = dialogView.findViewById(R.id.number_picker);
        // If the current year is Y, the wheel spans Y-120 to Y without wrapping.
        numberPicker.setMaxValue(currentYear);
        numberPicker.setMinValue(currentYear - 120);
        if (userYearOfBirth == 0) numberPicker.setValue(currentYear);
        else numberPicker.setValue(userYearOfBirth);
        numberPicker.setWrapSelectorWheel(false);
        builder.setPositiveButton(R.string.btn_select, (dialog, which) -> {
            userYearOfBirth = numberPicker.getValue();
            input[3].setText(String.valueOf(userYearOfBirth));
            // Ages are judged by year only. With current year Y, a birth year of Y-19 or earlier
            // locks the age box checked; Y-18 leaves it unchecked but enabled for the user to
            // confirm; Y-17 or later leaves it unchecked and disabled, so validation fails with
            // key 3.
            if (userYearOfBirth < Calendar.getInstance().get(Calendar.YEAR) - 18) {
                checkbox[0].setChecked(true);
                checkbox[0].setEnabled(false);
            } else {
                checkbox[0].setChecked(false);
                checkbox[0].setEnabled(userYearOfBirth == Calendar.getInstance().get(Calendar.YEAR) - 18);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, null);
        // Clearing resets the year to zero and re-enables the age box but keeps whatever checked
        // state it had.
        builder.setNeutralButton(R.string.btn_clear, (dialog, which) -> {
            userYearOfBirth = 0;
            input[3].setText("");
            checkbox[0].setEnabled(true);
        });
        builder.show();
    }

    private void register() {
        log(context, Log.DEBUG, TAG, "2006/c");
        HashMap<String, String> paramObj = new HashMap<>();
        // Email and password come from the launching intent's extras rather than from this screen.
        paramObj.put("email", getIntent().getStringExtra("userEmail"));
        paramObj.put("password", getIntent().getStringExtra("userPassword"));
        paramObj.put("firstName", userFirstName);
        // The last name and birth year are added only when present; the phone is already in
        // international form with a leading plus.
        if (userLastName != null && !userLastName.isEmpty())
            paramObj.put("lastName", userLastName);
        paramObj.put("phoneNumber", userPhone);
        if (userYearOfBirth != 0)
            paramObj.put("yearOfBirth", String.valueOf(userYearOfBirth));

        RetrofitService retrofitService = RetrofitInstance.getRetrofitInstance(this).create(RetrofitService.class);
        // The three checkbox states travel as separate arguments beside the parameter map.
        Call<JsonObject> register = retrofitService.register(paramObj, checkbox[0].isChecked(), checkbox[1].isChecked(), checkbox[2].isChecked());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        register.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                log(context, Log.DEBUG, TAG, "2006/r/" + response.code());
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        try {
                            JSONObject responseBody = new JSONObject(response.body().toString());
                            if (responseBody.has("token") && responseBody.has("userId")) {
                                // Makes the new account the active user and turns off the
                                // onboarding intro.
                                preferences.edit().putInt("com.lanvitro.remote.ACTIVE_USER_ID", responseBody.getInt("userId")).putBoolean("com.lanvitro.remote.SHOW_ONBOARDING_APP_INTRO", false).apply();
                                // The first login time is written only once, so later
                                // registrations keep the earliest value.
                                if (!preferences.contains("com.lanvitro.remote.FIRST_LOGIN_TIME"))
                                    preferences.edit().putLong("com.lanvitro.remote.FIRST_LOGIN_TIME", new Date().getTime()).apply();
                                // The stored user collection is read, created if absent, updated
                                // under the returned user id, and written back; a second
                                // registration with the same id replaces that entry.
                                Users users = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.USERS", Users.class);
                                if (users == null) users = new Users();
                                User user = new User(userFirstName, userLastName, getIntent().getStringExtra("userEmail"), userPhone, userYearOfBirth, new Installer(), responseBody.getString("token"));
                                users.setUser(responseBody.getInt("userId"), user);
                                SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.USERS", users);
                                Intent intent = new Intent(UserRegisterActivity.this, UserEmptyDashboardActivity.class);
                                startActivity(intent);
                                // finishAffinity closes this activity and the ones below it in the
                                // task, so back does not return to registration.
                                finishAffinity();
                            } else {
                                isRegistering = false;
                                updateButtons();
                                ServiceUpdate.getServiceUpdate(context, null);
                            }
                        } catch (JSONException e) {
                            isRegistering = false;
                            updateButtons();
                            log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                            ServiceUpdate.getServiceUpdate(context, null);
                        }
                    } else {
                        isRegistering = false;
                        updateButtons();
                        ServiceUpdate.getServiceUpdate(context, null);
                    }
                } else {
                    isRegistering = false;
                    updateButtons();
                    // Only a 500 shows the server's error; 404 and every other failing code go to
                    // the service update check.
                    if (response.code() == 404)
                        ServiceUpdate.getServiceUpdate(context, null);
                    else if (response.code() == 500)
                        Utils.showError(context, response);
                    else
                        ServiceUpdate.getServiceUpdate(context, null);
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                isRegistering = false;
                updateButtons();
                try {
                    log(context, Log.ERROR, TAG, "2006/e/" + t.getMessage());
                    if (t instanceof SocketTimeoutException)
                        ServiceUpdate.getServiceUpdate(context, null);
                    else
                        Utils.showAlert(context, "Error", t.getMessage(), getString(R.string.btn_ok), null, null, null, true);
                } catch (WindowManager.BadTokenException e) {
                    log(context, Log.ERROR, TAG, "1701/" + t.getMessage());
                }
            }
        });
    }

    private void dismissKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && inputMethodManager != null) {
            // Does nothing when no view has focus, since there is no window token to hide from.
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void showSnackbar(String message) {
        // The snackbar stays until its OK action is pressed or the next register tap dismisses it.
        snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(getString(R.string.btn_ok), view -> snackbar.dismiss());
        snackbar.setActionTextColor(getColor(R.color.colorWhite));
        snackbar.getView().setBackgroundColor(getColor(R.color.colorRed));
        snackbar.show();
    }

    /**
     * Driven entirely by isRegistering: while true, the button loses its label and the progress
     * bar shows in its place, and every input, checkbox and the country picker is disabled.
     */
    private void updateButtons() {
        btnRegister.setEnabled(!isRegistering);
        btnRegister.setClickable(!isRegistering);
        for (TextInputEditText textInputEditText : input)
            textInputEditText.setEnabled(!isRegistering);
        countryCodePicker.setCcpClickable(!isRegistering);
        for (CheckBox checkBox : checkbox) checkBox.setEnabled(!isRegistering);
        btnRegister.setText(!isRegistering ? getString(R.string.btn_register) : "");
        progressBar.setVisibility(!isRegistering ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Ignored while a request is running. The exit button calls the superclass back handling
     * directly, since the overridden onBackPressed would only reopen this dialog.
     */
    private void confirmExit() {
        if (!isRegistering) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Exit registration process?");
            builder.setMessage("Are you sure you want to cancel account registration and exit back to the login screen?");
            builder.setPositiveButton(getString(R.string.btn_exit), (dialog, id) -> super.onBackPressed());
            builder.setNegativeButton(getString(R.string.btn_cancel), null);
            builder.show();
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_action, menu);
        final MenuItem menuItem = menu.findItem(R.id.action);
        if (menuItem != null) {
            menuItem.setTitle(R.string.btn_register);
            // The toolbar register action appears only while the keyboard is judged open, when the
            // on-screen button may be covered.
            menuItem.setVisible(isKeyboardOpened);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action && !isRegistering)
            btnRegister.performClick();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the screen on every resume, not just on creation.
        app.logScreen("account_register", TAG);
        log(context, Log.DEBUG, TAG, "3007");
    }
}
