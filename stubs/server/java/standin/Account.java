// Stand-in for the device cloud's stored data: an account of StandInServer with its devices and their
// state, loaded from seed.json and changed by the calls the app makes. Tests read and change it directly.
package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class Account {
    public int userId;
    public String email, password, firstName, lastName, phone;
    public int yearOfBirth; // 0 = none
    public Installer installer;
    public List<String> tokens = new ArrayList<>(); // sessions
    public String authRequestToken; // of the account's sign-in link
    public boolean migrated = true; // false: a legacy heating account, signed in on the heating host
    public boolean mainAccountMigrated = true;
    public String heatingToken; // what the heating host's sign-in gives
    public boolean deletionRequested;
    public Heating heating;
    public Immersion immersion;
    public Esri esri;
    public JsonObject schedule; // schedule-get shape; defaults filled in when first asked

    public static class Installer {
        public boolean active;
        public String url;
    }

    public static class Device {
        public String serial, pin, firmwareVersion, deviceAddedDate;
        public String holiday; // end date yyyy-MM-dd, or null
    }

    public static class Heating extends Device {
        public String phoneNumber, type, subscriptionStatus = "okay", renewalDate;
        public boolean awaitingStatus;
        public TreeMap<Integer, Zone> zones = new TreeMap<>();
    }

    public static class Zone {
        public String name, battery, thermostatType, mode;
        public boolean active = true, advanceOff;
        public int temperature, thermostat;
        public long boostEnd, holdEnd; // epoch ms; over when in the past
    }

    public static class Immersion extends Device {
        public boolean dsmAvailable, dsmEnabled, wifiConnected;
        public String boostMethod, mode, ssid;
        public int temperature, thermostat, currentLevel, boostLevel;
        public long boostEnd;
    }

    public static class Esri {
        public String battery, reportUrl;
        public int temperature, currentLevel;
    }
}
