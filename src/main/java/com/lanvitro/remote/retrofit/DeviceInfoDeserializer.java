/*
 * Builds a DeviceInfo from the device-info JSON by reading three optional device sections
 * (heating, immersion and ESRI) and one required general.brand section. A device section that is
 * absent becomes null in the result, but a missing required key inside a present section makes the
 * call throw instead of falling back. Dates are parsed through one SimpleDateFormat field that
 * this deserializer keeps across calls. A date that fails to parse is logged and left null, and
 * the rest of the response still loads.
 */
package com.lanvitro.remote.retrofit;

import android.util.Log;

import com.lanvitro.remote.classes.BatteryLevel;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.ThermostatType;
import com.lanvitro.remote.classes.esri.ESRIDeviceInfo;
import com.lanvitro.remote.classes.heating.HeatingDeviceInfo;
import com.lanvitro.remote.classes.immersion.ImmersionDeviceInfo;
import com.lanvitro.remote.utils.Utils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DeviceInfoDeserializer implements JsonDeserializer<DeviceInfo> {

    private static final String TAG = DeviceInfoDeserializer.class.getSimpleName();
    /**
     * Parses dates in year-month-day form using the device's default locale; the heating and
     * immersion branches share it.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    @Override
    public DeviceInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // heating device
        HeatingDeviceInfo heatingDeviceInfo = null;
        JsonObject jObject = json.getAsJsonObject();
        if (jObject.has("heating")) {
            JsonObject heatingDevice = jObject.getAsJsonObject("heating");
            HashMap<Integer, HeatingDeviceInfo.Zone> zoneHashMap = new HashMap<>();
            // Only zone1 to zone3 are read, and each zone is stored under its number, so the map
            // can have gaps. With zone1 and zone3 present the keys are 1 and 3 and zone2 is simply
            // absent, while a zone4 key is ignored.
            for (int zoneNum = 1; zoneNum <= 3; zoneNum++) {
                if (heatingDevice.has("zone" + zoneNum)) {
                    JsonObject zoneObj = heatingDevice.getAsJsonObject("zone" + zoneNum);
                    String zoneName = zoneObj.get("name").getAsString();
                    // valueOf needs the exact enum constant name, so an unknown or differently
                    // cased battery or thermostat string throws IllegalArgumentException; only a
                    // missing key yields null.
                    BatteryLevel batteryLevel = zoneObj.has("battery") ? BatteryLevel.valueOf(zoneObj.get("battery").getAsString()) : null;
                    ThermostatType thermostatType = zoneObj.has("thermostatType") ? ThermostatType.valueOf(zoneObj.get("thermostatType").getAsString()) : null;
                    HeatingDeviceInfo.Zone currentZone = new HeatingDeviceInfo.Zone(zoneName, batteryLevel, thermostatType);
                    zoneHashMap.put(zoneNum, currentZone);
                }
            }
            // A heating section must have general, and within it serial, phoneNumber and
            // firmwareVersion; type is the only optional string.
            JsonObject heatingGeneralObj = heatingDevice.getAsJsonObject("general");
            String type = heatingGeneralObj.has("type") ? heatingGeneralObj.get("type").getAsString() : null;
            String serial = heatingGeneralObj.get("serial").getAsString();
            String phoneNumber = heatingGeneralObj.get("phoneNumber").getAsString();
            String firmwareVersion = heatingGeneralObj.get("firmwareVersion").getAsString();
            Date deviceAddedDate = null;
            if (heatingGeneralObj.has("deviceAddedDate")) {
                try {
                    deviceAddedDate = sdf.parse(heatingGeneralObj.get("deviceAddedDate").getAsString());
                } catch (ParseException e) {
                    // A malformed date only logs the error and leaves deviceAddedDate null, so the
                    // rest of the heating info still loads.
                    Utils.log(null, Log.ERROR, TAG, "deserialize: " + e.getMessage());
                }
            }
            JsonObject subscriptionObj = heatingGeneralObj.getAsJsonObject("subscription");
            // renewalDate accepts both a missing key and an explicit JSON null. status, by
            // contrast, must be present and must name a SubscriptionStatus constant.
            String renewalDate = subscriptionObj.has("renewalDate") && !subscriptionObj.get("renewalDate").isJsonNull() ? subscriptionObj.get("renewalDate").getAsString() : null;
            HeatingDeviceInfo.SubscriptionStatus subscriptionStatus = HeatingDeviceInfo.SubscriptionStatus.valueOf(subscriptionObj.get("status").getAsString());
            heatingDeviceInfo = new HeatingDeviceInfo(zoneHashMap, type, serial, phoneNumber, firmwareVersion, deviceAddedDate, renewalDate, subscriptionStatus);
        }

        // water device
        ImmersionDeviceInfo immersionDeviceInfo = null;
        if (jObject.has("immersion")) {
            JsonObject jsonObjImmersion = jObject.getAsJsonObject("immersion");
            boolean isDSMAvailable = jsonObjImmersion.get("dsm-available").getAsBoolean();
            // Any boost_method value other than exactly time, compared case-sensitively, counts as
            // the non-time method; the key itself must be present.
            boolean isTimeBoostMethod = "time".equals(jsonObjImmersion.get("boost_method").getAsString());
            String serial = jsonObjImmersion.get("serial").getAsString();
            String firmwareVersion = jsonObjImmersion.get("firmwareVersion").getAsString();
            Date deviceAddedDate = null;
            if (jsonObjImmersion.has("deviceAddedDate")) {
                try {
                    deviceAddedDate = sdf.parse(jsonObjImmersion.get("deviceAddedDate").getAsString());
                } catch (ParseException e) {
                    Utils.log(null, Log.ERROR, TAG, "deserialize: " + e.getMessage());
                }
            }
            JsonObject networkObj = jsonObjImmersion.getAsJsonObject("network");
            JsonObject wifiObj = networkObj.getAsJsonObject("wifi");
            boolean isWifiConnected = wifiObj.get("connected").getAsBoolean();
            String ssid = null;
            // ssid must exist as a key, because get would return null and the isJsonNull call
            // would then throw. Only an explicit JSON null leaves ssid null.
            if (!wifiObj.get("ssid").isJsonNull()) {
                ssid = wifiObj.get("ssid").getAsString();
            }
            immersionDeviceInfo = new ImmersionDeviceInfo(isDSMAvailable, isTimeBoostMethod, serial, firmwareVersion, deviceAddedDate, isWifiConnected, ssid);
        }

        // ESRI device
        ESRIDeviceInfo esriDeviceInfo = null;
        if (jObject.has("esri")) {
            JsonObject esriDevice = jObject.getAsJsonObject("esri");
            BatteryLevel batteryLevel = esriDevice.has("battery") ? BatteryLevel.valueOf(esriDevice.get("battery").getAsString()) : null;
            String reportURL = esriDevice.has("reportUrl") ? esriDevice.get("reportUrl").getAsString() : null;
            esriDeviceInfo = new ESRIDeviceInfo(batteryLevel, reportURL);
        }

        // brand info
        JsonObject generalObj = jObject.getAsJsonObject("general");
        // The brand block is outside any has check, so a response without general or general.brand
        // fails with a NullPointerException even when every device section parsed.
        JsonObject brandObj = generalObj.getAsJsonObject("brand");
        String brandName = brandObj.get("name").getAsString();
        String brandBgImgUrl = null;
        if (brandObj.has("image") && !brandObj.get("image").isJsonNull()) {
            brandBgImgUrl = brandObj.get("image").getAsString();
        }
        // A missing timeout gives 0. A brand image that is absent or JSON null gives a null URL.
        long brandTimeout = 0L;
        if (brandObj.has("timeout")) {
            brandTimeout = brandObj.get("timeout").getAsLong();
        }

        return new DeviceInfo(heatingDeviceInfo, immersionDeviceInfo, esriDeviceInfo, brandName, brandBgImgUrl, brandTimeout);
    }
}
