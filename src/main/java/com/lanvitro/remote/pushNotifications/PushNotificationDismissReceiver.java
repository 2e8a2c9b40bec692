/*
 * Receives the broadcast fired when a push notification is swiped away and reports it to the
 * server as dismissed, along with the notification's UUID and the current time. The UUID arrives
 * as a string in EXTRA_TEXT, where PushNotificationService puts it when it builds the
 * notification. The server's answer is only logged, and a failed report is not retried.
 */
package com.lanvitro.remote.pushNotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lanvitro.remote.classes.NotificationStatus;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.Utils;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PushNotificationDismissReceiver extends BroadcastReceiver {

  private static final String TAG = PushNotificationDismissReceiver.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent) {
    String data = intent.getStringExtra(Intent.EXTRA_TEXT);
    // UUID.fromString throws IllegalArgumentException for a malformed string and
    // NullPointerException when the extra is absent, so either case ends this receive before any
    // request is sent.
    UUID notificationId = UUID.fromString(data);
    markNotificationAsDismissed(context, notificationId);
  }

  private void markNotificationAsDismissed(Context context, UUID notificationId) {
    Utils.log(context, Log.DEBUG, TAG, "2036/c/dismissed");
    // The pattern writes local time with the offset from Z in +HHMM form, with no colon, taken
    // from the device's default time zone.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
    Date timestamp = new Date();
    RetrofitService service = RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class);
    Call<JsonObject> call = service.updatePushNotificationState(
        Utils.getToken(context),
        notificationId,
        NotificationStatus.dismissed.name(),
        simpleDateFormat.format(timestamp)
    );
    // enqueue returns at once and onReceive finishes before the response arrives; both callbacks
    // only write to the log.
    call.enqueue(new Callback<>() {

      @Override
      public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
        Utils.log(context, Log.DEBUG, TAG, "2036/r/" + response.code());
      }

      @Override
      public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable throwable) {
        Utils.log(context, Log.ERROR, TAG, "2036/e/" + throwable.getMessage());
      }
    });
  }
}
