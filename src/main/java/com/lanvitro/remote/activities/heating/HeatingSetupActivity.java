/*
 * Lets the user register a heating device by serial number and PIN, sending both to the server
 * through Retrofit and switching to a success page once the app's stored device info has been
 * refreshed. On a successful response, it removes the stored device-info preference, starts
 * listening for preference changes, and enqueues GetDeviceInfoWorker. When that key is written
 * again, the listener runs finishSetup and stops listening. The isSettingUp flag locks the inputs,
 * the Next button and back navigation while the request is in flight. A layout listener sets
 * isKeyboardOpened, which decides whether the toolbar action that presses Next is shown.
 */
package com.lanvitro.remote.activities.heating;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.activities.LoginActivity;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.classes.heating.HeatingDeviceInfo;
import com.lanvitro.remote.classes.immersion.ImmersionDeviceInfo;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.lanvitro.remote.workers.GetDeviceInfoWorker;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HeatingSetupActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = HeatingSetupActivity.class.getSimpleName();
    /**
     * Set by the global layout listener on every layout pass and read in onCreateOptionsMenu.
     */
    private boolean isKeyboardOpened;
    /**
     * True from a valid Next press until the request fails or finishSetup runs; updateButtons and
     * onBackPressed both read it.
     */
    private boolean isSettingUp;
    private Toolbar toolbar;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Index 0 is the serial field and index 1 is the PIN field; these indices are also the keys of
     * validateInput's error map.
     */
    private final TextInputEditText[] input = new TextInputEditText[2];

    /**
     * Filled only by validateInput when the matching field is non-empty, and read by addDevice.
     */
    private String deviceSerial;
    private String devicePin;

    private ViewFlipper viewFlipper;
    private ProgressBar progressBar;
    private ImageView checkMark;
    private Button btnNext;
    private Button btnSetupAnother;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heating_setup);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        context = this;

        init();
    }

    private void init() {
        viewFlipper = findViewById(R.id.view_flipper);

        progressBar = findViewById(R.id.progress_bar);

        checkMark = findViewById(R.id.check_mark);

        input[0] = findViewById(R.id.input_serial_number);
        input[0].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field restores the single "S" and puts the cursor after it, so the
                // serial field never stays empty after an edit; the setText call re-enters this
                // watcher with length 1, so it does not recurse further.
                if (s.length() == 0) {
                    input[0].setText("S");
                    input[0].setSelection(1);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        input[1] = findViewById(R.id.input_pin);

        btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(v -> {
            // validateInput stops at the first blank field, so the map has at most one entry and
            // only that error is shown.
            HashMap<Integer, String> errorsMap = validateInput();
            if (!errorsMap.isEmpty()) {
                Drawable errorIcon = ContextCompat.getDrawable(context, R.drawable.ic_error);
                if (errorIcon != null) {
                    // TextView.setError with a drawable expects the icon's bounds to be set
                    // already; 45 by 45 pixels is used here.
                    errorIcon.setBounds(0, 0, 45, 45);
                    Map.Entry<Integer, String> error = errorsMap.entrySet().iterator().next();
                    input[error.getKey()].setError(error.getValue(), errorIcon);
                    input[error.getKey()].requestFocus();
                }
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow((getCurrentFocus() == null) ? null : getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                // The flag is raised and the controls disabled before the request is sent, so the
                // disabled button cannot send a second request while the first is pending.
                isSettingUp = true;
                updateButtons();
                addDevice();
            }
        });

        final ConstraintLayout imgDeviceContainer = findViewById(R.id.img_device_container);
        final View rootView = getWindow().getDecorView().getRootView();
        // The keyboard height is estimated as screen height minus the bottom of the visible frame;
        // for example, 2000 - 1200 = 800, which is more than 300, so the device image is hidden.
        // The menu is then rebuilt so the toolbar action matches the new state.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int screenHeight = rootView.getRootView().getHeight();
            int keypadHeight = screenHeight - r.bottom;
            if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                imgDeviceContainer.setVisibility(View.GONE);
                isKeyboardOpened = true;
            } else {
                imgDeviceContainer.setVisibility(View.VISIBLE);
                isKeyboardOpened = false;
            }
            invalidateOptionsMenu();
        });

        String descriptionText = getString(R.string.device_setup_heating_description);
        final SpannableString description = new SpannableString(descriptionText);
        // The three spans cover everything from the first line break to the end, making that part
        // bold, underlined and accent-coloured; the whole text view opens the help URL when
        // tapped.
        description.setSpan(new StyleSpan(Typeface.BOLD), descriptionText.indexOf("\n"), description.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        description.setSpan(new UnderlineSpan(), descriptionText.indexOf("\n"), description.length(), 0);
        description.setSpan(new ForegroundColorSpan(context.getColor(R.color.colorAccent)),
                descriptionText.indexOf("\n"), description.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView textView = findViewById(R.id.description);
        textView.setText(description);
        textView.setOnClickListener(v -> Utils.openIntent(context, getString(R.string.url_help_heating_setup), null));

        btnSetupAnother = findViewById(R.id.btn_setup_another);

        Button btnFinish = findViewById(R.id.btn_finish);
        // Finishing opens the login screen and clears every activity in this task, so back cannot
        // return to the setup flow.
        btnFinish.setOnClickListener(v -> {
            Intent intent = new Intent(HeatingSetupActivity.this, LoginActivity.class);
            startActivity(intent);
            finishAffinity();
        });

    }

    /**
     * Returns field index mapped to error message, empty when both fields are filled. As a side
     * effect, it stores the serial and PIN for addDevice. The PIN is checked only when the serial
     * is present.
     */
    private HashMap<Integer, String> validateInput() {
        HashMap<Integer, String> errorsMap = new HashMap<>();
        final Editable serialNumber = input[0].getText();
        if (serialNumber == null || TextUtils.isEmpty(serialNumber)) {
            errorsMap.put(0, "The serial number field cannot be blank.");
        } else {
            deviceSerial = serialNumber.toString();
            if (TextUtils.isEmpty(input[1].getText())) {
                errorsMap.put(1, "The PIN field cannot be blank.");
            } else {
                devicePin = Objects.requireNonNull(input[1].getText()).toString();
            }
        }
        return errorsMap;
    }

    /**
     * A single flag drives both states: while setting up, the button loses its label and shows the
     * spinner, and both inputs are disabled.
     */
    private void updateButtons() {
        btnNext.setEnabled(!isSettingUp);
        btnNext.setClickable(!isSettingUp);
        input[0].setEnabled(!isSettingUp);
        input[1].setEnabled(!isSettingUp);
        btnNext.setText((!isSettingUp) ? getString(R.string.btn_next) : "");
        progressBar.setVisibility((!isSettingUp) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Runs from the preference listener once the device-info key is written again. It unlocks the
     * controls, slides to the success page (child 1), shows the check mark at full opacity at once
     * and starts its drawable as an Animatable2.
     */
    private void finishSetup() {
        isSettingUp = false;
        updateButtons();

        viewFlipper.setOutAnimation(context, R.anim.slide_out_to_left);
        viewFlipper.setInAnimation(context, R.anim.slide_in_from_right);
        viewFlipper.setDisplayedChild(1);

        invalidateOptionsMenu();

        ObjectAnimator animAlpha = ObjectAnimator.ofFloat(checkMark, "alpha", 0f, 1f);
        animAlpha.setDuration(0L);
        animAlpha.start();
        Animatable2 animatable = (Animatable2) checkMark.getDrawable();
        animatable.start();

        // After success, the toolbar's cancel icon goes to the login screen and clears the task
        // instead of simply closing this screen.
        toolbar.setNavigationIcon(ContextCompat.getDrawable(context, R.drawable.ic_cancel));
        toolbar.setNavigationOnClickListener(v -> {
            Intent intent = new Intent(HeatingSetupActivity.this, LoginActivity.class);
            startActivity(intent);
            finishAffinity();
        });

        // When the stored info lacks either the immersion or the heating device, "set up another"
        // just closes this screen; when both are present, the button is hidden. With no stored
        // info, the button is left without a listener.
        DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
        if (deviceInfo != null) {
            ImmersionDeviceInfo immersionDeviceInfo = deviceInfo.getImmersionDeviceInfo();
            HeatingDeviceInfo heatingDeviceInfo = deviceInfo.getHeatingDeviceInfo();
            if (immersionDeviceInfo == null || heatingDeviceInfo == null)
                btnSetupAnother.setOnClickListener(v -> finish());
            else
                btnSetupAnother.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the token, the device type name, the serial and the PIN. On success, isSettingUp stays
     * true, so the spinner keeps running until finishSetup. A 401 marks the token expired without
     * unlocking the form. A 500 unlocks the form and shows the server error. Any other code or a
     * network failure unlocks the form and runs the service-update check.
     */
    private void addDevice() {
        Utils.log(context, Log.DEBUG, TAG, "2011/c/" + DeviceType.heating.name());
        RetrofitInstance.getRetrofitInstance(this).create(RetrofitService.class)
                .addDevice(Utils.getToken(context), DeviceType.heating.name(), deviceSerial, devicePin)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                        Utils.log(context, Log.DEBUG, TAG, "2011/r/" + response.code());
                        if (response.isSuccessful()) {
                            // The key is removed before the listener is registered, so this
                            // removal does not notify the listener; only the worker's later write
                            // of the key leads to finishSetup.
                            prefs.edit().remove("com.lanvitro.remote.DEVICE_INFO").apply();
                            prefs.registerOnSharedPreferenceChangeListener(HeatingSetupActivity.this);
                            OneTimeWorkRequest getDeviceInfoWorker = new OneTimeWorkRequest.Builder(GetDeviceInfoWorker.class).build();
                            WorkManager.getInstance(context).enqueue(getDeviceInfoWorker);
                        } else if (response.code() == 401) {
                            Utils.markTokenAsExpired(context);
                        } else {
                            isSettingUp = false;
                            updateButtons();
                            if (response.code() == 500) {
                                Utils.showError(context, response);
                            } else {
                                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                        isSettingUp = false;
                        updateButtons();
                        Utils.log(context, Log.ERROR, TAG, "2011/e/" + t.getMessage());
                        ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                    }
                });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Unregistering after the first matching write keeps later writes of the same key from
        // running finishSetup again.
        if (key.equals("com.lanvitro.remote.DEVICE_INFO")) {
            finishSetup();
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * On the form page, the single action shows only while the keyboard is judged open; on the
     * success page it is always hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_action, menu);
        MenuItem item = menu.findItem(R.id.action);
        if (item != null) {
            if (viewFlipper.getDisplayedChild() == 0) {
                item.setVisible(isKeyboardOpened);
            } else if (viewFlipper.getDisplayedChild() == 1) {
                item.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action simply clicks Next, so it goes through the same validation and locking; on
        // the success page it does nothing.
        if (item.getItemId() == R.id.action) {
            if (viewFlipper.getDisplayedChild() == 0)
                btnNext.performClick();
        }
        return true;
    }

    /**
     * Back is ignored while a request is pending and on the success page, so the screen can only
     * be left through the toolbar or the Finish and setup-another buttons.
     */
    @Override
    public void onBackPressed() {
        if (viewFlipper.getDisplayedChild() == 0 && !isSettingUp)
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((App) getApplication()).logScreen("heating_setup", TAG);
        Utils.log(this, Log.DEBUG, TAG, "3028");
    }
}
