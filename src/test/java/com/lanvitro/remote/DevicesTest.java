/*
 * Drives the app's device screens end to end under Robolectric, against the server field inherited
 * from AppTest. It covers adding heating and hot water controllers, rejected setup input, an
 * expired subscription, and a zone status that changes while its screen opens. Each test signs in
 * and moves through activities by tapping views and dialog buttons, waiting each time for the next
 * screen to reach the top. It then checks the joined screen text, the calls the server recorded by
 * name and the account state held there. The private helpers are the shared steps: signing in with
 * no devices, picking a device kind in the chooser, opening device management from the settings
 * menu and tapping a list row.
 */
package com.lanvitro.remote;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvitro.remote.activities.AppSettingsActivity;
import com.lanvitro.remote.activities.MainActivity;
import com.lanvitro.remote.activities.devices.DeviceSetupActivity;
import com.lanvitro.remote.activities.devices.DevicesManageActivity;
import com.lanvitro.remote.activities.heating.HeatingDeviceInfoActivity;
import com.lanvitro.remote.activities.heating.HeatingSettingsActivity;
import com.lanvitro.remote.activities.heating.HeatingSettingsZoneActivity;
import com.lanvitro.remote.activities.heating.HeatingSetupActivity;
import com.lanvitro.remote.activities.immersion.ImmersionDeviceInfoActivity;
import com.lanvitro.remote.activities.immersion.ImmersionSettingsActivity;
import com.lanvitro.remote.activities.immersion.ImmersionSetupActivity;
import com.lanvitro.remote.activities.immersion.ImmersionWifiSetupActivity;
import com.lanvitro.remote.activities.users.UserEmptyDashboardActivity;
import com.lanvitro.remote.classes.Mode;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.utils.SharedPreferenceHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Account;

public class DevicesTest extends AppTest {

    @Test
    public void addsHeatingAndTankThenShowsTheirSettingsAndInfo() {
        Activity setup = deviceSetup(bobWithoutDevices(), R.id.device_heating);
        Activity heating = waitFor(HeatingSetupActivity.class);
        type(heating, R.id.input_serial_number, "HT-2001");
        type(heating, R.id.input_pin, "1234");
        click(heating, R.id.btn_next);
        waitFor(() -> view(heating, R.id.view_success).isShown());
        assertTrue(texts(heating).contains("Your heating controller has been added."));
        click(heating, R.id.btn_setup_another);
        waitFor(() -> top() == setup);
        // Once a heating controller is linked, the chooser no longer lists that kind, so its label
        // is gone when the user comes back to set up another.
        assertFalse(texts(setup).contains("Heating controller"));

        click(setup, R.id.device_immersion);
        click(setup, R.id.btn_next);
        Activity tank = waitFor(ImmersionSetupActivity.class);
        type(tank, R.id.input_serial, "IM-2001");
        type(tank, R.id.input_uid, "UID-2001");
        click(tank, R.id.btn_next);
        // the tank has no Wi-Fi yet: the Wi-Fi setup opens, and is left for later
        waitFor(ImmersionWifiSetupActivity.class).onBackPressed();
        assertTrue(alertTexts().contains("Set up Wi-Fi later?"));
        // The positive button confirms leaving Wi-Fi for later, which brings back the tank's setup
        // screen in its success state.
        alertButton(BUTTON_POSITIVE);
        waitFor(() -> top() == tank && view(tank, R.id.view_success).isShown());
        assertTrue(texts(tank).contains("Device linked to your account | Wi-Fi setup skipped"));
        Account bob = server.account("bob@example.com");
        // Both serials on the one account show that the two setups were linked to the same user.
        assertEquals("HT-2001 IM-2001", bob.heating.serial + " " + bob.immersion.serial);

        click(tank, R.id.btn_finish);
        Activity main = waitFor(MainActivity.class);
        waitFor(() -> texts(main).contains("Zone 1") && texts(main).contains("Hot water"));

        Activity devices = manageDevices(main);
        assertTrue(texts(devices).contains("2 devices | Heating controller | Hot water controller"));
        // With one device of each kind linked there is nothing left to set up, so the setup button
        // is hidden.
        assertFalse(view(devices, R.id.btn_setup_device).isShown());
        row(devices, 0);
        Activity heatingSettings = waitFor(HeatingSettingsActivity.class);
        assertTrue(texts(heatingSettings).contains("Zones | Zone 1 | Schedule On | Device | Device info"));
        // The zone row opens its own screen, which is finished again before the device info
        // preference is used.
        heatingSettings.findViewById(R.id.zone_container).performClick();
        Activity zone = waitFor(HeatingSettingsZoneActivity.class);
        pass(50);
        assertTrue(texts(zone).contains("Mode | Schedule On | Set target temperature | Current temp: 18°\nTarget temp: 20°"));
        zone.finish();
        waitFor(() -> top() == heatingSettings);
        clickPreference(heatingSettings, "deviceInfo");
        Activity heatingInfo = waitFor(HeatingDeviceInfoActivity.class);
        pass(50);
        assertTrue(texts(heatingInfo).contains("Serial number | HT-2001 | Firmware version | 2.4.1 | Subscription renewal | 2027-01-31 | Data last updated"));
        clickPreference(heatingInfo, "getStatus");
        assertTrue(alertTexts().contains("Request status?"));
        alertButton(BUTTON_POSITIVE);
        // Confirming the dialog sends exactly one status request; waiting on the call count
        // tolerates a reply that takes a while.
        waitFor(() -> server.calls("status-request").size() == 1);

        // Finishing info and then settings unwinds back to the device list, so its second row can
        // be tapped.
        heatingInfo.finish();
        heatingSettings.finish();
        waitFor(() -> top() == devices);
        row(devices, 1);
        Activity tankSettings = waitFor(ImmersionSettingsActivity.class);
        pass(50);
        assertTrue(texts(tankSettings).contains("Mode | Schedule On | Set target temperature | Target temp: 60° | Wi-Fi | Not Set Up | Device info"));
        clickPreference(tankSettings, "deviceInfo");
        Activity tankInfo = waitFor(ImmersionDeviceInfoActivity.class);
        pass(50);
        assertTrue(texts(tankInfo).contains("Serial number | IM-2001 | Firmware version | 1.7.0 | Data last updated"));
    }

