/*
 * Describes a heating device: its identity and firmware, when it was added, its subscription state
 * and the fixed details of each zone. Every field is final and set once by the constructor. The
 * zone map is stored and returned as the same object, so changes made through getZones are seen by
 * every holder of this info. Zone here carries name, battery level and thermostat kind, while
 * per-zone readings are held in HeatingStatus.Zone.
 */
package com.lanvitro.remote.classes.heating;

import com.lanvitro.remote.classes.BatteryLevel;
import com.lanvitro.remote.classes.ThermostatType;

import java.util.Date;
import java.util.HashMap;

public class HeatingDeviceInfo {

    /**
     * Maps an integer zone key to that zone's fixed details. A key that is absent means no zone
     * with that number is described.
     */
    private final HashMap<Integer, Zone> zones;
    private final String type;
    private final String serialNumber;
    private final String lanvitroDeviceNumber;
    private final String firmwareVersion;
    private final Date deviceAddedDate;
    /**
     * Kept as text, unlike deviceAddedDate, so a caller must parse it before comparing it with a
     * date.
     */
    private final String subscriptionRenewalDate;
    private final SubscriptionStatus subscriptionStatus;

    public HeatingDeviceInfo(HashMap<Integer, Zone> zones, String type, String serialNumber, String lanvitroDeviceNumber, String firmwareVersion, Date deviceAddedDate, String subscriptionRenewalDate, SubscriptionStatus subscriptionStatus) {
        this.zones = zones;
        this.type = type;
        this.serialNumber = serialNumber;
        this.lanvitroDeviceNumber = lanvitroDeviceNumber;
        this.firmwareVersion = firmwareVersion;
        this.deviceAddedDate = deviceAddedDate;
        this.subscriptionRenewalDate = subscriptionRenewalDate;
        this.subscriptionStatus = subscriptionStatus;
    }

    public HashMap<Integer, Zone> getZones() {
        return zones;
    }

    public String getType() {
        return type;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getLanvitroDeviceNumber() {
        return lanvitroDeviceNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public Date getDeviceAddedDate() {
        return deviceAddedDate;
    }

    public String getSubscriptionRenewalDate() {
        return subscriptionRenewalDate;
    }

    public SubscriptionStatus getSubscriptionStatus() {
        return subscriptionStatus;
    }

    /**
     * Subscription states reported for the device, declared in the order okay, expiring, expired,
     * disabled.
     */
    public enum SubscriptionStatus {
        okay,
        expiring,
        expired,
        disabled
    }

    /**
     * Static nested class, so a Zone can be built without a HeatingDeviceInfo instance; its three
     * fields are final.
     */
    public static class Zone {

        private final String name;
        private final BatteryLevel batteryLevel;
        private final ThermostatType thermostatType;

        public Zone(String name, BatteryLevel batteryLevel, ThermostatType thermostatType) {
            this.name = name;
            this.batteryLevel = batteryLevel;
            this.thermostatType = thermostatType;
        }

        public String getName() {
            return name;
        }

        public BatteryLevel getBatteryLevel() {
            return batteryLevel;
        }

        public ThermostatType getThermostatType() {
            return thermostatType;
        }

    }
}
