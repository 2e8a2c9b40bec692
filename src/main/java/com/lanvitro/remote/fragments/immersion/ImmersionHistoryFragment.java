/*
 * Shows a bar chart of immersion energy usage for one weekly or monthly period. `newInstance`
 * stores the period name in the arguments, `onCreate` turns it back into a `HistoryPeriod`, and
 * `onAttach` keeps the `Context` that chart setup and data loading need. `onCreateView` finds the
 * chart and calls `initChart`, which styles the chart and axes, links chart touches to the
 * activity's swipe-to-refresh, and ends by calling `updateChartData`. `updateChartData` reads a
 * cached `Usage` from shared preferences, picks the weekly or monthly map, and turns each date key
 * into an axis label and a bar, highlighting the last bar. `updateNoDataText` sets the placeholder
 * from the activity's static loading flag.
 */
package com.lanvitro.remote.fragments.immersion;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.immersion.ImmersionHistoryActivity;
import com.lanvitro.remote.classes.HistoryPeriod;
import com.lanvitro.remote.classes.HistoryType;
import com.lanvitro.remote.classes.Usage;
import com.lanvitro.remote.classes.immersion.ImmersionUsage;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.lanvitro.remote.views.ChartMarkerView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ImmersionHistoryFragment extends Fragment {

	private static final String TAG = ImmersionHistoryFragment.class.getSimpleName();
	private BarChart chart;
	/**
	 * Stays null until `onCreate` reads the arguments; `updateChartData` returns early while it is
	 * null.
	 */
	private HistoryPeriod period = null;
	/**
	 * Set in `onAttach` and cleared in `onDetach`; `updateChartData` does nothing while it is
	 * null.
	 */
	private Context context;
	private ImmersionHistoryActivity activity;

	/**
	 * Only the enum name is stored, and `onCreate` rebuilds it with `valueOf`. A null period
	 * throws here at `name()`.
	 */
	public static ImmersionHistoryFragment newInstance(HistoryPeriod period) {
		Bundle args = new Bundle();
		args.putString("period", period.name());
		ImmersionHistoryFragment fragment = new ImmersionHistoryFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// `valueOf` throws if the stored string is missing or is not a constant name.
			period = HistoryPeriod.valueOf(getArguments().getString("period"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_immersion_history, container, false);

		chart = rootView.findViewById(R.id.energy_usage_chart);
		initChart();

		return rootView;
	}

	private void initChart() {
		Typeface lato = ResourcesCompat.getFont(context, R.font.lato);

		// no grid background
		chart.setDrawGridBackground(false);

		// disable description text
		chart.getDescription().setEnabled(false);

		// enable touch gestures
		chart.setTouchEnabled(true);

		// enable dragging, disable scaling
		chart.setDragEnabled(true);
		chart.setScaleEnabled(false);

		//remove chart legend
		chart.getLegend().setEnabled(false);

		// if disabled, scaling can be done on x- and y-axis separately
		chart.setPinchZoom(false);

		//remove borders
		chart.setDrawBorders(false);

		//initial extra offsets
		chart.setExtraOffsets(0, 0, 0, 10);

		// no chart data text font
		chart.setNoDataTextTypeface(lato);

		// no chart data text color
		chart.setNoDataTextColor(ContextCompat.getColor(context, R.color.colorAccent));

		//update data text
		updateNoDataText();

		// hide right YAxis
		chart.getAxisRight().setEnabled(false);

		// Touching the chart turns swipe-to-refresh off in the activity until the touch ends, so
		// a horizontal drag on the chart does not start a refresh; returning false keeps the
		// chart's own touch handling running.
		activity = (ImmersionHistoryActivity) getActivity();
		if (activity != null) {
			chart.setOnTouchListener((view, motionEvent) -> {
				activity.enableSwipeRefresh(motionEvent.getAction() == MotionEvent.ACTION_UP
						|| motionEvent.getAction() == MotionEvent.ACTION_CANCEL);
				return false;
			});
		}

		//set marker on value click
		ChartMarkerView markerView = new ChartMarkerView(context, R.layout.item_chart_marker, null, null, HistoryType.energyUsage);
		markerView.setChartView(chart);
		chart.setMarker(markerView);

		//x axis
		XAxis xAxis = chart.getXAxis();
		xAxis.setEnabled(true);
		xAxis.setDrawGridLines(false);
		xAxis.setDrawLabels(true);
		xAxis.setTextSize(10f);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTypeface(lato);

		//y axis
		YAxis yAxis = chart.getAxisLeft();
		yAxis.setEnabled(true);
		yAxis.setDrawAxisLine(false);
		yAxis.setDrawLabels(true);
		// Starting the axis at zero draws each bar from a zero baseline. The label count of 4
		// keeps the left axis to a few ticks.
		yAxis.setAxisMinimum(0);
		yAxis.setLabelCount(4);

		// Only night mode changes the axis text, to white. Day mode keeps the chart's default
		// label color.
		int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
			xAxis.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
			yAxis.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
		}

		// Runs after the axes are set up, so the x-axis formatter it installs is not overwritten
		// by the lines above.
		updateChartData();
	}

	public void updateChartData() {

		// Each early return here leaves any existing chart data and placeholder text as they were.
		if (context == null || period == null) return;

		// Data comes only from the `Usage` object cached in shared preferences under this key.
		// Nothing is fetched here.
		Usage usage = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.USAGE", Usage.class);

		if (usage == null) return;

		ImmersionUsage usages = usage.getImmersionUsage();

		if (usages == null) return;

		SimpleDateFormat sdf;
		int dataIdx = 0;

		ArrayList<String> values = new ArrayList<>();
		ArrayList<BarEntry> energyUsage = new ArrayList<>();
		// Stays null for any period other than weekly or monthly, which leads to the "No usage
		// data yet." text below.
		TreeMap<String, Integer> usageData = null;

		// set usage data per period
		if (period == HistoryPeriod.weekly) {
			usageData = usages.getWeekUsages();
		} else if (period == HistoryPeriod.monthly) {
			usageData = usages.getUsages();
		}

		// `TreeMap` iterates keys in ascending string order. For yyyy-MM-dd keys this matches date
		// order, so three keys give bars at x = 0, 1 and 2, with the newest at 2.
		if (usageData != null && !usageData.isEmpty()) {

			for (Map.Entry<String, Integer> entry : usageData.entrySet()) {

				// format date for axis formatter
				try {
					// Each key is parsed as yyyy-MM-dd and reformatted as a short "MMM d" label in
					// the device locale.
					sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					Date date = sdf.parse(entry.getKey());

					if (date != null) {
						sdf = new SimpleDateFormat("MMM d", Locale.getDefault());
						values.add(sdf.format(date));
					}
				} catch (ParseException pe) {
					// A key that fails to parse is logged and gets no label, but its bar is still
					// added below.
					Utils.log(context, Log.ERROR, TAG, "1701/" + pe.getMessage());
				}

				// The x value is the running position, not a date; `IndexAxisValueFormatter` later
				// maps x = i to `values.get(i)`.
				energyUsage.add(new BarEntry(dataIdx, entry.getValue()));
				dataIdx++;
			}

			// create a data set
			BarDataSet dataSet = new BarDataSet(energyUsage, "Energy Usage");

			// Values are not drawn on the bars; the marker shows the value of the highlighted bar
			// instead.
			dataSet.setDrawValues(false);

			dataSet.setHighLightColor(ContextCompat.getColor(context, R.color.colorWhiteTranslucent));

			// set chart color per night mode
			int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
			if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
				dataSet.setColor(ContextCompat.getColor(context, R.color.colorBoostOnStart));
			} else {
				dataSet.setColor(ContextCompat.getColor(context, R.color.colorBoostOnEnd));
			}

			// highlight the latest value
			Entry entry = energyUsage.get(energyUsage.size() - 1);
			Highlight highlight = new Highlight(entry.getX(), entry.getY(), 0);
			highlight.setDataIndex(0);

			// set chart data to data set
			BarData barData = new BarData(dataSet);

			// attach data to the chart
			chart.setData(barData);

			// x-axis labels from the formatted dates
			IndexAxisValueFormatter axisFormatter = new IndexAxisValueFormatter(values);
			// Labels follow the same order as the bars because both lists were filled in one pass.
			chart.getXAxis().setValueFormatter(axisFormatter);

			// set highlight marker
			chart.highlightValue(highlight);

			// animate chart
			chart.animateY(250);
		} else {
			// Applies when the chosen map is null or empty.
			chart.setNoDataText("No usage data yet.");
		}

		// redraw chart
		chart.invalidate();
	}

	public void updateNoDataText() {
		if (ImmersionHistoryActivity.isLoading) {
			// Uses the static loading flag on the activity and the period's string form. This text
			// only shows while the chart has no data.
			chart.setNoDataText("Getting " + period + " usage...");
		} else {
			chart.setNoDataText("Failed to get " + period + " usage, swipe to retry.");
		}
		chart.invalidate();
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.context = null;
	}
}
