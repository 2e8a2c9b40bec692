/*
 * Fills the chart's pop-up marker with a one-line description of the highlighted entry, worded by
 * the history type fixed at construction. The entry's x value indexes the date array and the
 * second entry list, so both must line up with the plotted points.
 */
package com.lanvitro.remote.views;

import android.content.Context;
import android.widget.TextView;

import com.lanvitro.remote.R;
import com.lanvitro.remote.classes.HistoryType;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ChartMarkerView extends MarkerView {

    private final TextView textView;
    private final Context context;
    private final ArrayList<Entry> entries2;
    private final HistoryType historyType;
    private final Date[] dates;

    private MPPointF mOffset;

    public ChartMarkerView(Context context, int layoutResource, ArrayList<Entry> entries2, Date[] dates, HistoryType historyType) {
        super(context, layoutResource);
        this.context = context;
        this.entries2 = entries2;
        this.dates = dates;
        this.historyType = historyType;
        // this markerview only displays a textview
        textView = findViewById(R.id.display_value);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Rounded to a whole number, e.g. 2.5 becomes 3, since the string formats and the plural
        // choice take an int.
        int value = Math.round(e.getY());
        if (historyType == HistoryType.weeklyOnTime) {
            Date weekStartDate = dates[(int) e.getX()];
            Date weekEndDate = new Date();
            // Six days are added in milliseconds, so a week starting Mar 3 reads "Mar 3" to "Mar
            // 9".
            weekEndDate.setTime(weekStartDate.getTime() + TimeUnit.DAYS.toMillis(6));
            textView.setText(context.getString(R.string.history_heating_weekly_on_time_desc,
                    new SimpleDateFormat("MMM d", Locale.getDefault()).format(weekStartDate),
                    new SimpleDateFormat("MMM d", Locale.getDefault()).format(weekEndDate),
                    getResources().getQuantityString(R.plurals.history_heating_weekly_on_time_hours, value, value)));
        } else if (historyType == HistoryType.temperature) {
            // Pairs the highlighted value with the second series' value at the same x, truncated
            // to an int index.
            int actTemp = Math.round(entries2.get((int) e.getX()).getY());
            textView.setText(context.getString(R.string.history_heating_temperature_values, value, actTemp));
        } else if (historyType == HistoryType.energyUsage) {
            textView.setText(context.getString(R.string.history_immersion_energy_usage_kwh, value));
        }
        // Runs after the text is set so the base marker measures itself with the new text; any
        // other history type keeps the previous text.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {

        // Cached on the first call, so the size at that moment is kept; the negative height puts
        // the marker's bottom edge on the highlighted point.
        if (mOffset == null) {
            // center the marker horizontally
            mOffset = new MPPointF(-(getWidth() * 0.5f), -getHeight());
        }

        return mOffset;
    }
}
