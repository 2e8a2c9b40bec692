/*
 * Exercises the heating and hot-water history screens end to end. Each test signs in, opens a
 * device's history through its menu, and compares the values drawn in the charts with the usage
 * the server returns when queried directly by usage(). Chart values are read back through ys() and
 * the server's JSON through numbers(), so both sides become ordered lists of rounded integers that
 * assertEquals can compare. The second test changes the emulated connectivity with network() to
 * check two things: usage loaded earlier is still drawn offline, and a pull to refresh loads usage
 * once the network is back.
 */
package com.lanvitro.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvitro.remote.activities.heating.HeatingActivity;
import com.lanvitro.remote.activities.heating.HeatingHistoryActivity;
import com.lanvitro.remote.activities.immersion.ImmersionActivity;
import com.lanvitro.remote.activities.immersion.ImmersionHistoryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public class HistoryTest extends AppTest {
    /**
     * Key for the account whose server-side data these tests read and change through
     * server.account.
     */
    private static final String ANN = "ann@example.com";

    @Test
    public void chartsShowTheAccountsUsageAndARefreshPicksUpChanges() throws Exception {
        Activity main = signInToDevices();
        Activity history = openHistory(main, "Living room", HeatingActivity.class, HeatingHistoryActivity.class);
        Chart<?> onTime = view(history, R.id.weekly_on_time_chart);
        Chart<?> temperature = view(history, R.id.temperature_chart);
        // Chart data arrives asynchronously, so both charts must hold data before the recorded
        // usage call is inspected or any value is read.
        waitFor(() -> onTime.getData() != null && temperature.getData() != null);
        // The first recorded usage call must carry exactly these two form fields; Map.equals makes
        // an extra or missing field fail.
        assertEquals(Map.of("device", "heating", "zoneId", "1"), server.calls("usage").get(0));
        assertTrue(texts(history), texts(history).startsWith("History - Living room | Weekly heating time | Temperature"));
        JsonObject usage = usage("device=heating&zoneId=1");
        // The on-time chart's set 0 follows the "ontime" object's entries in order; the
        // temperature chart's set 0 holds each entry's "max" and set 1 its "min".
        assertEquals(numbers(usage.getAsJsonObject("ontime"), null), ys(onTime, 0));
        assertEquals(numbers(usage.getAsJsonObject("temperature"), "max"), ys(temperature, 0));
        assertEquals(numbers(usage.getAsJsonObject("temperature"), "min"), ys(temperature, 1));

        // a pull down fetches the changed usage and redraws both charts
        server.account(ANN).heating.zones.get(1).thermostat = 25;
        pullToRefresh(history);
        // Fetched after the refresh so the expected values reflect the thermostat just changed on
        // the account.
        JsonObject changed = usage("device=heating&zoneId=1");
        // Waits on equal values, not just non-null data, because the chart already holds data from
        // the first load.
        waitFor(() -> ys(onTime, 0).equals(numbers(changed.getAsJsonObject("ontime"), null)));
        assertEquals(numbers(changed.getAsJsonObject("temperature"), "max"), ys(temperature, 0));

        // Both the history and the device screen are closed so openHistory starts again from the
        // dashboard tile.
        history.finish();
        waitFor(HeatingActivity.class).finish();
        Activity tank = openHistory(main, "Hot water", ImmersionActivity.class, ImmersionHistoryActivity.class);
        JsonObject tankUsage = usage("device=immersion");
        // One value per day: index 29 is read as today and indexes 23 to 29 as the week, so the
        // list is expected to hold 30 entries.
        List<Integer> days = numbers(tankUsage.getAsJsonObject("usage"), null);
        int week = tankUsage.getAsJsonObject("averages").get("week").getAsInt();
        int month = tankUsage.getAsJsonObject("averages").get("month").getAsInt();
        // The week page (position 0) must show exactly the last seven days, days.subList(23, 30),
        // while the header shows today's value and the week average.
        waitFor(() -> texts(tank).contains("Today | " + days.get(29) + " kWh | Average | " + week + " kWh | Week | Month")
                && days.subList(23, 30).equals(ys(page(tank, 0), 0)));
        // Tapping "Month" moves the pager to page 1, whose chart should hold all 30 days and whose
        // header shows the month average.
        tapText(tank, "Month");
        ViewPager2 pager = view(tank, R.id.view_pager);
        // An idle scroll state is also required so the refresh below does not act on a pager still
        // animating.
        waitFor(() -> texts(tank).contains("Average | " + month + " kWh") && days.equals(ys(page(tank, 1), 0))
                && pager.getScrollState() == ViewPager2.SCROLL_STATE_IDLE);

        server.account(ANN).immersion.thermostat = 90;
        pullToRefresh(tank);
        List<Integer> changedDays = numbers(usage("device=immersion").getAsJsonObject("usage"), null);
        // Today's figure in the header is compared with index 29 of the refreshed list.
        waitFor(() -> texts(tank).contains("Today | " + changedDays.get(29) + " kWh"));
        // The month page is still selected after the refresh and must hold the whole refreshed
        // list.
        assertEquals(changedDays, ys(page(tank, 1), 0));
    }

    @Test
    public void withoutNetworkTheLastUsageStaysAndARetryLoadsIt() throws Exception {
        Activity main = signInToDevices();
        Activity history = openHistory(main, "Living room", HeatingActivity.class, HeatingHistoryActivity.class);
        Chart<?> onTime = view(history, R.id.weekly_on_time_chart);
        waitFor(() -> onTime.getData() != null);
        // The values drawn while online are saved to compare with what the offline screen draws.
        List<Integer> kept = ys(onTime, 0);
        history.finish();

        // offline: the zone's history draws the usage kept from before, and the failure is told
        network(false);
        // After history.finish() the heating screen is on top again, so the history is reopened
        // from its menu row without openHistory.
        Activity again = waitFor(HeatingActivity.class);
        click(again, R.id.menu_history);
        Activity offline = waitFor(HeatingHistoryActivity.class);
        // Read without waiting, so the kept usage must already be drawn when the offline screen is
        // returned.
        assertEquals(kept, ys(view(offline, R.id.weekly_on_time_chart), 0));
        // The no-network alert is dismissed with its positive button before the screen closes.
        waitFor(() -> alertTexts().contains(app.getString(R.string.alert_no_network_2)));
        alertButton(android.content.DialogInterface.BUTTON_POSITIVE);
        offline.finish();
        waitFor(HeatingActivity.class).finish();

        // the tank has nothing kept: dashes and empty charts, until a pull with the network back
        Activity tank = openHistory(main, "Hot water", ImmersionActivity.class, ImmersionHistoryActivity.class);
        waitFor(() -> alertTexts().contains(app.getString(R.string.alert_no_network_2)));
        alertButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // With no earlier tank usage the header shows dashes for today and the average, and the
        // week page has no chart data.
        assertTrue(texts(tank), texts(tank).contains("Today | - | Average | - |"));
        assertNull(page(tank, 0).getData());
        // Connectivity is restored before the pull, so the pull's request can reach the server.
        network(true);
        pullToRefresh(tank);
        JsonObject tankUsage = usage("device=immersion");
        waitFor(() -> page(tank, 0).getData() != null);
        assertTrue(texts(tank), texts(tank).contains("Average | " + tankUsage.getAsJsonObject("averages").get("week").getAsInt() + " kWh"));
    }


    /** The dashboard tile, then the device screen's menu tab, then its history row. */
    private Activity openHistory(Activity main, String tile, Class<? extends Activity> device, Class<? extends Activity> history) {
        // Opens the tile by its visible text, waits for the device screen, switches to its menu
        // tab and taps the history row, returning the history activity once it is on top.
        tapText(main, tile);
        Activity screen = waitFor(device);
        click(screen, R.id.nav_menu);
        click(screen, R.id.menu_history);
        return waitFor(history);
    }

    /** The chart of the tank history's page (0 week, 1 month), once the pager made it. */
    private static BarChart page(Activity tank, int position) {
        // FragmentStateAdapter tags each page's fragment "f" plus its item id, which by default is
        // the position, so "f1" is the month page. The result is null until the pager has made
        // that page, and the fragment's root view is cast straight to BarChart.
        Fragment page = ((FragmentActivity) tank).getSupportFragmentManager().findFragmentByTag("f" + position);
        return page == null ? null : (BarChart) page.getView();
    }

    /** The values a chart's data set holds (none when the chart or its data is not there yet). */
    private static List<Integer> ys(Chart<?> chart, int set) {
        List<Integer> ys = new ArrayList<>();
        // Returning an empty list rather than null lets waitFor conditions call equals before the
        // chart has data.
        if (chart == null || chart.getData() == null) {
            return ys;
        }
        for (Entry e : chart.getData().getDataSets().get(set).getEntries()) {
            // Entry values are floats; rounding lets a drawn 24.6 compare equal to a usage value
            // of 25.
            ys.add(Math.round(e.getY()));
        }
        return ys;
    }

    /** The values of a usage map in its order (or one field of each). */
    private static List<Integer> numbers(JsonObject map, String field) {
        List<Integer> numbers = new ArrayList<>();
        // Relies on Gson's JsonObject keeping keys in response order. With field "max", an entry
        // {"max":21,"min":17} adds 21; with null, the entry itself is read as a number.
        for (Map.Entry<String, JsonElement> e : map.entrySet()) {
            numbers.add((field == null ? e.getValue() : e.getValue().getAsJsonObject().get(field)).getAsInt());
        }
        return numbers;
    }

    /** What the stand-in answers for the account's usage now. */
    private JsonObject usage(String form) throws Exception {
        // Queries the server's usage endpoint directly, so the expected values come from the same
        // account state the app reads.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "api-dev.service.example/api/usage").openConnection();
        // A Basic Authorization header built from a fixed credential, Base64-encoded as that
        // scheme requires.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(":token-ann".getBytes(StandardCharsets.UTF_8)));
        // With output enabled HttpURLConnection sends a POST whose body is the form string written
        // next.
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // getInputStream throws on an error status, so a failed query fails the test instead of
        // returning empty usage.
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The phone's network validated or not. */
    private void network(boolean up) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The capabilities always get INTERNET; VALIDATED is added only when up, so "down" means a
        // network that exists but is not validated.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (up) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        // The capabilities replace those of whichever network the ConnectivityManager reports as
        // active.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }
}
