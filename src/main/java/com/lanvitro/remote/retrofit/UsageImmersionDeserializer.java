/*
 * Parses immersion usage (week and month averages plus a usage series) and sets it on the Usage
 * cached in shared preferences. Any heating usage already cached is kept. With no cache, a Usage
 * with null heating usage is returned.
 */
package com.lanvitro.remote.retrofit;

import android.content.Context;

import com.lanvitro.remote.classes.Usage;
import com.lanvitro.remote.classes.immersion.ImmersionUsage;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public class UsageImmersionDeserializer implements JsonDeserializer<Usage>
{
    private final Context context;

    public UsageImmersionDeserializer(Context context)
    {
        this.context = context;
    }

    @Override
    public Usage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        JsonObject object = json.getAsJsonObject();

        // Both averages are required integers inside "averages".
        int week = object.getAsJsonObject("averages").get("week").getAsInt();
        int month = object.getAsJsonObject("averages").get("month").getAsInt();

        JsonObject usageObject = object.get("usage").getAsJsonObject();
        // A TreeMap orders entries by string comparison of the keys, not JSON order. For example,
        // "10" sorts before "9". Each value must be a non-null number.
        TreeMap<String, Integer> map = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : usageObject.entrySet())
        {
            map.put(entry.getKey(), entry.getValue().getAsInt());
        }

        ImmersionUsage immersionUsage = new ImmersionUsage(map, week, month);

        // The merged object is returned but not saved back here.
        Usage usage = SharedPreferenceHelper.getPref(this.context, "com.lanvitro.remote.USAGE", Usage.class);

        if (usage != null)
        {
            usage.setImmersionUsage(immersionUsage);
            return usage;
        }
        else
        {
            return new Usage(null, immersionUsage);
        }
    }
}
