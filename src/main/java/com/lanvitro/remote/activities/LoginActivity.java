/*
 * Runs the sign-in screen and decides where the app goes once the user is signed in. onCreate
 * hands over to initScreen, which uses stored preferences and the launching intent to forward to
 * another screen or build a ViewFlipper with four pages: choose (0), account check (1), login (2)
 * and register (3). A successful login, magic-link login or account migration stores the returned
 * token under its user id and calls getData. getData starts a chain of WorkManager jobs and a
 * status broadcast, and each result sets one slot of apiResponded. Meanwhile the checkLoading
 * runnable polls every 200 ms until all five slots are set, or the network is down, and the
 * loading animation has ended; it then calls proceedToMainActivity. The flags isLoading,
 * isAnimationPlaying and apiCalled, together with the single handler, are the state these paths
 * share.
 */
package com.lanvitro.remote.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.preference.PreferenceManager;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;
import com.lanvitro.remote.BuildConfig;
import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.migration.MigrationSetupActivity;
import com.lanvitro.remote.activities.migration.MigrationWelcomeActivity;
import com.lanvitro.remote.activities.onboarding.OnboardingFeaturesActivity;
import com.lanvitro.remote.activities.onboarding.OnboardingIntroActivity;
import com.lanvitro.remote.activities.users.UserEmptyDashboardActivity;
import com.lanvitro.remote.activities.users.UserForgotPasswordActivity;
import com.lanvitro.remote.activities.users.UserRegisterActivity;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.classes.NotificationStatus;
import com.lanvitro.remote.classes.Schedule;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.migration.MigrationUser;
import com.lanvitro.remote.classes.migration.MigrationUsers;
import com.lanvitro.remote.classes.onboarding.OnboardingScenario;
import com.lanvitro.remote.classes.users.User;
import com.lanvitro.remote.classes.users.Users;
import com.lanvitro.remote.retrofit.NetworkConnectionInterceptor;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.retrofit.UserDeserializer;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.lanvitro.remote.workers.GetAppFeaturesWorker;
import com.lanvitro.remote.workers.GetDeviceInfoWorker;
import com.lanvitro.remote.workers.GetScheduleWorker;
import com.lanvitro.remote.workers.SendDebugLogsWorker;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every text field of all four pages sits in one eight-slot array. Validation maps use those slot
 * numbers as keys, so an error can focus its own field: 0 check email, 1 device number, 2 check
 * password, 3 login email, 4 login password, 5 register email, 6 register password, 7 register
 * confirm.
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();

    static {
        // Loads the native library behind getApiKey and getHeatingApiKey. Being a static
        // initializer, it runs when the class is initialised, which is before any instance exists,
        // so the apiKey field initializer below can call the native method safely.
        System.loadLibrary("native-lib");
    }

    private Context context;
    private App app;
    /**
     * The launching intent, read once in onCreate. Network callbacks later check its extras
     * (setupAnotherAccount, lanvitroDeviceNumber) long after the screen was built.
     */
    private Intent intent;
    private String intentAction;
    private SharedPreferences prefs;
    private GotStatusReceiver gotStatusReceiver;
    private WorkManager workManager;

    /**
     * Created in setupScreen, not onCreate. Branches of initScreen that forward to another
     * activity leave it null, which is why onPause checks it before use.
     */
    private Handler handler;

    private Toolbar toolbar;
    private LinearLayoutCompat transitionContainer;
    private ViewFlipper viewFlipper;
    private ImageView logo;
    private ImageView partnerLogo;
    private TextView partnerLogoText;
    private TextView loadingText;

    private Button btnNext;
    private Button btnLogin;
    private TextView btnForgotPassword;
    private TextView btnForgotDetails;
    private Button btnRegister;
    private TextView btnPasswordRequirements;

    /**
     * Filled slot by slot by setupUserCheckView, setupLoginView and setupRegisterView. The focus
     * loop in setupScreen dereferences every slot, so all eight must be set before that loop runs.
     */
    private final EditText[] input = new EditText[8];
    /**
     * Only slots 2, 4, 6 and 7 get a toggle button; the rest stay null. toggleFocus skips the null
     * slots.
     */
    private final ImageButton[] btnTogglePassword = new ImageButton[8];

    /**
     * Decoded from the Base64 string returned by the native getApiKey while the instance is being
     * built. login and loginByMagic send it with their requests.
     */
    private final String apiKey = new String(Base64.decode(getApiKey(), Base64.DEFAULT));
    /**
     * Set only by checkNotificationIntent for launches with the NOTIFICATION action. When
     * non-null, proceedToMainActivity starts it in place of a plain MainActivity intent and skips
     * the app tip.
     */
    private Intent notificationIntent = null;
    /**
     * Completion flags checked by checkLoading: slot 0 device info, 1 schedule, 2 status
     * broadcast, 3 user fetch, 4 app features. A slot is set only on a 200 result, so any other
     * outcome leaves loading blocked unless that path leaves the screen.
     */
    private final boolean[] apiResponded = {false, false, false, false, false};
    /**
     * Success flags for device info, schedule and status, passed to MainActivity as the
     * apiDataRetrieved extra. The user and feature requests have no slot here.
     */
    private final boolean[] apiDataRetrieved = {false, false, false};

    private static final int SHOW_APP_TIP_TIMEOUT = 172800000; // 2 days

    /**
     * checkLoading moves on only once both isLoading and isAnimationPlaying are false. isLoading
     * is cleared by checkLoading itself or by resetLoginView; isAnimationPlaying is cleared when
     * the loading transition ends.
     */
    private boolean isLoading = true;
    private boolean isAnimationPlaying = true;
    /**
     * Set by getData and cleared by resetLoginView, so completed responses can end the loading
     * screen only after the data requests have been started.
     */
    private boolean apiCalled = false;
    private Snackbar snackbar;

    /**
     * The three userCheck fields are refreshed from pages' inputs on every validateUserCheckInput
     * call. checkMigrationAccount and loginHeating read them instead of the widgets.
     */
    private String userCheckEmail;
    private String userCheckLanvitroDeviceNumber;
    private String userCheckPassword;
    private String loginEmail;
    private String loginPassword;
    /**
     * Built by checkMigrationAccount when the account has not been migrated.
     * validateUserCheckInput, the forgot-details button, loginHeating and migrateAccount all read
     * its passwordSet and token values.
     */
    private MigrationUser migrationUser;
    /**
     * Raised on each login failure that returns a status_text. resetUserCheckView sets it back to
     * zero.
     */
    private int failedLoginAttempts = 0;

    private String registerEmail;
    private String registerPassword;

    /**
     * True once the account check succeeds. It switches btnNext from checking the account to the
     * heating login, and it decides whether edits to the email fields send the user back to a
     * fresh check page.
     */
    private boolean userChecked;

    /**
     * Set when onResume finds no connection and no cached data and stops polling. The next
     * connected onResume clears it and reposts checkLoading.
     */
    private boolean offlineWaiting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        app = (App) getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        workManager = WorkManager.getInstance(this);

        // Captured once here, so the routing and the later extra checks all read the intent that
        // created this activity.
        intent = getIntent();
        intentAction = intent.getAction();

        // Set the window pixel format to RGBA_8888
        getWindow().setFormat(PixelFormat.RGBA_8888);

        // Screen setup is kept out of onCreate because several branches leave straight away for
        // another activity without inflating any page logic.
        initScreen();
    }

    /**
     * Chooses the start path from the first matching case: beta intro flag, then an ACTION_VIEW
     * deep link with data, then the setupAnotherAccount extra, then a stored active user id, and
     * finally migration, onboarding or the plain form for new users.
     */
    private void initScreen() {
        Uri uri = intent.getData();

        // The flag defaults to true, so a first launch always goes to the feedback intro;
        // finishAffinity closes this task's activities so back does not return here.
        if (prefs.getBoolean("com.lanvitro.remote.SHOW_BETA_INTRO", true)) {
            startActivity(new Intent(this, FeedbackIntroActivity.class));
            finishAffinity();
        } else if (intentAction != null && intentAction.equals(Intent.ACTION_VIEW) && uri != null) {
            setupScreen();

            setupToolbar();

            String authRequestToken = uri.getQueryParameter("authRequestToken");

            if (authRequestToken != null && !authRequestToken.equals("")) {
                loginByMagic(authRequestToken);

                // Same loading sequence as a login button press. The button is locked, both flags
                // are raised, checkLoading starts polling at once and the loading screen appears
                // 100 ms later; isLoading is true, so toggleToolbar hides the toolbar.
                btnLogin.setEnabled(false);
                btnLogin.setClickable(false);

                isAnimationPlaying = true;
                isLoading = true;

                handler.postDelayed(checkLoading, 0);
                handler.postDelayed(this::toggleLoadingScreen, 100);

                toggleToolbar();
            }
        } else if (intent.hasExtra("setupAnotherAccount")) {
            setupScreen();

            setupToolbar();
        } else if (prefs.contains("com.lanvitro.remote.ACTIVE_USER_ID")) {
            // Runs before setupScreen so that a notification can switch ACTIVE_USER_ID before
            // anything reads it.
            checkNotificationIntent();

            setupScreen();

            long delay = 0;

            DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
            // A partner logo from cached device info is shown during loading, and its timeout
            // postpones the first checkLoading run. Postdelayed takes milliseconds, so a timeout
            // of 1500 means the first poll happens 1.5 s later; without a brand image the poll
            // starts at 0.
            if (deviceInfo != null && deviceInfo.getBrandImageUrl() != null && !deviceInfo.getBrandImageUrl().isEmpty()) {
                Glide
                        .with(context)
                        .load(deviceInfo.getBrandImageUrl())
                        .into(partnerLogo);
                partnerLogo.setVisibility(View.VISIBLE);
                partnerLogoText.setVisibility(View.VISIBLE);

                delay = deviceInfo.getBrandImageTimeout();
            }

            // Cleared here so that checkLoading waits only on the data; toggleLoadingScreen also
            // clears it, at once or when the transition ends, depending on the layout.
            isAnimationPlaying = false;
            isLoading = true;

            handler.postDelayed(checkLoading, delay);
            toggleLoadingScreen();
        } else {
            // Account data from an older store lives in the "titanium" preferences file under
            // "userList" as a JSON array. If parsing fails, the error is logged and the list stays
            // empty.
            SharedPreferences sharedPrefs = getSharedPreferences("titanium", Context.MODE_PRIVATE);
            JSONArray userList = new JSONArray();
            if (sharedPrefs.getAll().containsKey("userList")) {
                try {
                    userList = new JSONArray(sharedPrefs.getString("userList", ""));
                } catch (JSONException e) {
                    Utils.log(null, Log.ERROR, TAG, e.getMessage());
                }
            }

            MigrationUsers migrationUsers = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.MIGRATION_USERS", MigrationUsers.class);
            // Migration is offered when no MigrationUsers object is stored but the old list has
            // entries, or when the stored object has users. With a null object and an empty list,
            // the next case is tried.
            if ((migrationUsers == null && userList.length() > 0) ||
                    (migrationUsers != null && migrationUsers.size() > 0)) {
                startActivity(new Intent(this, MigrationWelcomeActivity.class));
                finishAffinity();
            } else if ((!intent.hasExtra("fromIntro") && prefs.getBoolean("com.lanvitro.remote.SHOW_ONBOARDING_APP_INTRO", true))) {
                startActivity(new Intent(this, OnboardingIntroActivity.class));
                finishAffinity();
            } else {
                setupScreen();

                setupToolbar();
            }
        }
    }

    /**
     * Binds the shared views, creates the handler and wires all four pages, then installs the
     * keyboard watcher and focus styling. The four setup*View calls must come before the focus
     * loop because they fill the input array.
     */
    private void setupScreen() {
        transitionContainer = findViewById(R.id.transition_container);
        viewFlipper = findViewById(R.id.viewflipper);
        logo = findViewById(R.id.logo);
        ImageView logo2 = findViewById(R.id.logo2);
        loadingText = findViewById(R.id.loading_text);
        partnerLogo = findViewById(R.id.logo_partner);
        partnerLogoText = findViewById(R.id.logo_partner_text);

        // A Handler with no arguments uses the looper of the thread that builds it, so the posted
        // runnables run on the UI thread and can touch views.
        handler = new Handler();

        setupChooseView();
        setupUserCheckView();
        setupLoginView();
        setupRegisterView();

        final View rootView = getWindow().getDecorView().getRootView();

        // Runs on every layout pass and treats the window as having a keyboard when the hidden
        // strip at the bottom is larger than 15% of the screen. For example, screen height 2000
        // and r.bottom 1200 give 800 > 300, so the logo is hidden. The container tag says which
        // layout variant was inflated, and with it which logo view is the one on screen.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();

            rootView.getWindowVisibleDisplayFrame(r);
            int screenHeight = rootView.getRootView().getHeight();

            // r.bottom is the position above soft keypad or device button.
            // If keypad is shown, the r.bottom is smaller than that before.
            int keypadHeight = screenHeight - r.bottom;


            if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                // Keyboard is opened
                if ("layout_sw360dp".equals(String.valueOf(transitionContainer.getTag()))) {
                    logo.setVisibility(View.GONE);
                } else {
                    logo2.setVisibility(View.GONE);
                }
            } else {
                // Keyboard is closed
                if ("layout_sw360dp".equals(String.valueOf(transitionContainer.getTag()))) {
                    logo.setVisibility(View.VISIBLE);
                } else {
                    logo2.setVisibility(View.VISIBLE);
                }
            }

            // Rebuilds the options menu after each layout pass, so it follows the keyboard state.
            invalidateOptionsMenu();
        });

        // Only gaining focus triggers restyling; losing focus is handled by the next field's
        // toggleFocus call, which restyles every other field.
        for (EditText editText : input) {
            editText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    toggleFocus(v);
                }
            });
        }

        TextView version = findViewById(R.id.version);
        // Shows the numeric build version code, not the version name.
        version.setText(String.valueOf(BuildConfig.VERSION_CODE));
    }

    /**
     * The navigation arrow closes this screen when it was opened to add another account; otherwise
     * it goes to the onboarding intro and clears the task.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(v -> {
            if (intent.hasExtra("setupAnotherAccount")) {
                finish();
            } else {
                startActivity(new Intent(this, OnboardingIntroActivity.class));
                finishAffinity();
            }
        });
    }

    /**
     * Null-safe because the returning-user path never sets up the toolbar. The toolbar is hidden
     * while loading and shown otherwise.
     */
    private void toggleToolbar() {
        if (toolbar != null) {
            if (isLoading) {
                toolbar.setVisibility(View.GONE);
            } else {
                toolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both choices slide in from the right. Login goes to the check page (1), which is reset first
     * so no earlier check state remains; register goes to page 3.
     */
    private void setupChooseView() {
        Button btnChooseLogin = findViewById(R.id.btn_choose_login);
        btnChooseLogin.setOnClickListener(v -> {
            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left);
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_right);
            viewFlipper.setDisplayedChild(1);

            resetUserCheckView();

            app.logScreen("login_check", TAG);
            Utils.log(context, Log.DEBUG, TAG, "3049");
        });

        Button btnChooseRegister = findViewById(R.id.btn_choose_register);
        btnChooseRegister.setOnClickListener(v -> {
            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left);
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_right);
            viewFlipper.setDisplayedChild(3);

            app.logScreen("login_create", TAG);
            Utils.log(context, Log.DEBUG, TAG, "3051");
        });
    }

    /**
     * Sets up page 1, which works in two stages: the first Next press checks the email with the
     * server, and after a successful check the second press logs in with email, device number and,
     * if needed, password.
     */
    private void setupUserCheckView() {
        btnNext = findViewById(R.id.btn_next);

        input[0] = findViewById(R.id.user_check_input_email);
        input[0].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Editing the email after a check throws the check result away, so the new address
                // has to be checked again before the extra fields are trusted.
                if (userChecked) {
                    resetUserCheckView();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        input[1] = findViewById(R.id.user_check_input_lanvitro_device_number);

        btnForgotPassword = findViewById(R.id.btn_forgot_password);
        btnForgotPassword.setOnClickListener(v -> {
            Utils.log(context, Log.DEBUG, TAG, "1119");

            navigateToForgotPassword();
        });

        input[2] = findViewById(R.id.user_check_input_password);
        // Returns true for every editor action, so the keyboard event is consumed whether or not
        // it triggered Next.
        input[2].setOnEditorActionListener((v, actionId, event) -> {
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                btnNext.performClick();
            }
            return true;
        });
        btnTogglePassword[2] = findViewById(R.id.user_check_input_password_toggle);
        // Switches between masked and plain text by comparing with the shared
        // PasswordTransformationMethod instance. The caret position is read first and restored
        // afterwards, so it stays where it was when the transformation changes.
        btnTogglePassword[2].setOnClickListener(v -> {
            int cursorPosition = input[2].getSelectionStart();
            TransformationMethod transformationMethod = input[2].getTransformationMethod();

            if (transformationMethod.equals(PasswordTransformationMethod.getInstance())) {
                btnTogglePassword[2].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_password_hide));
                input[2].setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                btnTogglePassword[2].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_password_show));
                input[2].setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            input[2].setSelection(cursorPosition);
        });

        // The button is disabled before any request, so a second tap cannot start a duplicate
        // call; each response path of the two requests re-enables it where it ends in failure.
        btnNext.setOnClickListener(v -> {
            if (snackbar != null) {
                snackbar.dismiss();
            }

            HashMap<Integer, String> errorMessages = validateUserCheckInput();

            if (!errorMessages.isEmpty()) {
                dismissKeyboard();

                //Only show one error snackbar at a time
                Map.Entry<Integer, String> entry = errorMessages.entrySet().iterator().next();

                int inputIndex = entry.getKey();
                String errorMessage = entry.getValue();

                showSnackbar(inputIndex, errorMessage);
            } else {
                btnNext.setEnabled(false);
                btnNext.setClickable(false);

                if (!userChecked) {
                    checkMigrationAccount();
                } else {
                    dismissKeyboard();

                    loginHeating();
                }
            }
        });

        btnForgotDetails = findViewById(R.id.btn_forgot_details);
        btnForgotDetails.setOnClickListener(v -> {
            Utils.log(context, Log.DEBUG, TAG, "1118");

            // The two-option dialog appears only when the unmigrated account has a password.
            // Choice 0 opens the forgot-login-details link and any other choice the
            // forgot-password link; otherwise the details link opens directly.
            if (migrationUser != null && migrationUser.isPasswordSet()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("Choose an option");
                String[] items = {getString(R.string.login_forgot_login_details), getString(R.string.login_forgot_password)};
                alertDialog.setItems(items, (dialog, which) -> {
                    String url;
                    switch (which) {
                        case 0:
                            url = getString(R.string.url_heating_forgot_login_details);
                            break;
                        default:
                            url = getString(R.string.url_heating_forgot_password);
                            break;
                    }
                    Utils.openIntent(context, url, null);
                });
                AlertDialog dialog = alertDialog.create();
                dialog.show();
            } else {
                String url = getString(R.string.url_heating_forgot_login_details);
                Utils.openIntent(context, url, null);
            }
        });

        TextView btnNavigateRegister = findViewById(R.id.btn_navigate_register);
        // Leaves the check page for registration; the check page itself is not reset here.
        btnNavigateRegister.setOnClickListener(v -> {
            if (snackbar != null) {
                snackbar.dismiss();
            }

            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left);
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_right);
            viewFlipper.setDisplayedChild(3);

            app.logScreen("login_create", TAG);
            Utils.log(context, Log.DEBUG, TAG, "3051");
        });
    }

    /**
     * Copies the three check-page fields into the userCheck fields as a side effect. Before the
     * check, only the email is validated. After it, the email is checked first, then the device
     * number, and the password only when the account has one. For example, a valid email with an
     * empty device number reports only slot 1.
     */
    private HashMap<Integer, String> validateUserCheckInput() {
        HashMap<Integer, String> errorMessages = new HashMap<>();

        userCheckEmail = input[0].getText().toString().trim();
        userCheckLanvitroDeviceNumber = input[1].getText().toString();
        userCheckPassword = input[2].getText().toString();

        if (!userChecked) {
            if (userCheckEmail.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(userCheckEmail).matches()) {
                errorMessages.put(0, "The email field must contain a valid email address.");
            }
        } else {
            if (userCheckEmail.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(userCheckEmail).matches()) {
                errorMessages.put(0, "The email field must contain a valid email address.");
            } else {
                if (userCheckLanvitroDeviceNumber.isEmpty()) {
                    errorMessages.put(1, "The lanvitro device number field cannot be blank.");
                } else if (migrationUser.isPasswordSet() && userCheckPassword.isEmpty()) {
                    errorMessages.put(2, "The password field cannot be blank.");
                }
            }
        }

        return errorMessages;
    }

    /**
     * The email is cleared and refocused only before a check. When the reset comes from editing
     * the email of a checked account, userChecked is still true, so the address the user is typing
     * is kept.
     */
    private void resetUserCheckView() {
        if (!userChecked) {
            input[0].setText(null);
            input[0].requestFocus();
        }
        input[1].setText(null);
        input[1].setVisibility(View.GONE);
        input[2].setText(null);
        input[2].setVisibility(View.GONE);
        btnTogglePassword[2].setVisibility(View.GONE);
        btnForgotPassword.setVisibility(View.VISIBLE);
        btnForgotDetails.setVisibility(View.GONE);
        btnNext.setEnabled(true);
        btnNext.setClickable(true);
        failedLoginAttempts = 0;
        userChecked = false;
    }

    /**
     * Sets up page 2 for accounts that already exist or are already migrated; the extras below can
     * open this page prefilled.
     */
    private void setupLoginView() {
        btnLogin = findViewById(R.id.btn_login);

        input[3] = findViewById(R.id.login_input_email);
        input[3].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // If the login email is changed away from the address that was checked, the user
                // is moved back to the check page with no animation, and the typed text and caret
                // are copied over. The copy fires input 0's watcher, but userChecked is already
                // false by then, so no second reset happens.
                if (userChecked && !s.toString().trim().equals(userCheckEmail.trim())) {
                    resetUserCheckView();

                    viewFlipper.setOutAnimation(null);
                    viewFlipper.setInAnimation(null);
                    viewFlipper.setDisplayedChild(1);
                    input[0].setText(s.toString());
                    input[0].setSelection(input[3].getSelectionStart());

                    app.logScreen("login_check", TAG);
                    Utils.log(context, Log.DEBUG, TAG, "3049");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        input[4] = findViewById(R.id.login_input_password);
        input[4].setOnEditorActionListener((v, actionId, event) -> {
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                btnLogin.performClick();
            }
            return true;
        });
        btnTogglePassword[4] = findViewById(R.id.login_input_password_toggle);
        btnTogglePassword[4].setOnClickListener(v -> {
            int cursorPosition = input[4].getSelectionStart();
            TransformationMethod transformationMethod = input[4].getTransformationMethod();

            if (transformationMethod.equals(PasswordTransformationMethod.getInstance())) {
                btnTogglePassword[4].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_password_hide));
                input[4].setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                btnTogglePassword[4].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_password_show));
                input[4].setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            input[4].setSelection(cursorPosition);
        });

        // "userEmail" opens directly on login page 2, filled in. Otherwise "lanvitroDeviceNumber"
        // fills the email from the stored migration user, if there is one.
        if (intent.hasExtra("userEmail")) {
            String userEmail = intent.getStringExtra("userEmail");

            input[3].setText(userEmail);

            viewFlipper.setDisplayedChild(2);
            app.logScreen("login_details", TAG);
            Utils.log(this, Log.DEBUG, TAG, "3050");
        } else if (intent.hasExtra("lanvitroDeviceNumber")) {
            MigrationUsers migrationUsers = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.MIGRATION_USERS", MigrationUsers.class);

            if (migrationUsers != null) {
                // This local variable shadows the field, so only the email is prefilled; the
                // migrationUser field stays as it was.
                MigrationUser migrationUser = migrationUsers.getUser(intent.getStringExtra("lanvitroDeviceNumber"));

                if (migrationUser != null) {
                    input[3].setText(migrationUser.getEmail());

                    viewFlipper.setDisplayedChild(2);
                    app.logScreen("login_details", TAG);
                    Utils.log(this, Log.DEBUG, TAG, "3050");
                }
            }
        }

        // After validation passes, the button is locked and the loading state is raised before
        // login() is called, so checkLoading polls from the start. Polling cannot succeed until
        // getData sets apiCalled, and a failed login stops it through resetLoginView.
        btnLogin.setOnClickListener(v -> {
            Utils.log(context, Log.DEBUG, TAG, "1120");

            dismissKeyboard();

            if (snackbar != null) {
                snackbar.dismiss();
            }

            HashMap<Integer, String> errorMessages = validateLoginInput();

            //Only show one error snackbar at a time
            if (!errorMessages.isEmpty()) {
                Map.Entry<Integer, String> entry = errorMessages.entrySet().iterator().next();

                int inputIndex = entry.getKey();
                String errorMessage = entry.getValue();

                showSnackbar(inputIndex, errorMessage);
            } else {
                btnLogin.setEnabled(false);
                btnLogin.setClickable(false);

                isAnimationPlaying = true;
                isLoading = true;

                handler.postDelayed(checkLoading, 0);
                handler.postDelayed(this::toggleLoadingScreen, 100);

                toggleToolbar();

                login();
            }
        });

        // Second forgot-password link, on the login page; like the first, it opens the
        // forgot-password screen.
        TextView btnForgotPassword2 = findViewById(R.id.btn_forgot_password2);
        btnForgotPassword2.setOnClickListener(v -> {
            Utils.log(context, Log.DEBUG, TAG, "1119");

            navigateToForgotPassword();
        });

        TextView btnNavigateRegister2 = findViewById(R.id.btn_navigate_register_2);
        btnNavigateRegister2.setOnClickListener(v -> {
            if (snackbar != null) {
                snackbar.dismiss();
            }

            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left);
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_right);
            viewFlipper.setDisplayedChild(3);

            app.logScreen("login_create", TAG);
            Utils.log(context, Log.DEBUG, TAG, "3051");
        });
    }

    /**
     * Stores the trimmed email and the raw password in loginEmail and loginPassword for login().
     * The email is checked before the password, so only one error is reported.
     */
    private HashMap<Integer, String> validateLoginInput() {
        HashMap<Integer, String> errorMessages = new HashMap<>();

        loginEmail = input[3].getText().toString().trim();
        loginPassword = input[4].getText().toString();

        if (loginEmail.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(loginEmail).matches()) {
            errorMessages.put(3, "The email field must contain a valid email address.");
        } else {
            if (loginPassword.isEmpty()) {
                errorMessages.put(4, "The password field cannot be blank.");
            }
        }

        return errorMessages;
    }

    /**
     * Undoes the loading state after a failed login. checkLoading is removed first: otherwise the
     * next poll would see isLoading false and isAnimationPlaying false and go to the main screen.
     * The login page then slides back in.
     */
    private void resetLoginView() {
        handler.removeCallbacks(checkLoading);

        isLoading = false;
        isAnimationPlaying = false;
        apiCalled = false;

        partnerLogo.setVisibility(View.GONE);
        partnerLogoText.setVisibility(View.GONE);

        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_bottom);
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_top);
        viewFlipper.setDisplayedChild(2);

        app.logScreen("login_details", TAG);
        Utils.log(this, Log.DEBUG, TAG, "3050");

        // Password focus is restored only when the field shows an error.
        if (input[4].getError() != null) {
            input[4].requestFocus();
        }

        btnLogin.setEnabled(true);
        btnLogin.setClickable(true);

        toggleLoadingScreen();
        toggleToolbar();
    }

    /**
     * Prefills the email on the forgot-password screen from the check-page field (slot 0) when it
     * is a valid address, on both pages. This also overwrites loginEmail.
     */
    private void navigateToForgotPassword() {
        Intent intent = new Intent(this, UserForgotPasswordActivity.class);

        loginEmail = input[0].getText().toString().trim();

        if (Patterns.EMAIL_ADDRESS.matcher(loginEmail).matches()) {
            intent.putExtra("email", loginEmail);
        }

        startActivity(intent);
    }

    /**
     * Switches between the form and the loading view. In the sw360dp layout, the visibility
     * changes below run inside a 500 ms AutoTransition with overshoot, and isAnimationPlaying is
     * cleared when it ends. Other layouts switch at once and clear the flag right away. While
     * loading, the loading text is scheduled to fade in after 2.5 s.
     */
    private void toggleLoadingScreen() {
        if ("layout_sw360dp".equals(String.valueOf(transitionContainer.getTag()))) {
            AutoTransition autoTransition = new AutoTransition();
            autoTransition.setInterpolator(new OvershootInterpolator());
            autoTransition.setDuration(500L);

            autoTransition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {

                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    isAnimationPlaying = false;
                }

                @Override
                public void onTransitionCancel(Transition transition) {

                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });

            // Must come before the visibility changes further down, because the transition
            // animates only the changes made after it starts.
            TransitionManager.beginDelayedTransition(transitionContainer, autoTransition);

        } else {
            transitionContainer.setVisibility(isLoading ? View.GONE : View.VISIBLE);
            logo.setVisibility(isLoading ? View.VISIBLE : View.GONE);

            isAnimationPlaying = false;
        }
        viewFlipper.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        loadingText.setVisibility(isLoading ? View.VISIBLE : View.GONE);

        if (isLoading) {
            handler.postDelayed(toggleLoadingTextRunnable, 2500);
        } else {
            // Cancels a fade that has not run yet when loading ends within 2.5 s.
            handler.removeCallbacks(toggleLoadingTextRunnable);
        }
    }

    private void toggleLoadingText() {
        // Fades the loading text to full opacity over 200 ms.
        loadingText.animate().alpha(1.0f).setDuration(200).start();
    }

    /**
     * Kept in a field so the same Runnable instance can be passed to removeCallbacks.
     */
    private final Runnable toggleLoadingTextRunnable = this::toggleLoadingText;

    /**
     * Polls every 200 ms. Loading ends when the data requests have started and all five slots are
     * set, or when the device has no connection. The runnable then keeps reposting itself until
     * the animation flag is also clear. For example, if slot 4 is the last to arrive, at about 1.3
     * s, the run at about 1.4 s sees everything set and calls proceedToMainActivity.
     */
    private final Runnable checkLoading = new Runnable() {
        @Override
        public void run() {
            if ((apiCalled && apiResponded[0] && apiResponded[1] && apiResponded[2] && apiResponded[3] && apiResponded[4]) ||
                    !new NetworkConnectionInterceptor(context).isConnected()) {
                isLoading = false;
            }

            if (isLoading || isAnimationPlaying) {
                handler.postDelayed(this, 200);
            } else {
                proceedToMainActivity();
            }
        }
    };

    /**
     * Sets up page 3. The button here only checks whether the email is free; the account itself is
     * created on UserRegisterActivity.
     */
    private void setupRegisterView() {
        btnRegister = findViewById(R.id.btn_register);

        input[5] = findViewById(R.id.register_input_email);

        input[6] = findViewById(R.id.register_input_password);
        btnTogglePassword[6] = findViewById(R.id.register_input_password_toggle);
        btnTogglePassword[6].setOnClickListener(v -> {
            int cursorPosition = input[6].getSelectionStart();
            TransformationMethod transformationMethod = input[6].getTransformationMethod();

            if (transformationMethod.equals(PasswordTransformationMethod.getInstance())) {
                btnTogglePassword[6].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_password_hide));
                input[6].setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                btnTogglePassword[6].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_password_show));
                input[6].setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            input[6].setSelection(cursorPosition);
        });

        btnPasswordRequirements = findViewById(R.id.btn_password_requirements);
        btnPasswordRequirements.setOnClickListener(v -> Utils.showAlert(context, "Password Requirements", getString(R.string.password_requirements), getString(R.string.btn_ok), null, null, null, true));

        input[7] = findViewById(R.id.register_input_confirm_password);
        input[7].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // On every keystroke in the confirm field, an invalid first password moves focus
                // back to it and opens the password requirements alert.
                if (!Utils.isValidPassword(input[6].getText().toString())) {
                    input[6].requestFocus();
                    btnPasswordRequirements.performClick();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Returns true for every editor action, so the keyboard event is consumed; Enter or Done
        // triggers Register.
        input[7].setOnEditorActionListener((v, actionId, event) -> {
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                btnRegister.performClick();
            }
            return true;
        });
        btnTogglePassword[7] = findViewById(R.id.register_input_confirm_password_toggle);
        btnTogglePassword[7].setOnClickListener(v -> {
            int cursorPosition = input[7].getSelectionStart();
            TransformationMethod transformationMethod = input[7].getTransformationMethod();

            if (transformationMethod.equals(PasswordTransformationMethod.getInstance())) {
                btnTogglePassword[7].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_password_hide));
                input[7].setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                btnTogglePassword[7].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_password_show));
                input[7].setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            input[7].setSelection(cursorPosition);
        });

        // The Register button stays disabled until register() gets an answer, and both callbacks
        // re-enable it.
        btnRegister.setOnClickListener(v -> {
            dismissKeyboard();

            if (snackbar != null) {
                snackbar.dismiss();
            }

            HashMap<Integer, String> errorMessages = validateRegisterInput();

            //Only show one error snackbar at a time
            if (!errorMessages.isEmpty()) {
                Map.Entry<Integer, String> entry = errorMessages.entrySet().iterator().next();

                int inputIndex = entry.getKey();
                String errorMessage = entry.getValue();

                showSnackbar(inputIndex, errorMessage);
            } else {
                btnRegister.setEnabled(false);
                btnRegister.setClickable(false);

                register();
            }
        });

        // Returns to the check page from the left and resets it, the same as the choose-page login
        // button.
        TextView btnNavigateLogin = findViewById(R.id.btn_navigate_login);
        btnNavigateLogin.setOnClickListener(v -> {
            if (snackbar != null) {
                snackbar.dismiss();
            }

            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_right);
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_left);
            viewFlipper.setDisplayedChild(1);

            resetUserCheckView();

            app.logScreen("login_check", TAG);
            Utils.log(context, Log.DEBUG, TAG, "3049");
        });
    }

    /**
     * Checks run in order email, password presence, password rules, confirmation presence, then
     * match. The first failure is the one reported; for example, a password that passes the rules
     * and a differing confirmation give only the slot 7 mismatch.
     */
    private HashMap<Integer, String> validateRegisterInput() {
        HashMap<Integer, String> errorMessages = new HashMap<>();

        registerEmail = input[5].getText().toString().trim();
        registerPassword = input[6].getText().toString();
        String registerConfirmPassword = input[7].getText().toString();

        if (registerEmail.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(registerEmail).matches()) {
            errorMessages.put(5, "The email field must contain a valid email address.");
        } else {
            if (registerPassword.isEmpty()) {
                errorMessages.put(6, "The password field cannot be blank.");
            } else if (!Utils.isValidPassword(registerPassword)) {
                errorMessages.put(6, "Required: 8 characters, 1 letter, 1 number & 1 special character.");
            } else {
                if (registerConfirmPassword.isEmpty()) {
                    errorMessages.put(7, "The password field cannot be blank.");
                } else if (!registerPassword.equals(registerConfirmPassword)) {
                    errorMessages.put(7, "The passwords do not match.");
                }
            }
        }

        return errorMessages;
    }

    /**
     * Restyles all eight fields. The focused one gets the white background, grey text, 5dp
     * elevation and grey tints, including its password toggle; every other field gets the
     * translucent white style with no elevation.
     */
    private void toggleFocus(View view) {
        for (int i = 0; i < input.length; i++) {
            EditText inputEditText = input[i];

            if (inputEditText == view) {
                inputEditText.setBackground(ContextCompat.getDrawable(this, R.drawable.input_white));
                inputEditText.setTextColor(getColor(R.color.colorGrey));
                inputEditText.setHintTextColor(getColor(R.color.colorGrey));
                inputEditText.setElevation(5f);
                TextViewCompat.setCompoundDrawableTintList(inputEditText, ColorStateList.valueOf(getColor(R.color.colorGrey)));

                ImageButton btnTogglePassword = this.btnTogglePassword[i];
                if (btnTogglePassword != null) {
                    btnTogglePassword.setColorFilter(context.getColor(R.color.colorGrey));
                }
            } else {
                inputEditText.setBackground(ContextCompat.getDrawable(this, R.drawable.input_white_translucent));
                inputEditText.setTextColor(getColor(R.color.colorWhite));
                inputEditText.setHintTextColor(getColor(R.color.colorWhite));
                inputEditText.setElevation(0f);
                TextViewCompat.setCompoundDrawableTintList(inputEditText, ColorStateList.valueOf(getColor(R.color.colorWhite)));

                ImageButton btnTogglePassword = this.btnTogglePassword[i];
                if (btnTogglePassword != null) {
                    btnTogglePassword.setColorFilter(context.getColor(R.color.colorWhite));
                }
            }
        }
    }

    /**
     * Hides the keyboard only when a view has focus, because the window token comes from the
     * focused view.
     */
    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (getCurrentFocus() != null && imm != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Focuses the field at the given slot and shows a red snackbar that stays up until OK is
     * pressed. The last one is kept in snackbar so the next button press can dismiss it.
     */
    private void showSnackbar(int inputIndex, String errorMessage) {
        input[inputIndex].requestFocus();

        snackbar = Snackbar.make(findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction(getString(R.string.btn_ok), view1 -> snackbar.dismiss());
        snackbar.setActionTextColor(getColor(R.color.colorWhite));
        snackbar.getView().setBackgroundColor(getColor(R.color.colorRed));

        snackbar.show();
    }

    /**
     * Same red indefinite snackbar without focusing a field, used for messages from the server.
     */
    private void showSnackbar(String errorMessage) {
        snackbar = Snackbar.make(findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction(getString(R.string.btn_ok), view1 -> snackbar.dismiss());
        snackbar.setActionTextColor(getColor(R.color.colorWhite));
        snackbar.getView().setBackgroundColor(getColor(R.color.colorRed));

        snackbar.show();
    }

    /**
     * Posts the email and reads result[0] from the reply. A migrated account goes straight to the
     * login page, prefilled. Otherwise a MigrationUser is built; an unmigrated main account
     * reveals the device number field, plus the password field when a password is set, and marks
     * the check as done. An unmigrated sub-account gets an alert and stays unchecked.
     */
    private void checkMigrationAccount() {
        Utils.log(context, Log.DEBUG, TAG, "2033/c/email");

        HashMap<String, String> data = new HashMap<>();
        data.put("email", userCheckEmail);

        RetrofitService service = RetrofitInstance.getRetrofitInstance(this).create(RetrofitService.class);
        Call<JsonObject> call = service.checkMigrationAccount(data);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2033/r/" + response.code());
                if (response.isSuccessful()) {
                    JsonObject object = response.body();

                    if (object != null) {
                        try {
                            JSONObject responseJson = new JSONObject(object.toString());
                            JSONObject result = responseJson.getJSONArray("result").getJSONObject(0);

                            // Migrated account
                            if (result.getBoolean("migrated")) {
                                viewFlipper.setOutAnimation(null);
                                viewFlipper.setInAnimation(null);
                                viewFlipper.setDisplayedChild(2);
                                input[3].setText(userCheckEmail);
                                input[4].requestFocus();

                                userChecked = true;

                                app.logScreen("login_details", TAG);
                                Utils.log(context, Log.DEBUG, TAG, "3050");
                            } else {
                                migrationUser = new MigrationUser();
                                migrationUser.setMigratedElsewhere(false);

                                migrationUser.setPasswordSet(result.getBoolean("passwordSet"));

                                // When the reply has no mainAccountMigrated, the value keeps
                                // MigrationUser's default.
                                if (result.has("mainAccountMigrated")) {
                                    migrationUser.setMainAccountMigrated(result.getBoolean("mainAccountMigrated"));
                                }

                                if (!migrationUser.isMainAccountMigrated()) {
                                    Utils.showAlert(context, getString(R.string.migration_sub_account_title), getString(R.string.migration_sub_account_desc, userCheckEmail), getString(R.string.btn_ok), null, null, null, false);
                                } else {
                                    input[1].setVisibility(View.VISIBLE);
                                    input[1].requestFocus();

                                    Utils.log(context, Log.DEBUG, TAG, "1122");

                                    btnForgotPassword.setVisibility(View.GONE);
                                    btnForgotDetails.setVisibility(View.VISIBLE);

                                    if (migrationUser.isPasswordSet()) {
                                        input[2].setVisibility(View.VISIBLE);
                                        btnTogglePassword[2].setVisibility(View.VISIBLE);
                                    }

                                    userChecked = true;
                                }
                            }
                        } catch (JSONException e) {
                            Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                        }
                    }
                } else {
                    // A 500 is shown through Utils.showError; other failing codes fall back to the
                    // service update notice.
                    if (response.code() == 500) {
                        Utils.showError(context, response);
                    } else {
                        ServiceUpdate.getServiceUpdate(context, null);
                    }
                }
                // Re-enabled after every response, successful or not, so the user can retry or
                // continue to the second stage.
                btnNext.setEnabled(true);
                btnNext.setClickable(true);
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                Utils.log(context, Log.ERROR, TAG, "2033/e/" + t.getMessage());

                ServiceUpdate.getServiceUpdate(context, null);
                btnNext.setEnabled(true);
                btnNext.setClickable(true);
            }
        });
    }

    /**
     * Signs in to the heating service, which has its own base URL, with the email, device number
     * and password and a key decoded from the native getHeatingApiKey. On success, the token goes
     * into migrationUser, which is stored in MigrationUsers under the device number before
     * migrateAccount runs.
     */
    private void loginHeating() {
        Utils.log(context, Log.DEBUG, TAG, "2038/c");

        String apiKey = new String(Base64.decode(getHeatingApiKey(), Base64.DEFAULT));

        String url = RetrofitInstance.API_LOCATION_HEATING;
        RetrofitService service = RetrofitInstance.getRetrofitInstance(this, url).create(RetrofitService.class);
        Call<JsonObject> call = service.loginHeating(userCheckEmail, userCheckLanvitroDeviceNumber, userCheckPassword, apiKey);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2038/r/" + response.code());
                if (response.isSuccessful()) {
                    JsonObject object = response.body();

                    if (object != null) {
                        try {
                            JSONObject responseJson = new JSONObject(object.toString());

                            MigrationUsers migrationUsers = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.MIGRATION_USERS", MigrationUsers.class);
                            if (migrationUsers == null) {
                                migrationUsers = new MigrationUsers();
                            }

                            migrationUser.setEmail(userCheckEmail);
                            migrationUser.setToken(responseJson.getString("token"));

                            // Saved before migrateAccount so that method can read the entry back
                            // and remove it once migration succeeds.
                            migrationUsers.setUser(userCheckLanvitroDeviceNumber, migrationUser);

                            SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.MIGRATION_USERS", migrationUsers);

                            migrateAccount(userCheckEmail, userCheckLanvitroDeviceNumber, userCheckPassword);
                        } catch (JSONException e) {
                            btnNext.setEnabled(true);
                            btnNext.setClickable(true);

                            Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());

                            ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                        }
                    }
                } else {
                    btnNext.setEnabled(true);
                    btnNext.setClickable(true);

                    // A 404 gets the heating service update notice, and a 500 with a status_text
                    // shows that text. Any other failure, including an unreadable error body, gets
                    // the heating notice.
                    if (response.code() == 404) {
                        ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                    } else if (response.code() == 500) {
                        if (response.errorBody() != null) {
                            try {
                                String jsonString = response.errorBody().string();
                                JSONObject jsonObject = new JSONObject(jsonString.trim());

                                if (jsonObject.has("status_text")) {
                                    showSnackbar(jsonObject.getString("status_text"));
                                } else {
                                    ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                                }

                            } catch (JSONException | IOException e) {
                                Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());

                                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                            }
                        }
                    } else {
                        ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                btnNext.setEnabled(true);
                btnNext.setClickable(true);

                Utils.log(context, Log.ERROR, TAG, "2038/e/" + t.getMessage());

                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
            }
        });
    }

    /**
     * Starts MigrationSetupActivity in every outcome except a failed request. If the account has a
     * password of at least 8 characters, it first calls the migrate endpoint with the heating
     * token; on success it stores the new user like a normal login and passes passwordAlreadySet,
     * email and userId. Otherwise it saves migrationUser and opens setup with just the device
     * number. For example, a 3-character password takes the second branch.
     */
    private void migrateAccount(String email, String lanvitroDeviceNumber, String password) {
        Intent migrationIntent = new Intent(context, MigrationSetupActivity.class);
        migrationIntent.putExtra("lanvitroDeviceNumber", lanvitroDeviceNumber);

        if (migrationUser.isPasswordSet() && password.length() >= 8) {
            Utils.log(context, Log.DEBUG, TAG, "2034/c");

            RetrofitService service = RetrofitInstance.getRetrofitInstance(this).create(RetrofitService.class);
            Call<JsonObject> call = service.migrateAccount(migrationUser.getToken(), password);

            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                    Utils.log(context, Log.DEBUG, TAG, "2034/r/" + response.code());
                    if (response.isSuccessful()) {
                        JsonObject object = response.body();

                        if (object != null) {
                            try {
                                JSONObject responseJson = new JSONObject(object.toString());

                                if (responseJson.has("token") && responseJson.has("userId")) {
                                    // When adding a second account, cached device, schedule,
                                    // status, usage and app data are removed and Glide's memory
                                    // cache is cleared, so nothing from the previous account is
                                    // shown under the new one.
                                    if (intent.hasExtra("setupAnotherAccount")) {
                                        // Clear cached device data
                                        prefs.edit()
                                                .remove("com.lanvitro.remote.APP_INFO")
                                                .remove("com.lanvitro.remote.DEVICE_INFO")
                                                .remove("com.lanvitro.remote.SCHEDULE")
                                                .remove("com.lanvitro.remote.STATUS")
                                                .remove("com.lanvitro.remote.USAGE")
                                                .apply();

                                        Glide.get(context).clearMemory();
                                    }

                                    int userId = responseJson.getInt("userId");
                                    prefs.edit()
                                            .putInt("com.lanvitro.remote.ACTIVE_USER_ID", userId)
                                            .putBoolean("com.lanvitro.remote.SHOW_ONBOARDING_APP_INTRO", false)
                                            .apply();

                                    // Written only once, at the first successful login.
                                    // proceedToMainActivity uses it to time the app tip.
                                    if (!prefs.contains("com.lanvitro.remote.FIRST_LOGIN_TIME")) {
                                        prefs.edit().putLong("com.lanvitro.remote.FIRST_LOGIN_TIME", new Date().getTime()).apply();
                                    }

                                    User user = new User();
                                    user.setToken(responseJson.getString("token"));
                                    user.setTokenStatus(User.TokenStatus.valid);

                                    Users users = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.USERS", Users.class);
                                    if (users == null) {
                                        users = new Users();
                                    }
                                    users.setUser(userId, user);

                                    SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.USERS", users);

                                    MigrationUsers migrationUsers = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.MIGRATION_USERS", MigrationUsers.class);
                                    // The entry under this device number was saved by loginHeating
                                    // just before this call, so it can be removed now that the
                                    // account is migrated.
                                    migrationUsers.removeUser(lanvitroDeviceNumber);

                                    SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.MIGRATION_USERS", migrationUsers);

                                    migrationIntent.putExtra("passwordAlreadySet", true)
                                            .putExtra("email", email)
                                            .putExtra("userId", userId);

                                    // Merged accounts
                                    if (responseJson.getBoolean("hasImmersion")) {
                                        DialogInterface.OnClickListener okListener = (dialog, which) -> startActivity(migrationIntent);

                                        Utils.showAlert(context, getString(R.string.migration_merged_accounts_title), getString(R.string.migration_merged_accounts_desc), getString(R.string.btn_ok), okListener, null, null, false);
                                    } else {
                                        startActivity(migrationIntent);
                                    }
                                } else {
                                    ServiceUpdate.getServiceUpdate(context, null);
                                }
                            } catch (JSONException e) {
                                btnNext.setEnabled(true);
                                btnNext.setClickable(true);

                                Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());

                                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                            }
                        }
                    } else {
                        btnNext.setEnabled(true);
                        btnNext.setClickable(true);

                        if (response.code() == 404) {
                            ServiceUpdate.getServiceUpdate(context, null);
                        } else if (response.code() == 500) {
                            if (response.errorBody() != null) {
                                try {
                                    String jsonString = response.errorBody().string();
                                    JSONObject jsonObject = new JSONObject(jsonString.trim());

                                    if (jsonObject.has("status_text")) {
                                        showSnackbar(jsonObject.getString("status_text"));
                                    } else {
                                        ServiceUpdate.getServiceUpdate(context, null);
                                    }

                                } catch (JSONException | IOException e) {
                                    Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());

                                    ServiceUpdate.getServiceUpdate(context, null);
                                }
                            }
                        } else {
                            ServiceUpdate.getServiceUpdate(context, null);
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                    btnNext.setEnabled(true);
                    btnNext.setClickable(true);

                    Utils.log(context, Log.ERROR, TAG, "2034/e/" + t.getMessage());

                    ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                }
            });
        } else {
            // Without a usable password, the account stays in MigrationUsers so setup can continue
            // it; the button is unlocked because this branch makes no request.
            btnNext.setEnabled(true);
            btnNext.setClickable(true);

            MigrationUsers migrationUsers = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.MIGRATION_USERS", MigrationUsers.class);
            if (migrationUsers == null) {
                migrationUsers = new MigrationUsers();
            }
            migrationUsers.setUser(lanvitroDeviceNumber, migrationUser);

            SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.MIGRATION_USERS", migrationUsers);

            startActivity(migrationIntent);
        }
    }

    /**
     * Email and password login. On success it saves the active user id, the token and the
     * first-login time, removes the migration entry named by the intent, then calls getData while
     * the loading screen stays up. Every failure path calls resetLoginView first, so polling stops
     * and the form returns.
     */
    private void login() {
        Utils.log(context, Log.DEBUG, TAG, "2001/c");

        RetrofitService service = RetrofitInstance.getRetrofitInstance(this).create(RetrofitService.class);
        Call<JsonObject> call = service.login(loginEmail, loginPassword, apiKey);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2001/r/" + response.code());
                if (response.isSuccessful()) {
                    JsonObject object = response.body();

                    if (object != null) {
                        try {
                            JSONObject responseJson = new JSONObject(object.toString());

                            if (responseJson.has("token") && responseJson.has("userId")) {
                                if (intent.hasExtra("setupAnotherAccount")) {
                                    // Clear cached device data
                                    prefs.edit()
                                            .remove("com.lanvitro.remote.APP_INFO")
                                            .remove("com.lanvitro.remote.DEVICE_INFO")
                                            .remove("com.lanvitro.remote.SCHEDULE")
                                            .remove("com.lanvitro.remote.STATUS")
                                            .remove("com.lanvitro.remote.USAGE")
                                            .apply();

                                    Glide.get(context).clearMemory();
                                }

                                prefs.edit()
                                        .putInt("com.lanvitro.remote.ACTIVE_USER_ID", responseJson.getInt("userId"))
                                        .putBoolean("com.lanvitro.remote.SHOW_ONBOARDING_APP_INTRO", false)
                                        .apply();

                                if (!prefs.contains("com.lanvitro.remote.FIRST_LOGIN_TIME")) {
                                    prefs.edit().putLong("com.lanvitro.remote.FIRST_LOGIN_TIME", new Date().getTime()).apply();
                                }

                                User user = new User();
                                user.setToken(responseJson.getString("token"));
                                user.setTokenStatus(User.TokenStatus.valid);

                                Users users = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.USERS", Users.class);
                                if (users == null) {
                                    users = new Users();
                                }
                                users.setUser(responseJson.getInt("userId"), user);

                                SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.USERS", users);

                                // Remove migrated account
                                if (intent.hasExtra("lanvitroDeviceNumber")) {
                                    MigrationUsers migrationUsers = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.MIGRATION_USERS", MigrationUsers.class);
                                    if (migrationUsers != null) {
                                        String lanvitroDeviceNumber = intent.getStringExtra("lanvitroDeviceNumber");
                                        if (migrationUsers.getUser(lanvitroDeviceNumber) != null) {
                                            migrationUsers.removeUser(lanvitroDeviceNumber);

                                            SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.MIGRATION_USERS", migrationUsers);
                                        }
                                    }
                                }

                                // The loading screen raised by the button press now waits on
                                // getData's results through checkLoading.
                                getData();
                            } else {
                                resetLoginView();

                                ServiceUpdate.getServiceUpdate(context, null);
                            }
                        } catch (JSONException e) {
                            resetLoginView();

                            Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());

                            ServiceUpdate.getServiceUpdate(context, null);
                        }
                    }
                } else {
                    resetLoginView();

                    if (response.code() == 404) {
                        ServiceUpdate.getServiceUpdate(context, null);
                    } else if (response.code() == 500) {
                        if (response.errorBody() != null) {
                            try {
                                String jsonString = response.errorBody().string();
                                JSONObject jsonObject = new JSONObject(jsonString.trim());

                                if (jsonObject.has("status_text")) {
                                    showSnackbar(jsonObject.getString("status_text"));

                                    // Counted only for server-reported failures with a
                                    // status_text. From the third one on, each further failure
                                    // also offers the reset dialog; for example, failures 3, 4 and
                                    // 5 each show it, until resetUserCheckView sets the count to
                                    // zero.
                                    failedLoginAttempts++;
                                    if (failedLoginAttempts >= 3) {
                                        DialogInterface.OnClickListener okListener = (dialog, which) -> navigateToForgotPassword();

                                        String title = getString(R.string.forgot_password_title),
                                                description = getString(R.string.forgot_password_desc),
                                                okText = getString(R.string.btn_reset),
                                                cancelText = getString(R.string.btn_never_mind);
                                        Utils.showAlert(context, title, description, okText, okListener, cancelText, null, false);
                                    }
                                } else {
                                    ServiceUpdate.getServiceUpdate(context, null);
                                }

                            } catch (JSONException | IOException e) {
                                Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());

                                ServiceUpdate.getServiceUpdate(context, null);
                            }
                        }
                    } else {
                        ServiceUpdate.getServiceUpdate(context, null);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                resetLoginView();

                Utils.log(context, Log.ERROR, TAG, "2001/e/" + t.getMessage());

                ServiceUpdate.getServiceUpdate(context, null);
            }
        });
    }

    /**
     * Logs in with the token from the deep link. Success is stored the same way as in login(),
     * without the migration cleanup or the failed-attempt count, and then getData runs; failures
     * call resetLoginView.
     */
    private void loginByMagic(String authRequestToken) {
        Utils.log(context, Log.DEBUG, TAG, "2039/c");

        RetrofitService service = RetrofitInstance.getRetrofitInstance(this).create(RetrofitService.class);
        Call<JsonObject> call = service.loginByMagic(authRequestToken, apiKey);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2039/r/" + response.code());
                if (response.isSuccessful()) {
                    JsonObject object = response.body();

                    if (object != null) {
                        try {
                            JSONObject responseJson = new JSONObject(object.toString());

                            if (responseJson.has("token") && responseJson.has("userId")) {
                                if (intent.hasExtra("setupAnotherAccount")) {
                                    // Clear cached device data
                                    prefs.edit()
                                            .remove("com.lanvitro.remote.APP_INFO")
                                            .remove("com.lanvitro.remote.DEVICE_INFO")
                                            .remove("com.lanvitro.remote.SCHEDULE")
                                            .remove("com.lanvitro.remote.STATUS")
                                            .remove("com.lanvitro.remote.USAGE")
                                            .apply();

                                    Glide.get(context).clearMemory();
                                }

                                prefs.edit()
                                        .putInt("com.lanvitro.remote.ACTIVE_USER_ID", responseJson.getInt("userId"))
                                        .putBoolean("com.lanvitro.remote.SHOW_ONBOARDING_APP_INTRO", false)
                                        .apply();

                                if (!prefs.contains("com.lanvitro.remote.FIRST_LOGIN_TIME")) {
                                    prefs.edit().putLong("com.lanvitro.remote.FIRST_LOGIN_TIME", new Date().getTime()).apply();
                                }

                                User user = new User();
                                user.setToken(responseJson.getString("token"));
                                user.setTokenStatus(User.TokenStatus.valid);

                                Users users = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.USERS", Users.class);
                                if (users == null) {
                                    users = new Users();
                                }
                                users.setUser(responseJson.getInt("userId"), user);

                                SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.USERS", users);

                                getData();
                            } else {
                                resetLoginView();

                                ServiceUpdate.getServiceUpdate(context, null);
                            }
                        } catch (JSONException e) {
                            resetLoginView();

                            Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());

                            ServiceUpdate.getServiceUpdate(context, null);
                        }
                    }
                } else {
                    resetLoginView();

                    if (response.code() == 404) {
                        ServiceUpdate.getServiceUpdate(context, null);
                    } else if (response.code() == 500) {
                        if (response.errorBody() != null) {
                            try {
                                String jsonString = response.errorBody().string();
                                JSONObject jsonObject = new JSONObject(jsonString.trim());

                                if (jsonObject.has("status_text")) {
                                    showSnackbar(jsonObject.getString("status_text"));
                                } else {
                                    ServiceUpdate.getServiceUpdate(context, null);
                                }

                            } catch (JSONException | IOException e) {
                                Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());

                                ServiceUpdate.getServiceUpdate(context, null);
                            }
                        }
                    } else {
                        ServiceUpdate.getServiceUpdate(context, null);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                resetLoginView();

                Utils.log(context, Log.ERROR, TAG, "2039/e/" + t.getMessage());

                ServiceUpdate.getServiceUpdate(context, null);
            }
        });
    }

    /**
     * Asks the server only whether the email exists. If it does not, the email and password go to
     * UserRegisterActivity; if it does, a snackbar says so. The button is unlocked first in
     * onResponse, so every reply path leaves it usable.
     */
    private void register() {
        Utils.log(context, Log.DEBUG, TAG, "2008/c");

        RetrofitService service = RetrofitInstance.getRetrofitInstance(this).create(RetrofitService.class);
        Call<JsonObject> call = service.checkUserEmailExist(registerEmail);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2008/r/" + response.code());

                btnRegister.setEnabled(true);
                btnRegister.setClickable(true);

                if (response.isSuccessful()) {
                    JsonObject object = response.body();

                    if (object != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(object.toString());

                            // A reply without an exists field counts as a service problem, not as
                            // a free address.
                            if (jsonObject.has("exists")) {
                                boolean exists = jsonObject.getBoolean("exists");
                                if (!exists) {
                                    Intent registerIntent = new Intent(LoginActivity.this, UserRegisterActivity.class);
                                    registerIntent.putExtra("userEmail", registerEmail);
                                    registerIntent.putExtra("userPassword", registerPassword);
                                    startActivity(registerIntent);
                                } else {
                                    showSnackbar(getString(R.string.alert_email_exists));
                                }
                            } else {
                                ServiceUpdate.getServiceUpdate(context, null);
                            }
                        } catch (JSONException e) {
                            Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());

                            ServiceUpdate.getServiceUpdate(context, null);
                        }
                    } else {
                        ServiceUpdate.getServiceUpdate(context, null);
                    }
                } else {
                    if (response.code() == 500) {
                        if (response.errorBody() != null) {
                            try {
                                String jsonString = response.errorBody().string();
                                JSONObject jsonObject = new JSONObject(jsonString.trim());

                                if (jsonObject.has("status_text")) {
                                    showSnackbar(jsonObject.getString("status_text"));
                                } else {
                                    ServiceUpdate.getServiceUpdate(context, null);
                                }

                            } catch (JSONException | IOException e) {
                                Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());

                                ServiceUpdate.getServiceUpdate(context, null);
                            }
                        }
                    } else {
                        ServiceUpdate.getServiceUpdate(context, null);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                btnRegister.setEnabled(true);
                btnRegister.setClickable(true);

                Utils.log(context, Log.ERROR, TAG, "2008/e/" + t.getMessage());

                ServiceUpdate.getServiceUpdate(context, null);
            }
        });
    }

    /**
     * Marks the data requests as started, then starts the user fetch and token upload in parallel
     * with the device info worker. The schedule, status and feature requests start only after
     * device info returns 200. A 401 at any step marks the token expired; other failures open
     * ErrorActivity with a step-specific code or, when no device is attached, the empty dashboard.
     */
    private void getData() {
        apiCalled = true;

        fetchUser();
        updateNotificationToken();

        // GetDeviceInfo
        OneTimeWorkRequest getDeviceInfoWorkRequest = new OneTimeWorkRequest.Builder(GetDeviceInfoWorker.class).build();
        workManager.enqueue(getDeviceInfoWorkRequest);
        // The LiveData emits every state change and is tied to this activity's lifecycle; only
        // finished states are acted on, so enqueued and running updates are ignored.
        workManager.getWorkInfoByIdLiveData(getDeviceInfoWorkRequest.getId()).observe(this, workInfo -> {
            if (workInfo != null && workInfo.getState().isFinished()) {
                if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                    Data outputData = workInfo.getOutputData();

                    // Workers report the HTTP result in output data; a missing responseCode reads
                    // as 0 and goes to the error branch.
                    int responseCode = outputData.getInt("responseCode", 0);

                    if (responseCode == 200) {
                        apiResponded[0] = true;
                        apiDataRetrieved[0] = true;

                        // GetSchedule
                        OneTimeWorkRequest getScheduleWorkRequest = new OneTimeWorkRequest.Builder(GetScheduleWorker.class).build();
                        workManager.enqueue(getScheduleWorkRequest);
                        workManager.getWorkInfoByIdLiveData(getScheduleWorkRequest.getId()).observe(this, workInfoSchedule -> {
                            if (workInfoSchedule != null && workInfoSchedule.getState().isFinished()) {
                                if (workInfoSchedule.getState() == WorkInfo.State.SUCCEEDED) {
                                    Data outputDataSchedule = workInfoSchedule.getOutputData();

                                    int responseCodeSchedule = outputDataSchedule.getInt("responseCode", 0);

                                    if (responseCodeSchedule == 200) {
                                        apiResponded[1] = true;
                                        apiDataRetrieved[1] = true;
                                    } else if (responseCodeSchedule == 401) {
                                        Utils.markTokenAsExpired(context);
                                    } else {
                                        startActivity(new Intent(context, ErrorActivity.class).putExtra("errorCode", "3"));
                                        finishAffinity();
                                    }
                                } else {
                                    startActivity(new Intent(context, ErrorActivity.class).putExtra("errorCode", "3"));
                                    finishAffinity();
                                }
                            }
                        });

                        // GetStatus
                        if (gotStatusReceiver == null) {
                            gotStatusReceiver = new GotStatusReceiver();
                            IntentFilter gotStatusFilter = new IntentFilter("com.lanvitro.remote.broadcast.GOT_STATUS");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                registerReceiver(gotStatusReceiver, gotStatusFilter, RECEIVER_NOT_EXPORTED);
                            } else {
                                registerReceiver(gotStatusReceiver, gotStatusFilter);
                            }
                        }
                        // The status result does not come back through WorkManager; it arrives as
                        // the GOT_STATUS broadcast handled by GotStatusReceiver, which fills slot
                        // 2.
                        runGetStatusService(0L);

                        // GetAppFeatures
                        OneTimeWorkRequest getFeaturesWorkRequest = new OneTimeWorkRequest.Builder(GetAppFeaturesWorker.class).build();
                        workManager.enqueue(getFeaturesWorkRequest);
                        workManager.getWorkInfoByIdLiveData(getFeaturesWorkRequest.getId()).observe(this, workInfoFeatures -> {
                            if (workInfoFeatures != null && workInfoFeatures.getState().isFinished()) {
                                if (workInfoFeatures.getState() == WorkInfo.State.SUCCEEDED) {
                                    Data outputDataFeatures = workInfoFeatures.getOutputData();

                                    int responseCodeFeatures = outputDataFeatures.getInt("responseCode", 0);

                                    if (responseCodeFeatures == 200) {
                                        apiResponded[4] = true;
                                    } else if (responseCodeFeatures == 401) {
                                        Utils.markTokenAsExpired(context);
                                    } else {
                                        startActivity(new Intent(context, ErrorActivity.class).putExtra("errorCode", "5"));
                                        finishAffinity();
                                    }
                                } else {
                                    startActivity(new Intent(context, ErrorActivity.class).putExtra("errorCode", "5"));
                                    finishAffinity();
                                }
                            }
                        });
                    } else if (responseCode == 401) {
                        Utils.markTokenAsExpired(context);
                    } else {
                        // A failing device info response that flags no attached device leads to
                        // the empty dashboard, not the error screen.
                        boolean noDeviceAttached = outputData.getBoolean("noDeviceAttached", false);

                        if (noDeviceAttached) {
                            startActivity(new Intent(context, UserEmptyDashboardActivity.class));
                        } else {
                            startActivity(new Intent(context, ErrorActivity.class).putExtra("errorCode", "2"));
                        }
                        finishAffinity();
                    }
                } else {
                    startActivity(new Intent(context, ErrorActivity.class).putExtra("errorCode", "2"));
                    finishAffinity();
                }
            }
        });
    }

    /**
     * Refreshes the active user's profile through a Retrofit instance with UserDeserializer, and
     * saves the parsed user in place of the stored entry. With no active user id (0) or no stored
     * users, slot 3 is set at once so loading is not held up.
     */
    private void fetchUser() {
        int userId = prefs.getInt("com.lanvitro.remote.ACTIVE_USER_ID", 0);
        Users users = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.USERS", Users.class);

        if (userId != 0 && users != null) {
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
                            // Writes into the Users object read before the call, so a change made
                            // to the stored users in the meantime would be overwritten by this
                            // save.
                            users.setUser(userId, user);

                            SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.USERS", users);
                        }

                        // Set on any successful response, even one with an empty body.
                        apiResponded[3] = true;
                    } else {
                        if (response.code() == 401) {
                            Utils.markTokenAsExpired(context);
                        } else {
                            startActivity(new Intent(context, ErrorActivity.class).putExtra("errorCode", "1"));
                            finishAffinity();
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                    Utils.log(context, Log.ERROR, TAG, "2003/e/" + t.getMessage());

                    startActivity(new Intent(context, ErrorActivity.class).putExtra("errorCode", "1"));
                    finishAffinity();
                }
            });
        } else {
            apiResponded[3] = true;
        }
    }

    /**
     * For NOTIFICATION launches, EXTRA_TEXT holds a string array: [0] the notification UUID, [1]
     * the user id and [2] an optional URL. The active user switches only if that id is among the
     * stored users, and the URL is passed on to MainActivity.
     */
    private void checkNotificationIntent() {
        if (intentAction != null && intentAction.equals("NOTIFICATION")) {
            notificationIntent = new Intent(this, MainActivity.class);

            String[] data = intent.getStringArrayExtra(Intent.EXTRA_TEXT);

            UUID uuid = UUID.fromString(data[0]);
            markNotificationAsOpened(uuid);

            int userId = Integer.parseInt(data[1]);
            Users users = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.USERS", Users.class);
            if (users != null) {
                if (users.getUser(userId) != null) {
                    prefs.edit().putInt("com.lanvitro.remote.ACTIVE_USER_ID", userId).apply();
                }
            }

            String url = data[2];
            if (url != null) {
                notificationIntent.putExtra("url", url);
            }
        }
    }

    /**
     * Reports the notification as opened with the current local time in yyyy-MM-dd'T'HH:mm:ssZ
     * form. The result is only logged and does not affect loading.
     */
    private void markNotificationAsOpened(UUID uuid) {
        Utils.log(context, Log.DEBUG, TAG, "2036/c/opened");

        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault()).format(new Date());

        RetrofitService service = RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class);
        Call<JsonObject> call = service.updatePushNotificationState(Utils.getToken(context), uuid, NotificationStatus.opened.name(), date);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2036/r/" + response.code());
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                Utils.log(context, Log.ERROR, TAG, "2036/e/" + t.getMessage());
            }
        });
    }

    /**
     * Fetches the current Firebase messaging token and sends it with the device's ANDROID_ID. A
     * failed token fetch returns quietly, and request results are only logged, so this call never
     * blocks loading.
     */
    private void updateNotificationToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                return;
            }

            // Get new FCM token
            String token = task.getResult();

            Utils.log(context, Log.DEBUG, TAG, "2035/c");

            String androidDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            RetrofitService service = RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class);
            Call<JsonObject> call = service.updatePushNotificationToken(Utils.getToken(context), androidDeviceId, token);

            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                    Utils.log(context, Log.DEBUG, TAG, "2035/r/" + response.code());
                }

                @Override
                public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                    Utils.log(context, Log.ERROR, TAG, "2035/e/" + t.getMessage());
                }
            });
        });
    }

    /**
     * Removes every pending handler callback and message first, including further checkLoading
     * runs and the delayed loading toggles. It then resets LAST_ACTIVE_TIME to 0, queues a
     * debug-log worker, records the first-login time if missing and picks the destination.
     */
    private void proceedToMainActivity() {
        handler.removeCallbacksAndMessages(null);

        prefs.edit().putLong("com.lanvitro.remote.LAST_ACTIVE_TIME", 0).apply();

        // Check if a log rotation is necessary
        Data inputData = new Data.Builder()
                .putBoolean("checkLogsLastRotated", true)
                .build();

        OneTimeWorkRequest sendDebugLogsWorkRequest = new OneTimeWorkRequest.Builder(SendDebugLogsWorker.class)
                .setInputData(inputData)
                .build();
        workManager.enqueue(sendDebugLogsWorkRequest);

        // This also covers users who signed in before FIRST_LOGIN_TIME was stored, so the tip
        // timer starts from now.
        if (!prefs.contains("com.lanvitro.remote.FIRST_LOGIN_TIME")) {
            prefs.edit().putLong("com.lanvitro.remote.FIRST_LOGIN_TIME", new Date().getTime()).apply();
        }

        // The tip shows when its flag is still true, more than SHOW_APP_TIP_TIMEOUT has passed
        // since the first login, and the cached status has a heating or immersion status. For
        // example, a first login three days ago gives 259200000 > 172800000.
        boolean showAppTip = prefs.getBoolean("com.lanvitro.remote.SHOW_ONBOARDING_APP_TIP", true)
                && (new Date().getTime() - prefs.getLong("com.lanvitro.remote.FIRST_LOGIN_TIME", 0) > SHOW_APP_TIP_TIMEOUT)
                && (SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class) != null &&
                (SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class).getHeatingStatus() != null ||
                        SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class).getImmersionStatus() != null));

        if (showAppTip && notificationIntent == null) {
            Intent intent = new Intent(context, OnboardingFeaturesActivity.class);
            intent.putExtra("onboardingScenario", OnboardingScenario.tipApp.name());
            startActivity(intent);

            finishAffinity();
        } else {
            // Fades the form out over 300 ms after a 100 ms delay, then starts the notification
            // target or MainActivity with the data flags. It replaces the window transition with a
            // cross-fade and clears the task.
            transitionContainer.animate()
                    .alpha(0.0f)
                    .setDuration(300)
                    .setStartDelay(100)
                    .withEndAction(() -> {
                        if (notificationIntent != null) {
                            startActivity(notificationIntent);
                        } else {
                            Intent intent = new Intent(this, MainActivity.class);
                            intent.putExtra("apiDataRetrieved", apiDataRetrieved);
                            startActivity(intent);
                        }
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                        finishAffinity();
                    })
                    .start();
        }
    }

    /**
     * Back on any page other than choose resets the check page and slides to page 0. On page 0, or
     * while the flipper is hidden during loading, the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (viewFlipper.getVisibility() == View.VISIBLE && viewFlipper.getDisplayedChild() != 0) {
            resetUserCheckView();

            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_right);
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_left);
            viewFlipper.setDisplayedChild(0);

            app.logScreen("login_options", TAG);
            Utils.log(context, Log.DEBUG, TAG, "3048");

            return;
        }

        super.onBackPressed();
    }

    /**
     * Turns the status broadcast into slot 2 of the loading flags. A 200 marks status as received,
     * 401 marks the token expired, and any other code opens ErrorActivity with code 4. Broadcasts
     * without a response extra are ignored.
     */
    private class GotStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null && intent.hasExtra("response")) {
                int responseCode = intent.getIntExtra("response", -1);

                if (responseCode == 200) {
                    apiResponded[2] = true;
                    apiDataRetrieved[2] = true;
                } else if (responseCode == 401) {
                    Utils.markTokenAsExpired(context);
                } else {
                    startActivity(new Intent(context, ErrorActivity.class).putExtra("errorCode", "4"));
                    finishAffinity();
                }
            }
        }
    }

    /**
     * For a returning user who is not adding an account, each resume starts getData again when
     * online, and restarts polling if it had stopped while offline. Offline, the existing
     * comment's rule applies: polling is stopped and a service notice is shown until a later
     * resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        app.logScreen("login", TAG);
        Utils.log(context, Log.DEBUG, TAG, "3047");

        if (prefs.contains("com.lanvitro.remote.ACTIVE_USER_ID") && !intent.hasExtra("setupAnotherAccount")) {
            if (new NetworkConnectionInterceptor(this).isConnected()) {
                if (offlineWaiting) {
                    offlineWaiting = false;
                    // Reposted because the offline branch removed the runnable earlier; without
                    // this, loading would never end after the connection returns.
                    handler.post(checkLoading);
                }
                getData();
            } else {
                // Offline, the app goes on only when device info, schedule and status are all
                // cached. Otherwise it waits on this screen until a later resume is online.
                if (SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class) != null &&
                        SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.SCHEDULE", Schedule.class) != null &&
                        SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.STATUS", Status.class) != null) {
                    proceedToMainActivity();
                } else {
                    handler.removeCallbacks(checkLoading);
                    offlineWaiting = true;
                    ServiceUpdate.getServiceUpdate(context, null);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The field is nulled after unregistering, so onStop does not unregister the same receiver
        // again and the next getData registers a fresh one.
        if (gotStatusReceiver != null) {
            unregisterReceiver(gotStatusReceiver);
            gotStatusReceiver = null;
        }
        if (handler != null) {
            // Stops the pending loading-text fade; checkLoading itself keeps its own schedule.
            handler.removeCallbacks(toggleLoadingTextRunnable);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Same guard as onPause, for the case where the receiver was registered again between
        // pause and stop.
        if (gotStatusReceiver != null) {
            unregisterReceiver(gotStatusReceiver);
            gotStatusReceiver = null;
        }
    }

    /**
     * Native source of the Base64-encoded key that the apiKey field decodes.
     */
    public native String getApiKey();

    /**
     * Native source of the Base64-encoded key that loginHeating decodes for each heating login
     * request.
     */
    public native String getHeatingApiKey();

}
