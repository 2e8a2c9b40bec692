/*
 * Declares the app's HTTP endpoints for Retrofit, and each method returns a Call that the caller
 * must enqueue or execute. Paths are relative to the base URL of whichever Retrofit instance
 * creates the service. Calls that need a login pass the token as an Authorization header.
 * Form-encoded calls send their @Field values and @FieldMap entries as the request body. Responses
 * are either raw Gson JsonObject or JsonArray trees or app types; AppFeatures and DeviceInfo are
 * parsed by the custom deserializers when those are registered.
 */
package com.lanvitro.remote.retrofit;

import com.lanvitro.remote.classes.AppFeatures;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.Schedule;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.Usage;
import com.lanvitro.remote.classes.users.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface RetrofitService {

    /**
     * Sends the form fields email, unitnumber, pincode and lowercase apikey. login further down
     * posts to the same path with apiKey in camel case.
     */
    @FormUrlEncoded
    @POST("login")
    Call<JsonObject> loginHeating(@Field("email") String emailAddress, @Field("unitnumber") String unitNumber, @Field("pincode") String pinCode, @Field("apikey") String apiKey);

    @FormUrlEncoded
    @POST("push-notification-token-update")
    Call<JsonObject> updatePushNotificationToken(@Header("Authorization") String authorization, @Field("phoneId") String phoneId, @Field("pushToken") String pushToken);

    /**
     * Gson maps the body to AppFeatures; with AppFeaturesDeserializer registered, missing keys get
     * that class's defaults.
     */
    @GET("app-features")
    Call<AppFeatures> getAppFeatures(@Header("Authorization") String authorization);

    /**
     * Numeric fields are sent as their decimal text. A null String argument drops that field from
     * the form instead of sending an empty value.
     */
    @FormUrlEncoded
    @POST("app-info")
    Call<JsonObject> updateAppInfo(@Field("phone_id") String phoneId, @Field("manufacturer") String manufacturer, @Field("model") String model, @Field("os") String os, @Field("os_version") String osVersion, @Field("app_version") String appVersion, @Field("font_scale") float fontScale, @Field("screen_width") int screenWidth, @Field("screen_height") int screenHeight, @Field("num_of_titanium_accounts") int numOfTitaniumAccounts, @Field("tokens") String tokens, @Field("titanium_tokens") String titaniumTokens);

    /**
     * The query string is part of the relative path and is resolved against the base URL, so the
     * request targets api.php under that URL.
     */
    @GET("api.php?q=getServiceUpdate")
    Call<JsonArray> getServiceUpdate();

    @FormUrlEncoded
    @POST("push-notification-state-update")
    Call<JsonObject> updatePushNotificationState(@Header("Authorization") String authorization, @Field("notificationId") UUID notificationId, @Field("status") String status, @Field("date") String date);

    @GET("status")
    Call<Status> getStatus(@Header("Authorization") String authorization);

    @FormUrlEncoded
    @POST("usage")
    Call<Usage> getUsage(@Header("Authorization") String authorization, @Field("device") String deviceId, @FieldMap HashMap<String, Integer> map);

    @GET("device-info")
    Call<DeviceInfo> getDeviceInfo(@Header("Authorization") String authorization);

    @FormUrlEncoded
    @POST("heating-mode-update")
    Call<JsonObject> updateMode(@Header("Authorization") String authorization, @Field("device") String deviceId, @FieldMap HashMap<String, String> map);

    @FormUrlEncoded
    @POST("temperature-update")
    Call<JsonObject> updateTemperature(@Header("Authorization") String authorization, @Field("device") String deviceId, @Field("temperature") int temperature, @FieldMap HashMap<String, Integer> map);

    @FormUrlEncoded
    @POST("boost-on")
    Call<JsonObject> setBoostOn(@Header("Authorization") String authorization, @Field("device") String deviceId, @FieldMap HashMap<String, Integer> map);

    @FormUrlEncoded
    @POST("boost-off")
    Call<JsonObject> setBoostOff(@Header("Authorization") String authorization, @Field("device") String deviceId, @FieldMap HashMap<String, Integer> map);

    @FormUrlEncoded
    @POST("hold-on")
    Call<JsonObject> setHoldOn(@Header("Authorization") String authorization, @Field("device") String deviceId, @FieldMap HashMap<String, String> map);

    @FormUrlEncoded
    @POST("hold-off")
    Call<JsonObject> setHoldOff(@Header("Authorization") String authorization, @Field("device") String deviceId, @FieldMap HashMap<String, Integer> map);

    @GET("user-get")
    Call<User> getUser(@Header("Authorization") String authorization);

    @FormUrlEncoded
    @POST("user-update-password")
    Call<JsonObject> updateUserPassword(@Header("Authorization") String authorization, @Field("currentPassword") String currentPassword, @Field("newPassword") String newPassword, @Field("newPasswordConfirm") String confirmNewPassword);

    @FormUrlEncoded
    @POST("login")
    Call<JsonObject> login(@Field("email") String email, @Field("password") String password, @Field("apiKey") String apiKey);

    @FormUrlEncoded
    @POST("dsm-update")
    Call<JsonObject> updateDsm(@Header("Authorization") String authorization, @Field("enabled") boolean enabled);

    @FormUrlEncoded
    @POST("boost-method-update")
    Call<JsonObject> updateBoostMethod(@Header("Authorization") String authorization, @Field("boost_method") String boostMethod);

    @FormUrlEncoded
    @POST("holiday-on")
    Call<JsonObject> setHolidayOn(@Header("Authorization") String authorization, @FieldMap HashMap<String, String> map);

    /**
     * There are no form fields, so this call is not form-encoded and posts an empty body with only
     * the header.
     */
    @POST("holiday-off")
    Call<JsonObject> setHolidayOff(@Header("Authorization") String authorization);

    @FormUrlEncoded
    @POST("user-update")
    Call<JsonObject> updateUserProfile(@Header("Authorization") String authorization, @Field("firstName") String firstName, @Field("lastName") String lastName, @Field("email") String emailAddress, @Field("phone") String phoneNumber, @Field("yearOfBirth") int yearOfBirth);

    /**
     * A POST used only to fetch data; the list comes back as a raw JsonArray for the caller to
     * walk.
     */
    @POST("wifi-list-get")
    Call<JsonArray> getWifiList(@Header("Authorization") String authorization);

    @FormUrlEncoded
    @POST("wifi-update")
    Call<JsonObject> updateWifi(@Header("Authorization") String authorization, @Field("ssid") String selectedSsid, @Field("password") String password);

    /**
     * Unlike the other update calls, this one parses the response straight into a Schedule.
     */
    @FormUrlEncoded
    @POST("schedule-update")
    Call<Schedule> updateSchedule(@Header("Authorization") String authorization, @Field("device") String deviceId, @FieldMap HashMap<String, String> scheduleHashMap);

    @GET("schedule-get")
    Call<Schedule> getSchedule(@Header("Authorization") String authorization);

    @FormUrlEncoded
    @POST("app-debug")
    Call<JsonObject> sendDebugLogs(@Header("Authorization") String authorization, @Field("debugLog") String logs);

    @FormUrlEncoded
    @POST("user-delete-request")
    Call<JsonObject> requestUserDeletion(@Header("Authorization") String authorization, @Field("password") String currentPassword);

    @GET("logout")
    Call<JsonObject> logout(@Header("Authorization") String authorization);

    @POST("status-request")
    Call<JsonObject> requestStatus(@Header("Authorization") String authorization);

    /**
     * Takes no token; all of the check's fields come from the map.
     */
    @FormUrlEncoded
    @POST("migration-account-check")
    Call<JsonObject> checkMigrationAccount(@FieldMap HashMap<String, String> hashMap);

    @FormUrlEncoded
    @POST("migration-account-migrate")
    Call<JsonObject> migrateAccount(@Field("heatingToken") String heatingToken, @Field("password") String password);

    @FormUrlEncoded
    @POST("device-add")
    Call<JsonObject> addDevice(@Header("Authorization") String authorization, @Field("device") String deviceId, @Field("deviceIdentifier") String deviceIdentifier, @Field("pin") String pinCode);

    /**
     * The three consent flags are sent as true or false text after the map's entries.
     */
    @FormUrlEncoded
    @POST("user-register")
    Call<JsonObject> register(@FieldMap HashMap<String, String> params, @Field("overAgeLimit") boolean overAgeLimit, @Field("agreeTandc") boolean agreedTandc, @Field("agreeMarketing") boolean agreedMarketing);

    @FormUrlEncoded
    @POST("user-email-exist-check")
    Call<JsonObject> checkUserEmailExist(@Field("email") String emailAddress);

    @FormUrlEncoded
    @POST("user-password-reset-request")
    Call<JsonObject> resetUserPassword(@Field("email") String emailAddress);

    @FormUrlEncoded
    @POST("user-logout-others")
    Call<JsonObject> logoutOthers(@Header("Authorization") String authorization, @Field("password") String currentPassword);

    /**
     * Exchanges an authRequestToken and an apiKey and sends no Authorization header.
     */
    @FormUrlEncoded
    @POST("user-login-magic-access")
    Call<JsonObject> loginByMagic(@Field("authRequestToken") String authRequestToken, @Field("apiKey") String apiKey);
}
