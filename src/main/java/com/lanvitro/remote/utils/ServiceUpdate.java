package com.lanvitro.remote.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lanvitro.remote.R;
import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.retrofit.NetworkConnectionException;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Utility class to get and show service update messages
 * returned from the API
 */
public final class ServiceUpdate {

    private static final String TAG = ServiceUpdate.class.getSimpleName();

    public static final String API_LOCATION = "https://remote-api.example/api/";

    // Make class uninstantiable
    private ServiceUpdate() {
    }

    /**
     * Get the service update message and show it in the app
     * @param context the activity context
     * @param deviceType device type; if null, general update scope will be used
     */
    public static void getServiceUpdate(final Context context, final DeviceType deviceType) {
        Utils.log(context, Log.DEBUG, TAG, "2037/c");

        // Uses its own base URL instead of the default instance's host.
        Retrofit retrofit = RetrofitInstance.getRetrofitInstance(context, API_LOCATION);
        RetrofitService retrofitService = retrofit.create(RetrofitService.class);
        Call<JsonArray> call = retrofitService.getServiceUpdate();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(@NonNull Call<JsonArray> call, @NonNull Response<JsonArray> response) {
                Utils.log(context, Log.DEBUG, TAG, "2037/r/" + response.code());

                boolean shownGeneralUpdate = false;
                if (response.isSuccessful() && response.body() != null) {
                    JsonArray jsonArray = response.body().getAsJsonArray();

                    if (jsonArray.size() != 0) {
                        // Check first if there is a general alert
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                            // Every entry must have a string service_affected field; a missing one
                            // throws while parsing.
                            if ("General".equals(jsonObject.get("service_affected").getAsString())) {
                                showUpdate(context, jsonObject);
                                shownGeneralUpdate = true;
                                break;
                            }
                        }

                        // If we're still here, it means there is no general alert to show from server
                        if (!shownGeneralUpdate) {
                            // With no device type given, the first entry is shown even if it
                            // targets some other device.
                            if (deviceType == null) {
                                showUpdate(context, jsonArray.get(0).getAsJsonObject());
                                return;
                            } else {
                                // Check for message that targets specified device
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                                    // Compares the enum constant name with service_affected,
                                    // ignoring case.
                                    if (deviceType.name().equalsIgnoreCase(jsonObject.get("service_affected").getAsString())) {
                                        showUpdate(context, jsonObject);
                                        return;
                                    }
                                }
                            }
                        } else {
                            return;
                        }
                    }
                }
                // Reached when the response is unsuccessful, the array is empty, or no entry
                // matches the device type, so "no update for this device" shows the same error as
                // an API failure.
                Utils.showAlert(context, "Error", context.getString(R.string.alert_api_failed), context.getString(R.string.btn_ok), null, null, null, true);
            }

            @Override
            public void onFailure(@NonNull Call<JsonArray> call, @NonNull Throwable t) {
                Utils.log(context, Log.ERROR, TAG, "2037/e/" + t.getMessage());

                // Only a connectivity failure shows its own message; all other failures show the
                // generic API error.
                if (t instanceof NetworkConnectionException) {
                    Utils.showAlert(context, "Error", t.getMessage(), context.getString(R.string.btn_ok), null, null, null, true);
                } else {
                    Utils.showAlert(context, "Error", context.getString(R.string.alert_api_failed), context.getString(R.string.btn_ok), null, null, null, true);
                }
            }
        });
    }

    /**
     * Show the update as an alert
     * @param context the activity context
     * @param jsonObject JsonObject
     */
    private static void showUpdate(Context context, JsonObject jsonObject) {
        // Every entry needs string title and message fields.
        Utils.showAlert(context, jsonObject.get("title").getAsString(), jsonObject.get("message").getAsString(),
                context.getString(R.string.btn_ok), null, null, null, true);
    }
}
