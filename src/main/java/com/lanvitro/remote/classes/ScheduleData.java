/*
 * Keeps a weekly on/off timetable as nested maps: day 0 to 6, then range 0 to 2, then key 0 for
 * the on time and key 1 for the off time. A range whose on and off are both "0000" is unused.
 * Editing code converts a day between this form and a six-slot int array through setScheduleByDay
 * and getScheduleDayArray, with Utils doing the conversions. toJSONArray writes out the whole
 * week.
 */
package com.lanvitro.remote.classes;

import android.util.Log;

import com.lanvitro.remote.utils.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleData {

    private static final String TAG = ScheduleData.class.getSimpleName();

    private HashMap<Integer, HashMap<Integer, HashMap<Integer, String>>> schedule;

    /**
     * Builds all seven days with three ranges each, every time set to "0000", so every day and
     * range key the other methods look up exists.
     */
    public ScheduleData() {

        // week
        int day = 0;
        schedule = new HashMap<>();
        for (int i=0; i<7; i++) {

            // range
            HashMap<Integer, HashMap<Integer, String>> range = new HashMap<>();
            for (int j=0; j<3; j++) {

                // on, off
                HashMap<Integer, String> onOff = new HashMap<>();
                onOff.put(0, "0000");
                onOff.put(1, "0000");

                range.put(j, onOff);
            }

            schedule.put(day++, range);
        }

    }

    public ScheduleData(HashMap<Integer, HashMap<Integer, HashMap<Integer, String>>> schedule) {
        this.schedule = schedule;
    }

    public HashMap<Integer, HashMap<Integer, HashMap<Integer, String>>> getSchedule() {
        return schedule;
    }

    public HashMap<Integer, HashMap<Integer, String>> getScheduleByDay(int day) {
        return schedule.get(day);
    }

    public void setSchedule(HashMap<Integer, HashMap<Integer, HashMap<Integer, String>>> schedule) {
        this.schedule = schedule;
    }

    /**
     * times is read as on, off pairs, with pair k going to range k, and the array is changed in
     * place. More than six entries would reach a range key that the default map lacks. For
     * example, {480, 480, 600, 720} becomes {-100, -100, 600, 720} before conversion.
     */
    public void setScheduleByDay(int day, int[] times) {

        // remove same on off times
        for (int i=0; i<times.length-1; i+=2) {
            // An on time equal to its off time is treated as no range, so both become -100, the
            // value getScheduleDayArray leaves in unset slots.
            if (times[i] == times[i+1]) {
                times[i] = -100;
                times[i+1] = -100;
            }
        }

        int range = 0;
        for (int i=0; i<times.length; i++) {
            schedule.get(day).get(range).put(i%2, Utils.segmentToTimeString(times[i]));
            if (i%2 == 1) {
                range++;
            }
        }
    }

    /**
     * Slots 2j and 2j+1 hold range j's on and off times, and an unused range leaves both slots at
     * -100. For example, ranges empty, set, empty give -100, -100, on, off, -100, -100. If range j
     * is missing from the map, j never advances and every later slot stays -100.
     */
    public int[] getScheduleDayArray(int day) {

        int[] times = new int[6];
        HashMap<Integer, HashMap<Integer, String>> range = getScheduleByDay(day);

        Arrays.fill(times, -100);

        int on = 0;
        int off = 1;
        for (int i=0, j=0; i<6; i++) {
            if (range.get(j) != null) {
                if ("0000".equals(range.get(j).get(on)) && "0000".equals(range.get(j).get(off))) {
                    if (i%2 == 1) { // off
                        j++;
                    }
                } else if (i%2 == 0) { // on
                    times[i] = Utils.timeStringToSegmentSchedule(range.get(j).get(on));
                } else { // off
                    times[i] = Utils.timeStringToSegmentSchedule(range.get(j).get(off));
                    j++;
                }
            }
        }

        return times;
    }

    /**
     * days is indexed by day number and may include the source day itself. The one array is passed
     * to every target day.
     */
    public void copySchedule(int day, boolean[] days) {
        int[] range = getScheduleDayArray(day);
        for (int i=0; i<days.length; i++) {
            if (days[i]) {
                setScheduleByDay(i, range);
            }
        }
    }

    public void deleteRange(int day, int range) {
        schedule.get(day).get(range).put(0, "0000");
        schedule.get(day).get(range).put(1, "0000");
    }

    /**
     * Returns text, not a JSONArray. Each day becomes an object with its name from
     * Utils.getCurrentDayString and a ranges list of start and end pairs. Unused ranges are
     * skipped, but a range with only one end at "0000" is still written. On a JSONException it
     * logs and returns an empty string.
     */
    public String toJSONArray() {

        JSONArray scheduleArray = new JSONArray();
        try {

            for (int i = 0; i < 7; i++) {

                JSONObject day = new JSONObject();

                day.put("day", Utils.getCurrentDayString(i));
                day.put("ranges", new JSONArray());

                for (int j = 0; j < 3; j++) {

                    if (!(Objects.equals(getScheduleByDay(i).get(j).get(0), "0000") && Objects.equals(getScheduleByDay(i).get(j).get(1), "0000"))) {

                        JSONObject time = new JSONObject();

                        time.put("start", getScheduleByDay(i).get(j).get(0));
                        time.put("end", getScheduleByDay(i).get(j).get(1));

                        day.getJSONArray("ranges").put(time);
                    }
                }

                scheduleArray.put(day);
            }

            return scheduleArray.toString();

        } catch (JSONException e) {
            Utils.log(null, Log.ERROR, TAG, "toJSON: " + e.getMessage());
        }

        return "";

    }

}
