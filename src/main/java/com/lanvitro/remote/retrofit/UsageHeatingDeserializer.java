/*
 * Parses the heating usage for one zone and merges it into the Usage cached in shared preferences
 * under "com.lanvitro.remote.USAGE". The zone to fill is fixed when the deserializer is built.
 * ontime and temperature entries keep their JSON order in LinkedHashMaps, and null values become
 * 0. The merge replaces only this zone and keeps any other zones and the immersion usage already
 * cached. The merged object is returned but not written back here.
 */
package com.lanvitro.remote.retrofit;

import android.content.Context;

import com.lanvitro.remote.classes.Usage;
import com.lanvitro.remote.classes.heating.HeatingUsage;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class UsageHeatingDeserializer implements JsonDeserializer<Usage>
{
    /**
     * Used only to read the cached Usage. The deserialize method's own context parameter shadows
     * this field, which is why the code uses this.context.
     */
    private final Context context;
    /**
     * The map key this response is stored under. The JSON itself carries no zone number.
     */
    private final int zoneId;

    public UsageHeatingDeserializer(Context context, int zoneId)
    {
        this.context = context;
        this.zoneId = zoneId;
    }

    @Override
    public Usage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        JsonObject object = json.getAsJsonObject();

        // Stays null, not empty, when "ontime" is absent or JSON null.
        LinkedHashMap<String, Integer> ontime = null;
        if (object.has("ontime") && !object.get("ontime").isJsonNull())
        {
            ontime = new LinkedHashMap<>();
            JsonObject ontimeObject = object.get("ontime").getAsJsonObject();
            Set<Map.Entry<String, JsonElement>> entrySet = ontimeObject.entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet)
            {
                JsonElement ontimeElement = entry.getValue();
                int data = 0;
                if (!ontimeElement.isJsonNull())
                {
                    data = ontimeElement.getAsInt();
                }
                ontime.put(entry.getKey(), data);
            }
        }

        LinkedHashMap<String, HeatingUsage.Temperature> temperature = null;
        if (object.has("temperature") && !object.get("temperature").isJsonNull())
        {
            temperature = new LinkedHashMap<>();
            JsonObject temperatureObject = object.get("temperature").getAsJsonObject();
            Set<Map.Entry<String, JsonElement>> entrySet = temperatureObject.entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet)
            {
                // Both "min" and "max" keys must be present in each entry. A JSON-null value for
                // either becomes 0.
                JsonObject minMaxObject = entry.getValue().getAsJsonObject();
                JsonElement minElement = minMaxObject.get("min");
                JsonElement maxElement = minMaxObject.get("max");

                int min = 0;
                int max = 0;
                if (!minElement.isJsonNull())
                {
                    min = minElement.getAsInt();
                }
                if (!maxElement.isJsonNull())
                {
                    max = maxElement.getAsInt();
                }

                HeatingUsage.Temperature temp = new HeatingUsage.Temperature(min, max);
                temperature.put(entry.getKey(), temp);
            }
        }

        HeatingUsage.Zone zone = new HeatingUsage.Zone(ontime, temperature);
        HashMap<Integer, HeatingUsage.Zone> zones = new HashMap<>();
        zones.put(zoneId, zone);

        // For example, if the cache holds zones 1 and 2 and zoneId is 2, zone 2 is replaced and
        // zone 1 is kept.
        Usage usage = SharedPreferenceHelper.getPref(this.context, "com.lanvitro.remote.USAGE", Usage.class);

        if (usage != null)
        {
            HeatingUsage heatingUsage = usage.getHeatingUsage();

            if (heatingUsage == null)
            {
                heatingUsage = new HeatingUsage(zones);
            }
            else if (heatingUsage.getZones() != null)
            {
                heatingUsage.getZones().put(zoneId, zone);
            }
            else
            {
                heatingUsage.setZones(zones);
            }

            usage.setHeatingUsage(heatingUsage);

            return usage;
        }
        else
        {
            // With nothing cached, the result holds only this zone and no immersion usage.
            HeatingUsage heatingUsage = new HeatingUsage(zones);
            return new Usage(heatingUsage, null);
        }
    }
}
