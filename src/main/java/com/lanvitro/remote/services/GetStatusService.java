/*
 * Polls the server for the active user's status on a repeating Handler loop and shares each result
 * through shared preferences and a broadcast. onHandleIntent starts the loop. Each tick first
 * checks that there is a stored active user with a valid token, that no call is in flight and that
 * the network is up. Only then does it enqueue a Retrofit status call. The response callback saves
 * the Status under PREF_STATUS and broadcasts BROADCAST_GOT_STATUS; a failure broadcasts 503 or
 * 500. The isGettingStatus flag is shared by the tick and the callback. The delay is recomputed
 * before every reschedule.
 */
package com.lanvitro.remote.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.heating.HeatingStatus;
import com.lanvitro.remote.classes.users.User;
import com.lanvitro.remote.classes.users.Users;
import com.lanvitro.remote.retrofit.NetworkConnectionException;
import com.lanvitro.remote.retrofit.NetworkConnectionInterceptor;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.retrofit.StatusDeserializer;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Service that handles getting the status from the server at regular intervals
 */
public class GetStatusService extends IntentService {

    private static final String TAG = GetStatusService.class.getSimpleName();

    private final IBinder binder = new GetStatusServiceBinder();
    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs the
     * service. Every tick therefore runs there, not on the IntentService worker thread that calls
     * onHandleIntent.
     */
    private final Handler handler = new Handler();
    private Context context;
    private SharedPreferences prefs;
    /**
     * Null means no loop exists. startGetStatus only builds and posts a new runnable while this is
     * null, and stopGetStatus sets it back to null.
     */
    private Runnable runnableGetStatus;
    /**
     * Static and rewritten by updateStatusInterval before every reschedule: 60000 ms under data
     * restrictions, 10000 ms normally, 5000 ms while the heating device awaits status.
     */
    public static int STATUS_UPDATE_INTERVAL = 10000; // 10 secs;

    /**
     * Set just before getStatus() and cleared by onResponse. A tick that still finds it set skips
     * that round and clears it, so the next tick can fetch again.
     */
    public boolean isGettingStatus;

    /**
     * Receivers read the extras "call" (always "status"), "response" (an HTTP-style code) and
     * "message".
     */
    public static final String BROADCAST_GOT_STATUS = "com.lanvitro.remote.broadcast.GOT_STATUS";

    /**
     * Constructor
     */
    public GetStatusService() {
        super("GetStatusService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Context and prefs must be set before super queues the intent, because the runnable reads
        // prefs on every tick.
        context = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A zero delay makes the first tick run as soon as the handler's looper gets to it.
        startGetStatus(0);
    }

    private void startGetStatus(long initialDelay) {
        // Calling start while a loop exists does nothing, so no second loop can be posted.
        // restartGetStatus clears the runnable first.
        if (runnableGetStatus == null) {
            updateStatusInterval();
            handler.removeCallbacks(runnableGetStatus);
            runnableGetStatus = () -> {
                User activeUser;
                Users users;
                // The conditions short-circuit in order, so users and activeUser are only assigned
                // once the earlier checks pass. Example: if the stored token status is not valid,
                // no call is made and the tick only reschedules.
                if ((!prefs.contains(SharedPreferenceHelper.PREF_ACTIVE_USER_ID) || isGettingStatus) ||
                        (users = SharedPreferenceHelper.getPref(context, SharedPreferenceHelper.PREF_USERS, Users.class)) == null ||
                        (activeUser = users.getUser(prefs.getInt(SharedPreferenceHelper.PREF_ACTIVE_USER_ID, 0))) == null ||
                        activeUser.getTokenStatus() != User.TokenStatus.valid ||
                        !new NetworkConnectionInterceptor(context).isConnected()) {
                    isGettingStatus = false;
                } else {
                    isGettingStatus = true;
                    getStatus();
                }

                // The tick reschedules itself on both branches with a freshly computed interval,
                // so polling continues until stopGetStatus removes it.
                updateStatusInterval();
                handler.postDelayed(runnableGetStatus, STATUS_UPDATE_INTERVAL);
            };

            handler.postDelayed(runnableGetStatus, initialDelay);
        }
    }

    private void updateStatusInterval() {
        // Check if data restrictions are on
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Data-saver restriction takes precedence over device state and forces a 60000 ms
        // interval.
        if (cm != null && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            STATUS_UPDATE_INTERVAL = 60000;
        } else {
            // Update status interval based on device status to make UI feel more responsive
            DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, SharedPreferenceHelper.PREF_DEVICE_INFO, DeviceInfo.class);
            // With no stored device info the interval keeps whatever value it last had.
            if (deviceInfo != null) {
                // 10 secs update every time by default
                STATUS_UPDATE_INTERVAL = 10000;

                if (deviceInfo.getHeatingDeviceInfo() != null) {
                    Status status = SharedPreferenceHelper.getPref(this, SharedPreferenceHelper.PREF_STATUS, Status.class);
                    if (status != null) {
                        HeatingStatus heatingStatus = status.getHeatingStatus();

                        if (heatingStatus != null && heatingStatus.isAwaitingStatus()) {
                            // 5 secs update while device is trying to connect
                            STATUS_UPDATE_INTERVAL = 5000;
                        }
                    }
                }
            }
        }
    }