    @Test
    public void setupChecksPinUidAndTheServersAnswer() {
        // Checks both setup forms: empty fields are caught on the phone, while a wrong PIN is
        // refused by the server.
        Activity setup = deviceSetup(bobWithoutDevices(), R.id.device_heating);
        Activity heating = waitFor(HeatingSetupActivity.class);
        type(heating, R.id.input_serial_number, "HT-2001");
        click(heating, R.id.btn_next);
        // A blank PIN is rejected by the form itself, before any request goes out.
        assertEquals("The PIN field cannot be blank.", error(heating, R.id.input_pin));
        type(heating, R.id.input_pin, "9999");
        click(heating, R.id.btn_next);
        waitFor(() -> alertTexts().contains("The serial number or PIN is not correct."));
        // After the server refuses PIN 9999, Next is enabled again for a retry, and the account
        // still has no heating controller.
        assertTrue(view(heating, R.id.btn_next).isEnabled());
        assertNull(server.account("bob@example.com").heating);

        heating.onBackPressed();
        waitFor(() -> top() == setup);
        click(setup, R.id.device_immersion);
        click(setup, R.id.btn_next);
        Activity tank = waitFor(ImmersionSetupActivity.class);
        type(tank, R.id.input_serial, "IM-2001");
        click(tank, R.id.btn_next);
        assertEquals("The UID field cannot be blank.", error(tank, R.id.input_uid));
        // Only the wrong-PIN attempt reached device-add; neither blank field caused a request.
        assertEquals(1, server.calls("device-add").size());
    }

    @Test
    public void expiredSubscriptionShowsItsAlertAndSetupIsOffered() {
        Account ann = server.account("ann@example.com");
        ann.heating.subscriptionStatus = "expired";
        ann.immersion = null;
        Activity devices = manageDevices(signIn("ann@example.com", "Password1!"));
        assertTrue(texts(devices).contains("1 device | Heating controller | Subscription expired | Set up a device"));
        row(devices, 0);
        // Tapping the expired device raises the subscription-ended alert.
        assertTrue(alertTexts().contains("Subscription ended"));
        alertButton(BUTTON_POSITIVE);
        click(devices, R.id.btn_setup_device);
        Activity setup = waitFor(DeviceSetupActivity.class);
        assertTrue(texts(setup).contains("Hot water controller | Next"));
        // A heating controller is already linked, so only the hot water kind is offered.
        assertFalse(texts(setup).contains("Heating controller"));
    }

