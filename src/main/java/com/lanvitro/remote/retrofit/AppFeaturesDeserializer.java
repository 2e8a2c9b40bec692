/*
 * Builds an AppFeatures object from the app-features JSON by reading an optional heating block and
 * an optional immersion block. A block that is absent leaves its part of the result null, so
 * callers must expect either part, or both, to be missing. Inside a present block, keys that are
 * absent fall back to fixed defaults instead of failing.
 */
package com.lanvitro.remote.retrofit;

import com.lanvitro.remote.classes.AppFeatures;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class AppFeaturesDeserializer implements JsonDeserializer<AppFeatures> {

    @Override
    public AppFeatures deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        AppFeatures.HeatingAppFeatures heatingAppFeatures = null;
        AppFeatures.ImmersionAppFeatures immersionAppFeatures = null;

        JsonObject jObject = json.getAsJsonObject();
        if (jObject.has("heating")) {
            JsonObject heatingServiceObj = jObject.getAsJsonObject("heating");

            boolean boostNeedsMinMaxValue = false;
            int boostMinValue = 0;
            // When a boost object is present, both its required and minimum keys must exist. get
            // returns null for a missing key, so the chained call throws a NullPointerException,
            // and a key holding JSON null also throws.
            if (heatingServiceObj.has("boost")) {
                boostNeedsMinMaxValue = heatingServiceObj.getAsJsonObject("boost").get("required").getAsBoolean();
                boostMinValue = heatingServiceObj.getAsJsonObject("boost").get("minimum").getAsInt();
            }

            boolean holdNeedsMinMaxValue = false;
            int holdMinValue = 0;
            if (heatingServiceObj.has("hold")) {
                holdNeedsMinMaxValue = heatingServiceObj.getAsJsonObject("hold").get("required").getAsBoolean();
                holdMinValue = heatingServiceObj.getAsJsonObject("hold").get("minimum").getAsInt();
            }

            // has is true even for a key set to JSON null, and getAsBoolean on that value throws,
            // so these optional flags tolerate absence but not an explicit null.
            boolean advanceOffVisible = false;
            if (heatingServiceObj.has("advanceOff")) {
                advanceOffVisible = heatingServiceObj.get("advanceOff").getAsBoolean();
            }

            boolean cancelOptionVisibleForBoost = false;
            if (heatingServiceObj.has("cancelBoost")) {
                cancelOptionVisibleForBoost = heatingServiceObj.get("cancelBoost").getAsBoolean();
            }

            boolean cancelOptionVisibleForHold = false;
            if (heatingServiceObj.has("cancelHold")) {
                cancelOptionVisibleForHold = heatingServiceObj.get("cancelHold").getAsBoolean();
            }

            // The timeout defaults to 1500 ms when the key is absent. A value that is present
            // replaces it without any range check, so zero or a negative number passes through as
            // it is.
            int autoApplyTimeoutInMillis = 1500;
            if (heatingServiceObj.has("autoApplyTimeout")) {
                autoApplyTimeoutInMillis = heatingServiceObj.get("autoApplyTimeout").getAsInt();
            }

            heatingAppFeatures = new AppFeatures.HeatingAppFeatures(boostNeedsMinMaxValue,
                    boostMinValue, holdNeedsMinMaxValue, holdMinValue, advanceOffVisible,
                    cancelOptionVisibleForBoost, cancelOptionVisibleForHold,
                    autoApplyTimeoutInMillis);
        }

        if(jObject.has("immersion")){
            boolean enableSetTemperature = false;
            JsonObject jsonImmersionObj = jObject.getAsJsonObject("immersion");
            if(jsonImmersionObj.has("setTemperature")){
                enableSetTemperature = jsonImmersionObj.get("setTemperature").getAsBoolean();
            }
            immersionAppFeatures = new AppFeatures.ImmersionAppFeatures(enableSetTemperature);
        }

        // Either argument may be null; for example, a response with only an immersion block gives
        // null heating features.
        return new AppFeatures(heatingAppFeatures, immersionAppFeatures);
    }
}
