/*
 * Uploads the debug log file, debug.txt in internal files storage, to the server and deletes it
 * after a successful upload. doWork first stores the application context and default shared
 * preferences in fields, which both private methods read. It then picks a path from the
 * checkLogsLastRotated input flag. With the flag set, the upload only happens once more than a day
 * has passed since the rotation time saved in preferences; without it, the upload is attempted
 * straight away. Both paths report through responseCode in output Data, where 0 means failure.
 */
package com.lanvitro.remote.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.heating.HeatingDeviceInfo;
import com.lanvitro.remote.classes.immersion.ImmersionDeviceInfo;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class SendDebugLogsWorker extends Worker {
    private static final String TAG = SendDebugLogsWorker.class.getSimpleName();
    // 24 hours in milliseconds
    private static final int ROTATE_LOGS_INTERVAL = 86400000;
    /**
     * prefs and context are set in doWork rather than the constructor, so neither private method
     * may run before doWork has assigned them.
     */
    private SharedPreferences prefs;
    private Context context;

    public SendDebugLogsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        this.context = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        Data result;
        if (getInputData().getBoolean("checkLogsLastRotated", false)) {
            result = checkLogsLastRotated();
        } else {
            result = sendDebugLogs();
        }
        if (result.getInt("responseCode", 0) != 0) {
            return Result.success(result);
        } else {
            return Result.failure();
        }
    }

    private Data checkLogsLastRotated() {
        Data.Builder result = new Data.Builder();

        // Seeding the time on the first check starts the interval now. A first run therefore waits
        // a full day before its first interval-driven upload instead of sending at once.
        if (!prefs.contains("com.lanvitro.remote.LOG_LAST_ROTATED_TIME")) {
            prefs.edit().putLong("com.lanvitro.remote.LOG_LAST_ROTATED_TIME", new Date().getTime()).apply();
        }

        long prevRotatedTimeMs = prefs.getLong("com.lanvitro.remote.LOG_LAST_ROTATED_TIME", 0);
        long currTimeMs = new Date().getTime();

        // Has log rotation happened in the past 24 hrs?
        if (currTimeMs - prevRotatedTimeMs > ROTATE_LOGS_INTERVAL) {
            // Get user id and add user id and device info to logs
            int userId = PreferenceManager.getDefaultSharedPreferences(context).getInt("com.lanvitro.remote.ACTIVE_USER_ID", 0);
            if (userId != 0) {
                Utils.log(context, Log.DEBUG, TAG, "2031/i/uid/" + userId);
            }
            Utils.log(context, Log.DEBUG, TAG, "2031/i/androidVer/" + Build.VERSION.RELEASE);
            Utils.log(context, Log.DEBUG, TAG, "2031/i/device/" + Build.MANUFACTURER + "/" + Build.MODEL);
            Utils.log(context, Log.DEBUG, TAG, "2031/i/appVer/2.0.15-beta-887-887");
            DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
            if (deviceInfo != null) {
                // Get heating device info and log serial number
                HeatingDeviceInfo heatingDeviceInfo = deviceInfo.getHeatingDeviceInfo();
                if (heatingDeviceInfo != null) {
                    Utils.log(context, Log.DEBUG, TAG, "2031/i/heatingSerial/" + heatingDeviceInfo.getSerialNumber());
                }

                // Get immersion device info and log serial number
                ImmersionDeviceInfo immersionDeviceInfo = deviceInfo.getImmersionDeviceInfo();
                if (immersionDeviceInfo != null) {
                    Utils.log(context, Log.DEBUG, TAG, "2031/i/immersionSerial/" + immersionDeviceInfo.getSerialNumber());
                }
            }


            // The upload result becomes this method's result. A missing file or token yields
            // responseCode 0, so the job fails even though the interval had passed.
            return sendDebugLogs();
        } else {
            // Let's also mark this as a success :)
            result.putInt("responseCode", HttpsURLConnection.HTTP_OK);
            return result.build();
        }
    }

    private Data sendDebugLogs() {
        int responseCode = 0;
        Data.Builder result = new Data.Builder();
        File logs = new File(context.getFilesDir(), "debug.txt");
        // responseCode stays 0, meaning failure, when the file is missing, no token is available,
        // nothing was read, or the request throws.
        if (logs.exists()) {
            // Get token - if nothing is returned then the user is not logged in, abort API call
            String token = Utils.getToken(context);
            if (token != null) {
                StringBuilder text = new StringBuilder();
                // The file is read with a single read call into a buffer sized from File.length().
                // If the read throws, bytesRead stays 0 and the upload below is skipped.
                int length = (int) logs.length();
                byte[] bytes = new byte[length];
                int bytesRead = 0;
                try {
                    FileInputStream in = new FileInputStream(logs);
                    try {
                        bytesRead = in.read(bytes);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    text.append(new String(bytes));
                }
                // An empty file gives a zero-length buffer and a read of 0 bytes, so nothing is
                // sent.
                if (bytesRead != 0) {
                    Utils.log(context, Log.DEBUG, TAG, "2031/c");
                    Retrofit retrofit = RetrofitInstance.getRetrofitInstance(context);
                    RetrofitService service = retrofit.create(RetrofitService.class);
                    Call<JsonObject> call = service.sendDebugLogs(token, text.toString());
                    try {
                        Response<JsonObject> response = call.execute();
                        responseCode = response.code();
                        Utils.log(context, Log.DEBUG, TAG, "2031/r/" + responseCode);
                        if (response.isSuccessful()) {
                            // Clear logs
                            if (logs.delete()) {
                                prefs.edit().putLong("com.lanvitro.remote.LOG_LAST_ROTATED_TIME", new Date().getTime()).apply();
                            }
                        } else {
                            // On a 401 the stored token is marked expired and the log file is
                            // kept. doWork still reports success with 401, because the code is
                            // non-zero.
                            if (responseCode == 401) {
                                Utils.markTokenAsExpired(context);
                            }
                        }
                    } catch (IOException e) {
                        Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                    }
                }
            }
        }
        result.putInt("responseCode", responseCode);

        return result.build();
    }
}