    /**
     * Signs in, after introsSeen, the account that has no devices, and waits for the empty
     * dashboard it lands on.
     */
    private Activity bobWithoutDevices() {
        introsSeen();
        Activity login = launch();
        logIn(login, "bob@example.com", "Password2!");
        return waitFor(UserEmptyDashboardActivity.class);
    }

    /** From the empty dashboard's first tile, picks a device kind and goes on; returns the chooser. */
    private Activity deviceSetup(Activity empty, int device) {
        pass(50);
        // Row 0 is the dashboard's first tile; row uses card_view here because this activity is
        // not the device list.
        row(empty, 0);
        Activity setup = waitFor(DeviceSetupActivity.class);
        click(setup, device);
        click(setup, R.id.btn_next);
        // The chooser is returned rather than the device screen, so callers can come back to it
        // and pick another kind.
        return setup;
    }

    @Test
    public void zoneSettingsTakeAStatusBeforeTheirRowsAreDrawnAndATargetAfterTheyClose() {
        Activity devices = manageDevices(signIn("ann@example.com", "Password1!"));
        // a new status, zone 1 now Always On, is stored as the screen opens, before its rows are drawn
        Status status = SharedPreferenceHelper.getPref(app, "com.lanvitro.remote.STATUS", Status.class);
        status.getHeatingStatus().getZones().get(1).setMode(Mode.alwaysOn);
        // The callback fires on every resume of a HeatingSettingsActivity and stays registered for
        // the rest of the test. Posting to the main looper defers the save until onResume has
        // returned.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) {
                if (activity instanceof HeatingSettingsActivity) {
                    new Handler(Looper.getMainLooper()).post(() -> SharedPreferenceHelper.savePref(app, "com.lanvitro.remote.STATUS", status));
                }
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        row(devices, 0);
        Activity heatingSettings = waitFor(HeatingSettingsActivity.class);
        pass(50);
        // The joined text doubles as the failure message, so a mismatch shows what the screen
        // drew.
        assertTrue(texts(heatingSettings), texts(heatingSettings).contains("Zones | Living room | Always On"));

        heatingSettings.findViewById(R.id.zone_container).performClick();
        Activity zone = waitFor(HeatingSettingsZoneActivity.class);
        pass(50);
        clickPreference(zone, "setTemperature");
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.number_picker)).setValue(23);
        // the server answers once the screen is gone
        synchronized (server) {
            alertButton(BUTTON_POSITIVE);
            zone.finish();
            pass(50);
        }
        // Once the server holds 23, the late reply has been handled, and the settings screen must
        // still be on top, undisturbed by it.
        waitFor(() -> server.account("ann@example.com").heating.zones.get(1).thermostat == 23);
        pass(100);
        assertEquals(heatingSettings, top());
    }

    /**
     * Opens device management through the dashboard's settings menu item and the manageDevices
     * preference, then returns the list after a short pass so it can fill.
     */
    private Activity manageDevices(Activity dashboard) {
        shadowOf(dashboard).clickMenuItem(R.id.action_settings);
        clickPreference(waitFor(AppSettingsActivity.class), "manageDevices");
        Activity devices = waitFor(DevicesManageActivity.class);
        pass(50);
        return devices;
    }

    /**
     * Taps the card inside the list child at this position. The device list and the other lists
     * use different card ids, so the id is chosen by the activity's type. getChildAt only reaches
     * attached children, so the row must be laid out.
     */
    private void row(Activity activity, int position) {
        RecyclerView list = view(activity, R.id.recycler_view);
        list.getChildAt(position).findViewById(activity instanceof DevicesManageActivity ? R.id.device_card : R.id.card_view).performClick();
        pass(50);
    }

    /**
     * Returns the field's error as a String, or null when none is set, so assertEquals can compare
     * it with a literal.
     */
    private static String error(Activity activity, int field) {
        CharSequence error = ((EditText) view(activity, field)).getError();
        return error == null ? null : error.toString();
    }
}
