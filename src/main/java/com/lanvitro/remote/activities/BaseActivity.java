/*
 * Base activity for screens such as the settings screen, handling session, network and
 * status-service work for them. On create it seeds onboarding flags and, when device, app or
 * account details differ from the last reported set, posts them to the server. On start, for a
 * logged-in user, it stamps the last active time, may restart from the main screen after two
 * minutes away, and binds the status service, which onStop unbinds. On resume it asks for a
 * status, registers a process-wide status receiver once and a network callback, which onPause
 * removes. Status broadcasts and network changes go to the static listener.
 */
package com.lanvitro.remote.activities;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lanvitro.remote.BuildConfig;
import com.lanvitro.remote.R;
import com.lanvitro.remote.classes.AppInfo;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.heating.HeatingStatus;
import com.lanvitro.remote.classes.immersion.ImmersionStatus;
import com.lanvitro.remote.classes.users.User;
import com.lanvitro.remote.classes.users.Users;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.services.GetStatusService;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.lanvitro.remote.workers.GetAppFeaturesWorker;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    /**
     * Milliseconds, so two minutes, measured from the time stored at pause to the next onStart;
     * reaching it makes onStart flag cached statuses as awaiting and restart from the main screen.
     */
    public static final int RESET_ACTIVITY_TIMEOUT = 120000;

    private Context context;
    /**
     * Static, so it is shared by every instance and reassigned by each onCreate; onStart relies on
     * it having been set there.
     */
    private static SharedPreferences prefs;
    private static GotStatusReceiver gotStatusReceiver;
    private AlertDialog dialog;
    /**
     * Per-process flags: the first updateAppInfo call with no saved accounts always reports, and a
     * successful response clears infoNeedsUpdate.
     */
    private static boolean infoFirstUpdate = true;
    private static boolean infoNeedsUpdate = true;
    private ConnectivityManager connectivityManager;
    /**
     * Holds the networks currently reported available; synchronized because the network callbacks
     * arrive off the UI thread.
     */
    private final Set<Network> availableNetworks = Collections.synchronizedSet(new HashSet<>());
    /**
     * Both are set by serviceConnection when the bind completes; getStatusService is only meant
     * for use while bound is true.
     */
    public boolean bound = false;
    public GetStatusService getStatusService;

    /**
     * Static listener that receives status broadcasts and network changes; onPause clears it, so a
     * screen that wants callbacks has to set it again on each resume.
     */
    public static OnNetworkUpdateReceiver onNetworkUpdateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Assigned before initOnboarding and updateAppInfo run, since initOnboarding reads it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        initOnboarding();
        updateAppInfo();
    }

    /**
     * Only the app-intro key serves as the marker; once it exists, none of the four flags are
     * reset, so flags turned off later stay off.
     */
    private void initOnboarding() {
        if (!prefs.contains("com.lanvitro.remote.SHOW_ONBOARDING_APP_INTRO")) {
            prefs.edit()
                    .putBoolean("com.lanvitro.remote.SHOW_ONBOARDING_APP_INTRO", true)
                    .putBoolean("com.lanvitro.remote.SHOW_ONBOARDING_DEVICE_HEATING", true)
                    .putBoolean("com.lanvitro.remote.SHOW_ONBOARDING_DEVICE_IMMERSION", true)
                    .putBoolean("com.lanvitro.remote.SHOW_ONBOARDING_APP_TIP", true)
                    .apply();
        }
    }

    /**
     * Builds a snapshot of device, screen and account details, compares it with the last
     * successfully reported AppInfo, and posts it only when something differs, so a failed post is
     * retried on the next onCreate.
     */
    private void updateAppInfo() {
        Users users = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.USERS", Users.class);
        // A missing users record counts as zero accounts.
        int numOfAccounts = users != null ? users.size() : 0;
        Configuration config = getResources().getConfiguration();
        float fontScale = config.fontScale;
        int screenWidth = config.screenWidthDp;
        int screenHeight = config.screenHeightDp;
        String phoneId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        JSONArray userList = null;
        int numOfTitaniumAccounts = 0;

        // Accounts kept in the separate "titanium" preferences file are counted from its
        // "userList" JSON array; malformed JSON is logged and leaves the count at 0 and the list
        // null.
        SharedPreferences preferences = getSharedPreferences("titanium", MODE_PRIVATE);
        Map<String, ?> all = preferences.getAll();

        if (all.containsKey("userList")) {
            String userListJson = preferences.getString("userList", "");
            try {
                userList = new JSONArray(userListJson);
                numOfTitaniumAccounts = userList.length();
            } catch (JSONException e) {
                Utils.log(null, Log.ERROR, TAG, e.getMessage());
            }
        }

        AppInfo appInfo = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.APP_INFO", AppInfo.class);

        // For example, the first call in a process with zero accounts reports even if the saved
        // info matches; after that, and whenever accounts exist, the saved fields are compared.
        if (infoFirstUpdate && numOfAccounts == 0) {
            infoNeedsUpdate = true;
            infoFirstUpdate = false;
        } else {
            // Any single difference triggers a report, including an exact float mismatch in font
            // scale or a changed account count.
            infoNeedsUpdate = appInfo == null
                    || !appInfo.getPhoneId().equals(phoneId)
                    || !appInfo.getManufacturer().equals(Build.MANUFACTURER)
                    || !appInfo.getModel().equals(Build.MODEL)
                    || !appInfo.getOsVersion().equals(Build.VERSION.RELEASE)
                    || !appInfo.getAppVersion().equals(BuildConfig.VERSION_NAME)
                    || appInfo.getFontScale() != fontScale
                    || appInfo.getScreenWidth() != screenWidth
                    || appInfo.getScreenHeight() != screenHeight
                    || appInfo.getNumOfAccounts() != numOfAccounts
                    || appInfo.getNumOfTitaniumAccounts() != numOfTitaniumAccounts;
        }

        if (infoNeedsUpdate) {
            String[] tokens = null;
            String[] titaniumTokens = null;

            if (users != null && numOfAccounts > 0) {
                // One token per user, filled in the map's iteration order.
                tokens = new String[numOfAccounts];
                Iterator<Map.Entry<Integer, User>> iterator = users.getUsers().entrySet().iterator();
                int i = 0;
                while (iterator.hasNext()) {
                    Map.Entry<Integer, User> entry = iterator.next();
                    tokens[i] = entry.getValue().getToken();
                    i++;
                }
            }

            if (userList != null && userList.length() > 0) {
                titaniumTokens = new String[userList.length()];
                for (int j = 0; j < userList.length(); j++) {
                    try {
                        // A malformed entry leaves only its own slot null; the remaining entries
                        // are still read.
                        titaniumTokens[j] = userList.getJSONObject(j).getString("token");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            AppInfo newAppInfo = new AppInfo(phoneId, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, BuildConfig.VERSION_NAME, fontScale, screenWidth, screenHeight, numOfAccounts, numOfTitaniumAccounts);
            Utils.log(context, Log.DEBUG, TAG, "2030/c");
            try {
                RetrofitService service = RetrofitInstance.getRetrofitInstance(this).create(RetrofitService.class);
                // Both token arrays are sent as JSON array strings, or null when there are none.
                Call<JsonObject> call = service.updateAppInfo(
                        newAppInfo.getPhoneId(),
                        newAppInfo.getManufacturer(),
                        newAppInfo.getModel(),
                        newAppInfo.getOs(),
                        newAppInfo.getOsVersion(),
                        newAppInfo.getAppVersion(),
                        newAppInfo.getFontScale(),
                        newAppInfo.getScreenWidth(),
                        newAppInfo.getScreenHeight(),
                        newAppInfo.getNumOfTitaniumAccounts(),
                        (tokens != null ? new JSONArray(tokens).toString() : null),
                        (titaniumTokens != null ? new JSONArray(titaniumTokens).toString() : null));

                // The call runs asynchronously; the snapshot is saved only on a successful
                // response, so a failure or non-2xx code leaves the old saved info and the next
                // comparison reports again.
                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                        Utils.log(context, Log.DEBUG, TAG, "2030/r/" + response.code());
                        if (response.isSuccessful()) {
                            SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.APP_INFO", newAppInfo);
                            infoNeedsUpdate = false;
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                        Utils.log(context, Log.ERROR, TAG, "2030/e/" + t.getMessage());
                    }
                });
            } catch (JSONException e) {
                Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
            }
        }
    }

    /**
     * When bound, asks the running service to restart polling after the given delay in
     * milliseconds; otherwise it starts the service, and the delay is not used.
     */
    public void runGetStatusService(long delay) {
        if (bound) {
            getStatusService.restartGetStatus(delay);
        } else {
            startService(new Intent(getApplicationContext(), GetStatusService.class));
        }
    }

    /**
     * onAvailable adds the network, tells the listener a network exists and dismisses any open
     * no-network dialog.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            availableNetworks.add(network);
            if (onNetworkUpdateReceiver != null) {
                onNetworkUpdateReceiver.onReceiveNetworkCallback(true);
            }
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }

        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);
            availableNetworks.remove(network);
            // For example, with Wi-Fi and mobile both up, losing Wi-Fi leaves mobile in the set
            // and returns without an alert; only loss of the last one alerts and notifies.
            if (!availableNetworks.isEmpty()) {
                return;
            }
            // The dialog is built on the UI thread because this callback arrives on another
            // thread.
            runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.notify_no_network));
                builder.setMessage(getString(R.string.alert_no_network_1));
                builder.setPositiveButton(getString(R.string.btn_ok), null);
                builder.setCancelable(true);
                dialog = builder.create();
                dialog.show();
            });
            if (onNetworkUpdateReceiver != null) {
                onNetworkUpdateReceiver.onReceiveNetworkCallback(false);
            }
        }
    };

    private void registerNetworkCallback() {
        // Called on every resume; onPause unregisters the callback and nulls the manager, so each
        // resume registers exactly once.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // An empty request matches any network, so onLost fires for each network; only loss of
            // the last network is reported.
            availableNetworks.clear();
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
        }
    }

    /**
     * Static nested class, so it keeps no reference to an activity; intents carrying a "response"
     * extra go to whichever listener is set, and are dropped while none is.
     */
    private static class GotStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null && intent.hasExtra("response")) {
                if (onNetworkUpdateReceiver != null && intent.getExtras() != null) {
                    onNetworkUpdateReceiver.onReceiveStatus(intent);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Session checks and the service bind happen only for a logged-in user.
        if (prefs.contains("com.lanvitro.remote.ACTIVE_USER_ID")) {
            long currentTime = new Date().getTime();
            long lastActiveTime = prefs.getLong("com.lanvitro.remote.LAST_ACTIVE_TIME", 0);
            // For example, a stored time of 1,000,000 and a current time of 1,120,000 differ by
            // 120,000, which meets the timeout and triggers the reset; a stored 0, written by
            // onDestroy or never set, skips it.
            if (lastActiveTime != 0 && currentTime - lastActiveTime >= RESET_ACTIVITY_TIMEOUT) {
                // The reset happens only when a cached status exists: both statuses are flagged as
                // awaiting a fresh status, app features are fetched in the background, and the
                // task restarts from the main screen.
                Status status = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.STATUS", Status.class);
                if (status != null) {
                    ImmersionStatus immersionStatus = status.getImmersionStatus();
                    if (immersionStatus != null) {
                        immersionStatus.setAwaitingStatus(true);
                        status.setImmersionStatus(immersionStatus);
                    }

                    HeatingStatus heatingStatus = status.getHeatingStatus();
                    if (heatingStatus != null) {
                        heatingStatus.setAwaitingStatus(true);
                        status.setHeatingStatus(heatingStatus);
                    }

                    SharedPreferenceHelper.savePref(this, "com.lanvitro.remote.STATUS", status);

                    OneTimeWorkRequest getAppFeaturesWorkRequest = new OneTimeWorkRequest.Builder(GetAppFeaturesWorker.class).build();
                    WorkManager.getInstance(context).enqueue(getAppFeaturesWorkRequest);

                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    finishAffinity();
                }
            }
            // Stamped even after a reset, so the next onStart measures from now rather than
            // triggering again.
            prefs.edit().putLong("com.lanvitro.remote.LAST_ACTIVE_TIME", currentTime).apply();

            Intent intent = new Intent(this, GetStatusService.class);
            // bound turns true only when the connection arrives asynchronously, so calls made
            // before that start the service instead of restarting it.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        // Only the first listed process is checked.
        if (runningAppProcesses != null && runningAppProcesses.get(0).importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            new Handler().postDelayed(() -> runGetStatusService(0), 200);
        }

        // The receiver is static and registered once per process, on the application context so
        // that it outlives the first activity that resumes; it is never unregistered here.
        if (gotStatusReceiver == null) {
            gotStatusReceiver = new GotStatusReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lanvitro.remote.broadcast.GOT_STATUS");
            // RECEIVER_NOT_EXPORTED exists from Android 13 and limits delivery to this app's
            // broadcasts; older versions use the overload without flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getApplicationContext().registerReceiver(gotStatusReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
            } else {
                getApplicationContext().registerReceiver(gotStatusReceiver, intentFilter);
            }
        }

        registerNetworkCallback();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stamped here so the next onStart can measure the time spent away.
        prefs.edit().putLong("com.lanvitro.remote.LAST_ACTIVE_TIME", new Date().getTime()).apply();

        // Unregistered on every pause, matching the registration on every resume.
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            connectivityManager = null;
        }

        // Cleared so a paused screen gets no more callbacks; the next resumed screen sets its own.
        if (onNetworkUpdateReceiver != null) {
            onNetworkUpdateReceiver = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbinds only after a completed connection, and resets the flag so runGetStatusService
        // falls back to starting the service.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * Casts the binder to the status service's binder to obtain the service instance; a disconnect
     * clears bound but keeps the old reference.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            GetStatusService.GetStatusServiceBinder binder = (GetStatusService.GetStatusServiceBinder) service;
            getStatusService = binder.getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bound = false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Writing 0 makes the next onStart skip the timeout check, since a zero stored time never
        // triggers the reset.
        prefs.edit().putLong("com.lanvitro.remote.LAST_ACTIVE_TIME", 0).apply();
    }

    /**
     * onReceiveStatus gets each status broadcast with a "response" extra; onReceiveNetworkCallback
     * gets true whenever a network becomes available and false when the last one is lost.
     */
    public interface OnNetworkUpdateReceiver {
        void onReceiveStatus(Intent intent);
        void onReceiveNetworkCallback(boolean hasNetwork);
    }
}
