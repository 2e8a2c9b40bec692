/*
 * Fetches the account's feature set in a WorkManager background job and caches it. doWork runs
 * getAppFeatures on the worker thread. getAppFeatures builds a Retrofit client with
 * AppFeaturesDeserializer, sends the stored token, saves a parsed body to shared preferences under
 * the APP_FEATURES key, and returns the HTTP status as output Data. The status code decides
 * whether WorkManager sees success, not whether the request itself succeeded.
 */
package com.lanvitro.remote.workers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lanvitro.remote.classes.AppFeatures;
import com.lanvitro.remote.retrofit.AppFeaturesDeserializer;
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

public class GetAppFeaturesWorker extends Worker {
    private static final String TAG = GetAppFeaturesWorker.class.getSimpleName();

    public GetAppFeaturesWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data result = getAppFeatures();
        // responseCode is only written once a response has arrived, so the default of 0 means
        // execute() threw IOException. Any HTTP status, including an error such as 404, is
        // returned as success with that code in the output for the caller to inspect.
        if (result.getInt("responseCode", 0) != 0) {
            return Result.success(result);
        } else {
            return Result.failure();
        }
    }

    private Data getAppFeatures() {
        Context context = getApplicationContext();
        Data.Builder result = new Data.Builder();

        Utils.log(context, Log.DEBUG, TAG, "2032/c");

        Retrofit retrofit = RetrofitInstance.getRetrofitInstance(context, AppFeatures.class, new AppFeaturesDeserializer());
        RetrofitService service = retrofit.create(RetrofitService.class);
        String token = Utils.getToken(context);
        Call<AppFeatures> call = service.getAppFeatures(token);
        try {
            // execute() blocks, which works here because Worker.doWork already runs off the main
            // thread. Transport failures surface as IOException and skip the putInt below.
            Response<AppFeatures> response = call.execute();

            Utils.log(context, Log.DEBUG, TAG, "2032/r/" + response.code());
            result.putInt("responseCode", response.code());

            if (response.isSuccessful()) {
                AppFeatures appFeatures = response.body();
                // A successful status with an empty body leaves any previously cached features
                // untouched.
                if (appFeatures != null) {
                    // Store REST response in shared prefs
                    SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.APP_FEATURES", appFeatures);
                }
            } else {
                if (response.errorBody() != null) {
                    try {
                        // The error body is parsed as JSON only to log its status_text. Read or
                        // parse failures are logged here and leave the returned code unchanged.
                        JSONObject jsonObj = new JSONObject(response.errorBody().string().trim());
                        if (jsonObj.has("status_text")) {
                            Utils.log(context, Log.DEBUG, TAG, "2032/e/" + jsonObj.getString("status_text"));
                        }
                    } catch (JSONException | IOException e) {
                        // json data cannot be retrieved from API response
                        Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
        }

        return result.build();
    }
}
