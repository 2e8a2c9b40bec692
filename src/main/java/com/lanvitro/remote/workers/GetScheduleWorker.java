/*
 * Downloads the schedule in a WorkManager job and caches it in shared preferences under the
 * SCHEDULE key. getSchedule performs a blocking Retrofit call with ScheduleDeserializer and the
 * stored token, then records the HTTP status in output Data. doWork maps that Data to the job
 * result. On a network-level failure it makes sure some Schedule object is stored, keeping an
 * existing one.
 */
package com.lanvitro.remote.workers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lanvitro.remote.classes.Schedule;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.retrofit.ScheduleDeserializer;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class GetScheduleWorker extends Worker {
    private static final String TAG = GetScheduleWorker.class.getSimpleName();

    public GetScheduleWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data result = getSchedule();
        // 0 is the default for an absent key, and the key is absent only when execute() threw
        // IOException. Any received status, such as 500, becomes success with responseCode=500 in
        // the output.
        if (result.getInt("responseCode", 0) != 0) {
            return Result.success(result);
        } else {
            return Result.failure();
        }
    }

    private Data getSchedule() {
        Context context = getApplicationContext();
        Data.Builder result = new Data.Builder();

        Utils.log(context, Log.DEBUG, TAG, "2016/c");

        Retrofit retrofit = RetrofitInstance.getRetrofitInstance(context, Schedule.class, new ScheduleDeserializer());
        RetrofitService service = retrofit.create(RetrofitService.class);
        String token = Utils.getToken(context);
        Call<Schedule> call = service.getSchedule(token);
        try {
            Response<Schedule> response = call.execute();

            Utils.log(context, Log.DEBUG, TAG, "2016/r/" + response.code());
            result.putInt("responseCode", response.code());

            if (response.isSuccessful()) {
                Schedule schedule = response.body();
                // A null body on a 2xx status skips the save, so the previously cached schedule
                // stays in place.
                if (schedule != null) {
                    // Store REST response in shared prefs
                    SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.SCHEDULE", schedule);
                }
            } else {
                if (response.errorBody() != null) {
                    try {
                        // Error bodies are read only for logging. JSON or read failures are caught
                        // here, so they never reach the outer IOException handler and never
                        // trigger the default-schedule fallback.
                        JSONObject jsonObj = new JSONObject(response.errorBody().string().trim());
                        if (jsonObj.has("status_text")) {
                            Utils.log(context, Log.DEBUG, TAG, "2016/e/" + jsonObj.getString("status_text"));
                        }
                    } catch (JSONException | IOException e) {
                        // json data cannot be retrieved from API response
                        Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());

            // Create schedule object and store in shared prefs if it doesn't already exist
            Schedule schedulePref = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.SCHEDULE", Schedule.class);
            if (schedulePref == null) {
                Schedule schedule = new Schedule();
                SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.SCHEDULE", schedule);
            }
        }

        return result.build();
    }
}
