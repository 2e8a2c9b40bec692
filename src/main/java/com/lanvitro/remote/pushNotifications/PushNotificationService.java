/*
 * Turns incoming data messages into local notifications and reports each one to the server as
 * received. Only messages that carry a notificationId are handled, and a priority of "high" sends
 * them to the urgent channel instead of the general one. Tapping the notification opens
 * LoginActivity with action NOTIFICATION and a three-string array. Swiping it away broadcasts the
 * id to PushNotificationDismissReceiver. onNewToken only calls super.
 */
package com.lanvitro.remote.pushNotifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.LoginActivity;
import com.lanvitro.remote.classes.NotificationStatus;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PushNotificationService extends FirebaseMessagingService {

  private static final String TAG = PushNotificationService.class.getSimpleName();
  /**
   * Set to this on each message and read later by markNotificationAsReceived and its callbacks.
   */
  private Context context;

  @Override
  public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);
    context = this;
    Map<String, String> data = remoteMessage.getData();
    String notificationIdRaw = data.get("notificationId");
    // A message with no notificationId is dropped without a notification or a server call.
    if (notificationIdRaw != null) {

      String notificationChannel = "com.lanvitro.remote.NOTIFICATION_CHANNEL_GENERAL";
      // Objects.equals is also false when the priority key is missing, so such messages stay on
      // the general channel.
      boolean isHighPriority = Objects.equals(data.get("priority"), "high");
      if (isHighPriority) {
        notificationChannel = "com.lanvitro.remote.NOTIFICATION_CHANNEL_URGENT";
      }

      Intent intent = new Intent(context, LoginActivity.class);
      intent.setAction("NOTIFICATION");
      // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK clears
      // any existing task so LoginActivity starts alone.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      // The array holds the notification id in slot 0 and the userId in slot 1, which is null when
      // that key is missing. Slot 2 holds the url, or stays null when there is no "url" key.
      String[] input = new String[3];
      input[0] = notificationIdRaw;
      input[1] = data.get("userId");
      if (data.containsKey("url")) {
        input[2] = data.get("url");
      }
      intent.putExtra(Intent.EXTRA_TEXT, input);

      Intent dismissIntent = new Intent(context, PushNotificationDismissReceiver.class);
      dismissIntent.putExtra(Intent.EXTRA_TEXT, notificationIdRaw);

      // Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT, so a new message
      // overwrites the extras of the previous matching PendingIntent rather than creating a
      // separate one.
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 0, dismissIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannel)
          .setSmallIcon(R.drawable.ic_lanvitro)
          .setContentTitle(data.get("title"))
          .setContentText(data.get("body"))
          .setContentIntent(pendingIntent)
          .setDeleteIntent(deleteIntent)
          .setAutoCancel(true);
      NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
      // The fixed id 0 means each new notification replaces the one shown before it.
      notificationManager.notify(0, builder.build());
      // The id is parsed only after the notification is shown; a malformed id throws here, so the
      // notification stays on screen but no receipt is sent.
      markNotificationAsReceived(UUID.fromString(notificationIdRaw));
    }
  }

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
  }

  private void markNotificationAsReceived(UUID notificationId) {
    Utils.log(context, Log.DEBUG, TAG, "2036/c/received");
    // Uses the same timestamp pattern as the dismiss receiver, so both status updates send time in
    // one format.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
    Date timestamp = new Date();
    RetrofitService service = RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class);
    Call<JsonObject> call = service.updatePushNotificationState(
        Utils.getToken(context),
        notificationId,
        NotificationStatus.received.name(),
        simpleDateFormat.format(timestamp)
    );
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
