/*
 * Tests push notifications from delivery to the server's record of each state. It checks the
 * channel chosen by priority, the intents behind a notification's tap and dismissal, and how a
 * refused session stops polling. push turns key-value pairs into the message's extras, runs the
 * messaging service once and returns the newest notification. states lists the server's state
 * updates as "id status" strings, in the order they arrived.
 */
package com.lanvitro.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.lanvitro.remote.activities.AppSettingsActivity;
import com.lanvitro.remote.activities.LoginActivity;
import com.lanvitro.remote.activities.MainActivity;
import com.lanvitro.remote.activities.immersion.ImmersionWifiSetupActivity;
import com.lanvitro.remote.activities.users.AccountsActivity;
import com.lanvitro.remote.pushNotifications.PushNotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PushTest extends AppTest {

    /**
     * A fixed notification id, so that states can be matched as exact "id status" strings.
     */
    private static final String ID = "6f1c2d3e-4a5b-4c6d-8e9f-0a1b2c3d4e5f";

    /** Delivers a push as the host does, the MESSAGING_EVENT intent with the message's data; returns the notification shown last. */
    private Notification push(String... data) {
        Bundle extras = new Bundle();
        // The arguments are read two at a time, key then value; an odd count throws
        // ArrayIndexOutOfBoundsException when it reaches the last key.
        for (int i = 0; i < data.length; i += 2) {
            extras.putString(data[i], data[i + 1]);
        }
        // create and then startCommand run the service's onCreate and onStartCommand with this
        // intent, once.
        Robolectric.buildService(PushNotificationService.class, new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(extras))
                .create().startCommand(0, 1);
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Returns null when nothing has been shown, which the message without an id relies on.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private List<String> states() {
        return server.calls("push-notification-state-update").stream()
                .map(call -> call.get("notificationId") + " " + call.get("status")).collect(Collectors.toList());
    }

    @Test
    public void aPushShowsItsTapOpensTheDashboardAndItsLinkAndEachStateReachesTheServer() {
        // notifications were allowed before
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Activity main = signIn("ann@example.com", "Password1!");
        // After sign-in the token is sent once, together with a phone id, and it is the token that
        // the messaging library saved in its own preferences.
        waitFor(() -> !server.calls("push-notification-token-update").isEmpty());
        String token = app.getSharedPreferences("com.google.firebase.messaging", 0).getString("token", null);
        assertEquals(List.of(Map.of("phoneId", "5e1f0a77c0ffee01", "pushToken", token)), server.calls("push-notification-token-update"));
        // finishAffinity closes the signed-in screens, so the tap below has to start the dashboard
        // itself.
        main.finishAffinity();

        Notification notification = push("notificationId", ID, "priority", "normal", "title", "Tank full",
                "body", "Your hot water is ready.", "userId", "101", "url", "https://news.example/tank");
        assertEquals("com.lanvitro.remote.NOTIFICATION_CHANNEL_GENERAL", notification.getChannelId());
        // The channel must also exist on the notification manager, not only be named on the
        // notification.
        assertTrue(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()) != null);
        assertEquals("Tank full Your hot water is ready.", notification.extras.getString(Notification.EXTRA_TITLE) + " " + notification.extras.getString(Notification.EXTRA_TEXT));
        // Showing the notification reports "received".
        waitFor(() -> states().equals(List.of(ID + " received")));

        // Starts the intent behind the notification's tap, which opens the dashboard and reports
        // "opened".
        start(shadowOf(notification.contentIntent).getSavedIntent());
        Activity dashboard = waitFor(MainActivity.class);
        waitFor(() -> states().equals(List.of(ID + " received", ID + " opened")));
        // the link opens in the browser
        assertEquals(Uri.parse("https://news.example/tank"), outside.get(outside.size() - 1).getData());
        // the open screen follows the server by polling
        server.account("ann@example.com").heating.zones.get(1).temperature = 23;
        waitFor(() -> texts(dashboard).contains("23° | Living room"));

        // Sends the delete intent as a broadcast, which is how a dismissal arrives; "dismissed"
        // then comes last.
        app.sendBroadcast(shadowOf(notification.deleteIntent).getSavedIntent());
        waitFor(() -> states().equals(List.of(ID + " received", ID + " opened", ID + " dismissed")));
    }

    @Test
    public void anUrgentPushSwitchesToItsStoredUserAndOpensWifiSetup() {
        Activity ann = signIn("ann@example.com", "Password1!");
        // a message without an id shows nothing
        assertNull(push("title", "No id", "userId", "101"));

        // Eve signs in too and is then active
        shadowOf(ann).clickMenuItem(R.id.action_settings);
        clickPreference(waitFor(AppSettingsActivity.class), "accounts");
        click(waitFor(AccountsActivity.class), R.id.btn_add_account);
        Activity login = waitFor(LoginActivity.class);
        logIn(login, "eve@example.com", "Password5!");
        Activity eve = waitFor(MainActivity.class);
        waitFor(() -> texts(eve).contains("eve@example.com"));

        Notification notification = push("notificationId", ID, "priority", "high", "title", "Finish Wi-Fi",
                "body", "Your tank is not online.", "userId", "101", "url", "app://wifi-setup");
        // High priority selects the urgent channel.
        assertEquals("com.lanvitro.remote.NOTIFICATION_CHANNEL_URGENT", notification.getChannelId());
        start(shadowOf(notification.contentIntent).getSavedIntent());
        waitFor(ImmersionWifiSetupActivity.class);
        assertEquals(101, PreferenceManager.getDefaultSharedPreferences(app).getInt("com.lanvitro.remote.ACTIVE_USER_ID", 0));
    }

    @Test
    public void aRefusedSessionMarksItExpiredAndPollingStops() {
        Activity main = signIn("ann@example.com", "Password1!");
        // Clearing the account's tokens on the server makes the next request fail, which brings up
        // the session alert.
        server.account("ann@example.com").tokens.clear();
        waitFor(() -> alertTexts().contains(app.getString(R.string.alert_session)));
        // The status calls are counted once the alert is up and counted again after 30 seconds; a
        // new call would mean that polling went on.
        int calls = server.calls("status").size();
        pass(30000);
        assertEquals(calls, server.calls("status").size());
        alertButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the alert leads to the accounts list, where the account is marked as expired.
        Activity accounts = waitFor(AccountsActivity.class);
        assertTrue(texts(accounts), texts(accounts).contains("Session expired"));
    }
}
