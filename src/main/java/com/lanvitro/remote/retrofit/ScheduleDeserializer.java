/*
 * Turns a schedule JSON object into a Schedule made of a heating part and an immersion part. For
 * heating, it checks zone1 to zone3 under "heating". Each zone that is present has its "day"
 * object turned into a ScheduleData by prepareSchedule. The immersion "day" object goes through
 * the same helper. A missing or JSON-null "heating" or "immersion" section gives empty
 * ScheduleData objects, so both parts of the returned Schedule always exist.
 */
package com.lanvitro.remote.retrofit;

import com.lanvitro.remote.classes.Schedule;
import com.lanvitro.remote.classes.ScheduleData;
import com.lanvitro.remote.classes.heating.HeatingSchedule;
import com.lanvitro.remote.classes.immersion.ImmersionSchedule;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ScheduleDeserializer implements JsonDeserializer<Schedule>
{
    @Override
    public Schedule deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        JsonObject object = json.getAsJsonObject();

        // Keys are zone numbers 1 to 3. When "heating" is present, a zone missing from it is left
        // out of this map rather than filled with an empty schedule.
        HashMap<Integer, ScheduleData> heatingZonesSchedule = new HashMap<>();
        if (object.has("heating") && !object.get("heating").isJsonNull())
        {
            JsonObject heatingObject = object.getAsJsonObject("heating");
            for (int i = 1; i <= 3; i++)
            {
                if (heatingObject.has("zone" + i))
                {
                    ScheduleData sd = prepareSchedule(heatingObject.getAsJsonObject("zone" + i).getAsJsonObject("day"));
                    heatingZonesSchedule.put(i, sd);
                }
            }
        }
        else
        {
            // With no heating section, each of the three zones still gets an empty ScheduleData,
            // so readers of the map find keys 1, 2 and 3.
            for (int i = 1; i <= 3; i++)
            {
                ScheduleData sd = new ScheduleData();
                heatingZonesSchedule.put(i, sd);
            }
        }
        HeatingSchedule heatingSchedule = new HeatingSchedule(heatingZonesSchedule);

        ScheduleData immersionDaySchedule;
        ImmersionSchedule immersionSchedule;
        if (object.has("immersion") && !object.get("immersion").isJsonNull())
        {
            JsonObject immersionObject = object.getAsJsonObject("immersion");
            immersionDaySchedule = prepareSchedule(immersionObject.getAsJsonObject("day"));
            immersionSchedule = new ImmersionSchedule(immersionDaySchedule);
        }
        else
        {
            immersionDaySchedule = new ScheduleData();
            immersionSchedule = new ImmersionSchedule(immersionDaySchedule);
        }

        return new Schedule(heatingSchedule, immersionSchedule);
    }

    /**
     * Builds day index → range index → {0: start, 1: end}. Days are numbered 0, 1, 2… in the order
     * the JSON object yields its entries, so the day key names are ignored. Each day always gets
     * exactly three ranges. For example, a ranges array holding only {"start":"0630","end":"0800"}
     * gives range 0 = {0:"0630", 1:"0800"}, and ranges 1 and 2 become {0:"0000", 1:"0000"}. Any
     * range past the third is dropped.
     */
    private ScheduleData prepareSchedule(JsonObject dayObject)
    {
        HashMap<Integer, HashMap<Integer, HashMap<Integer, String>>> scheduleByDay = new HashMap<>();
        // Never changes from 0, so every start time below is stored under key 0 and every end time
        // under key 1.
        Integer i = 0;
        int j = 0;
        for (Map.Entry<String, JsonElement> dayEntry : dayObject.entrySet())
        {
            HashMap<Integer, HashMap<Integer, String>> dayRanges = new HashMap<>();

            // A day whose value is not an object, such as null or a scalar, is treated like a day
            // with no ranges.
            if (dayEntry.getValue().isJsonObject())
            {
                JsonArray ranges = dayEntry.getValue().getAsJsonObject().getAsJsonArray("ranges");

                for (int r = 0; r < 3; r++)
                {
                    HashMap<Integer, String> range = new HashMap<>();
                    if (r < ranges.size())
                    {
                        JsonObject rangeObject = ranges.get(r).getAsJsonObject();
                        String start = rangeObject.get("start").getAsString();
                        String end = rangeObject.get("end").getAsString();
                        range.put(i, start);
                        range.put(1, end);
                    }
                    else
                    {
                        range.put(i, "0000");
                        range.put(1, "0000");
                    }
                    dayRanges.put(r, range);
                }
            }
            else
            {
                for (int r = 0; r < 3; r++)
                {
                    HashMap<Integer, String> range = new HashMap<>();
                    range.put(i, "0000");
                    range.put(1, "0000");
                    dayRanges.put(r, range);
                }
            }

            scheduleByDay.put(j, dayRanges);
            j++;
        }
        return new ScheduleData(scheduleByDay);
    }
}
