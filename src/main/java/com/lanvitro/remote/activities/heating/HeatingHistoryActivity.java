/*
 * Shows a heating zone's usage history as two charts: a bar chart of daily on-time and a line
 * chart of daily maximum and minimum temperatures. onCreate sets up both charts, and each setup
 * method draws at once from the usage cached in shared preferences under the USAGE key. getUsage
 * then asks the server for fresh usage for the zone. On success the response is written to that
 * same cache and both update methods read it again, so the cache is the only way data reaches the
 * charts. Pull-to-refresh calls getUsage again, and theme colours are reapplied on resume and on
 * configuration changes.
 */
package com.lanvitro.remote.activities.heating;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.classes.HistoryType;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.Usage;
import com.lanvitro.remote.classes.heating.HeatingStatus;
import com.lanvitro.remote.classes.heating.HeatingUsage;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.retrofit.UsageHeatingDeserializer;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.lanvitro.remote.views.ChartMarkerView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers itself as the refresh listener, so a swipe-down gesture arrives in onRefresh.
 */
public class HeatingHistoryActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = HeatingHistoryActivity.class.getSimpleName();

    private Context context;
    private App app;

    private Toolbar toolbar;
    /**
     * Assigned at the end of onCreate, after the charts' touch listeners are registered and after
     * the first request is enqueued; enableSwipeRefresh null-checks it for that reason.
     */
    public SwipeRefreshLayout swipeRefreshLayout;
    private ConstraintLayout constraintLayout;
    private TextView weeklyOnTimeHeading;
    private BarChart weeklyOnTimeChart;
    private LineChart temperatureChart;
    
    /**
     * Read from the intent extra, with 0 when the extra is absent. It is used both as the key for
     * the zone lookups and as the zoneId option and deserializer argument of the usage request.
     */
    private int zoneId;
    
    /**
     * Loaded in onCreate before either setup method runs, because both use it for their no-data
     * text and the weekly setup uses it for its x-axis labels.
     */
    private Typeface font;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heating_history);

        app = (App) getApplication();
        context = this;

        // A missing extra falls back to zone 0 rather than failing.
        zoneId = getIntent().getIntExtra("zoneId", 0);
        String zoneName = getIntent().getStringExtra("zoneName");
        
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("History - " + zoneName);
        toolbar.setNavigationOnClickListener(view -> finish());
        
        constraintLayout = findViewById(R.id.constraint_layout);

        // The font must exist before the setup calls below, so it is loaded first.
        font = ResourcesCompat.getFont(context, R.font.lato);
        // Both setups draw whatever usage is already cached, so the charts show the last saved
        // data while the network request below is pending.
        setupWeeklyOnTimeChart();
        setupTemperatureChart();
        
        getUsage();

        // getUsage only enqueues the call and its callback runs later on the main thread, so the
        // refresh layout is assigned before the callback calls setRefreshing on it.
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Configures the bar chart for dragging without scaling or pinch zoom and hides the legend,
     * description and right axis, then fills it from the cache.
     */
    private void setupWeeklyOnTimeChart() {
        weeklyOnTimeHeading = findViewById(R.id.weekly_on_time_heading);
        weeklyOnTimeChart = findViewById(R.id.weekly_on_time_chart);
        weeklyOnTimeChart.setTouchEnabled(true);
        weeklyOnTimeChart.setDragEnabled(true);
        weeklyOnTimeChart.setScaleEnabled(false);
        weeklyOnTimeChart.setDrawGridBackground(false);
        weeklyOnTimeChart.setDrawBorders(false);
        weeklyOnTimeChart.getDescription().setEnabled(false);
        weeklyOnTimeChart.getLegend().setEnabled(false);
        weeklyOnTimeChart.getAxisRight().setEnabled(false);
        weeklyOnTimeChart.setNoDataTextTypeface(font);
        weeklyOnTimeChart.setNoDataText("Getting weekly on time...");
        weeklyOnTimeChart.setNoDataTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        weeklyOnTimeChart.setPinchZoom(false);
        // The extra bottom offset of 10 leaves room under the date labels.
        weeklyOnTimeChart.setExtraOffsets(0f, 0f, 0f, 10f);
        // Pull-to-refresh stays disabled while the chart is being dragged
        weeklyOnTimeChart.setOnTouchListener((v, event) -> {
            // Any action other than ACTION_UP or ACTION_CANCEL (for example DOWN or MOVE) disables
            // refresh; returning false leaves the event for the chart's own drag handling.
            enableSwipeRefresh(event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL);
            return false;
        });

        XAxis xAxis = weeklyOnTimeChart.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(true);
        xAxis.setTextSize(10);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(font);
        YAxis yAxis = weeklyOnTimeChart.getAxisLeft();
        yAxis.setEnabled(true);
        yAxis.setDrawAxisLine(false);
        yAxis.setDrawLabels(true);
        // The y-axis starts at 0 with about four labels, whatever the data range.
        yAxis.setAxisMinimum(0);
        yAxis.setLabelCount(4);
        // Only dark mode overrides the axis text colour; in light mode the library's default
        // colour is kept.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            xAxis.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            yAxis.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
        }

        updateWeeklyOnTimeChartData();
    }

    /**
     * Rebuilds the bar data from the cached Usage. If the usage, its heating part, its zones or
     * this zone is null, the method returns without touching the chart, which keeps its previous
     * data or no-data text.
     */
    private void updateWeeklyOnTimeChartData() {
        Usage usage = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.USAGE", Usage.class);
        if (usage != null) {
            HeatingUsage heatingUsage = usage.getHeatingUsage();
            if (heatingUsage != null && heatingUsage.getZones() != null) {
                // Looks up this activity's zone by zoneId in the cached zones.
                HeatingUsage.Zone zone = heatingUsage.getZones().get(zoneId);
                if (zone != null) {
                    // A LinkedHashMap keeps insertion order, so bars appear in the order the keys
                    // were stored, left to right.
                    LinkedHashMap<String, Integer> onTimeHash = zone.getOnTime();
                    if (onTimeHash != null) {
                        ArrayList<String> labels = new ArrayList<>();
                        ArrayList<BarEntry> weeklyOnTime = new ArrayList<>();
                        // Sized to every key, but only parsed keys fill it. index advances only on
                        // success, so bar x positions stay contiguous. Example: with three keys
                        // where the second fails to parse, the bars sit at x 0 and 1, and dates[2]
                        // stays null.
                        Date[] dates = new Date[onTimeHash.size()];
                        int index = 0;
                        for (Map.Entry<String, Integer> entry : onTimeHash.entrySet()) {
                            try {
                                // Keys must be in yyyy-MM-dd form; each one becomes an axis label
                                // with the abbreviated month name and day number.
                                Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(entry.getKey());
                                if (date != null) {
                                    dates[index] = new Date(date.getTime());
                                    labels.add(new SimpleDateFormat("MMM d", Locale.getDefault()).format(date));
                                    weeklyOnTime.add(new BarEntry(index, entry.getValue()));
                                    index++;
                                }
                            } catch (ParseException e) {
                                // A key that cannot be parsed is logged and skipped; the loop goes
                                // on with the next entry.
                                Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                            }
                        }
                        BarDataSet weeklyOnTimeData = new BarDataSet(weeklyOnTime, "Weekly On Time");
                        weeklyOnTimeData.setDrawValues(false);
                        weeklyOnTimeData.setHighLightColor(ContextCompat.getColor(context, R.color.colorWhiteTranslucent));
                        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                            weeklyOnTimeData.setColor(ContextCompat.getColor(context, R.color.colorBoostOnStart));
                        } else {
                            weeklyOnTimeData.setColor(ContextCompat.getColor(context, R.color.colorBoostOnEnd));
                        }
                        // The marker receives the dates array, whose slots line up with bar x
                        // indexes, plus the history type. The entries argument is null here.
                        ChartMarkerView weeklyOnTimeMarkerView = new ChartMarkerView(context, R.layout.item_chart_marker, null, dates, HistoryType.weeklyOnTime);
                        weeklyOnTimeMarkerView.setChartView(weeklyOnTimeChart);
                        weeklyOnTimeChart.setMarker(weeklyOnTimeMarkerView);
                        // Highlight the most recent bar
                        Highlight highlight = null;
                        // With no bars, highlight stays null, and highlightValue(null) below
                        // clears any existing highlight instead of selecting one.
                        if (weeklyOnTime.isEmpty()) {
                            weeklyOnTimeChart.setNoDataText("No weekly on time data.");
                        } else {
                            Entry highlightEntry = weeklyOnTime.get(weeklyOnTime.size() - 1);
                            // Targets data set 0, the only set in this BarData, at the last bar's
                            // x and y.
                            highlight = new Highlight(highlightEntry.getX(), highlightEntry.getY(), 0);
                            highlight.setDataIndex(0);
                        }
                        BarData barData = new BarData(weeklyOnTimeData);
                        weeklyOnTimeChart.setData(barData);
                        weeklyOnTimeChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(labels));
                        // With more than four labels the axis interval is at least 4. For example,
                        // seven days are labelled at x 0 and 4 only, so labels do not crowd.
                        weeklyOnTimeChart.getXAxis().setGranularity((labels.size() > 4) ? 4f : 1f);
                        weeklyOnTimeChart.highlightValue(highlight);
                        weeklyOnTimeChart.animateY(250);
                    } else {
                        weeklyOnTimeChart.setNoDataText("No weekly on time data.");
                    }
                    // Reached whenever the zone exists, so the chart redraws with either the new
                    // data or the no-data text.
                    weeklyOnTimeChart.invalidate();
                }
            }
        }
    }

    /**
     * Configures the line chart with a centred legend, dragging without scaling, and a larger top
     * and bottom offset than the bar chart, then fills it from the cache.
     */
    private void setupTemperatureChart() {
        temperatureChart = findViewById(R.id.temperature_chart);
        temperatureChart.setTouchEnabled(true);
        temperatureChart.setDragEnabled(true);
        temperatureChart.setScaleEnabled(false);
        temperatureChart.setDrawGridBackground(false);
        temperatureChart.setDrawBorders(false);
        temperatureChart.getDescription().setEnabled(false);
        Legend legend = temperatureChart.getLegend();
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        temperatureChart.getAxisRight().setEnabled(false);
        temperatureChart.setNoDataTextTypeface(font);
        temperatureChart.setNoDataText("Getting temperature...");
        temperatureChart.setNoDataTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        temperatureChart.setPinchZoom(false);
        temperatureChart.setExtraOffsets(0f, 10f, 0f, 20f);
        // Pull-to-refresh stays disabled while the chart is being dragged
        temperatureChart.setOnTouchListener((v, event) -> {
            // Same rule as the bar chart: refresh is re-enabled only when the touch ends or is
            // cancelled.
            enableSwipeRefresh(event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL);
            return false;
        });

        XAxis xAxis = temperatureChart.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(true);
        xAxis.setTextSize(10f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(font);
        YAxis yAxis = temperatureChart.getAxisLeft();
        yAxis.setEnabled(true);
        yAxis.setDrawAxisLine(false);
        yAxis.setDrawLabels(true);
        yAxis.setAxisMinimum(0);
        yAxis.setLabelCount(3);
        // In dark mode the legend text also turns white, because this chart's legend is shown.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            legend.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            xAxis.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            yAxis.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
        }

        updateTemperatureChartData();
    }

    /**
     * Suppresses the IDE's constant-condition warnings for this method.
     */
    @SuppressWarnings("ConstantConditions")
    public void updateTemperatureChartData() {
        Usage usage = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.USAGE", Usage.class);
        if (usage != null) {
            HeatingUsage heatingUsage = usage.getHeatingUsage();
            if (heatingUsage != null && heatingUsage.getZones() != null) {
                HeatingUsage.Zone zone = heatingUsage.getZones().get(zoneId);
                if (zone != null) {
                    LinkedHashMap<String, HeatingUsage.Temperature> temperatureHash = zone.getTemperatures();
                    if (temperatureHash != null) {
                        // The max value, min value and label are added together for each parsed
                        // key, so all three lists keep the same length and index.
                        ArrayList<Integer> maxTemperatureData = new ArrayList<>();
                        ArrayList<Integer> minTemperatureData = new ArrayList<>();
                        ArrayList<String> labels = new ArrayList<>();
                        for (Map.Entry<String, HeatingUsage.Temperature> entry : temperatureHash.entrySet()) {
                            try {
                                Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(entry.getKey());
                                if (date != null) {
                                    labels.add(new SimpleDateFormat("MMM d", Locale.getDefault()).format(date));
                                    maxTemperatureData.add(entry.getValue().getMax());
                                    minTemperatureData.add(entry.getValue().getMin());
                                }
                            } catch (ParseException e) {
                                Utils.log(context, Log.ERROR, TAG, "1701/" + e.getMessage());
                            }
                        }
                        ArrayList<Entry> maxTemperatures = new ArrayList<>();
                        // The x value is the list index, which matches the label index used by the
                        // axis formatter.
                        for (int i = 0; i < maxTemperatureData.size(); i++) {
                            maxTemperatures.add(new Entry(i, maxTemperatureData.get(i)));
                        }
                        LineDataSet maxTemperatureDataSet = new LineDataSet(maxTemperatures, "Max Temp.");
                        maxTemperatureDataSet.setDrawValues(false);
                        maxTemperatureDataSet.setDrawCircles(false);
                        // Only the vertical highlight line is drawn for the max series.
                        maxTemperatureDataSet.setDrawHorizontalHighlightIndicator(false);
                        maxTemperatureDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                        maxTemperatureDataSet.setLineWidth(3);
                        maxTemperatureDataSet.setCircleRadius(3);
                        ArrayList<Entry> minTemperatures = new ArrayList<>();
                        for (int i = 0; i < minTemperatureData.size(); i++) {
                            minTemperatures.add(new Entry(i, minTemperatureData.get(i)));
                        }
                        LineDataSet minTemperatureDataSet = new LineDataSet(minTemperatures, "Min Temp.");
                        minTemperatureDataSet.setDrawValues(false);
                        minTemperatureDataSet.setDrawCircles(false);
                        minTemperatureDataSet.setDrawHorizontalHighlightIndicator(false);
                        minTemperatureDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                        minTemperatureDataSet.setLineWidth(3);
                        minTemperatureDataSet.setCircleRadius(3);
                        // Only the max series can be highlighted, so a tap selects a point on the
                        // max line.
                        minTemperatureDataSet.setHighlightEnabled(false);
                        LineData lineData = new LineData();
                        lineData.addDataSet(maxTemperatureDataSet);
                        lineData.addDataSet(minTemperatureDataSet);
                        // The max colour depends on the theme while the min series stays blue in
                        // both themes; the highlight line is white in dark mode and dark grey
                        // otherwise.
                        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                            maxTemperatureDataSet.setColor(ContextCompat.getColor(context, R.color.colorAlwaysOnStart));
                            maxTemperatureDataSet.setHighLightColor(context.getColor(R.color.colorWhite));
                            minTemperatureDataSet.setColor(ContextCompat.getColor(context, R.color.colorBlue));
                            minTemperatureDataSet.setHighLightColor(context.getColor(R.color.colorWhite));
                        } else {
                            maxTemperatureDataSet.setColor(ContextCompat.getColor(context, R.color.colorAlwaysOnEnd));
                            maxTemperatureDataSet.setHighLightColor(context.getColor(R.color.colorGreyDark));
                            minTemperatureDataSet.setColor(ContextCompat.getColor(context, R.color.colorBlue));
                            minTemperatureDataSet.setHighLightColor(context.getColor(R.color.colorGreyDark));
                        }
                        temperatureChart.setData(lineData);
                        temperatureChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(labels));
                        // One label is requested per day, and granularity 2 above four days spaces
                        // them at least two days apart.
                        temperatureChart.getXAxis().setLabelCount(labels.size());
                        temperatureChart.getXAxis().setGranularity((labels.size() > 4) ? 2f : 1f);
                        // The marker receives the min entries, a null dates array and the
                        // temperature history type.
                        ChartMarkerView temperatureMarkerView = new ChartMarkerView(context, R.layout.item_chart_marker, minTemperatures, null, HistoryType.temperature);
                        temperatureMarkerView.setChartView(temperatureChart);
                        temperatureChart.setMarker(temperatureMarkerView);
                    } else {
                        // If the cached status, its heating status or its zones are absent, the
                        // status zone stays null.
                        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
                        HeatingStatus.Zone heatingStatusZone = null;
                        if (status != null && status.getHeatingStatus() != null && status.getHeatingStatus().getZones() != null) {
                            heatingStatusZone = status.getHeatingStatus().getZones().get(zoneId);
                        }
                        // The "check back later" text is used only when a status zone exists and
                        // its thermostat value is not -1. A missing status zone or a value of -1
                        // selects the resource string.
                        if (heatingStatusZone != null && heatingStatusZone.getThermostat() != -1) {
                            temperatureChart.setNoDataText("No temperature data yet. Check back later.");
                        } else {
                            temperatureChart.setNoDataText(getString(R.string.temp_no_thermostat_full));
                        }
                    }
                    // Redraws with either the new data or the chosen no-data text.
                    temperatureChart.invalidate();
                }
            }
        }
    }

    /**
     * Sends an asynchronous usage request for this zone with the stored token, the heating device
     * type name and a zoneId option. Results flow through the cache back into both charts.
     */
    public void getUsage() {
        Utils.log(context, Log.DEBUG, TAG, "2028/c/" + DeviceType.heating.name());

        HashMap<String, Integer> options = new HashMap<>();
        options.put("zoneId", zoneId);

        // A Retrofit instance is built for each call, with the heating usage deserializer bound to
        // this context and zoneId.
        RetrofitService retrofitService = RetrofitInstance.getRetrofitInstance(this, Usage.class, new UsageHeatingDeserializer(context, zoneId)).create(RetrofitService.class);

        Call<Usage> call = retrofitService.getUsage(Utils.getToken(context), DeviceType.heating.name(), options);
        call.enqueue(new Callback<Usage>() {
            @Override
            public void onResponse(@NonNull Call<Usage> call, @NonNull Response<Usage> response) {
                Utils.log(context, Log.DEBUG, TAG, "2028/r/" + response.code());
                // The refresh spinner is stopped before the status is checked, so every response
                // ends it.
                swipeRefreshLayout.setRefreshing(false);
                if (response.isSuccessful()) {
                    Usage usage = response.body();
                    // A null body is not cached, but both charts are still redrawn from whatever
                    // usage was cached before.
                    if (usage != null) {
                        SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.USAGE", usage);
                    }
                    updateWeeklyOnTimeChartData();
                    updateTemperatureChartData();
                } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Utils.markTokenAsExpired(context);
                } else if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    Utils.showError(context, response);
                } else {
                    ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                }
            }

            @Override
            public void onFailure(@NonNull Call<Usage> call, @NonNull Throwable t) {
                // Network or conversion failures also stop the spinner, then log the message and
                // request a service update.
                swipeRefreshLayout.setRefreshing(false);
                Utils.log(context, Log.ERROR, TAG, "2028/e/" + t.getMessage());
                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
            }
        });
    }

    /**
     * The null check covers touches or calls made before the refresh layout is assigned.
     */
    private void enableSwipeRefresh(boolean enabled) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(enabled);
        }
    }

    /**
     * Reapplies background, heading and navigation icon colours from the current resources, so a
     * day/night switch picks up the new values. The icon uses white text colour in dark mode and
     * black otherwise.
     */
    private void toggleTheme() {
        int background = getColor(R.color.colorBackground);
        int accent = getColor(R.color.colorAccent);
        int text;
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            text = getColor(R.color.colorWhite);
        } else {
            text = getColor(R.color.colorBlack);
        }
        constraintLayout.setBackgroundColor(background);
        toolbar.setBackgroundColor(background);
        weeklyOnTimeHeading.setTextColor(accent);
        // Android Q and later tint with BlendModeColorFilter; older versions use the PorterDuff
        // overload of setColorFilter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            toolbar.getNavigationIcon().setColorFilter(new BlendModeColorFilter(text, BlendMode.SRC_IN));
        } else {
            toolbar.getNavigationIcon().setColorFilter(text, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onRefresh() {
        // The request is only enqueued here; the spinner the gesture started is stopped in the
        // callback.
        getUsage();
        Utils.log(context, Log.DEBUG, TAG, "1512");
    }

    /**
     * Called for configuration changes the activity handles itself rather than by being recreated,
     * so colours are refreshed in place.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        toggleTheme();
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.logScreen("heating_history", TAG);
        Utils.log(this, Log.DEBUG, TAG, "3021");
        // Reapplying the theme on each resume picks up a night-mode change made while the activity
        // was in the background.
        toggleTheme();
    }
}
