/*
 * Lets the user edit one stored account profile (email, first and last name, phone with country
 * code, optional birth year) and send it to the server. onCreate loads the user chosen by the
 * userId extra from the USERS preference, fills the inputs, then attaches watchers that flip the
 * edited flag on the first change. The update button, or the toolbar action shown while the
 * keyboard is open, runs validateInput, which fills the userEmail, name and phone fields that
 * updateUserProfile later sends. A successful response writes the values back into the cached
 * Users object and preference, then closes the screen. Back and the toolbar navigation ask before
 * discarding edits.
 */
package com.lanvitro.remote.activities.users;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.classes.users.User;
import com.lanvitro.remote.classes.users.Users;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;
import com.hbb20.CountryCodePicker;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserEditActivity extends BaseActivity {

    private static final String TAG = UserEditActivity.class.getSimpleName();

    /**
     * Inputs by index: 0 email, 1 first name, 2 last name, 3 phone carrier number, 4 birth year;
     * the error keys from validateInput use the same indices.
     */
    private final TextInputEditText[] input = new TextInputEditText[5];
    private Context context;
    private App app;
    private Button btnUpdate;
    private CountryCodePicker countryCodePicker;
    private String userEmail;
    private String userFirstName;
    private String userLastName;
    private String userPhone;
    private int userId;
    /**
     * Birth year 0 means unset: the field shows empty text and the picker starts at the current
     * year.
     */
    private int userYearOfBirth;
    private NumberPicker numberPicker;
    private final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    private Users users;
    private User user;
    /**
     * Set by the first text change; it drives the discard prompt and the menu action's visibility,
     * and it is the point where the update button gets enabled.
     */
    private boolean edited;
    /**
     * Recomputed on every layout pass of the root view; the toolbar update action is shown only
     * while this and edited are both true.
     */
    private boolean isKeyboardOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_edit);
        app = (App) getApplication();

        // setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> confirmExit());

        // setup context
        context = this;

        // detect keyboard on/off
        final View activityRootView = getWindow().getDecorView().getRootView();
        // Treats the keyboard as open when the hidden strip below the visible frame is more than
        // 15% of the root height. For example, a root of 2000 px with visible bottom 1400 px gives
        // 600 > 300, so open. The menu is rebuilt on each pass so the action's visibility follows.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            final Rect rect = new Rect();
            activityRootView.getWindowVisibleDisplayFrame(rect);
            final int screenHeight = activityRootView.getRootView().getHeight();
            final int keypadHeight = screenHeight - rect.bottom;
            isKeyboardOpened = keypadHeight > screenHeight * 0.15;
            invalidateOptionsMenu();
        });

        // get extras
        userId = getIntent().getIntExtra("userId", 0);

        // user details
        users = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.USERS", Users.class);
        // Later saves go back into this same Users instance through setUser, then the whole object
        // is written to the preference.
        user = users.getUser(userId);

        // setup button
        setupUpdateButton();

        // email
        input[0] = findViewById(R.id.input_email);
        input[0].setText(user.getEmail());
        // first name
        input[1] = findViewById(R.id.input_first_name);
        input[1].setText(user.getFirstName());
        // last name
        input[2] = findViewById(R.id.input_last_name);
        input[2].setText(user.getLastName());
        // phone
        input[3] = findViewById(R.id.input_phone);
        // Phone text is not set here; setupInputCountryCode fills it by splitting the stored full
        // number between the picker and this field.
        input[3].setImeOptions(EditorInfo.IME_ACTION_DONE);
        // age
        userYearOfBirth = user.getYearOfBirth();
        input[4] = findViewById(R.id.input_birth_year);
        // The ternary yields an Object, so a stored 0 shows as an empty field rather than "0".
        input[4].setText(String.valueOf(userYearOfBirth != 0 ? userYearOfBirth : ""));
        input[4].setOnClickListener(view -> showYearPickerDialog());

        // setup country code picker
        setupInputCountryCode();

        // check edits
        for (TextInputEditText textInputEditText : input) {
            textInputEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // not used
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!edited) {
                        edited = true;
                        btnUpdate.setEnabled(true);
                        btnUpdate.setClickable(true);
                        invalidateOptionsMenu();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // not used
                }
            });
        }
    }

    private void setupInputCountryCode() {
        countryCodePicker = findViewById(R.id.country_code_picker);
        // Registering the phone field first lets setFullNumber split the stored number into a
        // country code and the carrier part shown in input[3], and lets isValidFullNumber check
        // both together.
        countryCodePicker.registerCarrierNumberEditText(input[3]);
        countryCodePicker.setFullNumber(user.getPhone());
        countryCodePicker.setDialogEventsListener(new CountryCodePicker.DialogEventsListener() {
            @Override
            public void onCcpDialogOpen(Dialog dialog) {
                // set dialog layout
                Window window = dialog.getWindow();
                if (window != null) {
                    Rect displayRectangle = new Rect();
                    window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                    window.setLayout((int) (displayRectangle.width() * 0.8f), (int) (displayRectangle.height() * 0.8f));
                }
                // log screen
                app.logScreen("country_code_picker", TAG);
                Utils.log(context, Log.DEBUG, TAG, "3011");
            }

            @Override
            public void onCcpDialogCancel(DialogInterface dialog) {
                // not used
            }

            @Override
            public void onCcpDialogDismiss(DialogInterface dialogInterface) {
                // not used
            }
        });
    }

    private void setupUpdateButton() {
        // set button
        btnUpdate = findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(view -> {
            // validate input
            final HashMap<Integer, String> errors = validateInput();
            // Only the first entry is shown, and validateInput returns at most one. setError with
            // a drawable uses the drawable's own bounds, so the icon is given fixed 45-px bounds
            // first.
            if (!errors.isEmpty()) {
                // show input error message
                final Drawable drawableError = ContextCompat.getDrawable(this, R.drawable.ic_error);
                if (drawableError != null) {
                    drawableError.setBounds(0, 0, 45, 45);
                    final Map.Entry<Integer, String> error = errors.entrySet().iterator().next();
                    input[error.getKey()].setError(error.getValue(), drawableError);
                    input[error.getKey()].requestFocus();
                }
            } else {
                // disable buttons
                updateButtons(false);
                // update user profile
                updateUserProfile();
            }
        });
    }

    // stops at the first invalid field, so at most one error is returned
    private HashMap<Integer, String> validateInput() {
        // Checks run in field order: email, first name, last name, phone. Each accepted value is
        // stored in its field as it passes; for example, a valid email with a blank first name
        // sets userEmail and returns only key 1. The birth year is not checked here.
        final HashMap<Integer, String> errors = new HashMap<>();
        if (!TextUtils.isEmpty(input[0].getText())) {
            // Email is trimmed; the names are kept exactly as typed.
            userEmail = Objects.requireNonNull(input[0].getText()).toString().trim();
            if (Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) {
                if (!TextUtils.isEmpty(input[1].getText())) {
                    userFirstName = Objects.requireNonNull(input[1].getText()).toString();
                    if (!TextUtils.isEmpty(input[2].getText())) {
                        userLastName = Objects.requireNonNull(input[2].getText()).toString();
                        if (!TextUtils.isEmpty(input[3].getText())) {
                            if (countryCodePicker.isValidFullNumber()) {
                                // The number sent and saved is the picker's full international
                                // form with a leading plus, not the raw text of input[3].
                                userPhone = countryCodePicker.getFullNumberWithPlus();
                            } else {
                                errors.put(3, "A valid phone number is required.");
                            }
                        } else {
                            errors.put(3, "The phone field cannot be blank.");
                        }
                    } else {
                        errors.put(2, "The last name field cannot be blank.");
                    }
                } else {
                    errors.put(1, "The first name field cannot be blank.");
                }
            } else {
                errors.put(0, "The email field must contain a valid email address.");
            }
        } else {
            errors.put(0, "The email field must cannot be blank.");
        }
        return errors;
    }

    private void showYearPickerDialog() {
        final AlertDialog.Builder yearPickerBuilder = new AlertDialog.Builder(UserEditActivity.this);
        @SuppressLint("InflateParams") final View view = getLayoutInflater().inflate(R.layout.dialog_select_year, null, false);
        yearPickerBuilder.setView(view);
        yearPickerBuilder.setTitle("Select year of birth");
        numberPicker = view.findViewById(R.id.number_picker);
        // The range runs from 120 years before the current year up to the current year; with
        // wrapping off the wheel stops at both ends instead of cycling.
        numberPicker.setMaxValue(currentYear);
        numberPicker.setMinValue(currentYear - 120);
        // An unset year (0) starts the wheel at the current year, since 0 lies outside the range.
        if (userYearOfBirth == 0) {
            numberPicker.setValue(currentYear);
        } else {
            numberPicker.setValue(userYearOfBirth);
        }
        numberPicker.setWrapSelectorWheel(false);
        // Select stores the wheel value and writes it into input[4], which fires the edit watcher;
        // Clear resets to 0 and empties the field; Cancel leaves both unchanged.
        yearPickerBuilder.setPositiveButton(R.string.btn_select, (dialogInterface, i) -> {
            userYearOfBirth = numberPicker.getValue();
            input[4].setText(String.valueOf(userYearOfBirth));
        });
        yearPickerBuilder.setNegativeButton(R.string.btn_cancel, null);
        yearPickerBuilder.setNeutralButton(R.string.btn_clear, (dialogInterface, i) -> {
            userYearOfBirth = 0;
            input[4].setText("");
        });
        yearPickerBuilder.show();
    }

    private void updateUserProfile() {
        // send updated profile
        Utils.log(context, Log.DEBUG, TAG, "2005/c");
        // Sends the values captured by the last successful validateInput, plus userYearOfBirth,
        // which only the picker and its Clear button set.
        final RetrofitService retrofitService = RetrofitInstance.getRetrofitInstance(this).create(RetrofitService.class);
        final Call<JsonObject> call = retrofitService.updateUserProfile(
                Utils.getToken(context),
                userFirstName,
                userLastName,
                userEmail,
                userPhone,
                userYearOfBirth
        );
        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                // log
                Utils.log(context, Log.DEBUG, TAG, "2005/r/" + response.code());
                // Only a successful response touches local data: the same User object is updated,
                // stored back under userId, and the whole Users set is saved before the screen
                // finishes.
                if (response.isSuccessful()) {
                    // update user
                    user.setFirstName(userFirstName);
                    user.setLastName(userLastName);
                    user.setEmail(userEmail);
                    user.setPhone(userPhone);
                    user.setYearOfBirth(userYearOfBirth);
                    users.setUser(userId, user);
                    // update pref
                    SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.USERS", users);
                    // close activity
                    finish();
                } else {
                    // enabled buttons
                    updateButtons(true);
                    // A 401 marks the token expired, a 500 shows the server's error, and any other
                    // status falls through to a service-update call.
                    if (response.code() == 401) {
                        // mark token as expired
                        Utils.markTokenAsExpired(context);
                    } else if (response.code() == 500) {
                        Utils.showError(context, response);
                    } else {
                        // call cloud
                        ServiceUpdate.getServiceUpdate(context, null);
                    }
                }
            }

            // Network or conversion failures re-enable the form, log the throwable's message and
            // make the same service-update call as unexpected statuses.
            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                // enabled buttons
                updateButtons(true);
                // log
                Utils.log(context, Log.ERROR, TAG, "2005/e/" + t.getMessage());
                // call cloud
                ServiceUpdate.getServiceUpdate(context, null);
            }
        });
    }

    /**
     * Disables or re-enables the update button and all five text inputs together around the
     * network call.
     */
    private void updateButtons(boolean status) {
        btnUpdate.setEnabled(status);
        btnUpdate.setClickable(status);
        for (TextInputEditText textInputEditText : input) {
            textInputEditText.setEnabled(status);
        }
    }

    private void confirmExit() {
        // Without edits the screen simply finishes. With edits a dialog asks first, and Discard
        // calls super.onBackPressed, which skips this class's override so the dialog is not shown
        // again.
        if (edited) {
            // discard changes
            AlertDialog.Builder confirmExitBuilder = new AlertDialog.Builder(this);
            confirmExitBuilder.setTitle("Discard changes?");
            confirmExitBuilder.setMessage("Are you sure you want to exit this screen without saving your changes?");
            confirmExitBuilder.setPositiveButton(getString(R.string.btn_discard), (dialogInterface, i) -> super.onBackPressed());
            confirmExitBuilder.setNegativeButton(getString(R.string.btn_cancel), null);
            confirmExitBuilder.show();
        } else {
            // exit screen
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // check exit
        confirmExit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate menu
        getMenuInflater().inflate(R.menu.menu_single_action, menu);
        MenuItem menuItem = menu.findItem(R.id.action);
        if (menuItem != null) {
            menuItem.setTitle(R.string.btn_update);
            // The action appears only when the keyboard is open and something has been edited.
            menuItem.setVisible(isKeyboardOpened && edited);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        if (item.getItemId() == R.id.action) {
            // Routes through the button so the same validation and disabling apply; it does
            // nothing while the button is disabled.
            if (btnUpdate.isEnabled()) btnUpdate.performClick();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // log screen
        app.logScreen("account_edit", TAG);
        Utils.log(this, Log.DEBUG, TAG, "3001");
    }
}
