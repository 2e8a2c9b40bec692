/*
 * Fetches device information for the stored token in a WorkManager job and keeps the cached copy
 * in shared preferences in step with the server. getDeviceInfo makes the blocking Retrofit call
 * with DeviceInfoDeserializer and returns output Data, which doWork turns into the job result. The
 * cache under the DEVICE_INFO key is written on a parsed success and removed when the server
 * reports no unit attached. When the request cannot complete and nothing is cached, it is seeded
 * with a default DeviceInfo.
 */
package com.lanvitro.remote.workers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.retrofit.DeviceInfoDeserializer;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class GetDeviceInfoWorker extends Worker {
    private static final String TAG = GetDeviceInfoWorker.class.getSimpleName();

    public GetDeviceInfoWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data deviceInfoResponseData = getDeviceInfo();
        // Output holds responseCode and, for the no-unit error, noDeviceAttached=true. A missing
        // responseCode (default 0) only happens when execute() threw, so that is the only failure
        // case. An error status carrying the no-unit text still returns success with both values.
        if (deviceInfoResponseData.getInt("responseCode", 0) != 0) {
            return Result.success(deviceInfoResponseData);
        } else {
            return Result.failure();
        }
    }

    private Data getDeviceInfo() {
        Context context = getApplicationContext();
        Data.Builder deviceInfoResponseData = new Data.Builder();

        Utils.log(context, Log.DEBUG, TAG, "2029/c");

        Retrofit retrofit = RetrofitInstance.getRetrofitInstance(context, DeviceInfo.class, new DeviceInfoDeserializer());
        RetrofitService service = retrofit.create(RetrofitService.class);
        String token = Utils.getToken(context);
        Call<DeviceInfo> call = service.getDeviceInfo(token);
        try {
            Response<DeviceInfo> response = call.execute();

            Utils.log(context, Log.DEBUG, TAG, "2029/r/" + response.code());
            // Written before the body is checked, so every received response, whether success or
            // error, reports its status.
            deviceInfoResponseData.putInt("responseCode", response.code());

            if (response.isSuccessful()) {
                DeviceInfo deviceInfo = response.body();
                if (deviceInfo != null) {
                    // Store REST response in shared prefs
                    SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.DEVICE_INFO", deviceInfo);
                }
            } else {
                if (response.errorBody() != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response.errorBody().string().trim());
                        if (jsonObj.has("status_text")) {
                            String statusText = jsonObj.getString("status_text");
                            // The match is exact and case-sensitive on status_text; other error
                            // texts are only logged. After the removal, a read of DEVICE_INFO no
                            // longer finds the old device until a later successful fetch saves
                            // one.
                            if ("No unit attached".equals(statusText)) {
                                /* If no device is attached then set a flag in the result data
                                   and remove the device info from shared pref */
                                deviceInfoResponseData.putBoolean("noDeviceAttached", true);
                                SharedPreferenceHelper.removePref(context, "com.lanvitro.remote.DEVICE_INFO");
                            }

                            Utils.log(context, Log.DEBUG, TAG, "2029/e/" + statusText);
                        }
                    } catch (JSONException | IOException e) {
                        // json data cannot be retrieved from API response
                        Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());

            // Create device info and store in shared prefs if it doesn't already exist
            DeviceInfo deviceInfoPref = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
            if (deviceInfoPref == null) {
                DeviceInfo deviceInfo = new DeviceInfo();
                SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.DEVICE_INFO", deviceInfo);
            }
        }

        return deviceInfoResponseData.build();
    }

}
