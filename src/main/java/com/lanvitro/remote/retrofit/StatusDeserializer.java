/*
 * Reads a device status JSON into a Status with optional heating, immersion and ESRI parts, plus a
 * list of service errors. Each top-level section is parsed only when its key exists, and a missing
 * section is passed on as null. The error list is empty rather than null when there are no errors.
 * One SimpleDateFormat instance parses every timestamp. A timestamp that fails to parse is logged
 * and left as a null Date, while the rest of the object is still built. Fields read without a
 * has() check are required, so their absence makes parsing fail.
 */
package com.lanvitro.remote.retrofit;

import android.util.Log;

import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.classes.Mode;
import com.lanvitro.remote.classes.ServiceError;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.esri.ESRIStatus;
import com.lanvitro.remote.classes.heating.HeatingStatus;
import com.lanvitro.remote.classes.immersion.ImmersionStatus;
import com.lanvitro.remote.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class StatusDeserializer implements JsonDeserializer<Status>
{
    private static final String TAG = "StatusDeserializer";
    /**
     * The "Z" pattern letter expects a numeric zone offset such as +0100 after the seconds. Built
     * with the device's default locale.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

    @Override
    public Status deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        ArrayList<ServiceError> serviceErrors = new ArrayList<>();
        JsonObject object = json.getAsJsonObject();

        HeatingStatus heatingStatus = null;
        if (object.has("heating"))
        {
            JsonObject heatingObject = object.getAsJsonObject("heating");
            // Keyed by zone number. Only zones present in the JSON are added, so a missing zone2
            // leaves a gap between keys 1 and 3.
            HashMap<Integer, HeatingStatus.Zone> zones = new HashMap<>();
            for (int i = 1; i <= 3; i++)
            {
                if (heatingObject.has("zone" + i))
                {
                    JsonObject zoneObject = heatingObject.getAsJsonObject("zone" + i);
                    boolean active = zoneObject.get("active").getAsBoolean();
                    // Any burner text other than exactly "On", including "Off" and unknown values,
                    // maps to off.
                    HeatingStatus.Zone.BurnerStatus burnerStatus = HeatingStatus.Zone.BurnerStatus.off;
                    if (zoneObject.get("burner").getAsString().equals("On"))
                    {
                        burnerStatus = HeatingStatus.Zone.BurnerStatus.on;
                    }
                    // Stays null when mode is JSON null or is text other than the three known
                    // labels.
                    Mode mode = null;
                    if (!zoneObject.get("mode").isJsonNull())
                    {
                        if ("Schedule On".equals(zoneObject.get("mode").getAsString()))
                        {
                            mode = Mode.scheduleOn;
                        }
                        else if ("Schedule Off".equals(zoneObject.get("mode").getAsString()))
                        {
                            mode = Mode.scheduleOff;
                        }
                        else if ("Always On".equals(zoneObject.get("mode").getAsString()))
                        {
                            mode = Mode.alwaysOn;
                        }
                    }
                    // -1 marks a reading the payload did not include, which keeps it apart from a
                    // real 0.
                    int temperature = -1;
                    if (zoneObject.has("temperature"))
                    {
                        temperature = zoneObject.get("temperature").getAsInt();
                    }
                    int thermostat = -1;
                    if (zoneObject.has("thermostat"))
                    {
                        thermostat = zoneObject.get("thermostat").getAsInt();
                    }
                    boolean boost = false;
                    Date boostEndTime = null;
                    // Only the presence of "boost" sets the flag. If end_time fails to parse,
                    // boost stays true with a null end time.
                    if (zoneObject.has("boost"))
                    {
                        boost = true;
                        try
                        {
                            String time = zoneObject.getAsJsonObject("boost").get("end_time").getAsString();
                            boostEndTime = sdf.parse(time);
                        }
                        catch (ParseException e)
                        {
                            Utils.log(null, Log.ERROR, TAG, "deserialize: " + e.getMessage());
                        }
                    }
                    boolean hold = false;
                    Date holdEndTime = null;
                    boolean advanceOff = false;
                    if (zoneObject.has("hold"))
                    {
                        hold = true;
                        try
                        {
                            JsonObject jsonHold = zoneObject.getAsJsonObject("hold");
                            // A hold without "advance_off" counts as not advance-off.
                            advanceOff = jsonHold.has("advance_off") && jsonHold.get("advance_off").getAsBoolean();
                            String time = jsonHold.get("end_time").getAsString();
                            holdEndTime = sdf.parse(time);
                        }
                        catch (ParseException e)
                        {
                            Utils.log(null, Log.ERROR, TAG, "deserialize: " + e.getMessage());
                        }
                    }
                    // Same pattern as boost and hold: presence sets the flag, and a failed parse
                    // only nulls the end time.
                    boolean schedule = false;
                    Date scheduleEndTime = null;
                    if (zoneObject.has("schedule"))
                    {
                        schedule = true;
                        try
                        {
                            String time = zoneObject.getAsJsonObject("schedule").get("end_time").getAsString();
                            scheduleEndTime = sdf.parse(time);
                        }
                        catch (ParseException e)
                        {
                            Utils.log(null, Log.ERROR, TAG, "deserialize: " + e.getMessage());
                        }
                    }
                    HeatingStatus.Zone zone = new HeatingStatus.Zone(active, burnerStatus, mode, temperature, thermostat, boost, boostEndTime, hold, holdEndTime, schedule, scheduleEndTime, advanceOff);
                    zones.put(i, zone);
                }
            }
            String holidayEndTime = null;
            if (heatingObject.has("holiday"))
            {
                // Kept as the raw end_date string, not parsed with sdf.
                holidayEndTime = heatingObject.getAsJsonObject("holiday").get("end_date").getAsString();
            }
            // Required: unlike the optional zone fields, it is read without a has() check.
            boolean awaitingStatus = heatingObject.get("awaiting_status").getAsBoolean();
            Date heatingUpdatedAt = null;
            try
            {
                String time = heatingObject.get("updated_at").getAsString();
                heatingUpdatedAt = sdf.parse(time);
            }
            catch (ParseException e)
            {
                Utils.log(null, Log.ERROR, TAG, "deserialize: " + e.getMessage());
            }
            heatingStatus = new HeatingStatus(zones, holidayEndTime, awaitingStatus, heatingUpdatedAt);
        }

        ImmersionStatus immersionStatus = null;
        if (object.has("immersion"))
        {
            JsonObject immersionObject = object.getAsJsonObject("immersion");
            boolean dsm_enabled = immersionObject.get("dsm_enabled").getAsBoolean();
            // Unlike the heating zones, a burner value other than "On" or "Off" leaves this null
            // instead of defaulting to off.
            ImmersionStatus.BurnerStatus burnerStatus = null;
            if ("On".equals(immersionObject.get("burner").getAsString()))
            {
                burnerStatus = ImmersionStatus.BurnerStatus.on;
            }
            else if ("Off".equals(immersionObject.get("burner").getAsString()))
            {
                burnerStatus = ImmersionStatus.BurnerStatus.off;
            }
            // The tank temperature is kept as a string and is null when the tank object has no
            // "temperature" key.
            String temperature = null;
            if (immersionObject.getAsJsonObject("tank").has("temperature"))
            {
                temperature = immersionObject.getAsJsonObject("tank").get("temperature").getAsString();
            }
            int thermostat = immersionObject.getAsJsonObject("tank").get("thermostat").getAsInt();
            // A JSON-null current_level becomes 0, but the key itself must be present in "tank".
            int currentLevel = 0;
            if (!immersionObject.getAsJsonObject("tank").get("current_level").isJsonNull())
            {
                currentLevel = immersionObject.getAsJsonObject("tank").get("current_level").getAsInt();
            }
            Mode mode = null;
            if (!immersionObject.get("mode").isJsonNull())
            {
                if ("Schedule On".equals(immersionObject.get("mode").getAsString()))
                {
                    mode = Mode.scheduleOn;
                }
                else if ("Schedule Off".equals(immersionObject.get("mode").getAsString()))
                {
                    mode = Mode.scheduleOff;
                }
                else if ("Always On".equals(immersionObject.get("mode").getAsString()))
                {
                    mode = Mode.alwaysOn;
                }
            }
            // Immersion boost has no boolean flag. A present boost shows up as a requested level
            // other than -1 and a non-null initiator or end time.
            Date boostEndTime = null;
            int boostRequestedLevel = -1;
            ImmersionStatus.BoostInitiator boostInitiator = null;
            if (immersionObject.has("boost"))
            {
                try
                {
                    String time = immersionObject.getAsJsonObject("boost").get("end_time").getAsString();
                    boostEndTime = sdf.parse(time);
                }
                catch (ParseException e)
                {
                    Utils.log(null, Log.ERROR, TAG, "deserialize: " + e.getMessage());
                }
                // Once "boost" is present, requestedLevel and initiator are required. An initiator
                // other than "User" or "Utility" leaves boostInitiator null.
                boostRequestedLevel = immersionObject.getAsJsonObject("boost").get("requestedLevel").getAsInt();
                if ("User".equals(immersionObject.getAsJsonObject("boost").get("initiator").getAsString()))
                {
                    boostInitiator = ImmersionStatus.BoostInitiator.user;
                }
                else if ("Utility".equals(immersionObject.getAsJsonObject("boost").get("initiator").getAsString()))
                {
                    boostInitiator = ImmersionStatus.BoostInitiator.utility;
                }
            }
            boolean schedule = false;
            Date scheduleEndTime = null;
            if (immersionObject.has("schedule"))
            {
                schedule = true;
                try
                {
                    String time = immersionObject.getAsJsonObject("schedule").get("end_time").getAsString();
                    scheduleEndTime = sdf.parse(time);
                }
                catch (ParseException e)
                {
                    Utils.log(null, Log.ERROR, TAG, "deserialize: " + e.getMessage());
                }
            }
            String holidayEndTime = null;
            if (immersionObject.has("holiday"))
            {
                holidayEndTime = immersionObject.getAsJsonObject("holiday").get("end_date").getAsString();
            }
            Date updatedAt = null;
            try
            {
                String time = immersionObject.get("updated_at").getAsString();
                updatedAt = sdf.parse(time);
            }
            catch (ParseException e)
            {
                Utils.log(null, Log.ERROR, TAG, "deserialize: " + e.getMessage());
            }
            // Passes a fixed false for the argument between holidayEndTime and updatedAt. Nothing
            // in the JSON sets that argument.
            immersionStatus = new ImmersionStatus(dsm_enabled, burnerStatus, temperature, thermostat, currentLevel, mode,
                    boostEndTime, boostRequestedLevel, boostInitiator, schedule, scheduleEndTime, holidayEndTime,
                    false, updatedAt);
        }

        ESRIStatus esriStatus = null;
        if (object.has("esri"))
        {
            JsonObject esriObject = object.getAsJsonObject("esri");
            String temperature = null;
            if (esriObject.getAsJsonObject("tank").has("temperature"))
            {
                temperature = esriObject.getAsJsonObject("tank").get("temperature").getAsString();
            }
            // Same tank rules as immersion: temperature is optional text, and a null current_level
            // becomes 0.
            int currentLevel = 0;
            if (!esriObject.getAsJsonObject("tank").get("current_level").isJsonNull())
            {
                currentLevel = esriObject.getAsJsonObject("tank").get("current_level").getAsInt();
            }
            Date updatedAt = null;
            try
            {
                String time = esriObject.get("updated_at").getAsString();
                updatedAt = sdf.parse(time);
            }
            catch (ParseException e)
            {
                Utils.log(null, Log.ERROR, TAG, "deserialize: " + e.getMessage());
            }
            esriStatus = new ESRIStatus(temperature, currentLevel, updatedAt);
        }

        // Each element becomes one ServiceError. title, device, level and message are required,
        // while the other keys fall back to null.
        if (object.has("service_error"))
        {
            JsonArray array = object.getAsJsonArray("service_error");
            for (int i = 0; i < array.size(); i++)
            {
                JsonObject errorObject = array.get(i).getAsJsonObject();
                ServiceError serviceError = new ServiceError();
                String title = errorObject.get("title").getAsString();
                serviceError.setTitle(title);
                if (errorObject.has("emoji"))
                {
                    serviceError.setEmoji(errorObject.get("emoji").getAsString());
                }
                else
                {
                    serviceError.setEmoji(null);
                }
                if (errorObject.has("type"))
                {
                    // Enum.valueOf needs the text to match a constant name exactly, case included.
                    // Any other value throws IllegalArgumentException, and the whole status parse
                    // fails with it.
                    serviceError.setType(ServiceError.Type.valueOf(errorObject.get("type").getAsString()));
                }
                else
                {
                    serviceError.setType(null);
                }
                String device = errorObject.get("device").getAsString();
                // Devices other than "immersion" or "heating", such as "esri", get a null device
                // type.
                if (device.equals("immersion"))
                {
                    serviceError.setDeviceType(DeviceType.immersion);
                }
                else if (device.equals("heating"))
                {
                    serviceError.setDeviceType(DeviceType.heating);
                }
                else
                {
                    serviceError.setDeviceType(null);
                }
                // When errorId is absent, no setter is called, so the field keeps whatever a new
                // ServiceError starts with.
                if (errorObject.has("errorId"))
                {
                    String errorId = errorObject.get("errorId").getAsString();
                    serviceError.setErrorId(errorId);
                }
                String level = errorObject.get("level").getAsString();
                // An unrecognised level also skips the setter rather than setting null.
                if ("Low".equals(level))
                {
                    serviceError.setLevel(ServiceError.ErrorLevel.low);
                }
                else if ("Medium".equals(level))
                {
                    serviceError.setLevel(ServiceError.ErrorLevel.medium);
                }
                else if ("High".equals(level))
                {
                    serviceError.setLevel(ServiceError.ErrorLevel.high);
                }
                if (errorObject.has("url"))
                {
                    serviceError.setUrl(errorObject.get("url").getAsString());
                }
                else
                {
                    serviceError.setUrl(null);
                }
                if (errorObject.has("titleUrl"))
                {
                    serviceError.setTitleUrl(errorObject.get("titleUrl").getAsString());
                }
                else
                {
                    serviceError.setTitleUrl(null);
                }
                if (errorObject.has("titleDismiss"))
                {
                    serviceError.setTitleDismiss(errorObject.get("titleDismiss").getAsString());
                }
                else
                {
                    serviceError.setTitleDismiss(null);
                }
                String message = errorObject.get("message").getAsString();
                serviceError.setMessage(message);
                serviceErrors.add(serviceError);
            }
        }

        // heatingStatus, immersionStatus and esriStatus may each be null. serviceErrors is never
        // null.
        return new Status(heatingStatus, immersionStatus, esriStatus, serviceErrors);
    }
}