    /**
     * Public for bound clients, which may call it before onStartCommand has set context and prefs.
     * Those are therefore filled in here when missing.
     */
    public void restartGetStatus(long initialDelay) {
        if (context == null) {
            context = getApplicationContext();
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Stop must come first. It nulls the runnable, and without that startGetStatus would
        // ignore the new initialDelay.
        stopGetStatus();
        startGetStatus(initialDelay);
    }

    private void stopGetStatus() {
        handler.removeCallbacks(runnableGetStatus);
        runnableGetStatus = null;
    }

    /**
     * Get the current status using retrofit
     */
    private void getStatus() {
        Utils.log(context, Log.DEBUG, TAG, "2026/c");

        Retrofit retrofit = RetrofitInstance.getRetrofitInstance(this, Status.class, new StatusDeserializer(), 58);
        RetrofitService retrofitService = retrofit.create(RetrofitService.class);
        Call<Status> call = retrofitService.getStatus(Utils.getToken(context));
        call.enqueue(new Callback<Status>() {
            @Override
            public void onResponse(@NonNull Call<Status> call, @NonNull Response<Status> response) {
                Utils.log(context, Log.DEBUG, TAG, "2026/r/" + response.code());

                // Stays empty unless the error body carries status_text. The broadcast then falls
                // back to response.message().
                String message = "";
                if (response.isSuccessful()) {
                    Status status = response.body();
                    // A successful response with a null body saves nothing but is still broadcast
                    // with its code.
                    if (status != null) {
                        // Save status
                        SharedPreferenceHelper.savePref(getApplicationContext(), SharedPreferenceHelper.PREF_STATUS, status);
                    }
                } else if (response.errorBody() != null) {
                    try {
                        // Example: a 401 with body {"status_text":"Expired"} broadcasts 401 with
                        // "Expired". If the body is not JSON, the error is logged and the
                        // broadcast uses the HTTP reason phrase.
                        String errorStr = response.errorBody().string().trim();
                        JSONObject errorObj = new JSONObject(errorStr);
                        if (errorObj.has("status_text")) {
                            message = errorObj.getString("status_text");
                        }
                    } catch (JSONException | IOException e) {
                        Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                    }
                }

                broadcastResponse(response.code(), message.isEmpty() ? response.message() : message);

                // Cleared only after the broadcast. onFailure leaves it set, and the next tick
                // clears it.
                isGettingStatus = false;
            }

            @Override
            public void onFailure(@NonNull Call<Status> call, @NonNull Throwable t) {
                Utils.log(context, Log.ERROR, TAG, "2026/e/" + t.getMessage());

                // If there's no status created yet, create an empty one to reset it
                Status status = SharedPreferenceHelper.getPref(getApplicationContext(), SharedPreferenceHelper.PREF_STATUS, Status.class);
                // An existing saved status is kept; an empty Status is only written when nothing
                // is stored yet.
                if (status == null) {
                    SharedPreferenceHelper.savePref(getApplicationContext(), SharedPreferenceHelper.PREF_STATUS, new Status());
                }

                // Connection and timeout failures map to 503, every other throwable to 500.
                if (t instanceof NetworkConnectionException || t instanceof SocketTimeoutException) {
                    broadcastResponse(503, t.getMessage());
                } else {
                    broadcastResponse(500, t.getMessage());
                }
            }
        });
    }

    private void broadcastResponse(int response, String message) {
        Intent intent = new Intent(BROADCAST_GOT_STATUS);
        intent.putExtra("call", "status");
        intent.putExtra("response", response);
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the pending tick so the handler stops posting after the service is destroyed.
        stopGetStatus();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /*
     * Binder to return reference to GetStatusService
     */
    public class GetStatusServiceBinder extends Binder {

        /**
         * Bound clients use this reference to call restartGetStatus or read isGettingStatus.
         */
        public GetStatusService getService() {
            return GetStatusService.this;
        }
    }
}
