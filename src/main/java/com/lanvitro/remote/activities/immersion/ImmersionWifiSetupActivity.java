/*
 * A multi-step Wi-Fi setup screen for an immersion device, built on a ViewFlipper: an intro child,
 * a progress child (index 1) and a network list child (index 2). getWifiList fetches the networks
 * the device can see over Retrofit, and showResults turns them into items. The user then picks a
 * network, uses Quick Connect with the phone's own network, or types an SSID, and updateWifi sends
 * it to the device. finishSetup records or displays the outcome. The flags isWifiListLoading,
 * isWifiUpdating and isSetupComplete, plus two Handler runnables, coordinate the asynchronous
 * callbacks, the progress bar, the slow-load warning and the toolbar menu.
 */
package com.lanvitro.remote.activities.immersion;

import android.Manifest.permission;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Animatable2;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.adapters.WifiItemAdapter;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.classes.ServiceError;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.immersion.ImmersionDeviceInfo;
import com.lanvitro.remote.classes.immersion.ImmersionWifiItem;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.MapCompat;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Immersion Wifi Connect Screen
 */
public class ImmersionWifiSetupActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Tag passed to both screen logging and Utils.log throughout the activity.
     */
    private static final String TAG = "ImmersionWifiSetupActivity";
    /**
     * Interval between progress ticks; each tick adds one percent, so going from 0 to the 96 cap
     * takes 96 ticks, about 192 seconds.
     */
    private static final int PROGRESS_BAR_TIMEOUT = 2000; // ms
    /**
     * If the list request has not answered after 60000 ms, runnableDelay changes the status text,
     * may offer Quick Connect and enables the setup-later menu item.
     */
    private static final int WIFI_LIST_LOADING_SLOWLY_TIMEOUT = 60000; // ms

    /**
     * Application object cast in onCreate and used for screen logging in onCreate,
     * setDisplayedChild and onResume.
     */
    private App app;

    private SharedPreferences prefs;
    private Toolbar toolbar;
    private Context context;
    private ViewFlipper viewFlipper;

    /**
     * Permission launcher registered in onCreate, since the activity result API requires
     * registration before the activity is started; its callback decides whether Quick Connect
     * proceeds.
     */
    private ActivityResultLauncher<String[]> locationPermissionRequest;

    private CardView quickConnectCardView;
    private Button btnQuickConnect;
    private ImageView checkMark;
    private ImageView infoMark;
    private ProgressBar progressBar;
    private TextView progressStatus;
    private Button btnFinish;

    /**
     * Self-reposting progress tick and the one-shot slow-load warning; both are created in
     * initLoadingWifiList and removed from the handler whenever loading stops or setup finishes.
     */
    private Runnable runnableProgressBar;
    private Runnable runnableDelay;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView wifiListView;

    private WifiItemAdapter wifiItemAdapter;
    /**
     * Final list shared by reference with WifiItemAdapter; showResults clears and refills this
     * same instance, then notifies the adapter.
     */
    private final ArrayList<ImmersionWifiItem> wifiList = new ArrayList<>();

    /**
     * True from initLoadingWifiList until a list response or failure arrives; getWifiList checks
     * it to avoid sending a second request while one is pending.
     */
    private boolean isWifiListLoading = false;
    /**
     * Set only by runnableDelay and cleared when the list request ends; the setup-later menu item
     * depends on it.
     */
    private boolean isWifiListLoadingSlowly = false;
    /**
     * True while an updateWifi call is in flight; list callbacks check it so they neither stop the
     * shared progress bar nor show list error alerts during an update.
     */
    private boolean isWifiUpdating = false;
    /**
     * Number of failed updateWifi attempts; finishSetup uses zero versus non-zero to choose
     * between the skipped and warning outcomes.
     */
    private int wifiUpdateFailCount;
    /**
     * Set only after a successful update and shown in the success message.
     */
    private String connectedSsid;
    /**
     * Once true, a late list response no longer switches to the list child, and the setup-later
     * item stays hidden.
     */
    private boolean isSetupComplete = false;

    /**
     * Created on the main thread, so both runnables run on the UI thread and may touch views
     * directly.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_immersion_wifi_setup);
        // Cast to the app's Application subclass so its screen-logging method can be called.
        app = (App) getApplication();
        app.logScreen("immersion_wifi_intro", TAG);
        Utils.log(this, Log.DEBUG, TAG, "3044");

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Toolbar navigation goes through onBackPressed, so the initial-setup and in-progress
        // confirmations also apply to the toolbar arrow; finishSetup later replaces this listener.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        // Activity kept as a Context for use inside the anonymous Retrofit callbacks and dialogs.
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        viewFlipper = findViewById(R.id.view_flipper);

        locationPermissionRequest =
            registerForActivityResult(new ActivityResultContracts
                    .RequestMultiplePermissions(), result -> {
                // Falls back to false when fine location is missing from the result map; the
                // Boolean is still null-checked before unboxing.
                Boolean fineLocationGranted = MapCompat.getOrDefault(result, permission.ACCESS_FINE_LOCATION, false);
                // Only fine location counts here; if the user grants only coarse location, the
                // denial alert is shown.
                if(fineLocationGranted != null && fineLocationGranted) {
                    // Location permission granted, start Quick Connect feature
                    startQuickConnect();
                } else {
                    // Precise location access denied, show error
                    Utils.showAlert(this, "Error", getString(R.string.wifi_quick_connect_permissions_denied), getString(R.string.btn_ok), null, null, null, false);
                }
            }
        );

        // Order matters: setupViewWifiList creates the swipe layout and adapter that list
        // callbacks use, and setupViewLoading looks up the progress views before it may call
        // getWifiList.
        setupViewIntro();
        setupViewWifiList();
        setupViewLoading();
    }

    private void setupViewIntro() {
        Button btnProceed = findViewById(R.id.btn_proceed);
        btnProceed.setOnClickListener(view -> {
            // The switch to child 1 must come first, because initLoadingWifiList starts the
            // progress bar and sets isWifiListLoading only while child 1 is displayed.
            setDisplayedChild(1, true);
            getWifiList();
        });
    }

    private void setupViewLoading() {
        checkMark = findViewById(R.id.check_mark);
        infoMark = findViewById(R.id.info_mark);
        progressBar = findViewById(R.id.progress_bar);
        progressStatus = findViewById(R.id.progress_status);
        btnFinish = findViewById(R.id.btn_finish);
        // Finish button is shown only by finishSetup when the activity was not opened for initial
        // setup.
        btnFinish.setOnClickListener(view -> finish());

        // Device is reachable when a status is stored and it does not report the unit offline
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        // A stored status with no errors, or with errors none of which has id unitOffline, counts
        // as connected; a missing status or one containing unitOffline does not. Example: errors
        // [powerLow] gives connected, while [powerLow, unitOffline] gives not connected.
        boolean connected = status != null
                && (status.getServiceErrors().size() == 0
                || !isError("unitOffline", status.getServiceErrors()));

        // A reachable device skips the intro and goes straight to loading the network list.
        if (connected) {
            // Device connected
            setDisplayedChild(1, true);
            getWifiList();
        } else {
            // Device not connected
            Utils.log(context, Log.DEBUG, TAG, "1601");
        }
    }

    /**
     * Linear scan for an exact id match; entries with a null id are skipped, and an empty list
     * returns false.
     */
    private boolean isError(String errorId, ArrayList<ServiceError> serviceErrors) {
        for (ServiceError serviceError : serviceErrors) {
            if (serviceError.getErrorId() != null && serviceError.getErrorId().equals(errorId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets and starts the progress display for a list load; it is called from getWifiList only
     * when no update is running.
     */
    private void initLoadingWifiList() {
        // When another child is displayed, nothing happens here, so isWifiListLoading stays false
        // and the timers are not started.
        if (viewFlipper.getDisplayedChild() == 1) {
            isWifiListLoading = true;
            // The bar is made determinate so the tick runnable can step it from 0.
            progressBar.setIndeterminate(false);
            progressBar.setProgress(0);
            progressStatus.setText(getString(R.string.wifi_list_loading));
            // Card and button references are first assigned here; setupQuickConnect and the
            // dialogs rely on this lookup having run.
            quickConnectCardView = findViewById(R.id.quick_connect_card_view);
            quickConnectCardView.setVisibility(View.GONE);
            btnQuickConnect = findViewById(R.id.btn_quick_connect);

            // Advance the progress bar while the wifi list is loading or wifi is updating
            runnableProgressBar = () -> {
                // The chain stops rescheduling itself once neither a list load nor an update is
                // running, so clearing both flags ends it at the next tick.
                if (isWifiListLoading || isWifiUpdating) {
                    int progress = progressBar.getProgress();
                    // Steps by one and holds at the cap: 95 becomes 96, and 96 stays 96, so the
                    // bar never reaches 100 on its own.
                    int newProgress = (progress < 96) ? progress + 1 : progress;
                    progressBar.setProgress(newProgress, true);
                    // Reposts the same runnable field, which updateWifi also posts after resetting
                    // the progress to 0.
                    handler.postDelayed(runnableProgressBar, PROGRESS_BAR_TIMEOUT);
                }
            };
            // First tick runs immediately instead of after the two-second delay.
            handler.post(runnableProgressBar);

            // Delay show warning that loading is taking longer than usual
            runnableDelay = () -> {
                // Runs once, 60 seconds after loading starts, unless a list response, failure,
                // finishSetup or onStop removes it first.
                isWifiListLoadingSlowly = true;
                progressStatus.setText(getString(R.string.wifi_list_loading_slowly));
                setupQuickConnect();
                // Menu rebuilt so onCreateOptionsMenu can show the setup-later item now that the
                // slow flag is set.
                invalidateOptionsMenu();
            };
            // Scheduled with the 60000 ms slow-load timeout.
            handler.postDelayed(runnableDelay, WIFI_LIST_LOADING_SLOWLY_TIMEOUT);
        }
    }

    /**
     * Shows the Quick Connect card only while the phone's active network is Wi-Fi; with mobile
     * data or no network the card stays hidden.
     */
    private void setupQuickConnect() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            // Connected to wifi -> Setup Quick Connect feature

            // Show the Quick Connect card view
            quickConnectCardView.setVisibility(View.VISIBLE);

            // Tapping the button checks the fine location permission at that moment and, if it is
            // missing, shows an explanation dialog before the system prompt.
            btnQuickConnect.setOnClickListener(view -> {
                // Check if app has location access permission
                if (ContextCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // App has location access permission
                    startQuickConnect();
                } else {
                    // App does not have location access permission
                    OnClickListener proceedButton = (dialog, which) -> locationPermissionRequest.launch(new String[] { permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION });
                    // Proceed launches the system request for both fine and coarse location; the
                    // outcome returns to the launcher callback registered in onCreate.
                    Utils.showAlert(this, null, getString(R.string.wifi_quick_connect_intro), getString(R.string.btn_proceed), proceedButton, getString(R.string.btn_cancel), null, false);
                }
            });
        }
    }

    /**
     * Reads the phone's current Wi-Fi connection so that its SSID can be sent to the device with a
     * password the user types.
     */
    private void startQuickConnect() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Android returns a decodable SSID wrapped in double quotes, so each use below strips the
        // quotes; for example, a quoted Home becomes Home.
        String ssid = wifiInfo.getSSID(); // Get network name
        // Frequency is reported in MHz.
        int frequency = wifiInfo.getFrequency(); // Get network frequency

        // 2400 to 2500 MHz inclusive is treated as 2.4 GHz. Example: 2437 opens the password
        // dialog directly, while 5180 shows the unsupported-frequency warning first.
        if(frequency >= 2400 && frequency <= 2500) {
            // Frequency is in the 2.4Ghz band -> Do not show alert

            // Show password dialog
            showWifiPasswordDialog(ssid.replace("\"", ""), true);
        } else {
            // Frequency is out of the 2.4Ghz band -> Alert the user

            OnClickListener proceedButton = (dialog, which) -> {
                // Show password dialog
                showWifiPasswordDialog(ssid.replace("\"", ""), true);
            };

            // Display warning message before continuing
            Utils.showAlert(this, getString(R.string.alert_title), getString(R.string.wifi_quick_connect_frequency_unsupported), getString(R.string.btn_proceed), proceedButton, getString(R.string.btn_cancel), null, false);
        }

        // Logged right after the dialog is requested; the dialogs are non-blocking, so this runs
        // before the user answers.
        Utils.log(context, Log.DEBUG, TAG, "1605/" + ssid.replace("\"", ""));
    }

    private void setupViewWifiList() {
        // Set up swipe refresh layout and recycler view
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh calls onRefresh, which calls getWifiList.
        swipeRefreshLayout.setOnRefreshListener(this);
        // Disabled until the first list result or error; showResults and the error paths enable
        // it.
        swipeRefreshLayout.setEnabled(false);
        setupRecyclerView();

        // Button: Manually add wifi
        Button manuallyAdd = findViewById(R.id.btn_manually_add);
        manuallyAdd.setOnClickListener(view -> showManuallyAddDialog());
    }

    private void setupRecyclerView() {
        // If the size of view will not change as the data changes.
        wifiListView = findViewById(R.id.recycler_view);
        // Fixed size lets the RecyclerView skip relayout when only its item contents change.
        wifiListView.setHasFixedSize(true);

        // Begin with a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Adapter wraps the shared wifiList, so refills in showResults appear after
        // notifyDataSetChanged.
        wifiItemAdapter = new WifiItemAdapter(wifiList);

        wifiListView.setLayoutManager(layoutManager);
        wifiListView.setAdapter(wifiItemAdapter);

        // Resolves to the int overload, which receives the clicked position.
        wifiItemAdapter.setOnItemClickListener(this::showWifiPasswordDialog);
    }

    private void getWifiList() {
        // Drops the call while a list request is pending; pull-to-refresh during a load therefore
        // does nothing.
        if(!isWifiListLoading) {
            // During an update the bar already belongs to updateWifi, so it is not reset here.
            if (!isWifiUpdating) {
                initLoadingWifiList();
            }

            // Make RESTful webservice call
            Utils.log(context, Log.DEBUG, TAG, "2012/c");
            RetrofitService service = RetrofitInstance.getRetrofitInstance(this, 300).create(RetrofitService.class);
            // Request carries the stored token; a 401 answer marks it expired.
            Call<JsonArray> call = service.getWifiList(Utils.getToken(context));
            // Retrofit on Android delivers these callbacks on the main thread, so they update
            // views directly.
            call.enqueue(new Callback<JsonArray>() {
                @SuppressLint("NotifyDataSetChanged")
                @Override
                public void onResponse(@NonNull Call<JsonArray> call, @NonNull Response<JsonArray> response) {
                    Utils.log(context, Log.DEBUG, TAG, "2012/r/" + response.code());

                    // Clearing the loading flags lets the progress tick stop at its next run
                    // unless an update is active.
                    isWifiListLoading = false;
                    isWifiListLoadingSlowly = false;

                    // Any answer from the device hides the Quick Connect card that the slow-load
                    // path may have shown.
                    quickConnectCardView.setVisibility(View.GONE);

                    // Timers are left running if an update shares the progress bar; updateWifi's
                    // callbacks remove the tick.
                    if (!isWifiUpdating) {
                        handler.removeCallbacks(runnableProgressBar);
                        handler.removeCallbacks(runnableDelay);
                    }

                    if (response.isSuccessful()) {
                        // Retrofit: Response successful
                        if(response.body() != null) {
                            showResults(response.body());

                            // Moves to the list only if it is not already shown, setup has not
                            // finished and no update is using the loading screen.
                            if (viewFlipper.getDisplayedChild() != 2 && !isSetupComplete && !isWifiUpdating) {
                                setDisplayedChild(2, true);
                            }
                        } else {
                            // A successful answer with no body re-enables refresh and offers retry
                            // or skipping setup.
                            swipeRefreshLayout.setRefreshing(false);
                            swipeRefreshLayout.setEnabled(true);

                            Utils.showAlert(context, getString(R.string.alert_title), getString(R.string.wifi_list_none),
                                    context.getString(R.string.btn_try_again), (dialog, which) -> getWifiList(),
                                    getString(R.string.btn_setup_later), (dialog, which) -> skipSetup(false), false);
                        }
                    } else if (response.code() == 401) {
                        // Expired token: the token is marked and no alert is shown.
                        Utils.markTokenAsExpired(context);
                    } else {
                        // Failed with errors
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.setEnabled(true);

                        // List errors are reported only when no update is running, so an update's
                        // own result is not covered by a list alert.
                        if (!isWifiUpdating) {
                            // On a 504, OK leads to skipSetup without confirmation.
                            if (response.code() == 504) {
                                Utils.showAlert(context, "Error", context.getString(R.string.alert_api_failed),
                                        context.getString(R.string.btn_ok), (dialog, which) -> skipSetup(false), null, null, false);
                            } else if (response.code() == 500) {
                                // A 500 body is parsed as JSON; only a status_text field produces
                                // an alert, so a body without it or unreadable JSON only logs.
                                if (response.errorBody() != null) {
                                    try {
                                        String strResponse = response.errorBody().string();
                                        JSONObject jsonObject = new JSONObject(strResponse.trim());
                                        if (jsonObject.has("status_text")) {
                                            // Display "status_text" error response as alert with retry option
                                            Utils.showAlert(context, "Error", jsonObject.getString("status_text"), context.getString(R.string.btn_try_again),
                                                    (dialog, which) -> getWifiList(), getString(R.string.btn_setup_later), (dialog, which) -> skipSetup(false), false);
                                        }
                                    } catch (JSONException | IOException e) {
                                        // Print log
                                        Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                                    }
                                }
                            } else {
                                // Any other failure code triggers a device service-update check.
                                ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<JsonArray> call, @NonNull Throwable t) {
                    // Reached on network errors or an unparsable response; the loading flags are
                    // cleared just as in onResponse.
                    isWifiListLoading = false;
                    isWifiListLoadingSlowly = false;

                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.setEnabled(true);

                    if (!isWifiUpdating) {
                        handler.removeCallbacks(runnableProgressBar);
                        handler.removeCallbacks(runnableDelay);
                        Utils.showAlert(context, "Error", context.getString(R.string.alert_api_failed),
                                context.getString(R.string.btn_ok), (dialog, which) -> skipSetup(false), null, null, false);
                    }

                    // Print log
                    Utils.log(context, Log.ERROR, TAG, "2012/e/" + t.getMessage());
                    // Unlike onResponse, the service-update check runs on every failure, even
                    // during an update.
                    ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
                }
            });
        }
    }

    /**
     * Rebuilds wifiList from the device's JSON array and marks the entry matching the device's
     * stored network.
     */
    private void showResults(JsonArray jsonArray) {
        wifiList.clear();

        // Get device information
        DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
        // Stays null when no device info is stored, and then no item gets a status.
        ImmersionDeviceInfo immersionDeviceInfo = null;
        if(deviceInfo != null) {
            immersionDeviceInfo = deviceInfo.getImmersionDeviceInfo();
        }

        // Each element is read for ssid, signalStrength and security.
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject object = jsonArray.get(i).getAsJsonObject();
            ImmersionWifiItem item = new ImmersionWifiItem();
            item.setSsid(object.get("ssid").getAsString());
            item.setSignalLevel(object.get("signalStrength").getAsInt());
            // Only the exact value open counts as unsecured; any other security string, including
            // another letter case, marks the network secure.
            item.setSecure(!"open".equals(object.get("security").getAsString()));

            // Display connection status
            if (immersionDeviceInfo != null
                    && immersionDeviceInfo.getWifiSsid() != null
                    && immersionDeviceInfo.getWifiSsid().equals(object.get("ssid").getAsString())
            ) {
                // The stored network gets Connected or Saved, not connected depending on the
                // device's connection flag; other items keep their default status.
                if(immersionDeviceInfo.isWifiConnected()) {
                    item.setStatus("Connected");
                } else {
                    item.setStatus("Saved, not connected");
                }
            }

            wifiList.add(item);
        }

        wifiListView.setVisibility(View.VISIBLE);
        // Flags are cleared again here as well as in the callback, because the list is now usable.
        isWifiListLoading = false;
        isWifiListLoadingSlowly = false;
        wifiItemAdapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(true);
    }

    /**
     * Adapter click handler: secured networks ask for a password, and open ones ask for
     * confirmation only.
     */
    private void showWifiPasswordDialog(int position) {
        ImmersionWifiItem item = wifiList.get(position); // Get the clicked wifi item

        // Check if network is secure or unsecure network
        if (item.isSecure()) {
            // Secure network -> Show password dialog
            Utils.log(context, Log.DEBUG, TAG, "1603/" + item.getSsid());
            showWifiPasswordDialog(item.getSsid(), false);
        } else {
            // Open network -> Ask for confirmation to join
            Utils.log(context, Log.DEBUG, TAG, "1603/manual");
            // Open networks are sent with an empty password.
            OnClickListener proceedButton = (dialog, which) -> updateWifi(item.getSsid(), "");
            Utils.showAlert(this, getString(R.string.wifi_confirm_open_network_title), getString(R.string.wifi_confirm_open_network_desc, item.getSsid()), getString(R.string.btn_join), proceedButton, getString(R.string.btn_cancel), null, true);
        }
    }

    /**
     * Shared by list clicks and Quick Connect; closeIfError only decides whether the positive
     * button reads Try or Join.
     */
    private void showWifiPasswordDialog(String ssid, boolean closeIfError) {
        // Display password dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Custom_AlertDialog);
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.dialog_wifi_password, null);
        builder.setView(view);

        // Output Title
        TextView title = view.findViewById(R.id.title);
        title.setText(ssid);

        // Output Password
        final EditText inputPassword = view.findViewById(R.id.input_password);
        // Focus is placed on the password field so typing can start at once.
        inputPassword.requestFocus();

        OnClickListener proceedButton = (dialog, which) -> {
            // The card is hidden before the request, whichever path opened this dialog.
            quickConnectCardView.setVisibility(View.GONE);
            updateWifi(ssid, inputPassword.getText().toString());
        };

        String positiveLabel = (closeIfError) ? getString(R.string.btn_try) : getString(R.string.btn_join);
        builder.setPositiveButton(positiveLabel, proceedButton); // Button: Join/Try
        builder.setNegativeButton(getString(R.string.btn_cancel), (dialog, which) -> Utils.log(context, Log.DEBUG, TAG, "1607")); // Button: Cancel
        // Built and shown before getButton is called, because AlertDialog buttons exist only after
        // show.
        AlertDialog passwordDialog = builder.create();
        if (passwordDialog.getWindow() != null) {
            // Resize mode keeps the dialog's buttons above the soft keyboard.
            passwordDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        passwordDialog.show();

        Button positiveButton = passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE); // Get positive button reference
        // Join starts disabled because the password field is empty.
        positiveButton.setEnabled(false); // Disable the Join button

        // Detect whenever the text changes
        inputPassword.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rechecked on every edit: 7 characters keeps the button disabled, and 8 or more
                // enables it.
                positiveButton.setEnabled(inputPassword.getText().length() >= 8); // Enable join button when password has at least 8 characters
            }
        });
        Utils.log(context, Log.DEBUG, TAG, "1606");
    }

    /**
     * Dialog for a network that is not in the list; the SSID is required and the password may stay
     * empty.
     */
    private void showManuallyAddDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Custom_AlertDialog);
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.dialog_wifi_add, null);
        builder.setView(view);

        // Output SSID
        final EditText inputSsid = view.findViewById(R.id.input_ssid);
        inputSsid.requestFocus();

        // Output Password
        final EditText inputPassword = view.findViewById(R.id.input_password);

        // Field values are read when the button is pressed, so an empty password is sent as an
        // empty string.
        builder.setPositiveButton(getString(R.string.btn_join), (dialog, which) -> updateWifi(inputSsid.getText().toString(), inputPassword.getText().toString())); // Button: Join
        builder.setNegativeButton(getString(R.string.btn_cancel), null); // Button: Cancel
        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.show();

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Disabled until the SSID has at least one character.
        positiveButton.setEnabled(false);

        // Enable join button when ssid is entered
        inputSsid.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                positiveButton.setEnabled(inputSsid.getText().length() != 0);
            }
        });

        // Enable join button when ssid is entered
        inputPassword.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Edits in the password field recheck the SSID length only, so the password never
                // affects the button.
                positiveButton.setEnabled(inputSsid.getText().length() != 0);
            }
        });
    }

    /**
     * Sends the chosen SSID and password to the device and reuses the loading child as the
     * progress screen.
     */
    public void updateWifi(String ssid, String password) {
        // Set before anything else so a list callback arriving meanwhile leaves the progress bar
        // and alerts alone.
        isWifiUpdating = true;

        // Initialize loading
        progressBar.setProgress(0);
        // Status text switches from list loading to connecting.
        progressStatus.setText(getString(R.string.wifi_connect_loading));
        // Removing before posting keeps only one tick chain running; two chains would advance the
        // bar twice as fast.
        handler.removeCallbacks(runnableProgressBar);
        handler.post(runnableProgressBar);
        // Returns to the loading child from the list, or stays there if the call came from it.
        setDisplayedChild(1, true);

        Utils.log(context, Log.DEBUG, TAG, "2013/c");
        RetrofitService service = RetrofitInstance.getRetrofitInstance(this, 300).create(RetrofitService.class);
        Call<JsonObject> call = service.updateWifi(Utils.getToken(context), ssid, password);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2013/r/" + response.code());

                // Cleared first so the progress tick stops rescheduling and list callbacks behave
                // normally again.
                isWifiUpdating = false;

                handler.removeCallbacks(runnableProgressBar);

                if (response.isSuccessful()) {
                    // Retrofit: Response successful
                    connectedSsid = ssid;
                    // Success ends setup; the outcome is success whether or not earlier attempts
                    // failed.
                    finishSetup(true);
                } else if (response.code() == 401) {
                    // Expired token: the flow stays on the loading child with no further action.
                    Utils.markTokenAsExpired(context);
                } else {
                    // Retrofit: Response not successful
                    wifiUpdateFailCount++;

                    // A 500 is shown through Utils.showError, a 504 gets no extra action, and
                    // other codes trigger a service-update check.
                    if (response.code() == 500) {
                        Utils.showError(context, response);
                    } else if (response.code() != 504) {
                        ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
                    }

                    // Without a list to return to, setup ends as failed; since the fail count is
                    // now at least 1, the recorded outcome is warning. Example: initial setup,
                    // empty list, 500 answer gives count 1, then skipSetup(false),
                    // finishSetup(false) and the warning preference.
                    if (isWifiListLoading || wifiList.isEmpty()) {
                        skipSetup(false);
                    } else {
                        // Return to wifi list
                        setDisplayedChild(2, false);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                isWifiUpdating = false;
                // Network failures also count toward the warning outcome.
                wifiUpdateFailCount++;

                handler.removeCallbacks(runnableProgressBar);

                // Print log
                Utils.log(context, Log.ERROR, TAG, "2013/e/" + t.getMessage());
                ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);

                // Same fallback as the unsuccessful-response branch.
                if (isWifiListLoading || wifiList.isEmpty()) {
                    skipSetup(false);
                } else {
                    // Return to wifi list
                    setDisplayedChild(2, false);
                }
            }
        });
    }

    /**
     * Switches the flipper child with slide animations, logs the screen for children 1 and 2, and
     * refreshes the menu.
     */
    private void setDisplayedChild(int whichChild, boolean translateLeft) {
        // true slides the new child in from the right; false reverses the direction for going
        // back.
        if(translateLeft) {
            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left);
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_right);
        } else {
            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_right);
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_left);
        }

        viewFlipper.setDisplayedChild(whichChild);

        if (whichChild == 1) {
            app.logScreen("immersion_wifi_loading", TAG);
            Utils.log(this, Log.DEBUG, TAG, "3045");
        } else if (whichChild == 2) {
            app.logScreen("immersion_wifi_list", TAG);
            Utils.log(this, Log.DEBUG, TAG, "3046");
        }

        // Menu item visibility depends on the displayed child, so the menu is rebuilt on each
        // switch.
        invalidateOptionsMenu();
    }

    /**
     * Ends setup without a successful update, optionally after a confirmation dialog.
     */
    private void skipSetup(boolean showConfirmAlert) {
        if(showConfirmAlert) {
            OnClickListener skipButton = (dialog, which) -> {
                Utils.log(context, Log.DEBUG, TAG, "1610");
                // The loading child is where finishSetup shows its result when not in initial
                // setup.
                setDisplayedChild(1, true);
                finishSetup(false);
            };
            Utils.showAlert(context, getString(R.string.wifi_connect_setup_later_title), getString(R.string.wifi_connect_setup_later_desc),
                    getString(R.string.btn_setup_later), skipButton, getString(R.string.btn_cancel), null, false);
        } else {
            Utils.log(context, Log.DEBUG, TAG, "1610");
            setDisplayedChild(1, true);
            finishSetup(false);
        }
    }

    /**
     * Stops all loading state and timers, then either stores the result and closes (initial setup)
     * or shows it on screen.
     */
    private void finishSetup(boolean success) {
        isWifiListLoading = false;
        isWifiUpdating = false;
        // Prevents a later list response from switching away from the result screen.
        isSetupComplete = true;
        handler.removeCallbacks(runnableProgressBar);
        handler.removeCallbacks(runnableDelay);

        Utils.log(context, Log.DEBUG, TAG, "1609/" + (success ? "success" : "failed"));

        // Opened with the initialSetup extra: the outcome is saved as success, warning or skipped,
        // and the activity closes.
        if (getIntent().hasExtra("initialSetup")) {
            // Initial setup
            if (success) {
                // Connection succeeded
                prefs.edit().putString("com.lanvitro.remote.DEVICE_SETUP_COMPLETE", "success").apply();
            } else {
                // Connection failed
                if (wifiUpdateFailCount > 0) {
                    // At least one failed update: warning. With none, the user skipped: skipped.
                    prefs.edit().putString("com.lanvitro.remote.DEVICE_SETUP_COMPLETE", "warning").apply();
                } else {
                    prefs.edit().putString("com.lanvitro.remote.DEVICE_SETUP_COMPLETE", "skipped").apply();
                }
            }

            finish();
        } else {
            // Not initial setup
            progressBar.setVisibility(View.GONE);
            btnFinish.setVisibility(View.VISIBLE);
            quickConnectCardView.setVisibility(View.GONE);

            if (success) {
                // Loading complete
                // Update progress status message
                progressStatus.setText(getString(R.string.wifi_connect_success, connectedSsid));

                // Show success animation
                ObjectAnimator checkMarkAnimator = ObjectAnimator.ofFloat(checkMark, "alpha", 0.0f, 1.0f);
                // Zero duration makes the check mark fully opaque at once before its drawable
                // animation starts.
                checkMarkAnimator.setDuration(0);
                checkMarkAnimator.start();

                ((Animatable2) checkMark.getDrawable()).start();
            } else {
                // Loading failed
                // Update progress status message
                if (wifiUpdateFailCount == 0) {
                    // No failed attempt means the user skipped; otherwise a warning text is shown.
                    progressStatus.setText(getString(R.string.wifi_connect_skipped));
                } else {
                    progressStatus.setText(getString(R.string.wifi_connect_warning));
                }

                // Show warning icon instead
                infoMark.setVisibility(View.VISIBLE);
            }

            // The result is on child 1 with isSetupComplete set, so neither menu item is visible
            // after the rebuild.
            invalidateOptionsMenu(); // Remove options menu
            // Replaces the onBackPressed routing so the arrow closes without confirmation dialogs.
            toolbar.setNavigationOnClickListener(view -> finish()); // Change navigation click to finish when done
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_immersion_wifi_setup, menu);
        // Both items come from the inflated menu; only the refresh item is null-checked.
        MenuItem refreshMenuItem = menu.findItem(R.id.action_refresh);
        MenuItem setupLaterMenuItem = menu.findItem(R.id.action_setup_later);

        // Set visibility of the menu
        if(refreshMenuItem != null) {
            // Refresh is shown only on the list. Setup later is shown only on the loading child
            // after the slow-load timeout, with no update running and setup not finished.
            refreshMenuItem.setVisible(viewFlipper.getDisplayedChild() == 2);

            // Show setup later menu
            setupLaterMenuItem.setVisible(viewFlipper.getDisplayedChild() == 1 && isWifiListLoadingSlowly && !isWifiUpdating && !isSetupComplete);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            // Shows the refresh spinner before the request; the list callbacks clear it.
            swipeRefreshLayout.setRefreshing(true);
            getWifiList();
        } else if(item.getItemId() == R.id.action_setup_later) {
            // The menu route always asks for confirmation first.
            skipSetup(true);
        }

        return true;
    }

    @Override
    public void onRefresh() {
        // Goes through the same duplicate-request guard as every other caller.
        getWifiList();
        Utils.log(context, Log.DEBUG, TAG, "1604");
    }

    @Override
    public void onBackPressed() {
        // During initial setup back never closes directly; it offers to set up later, which
        // records the outcome.
        if (getIntent().hasExtra("initialSetup")) {
            skipSetup(true);
        } else if (isWifiListLoading || isWifiUpdating) {
            // A pending list load or update asks before discarding; confirming performs the
            // default back action.
            OnClickListener proceedButton = (dialog, which) -> super.onBackPressed();
            Utils.showAlert(this, getString(R.string.wifi_discard_title), getString(R.string.wifi_discard_desc), getString(R.string.btn_quit), proceedButton, getString(R.string.btn_cancel), null, false);

        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, in addition to the per-child screen logging.
        app.logScreen("immersion_wifi", TAG);
        Utils.log(this, Log.DEBUG, TAG, "3043");

        // Update any changes in activity
        invalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Timers stop when the screen is hidden; the flags are left unchanged, and the tick only
        // restarts when initLoadingWifiList or updateWifi posts it again.
        handler.removeCallbacks(runnableProgressBar);
        handler.removeCallbacks(runnableDelay);
    }
}
