/*
 * Drives the hot-water tank's Wi-Fi setup through the screens and checks what reaches the server.
 * openWifi walks from sign-in to the network list and keeps the tank's settings screen in a field,
 * so a test can later check that it is back on top. The dialog helpers read and fill the most
 * recent dialog, so they only work after a tap has opened one.
 */
package com.lanvitro.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.lanvitro.remote.activities.immersion.ImmersionActivity;
import com.lanvitro.remote.activities.immersion.ImmersionSettingsActivity;
import com.lanvitro.remote.activities.immersion.ImmersionWifiSetupActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

public class ImmersionWifiTest extends AppTest {
    /**
     * Set by openWifi; joinsAnotherNetwork compares it with the top screen after Finish, so
     * openWifi must run before that check.
     */
    private Activity settings;

    /** From the app's start: the hot-water tile, Menu, the tank's settings, Wi-Fi; the networks listed. */
    private ImmersionWifiSetupActivity openWifi() {
        // Turns this preference off before sign-in, because the tap on the tile below expects the
        // tank screen itself.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("com.lanvitro.remote.SHOW_ONBOARDING_DEVICE_IMMERSION", false).apply();
        Activity main = signIn("ann@example.com", "Password1!");
        waitFor(() -> texts(main).contains("Hot water"));
        tapText(main, "Hot water");
        ImmersionActivity tank = waitFor(ImmersionActivity.class);
        click(tank, R.id.nav_menu);
        click(tank, R.id.menu_settings);
        settings = waitFor(ImmersionSettingsActivity.class);
        // The settings must show the current network before Wi-Fi is tapped, which gives the tests
        // a value to compare once the network has changed.
        assertTrue(texts(settings).contains("Wi-Fi | HomeNet"));
        tapText(settings, "Wi-Fi");
        ImmersionWifiSetupActivity wifi = waitFor(ImmersionWifiSetupActivity.class);
        // The expected pieces are matched as one string, so the connected network and its mark
        // must come first, then the two others in this order.
        waitFor(() -> texts(wifi).contains("HomeNet | Connected | Neighbour | CafeFree"));
        return wifi;
    }

    /**
     * Sets the text of a field in the latest dialog, so it is only meaningful after a tap has
     * opened one.
     */
    private static void typeInDialog(int id, String text) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
    }

    /**
     * button1 is the platform id of a dialog's positive button, here Join; its enabled state
     * follows what has been typed so far.
     */
    private static boolean joinEnabled() {
        return ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).isEnabled();
    }

    @Test
    public void joinsAnotherNetwork() {
        ImmersionWifiSetupActivity wifi = openWifi();
        tapText(wifi, "Neighbour");
        assertTrue(alertTexts().startsWith("Neighbour"));
        // Join starts disabled while the password field is empty.
        assertFalse(joinEnabled());
        typeInDialog(R.id.input_password, "1234567"); // 8 or more for a secured network
        assertFalse(joinEnabled());
        // Eight characters is the shortest password that is accepted here, one more than the
        // rejected seven.
        typeInDialog(R.id.input_password, "12345678");
        alertButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> texts(wifi).contains("Connected to Neighbour | Finish"));
        // The last wifi-update call carries the chosen ssid and password, and the server's account
        // is checked too, so the change is stored and not only sent.
        Map<String, String> call = last(server.calls("wifi-update"));
        assertEquals("Neighbour", call.get("ssid"));
        assertEquals("12345678", call.get("password"));
        assertEquals("Neighbour", server.account("ann@example.com").immersion.ssid);

        // Finish closes the setup and returns to the same settings screen, which now names the new
        // network.
        tapText(wifi, "Finish");
        waitFor(() -> top() == settings && texts(settings).contains("Wi-Fi | Neighbour"));
    }

    @Test
    public void openNetworkAsksAndManualNeedsAName() {
        ImmersionWifiSetupActivity wifi = openWifi();
        tapText(wifi, "CafeFree");
        // An open network asks for confirmation instead of a password; the first argument prints
        // the dialog's texts if the check fails.
        assertTrue(alertTexts(), alertTexts().startsWith("Open network | CafeFree is an open network"));
        // Cancelling sends nothing, which the single wifi-update counted below confirms.
        alertButton(DialogInterface.BUTTON_NEGATIVE);

        tapText(wifi, "Add a network manually");
        assertFalse(joinEnabled());
        typeInDialog(R.id.input_password, "x");
        assertFalse(joinEnabled());
        // For a manual network the name gates Join: a one-character password stays accepted once a
        // name is typed, unlike the length rule for a listed secured network.
        typeInDialog(R.id.input_ssid, "Attic");
        assertTrue(joinEnabled());
        alertButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> texts(wifi).contains("Connected to Attic"));
        assertEquals(1, server.calls("wifi-update").size());
        assertEquals("x", last(server.calls("wifi-update")).get("password"));
    }

    /**
     * Returns the most recent call; an empty list throws IndexOutOfBoundsException, so callers
     * first wait for a call or assert one.
     */
    private static Map<String, String> last(List<Map<String, String>> calls) {
        return calls.get(calls.size() - 1);
    }
}
