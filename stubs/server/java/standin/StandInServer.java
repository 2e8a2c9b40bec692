// Stand-in for the app's device cloud (main API, heating sign-in host and service-update host): a small
// HTTP server on 127.0.0.1 that keeps accounts and device state in memory, seeded from seed.json, and
// answers each call of RetrofitService from that state. The app reaches it through the lanvitro.server
// setting, as <server>/<original host>/<original path>.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
    static final String HEATING_HOST = "heating.service.example"; // host of RetrofitInstance.API_LOCATION_HEATING
    private static final Gson GSON = new Gson();

    static class Seed {
        JsonObject brand, features, serviceUpdate, defaultSchedule;
        JsonArray wifi;
        List<Account.Heating> spareHeating;
        List<Account.Immersion> spareTanks;
        List<Account> accounts;
    }

    /** An answer other than 2xx: the code and the status_text. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private final Seed seed;
    private final Map<String, List<Map<String, String>>> calls = new HashMap<>();
    private HttpServer http;

    public StandInServer() {
        seed = GSON.fromJson(new InputStreamReader(StandInServer.class.getResourceAsStream("seed.json"), UTF_8), Seed.class);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getBaseUrl());
    }

    /** Starts on a free port and returns it. */
    public int start() throws IOException {
        return start(0);
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The account with this email, or null. */
    public synchronized Account account(String email) {
        for (Account a : seed.accounts) {
            if (a.email.equalsIgnoreCase(email)) return a;
        }
        return null;
    }

    /** The app-features answer (seed.json's "features"), which tests may change. */
    public JsonObject features() {
        return seed.features;
    }

    /** The form fields of each call received for this path (e.g. "app-info"; "heating-login" on the heating host). */
    public synchronized List<Map<String, String>> calls(String path) {
        return new ArrayList<>(calls.getOrDefault(path, new ArrayList<>()));
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JsonElement body;
        try {
            String[] parts = ex.getRequestURI().getPath().split("/");
            String host = parts.length > 1 ? parts[1] : "";
            String path = (host.equals(HEATING_HOST) ? "heating-" : "") + parts[parts.length - 1];
            Map<String, String> form = new LinkedHashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
            synchronized (this) {
                calls.computeIfAbsent(path, k -> new ArrayList<>()).add(form);
                body = answer(path, form, ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Fail f) {
            code = f.code;
            body = obj("status_text", f.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            body = obj("status_text", "Bad request: " + e);
        }
        byte[] out = body.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private JsonElement answer(String path, Map<String, String> f, String authorization) {
        Account a;
        switch (path) {
            case "api.php":
                JsonArray updates = new JsonArray();
                updates.add(seed.serviceUpdate);
                return updates;
            case "login":
                a = account(f.get("email"));
                if (a == null || !a.migrated || a.deletionRequested || !Objects.equals(a.password, f.get("password")))
                    throw new Fail(500, "The email or password is incorrect.");
                return session(a);
            case "user-login-magic-access":
                for (Account m : seed.accounts) {
                    if (m.migrated && Objects.equals(m.authRequestToken, f.get("authRequestToken"))) return session(m);
                }
                throw new Fail(500, "This sign-in link is not valid.");
            case "heating-login":
                a = account(f.get("email"));
                if (a == null || a.migrated || a.heating == null || !a.heating.phoneNumber.equals(f.get("unitnumber"))
                        || a.password != null && !a.password.equals(f.get("pincode")))
                    throw new Fail(500, "The email, device number or password is incorrect.");
                return obj("token", a.heatingToken);
            case "migration-account-check":
                JsonArray result = new JsonArray();
                if (f.containsKey("email")) {
                    a = account(f.get("email"));
                    result.add(migration(a == null ? new Account() : a));
                } else {
                    for (JsonElement e : JsonParser.parseString(f.get("heatingTokens")).getAsJsonArray()) {
                        a = byHeatingToken(e.getAsJsonObject().get("token").getAsString());
                        JsonObject r = a == null ? new JsonObject() : migration(a);
                        r.add("devicePhoneNumber", e.getAsJsonObject().get("devicePhoneNumber"));
                        r.addProperty("valid", a != null);
                        result.add(r);
                    }
                }
                return obj("result", result);
            case "migration-account-migrate":
                a = byHeatingToken(f.get("heatingToken"));
                if (a == null || a.migrated) throw new Fail(500, "This heating account cannot be migrated.");
                a.password = f.get("password");
                a.migrated = true;
                JsonObject migrated = session(a);
                migrated.addProperty("hasImmersion", a.immersion != null);
                return migrated;
            case "user-email-exist-check":
                return obj("exists", account(f.get("email")) != null);
            case "user-register":
                if (account(f.get("email")) != null) throw new Fail(500, "An account with this email already exists.");
                a = new Account();
                a.userId = seed.accounts.stream().mapToInt(x -> x.userId).max().orElse(100) + 1;
                a.email = f.get("email");
                a.password = f.get("password");
                a.firstName = f.get("firstName");
                a.lastName = f.get("lastName");
                a.phone = f.get("phoneNumber");
                a.yearOfBirth = Integer.parseInt(f.getOrDefault("yearOfBirth", "0"));
                seed.accounts.add(a);
                return session(a);
            case "user-password-reset-request":
                return obj("message", "If an account exists for " + f.get("email") + ", an email with a reset link is on its way.");
            case "app-info":
                return new JsonObject();
        }
        // Authorization: Basic base64(":" + token)
        String token = authorization == null ? "" : new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())), UTF_8);
        token = token.substring(token.indexOf(':') + 1);
        for (Account s : seed.accounts) {
            if (s.tokens.contains(token)) return answer(s, path, f, token);
        }
        throw new Fail(401, "Your session has expired.");
    }

    private JsonElement answer(Account a, String path, Map<String, String> f, String token) {
        boolean immersion = "immersion".equals(f.get("device"));
        long now = System.currentTimeMillis();
        switch (path) {
            case "logout":
                a.tokens.remove(token);
                break;
            case "user-get":
                JsonObject u = obj("userId", a.userId, "email", a.email, "installer", a.installer);
                u.add("firstName", GSON.toJsonTree(a.firstName));
                u.add("lastName", GSON.toJsonTree(a.lastName));
                u.add("phone", GSON.toJsonTree(a.phone));
                if (a.yearOfBirth != 0) u.addProperty("yearOfBirth", a.yearOfBirth);
                return obj("users", u);
            case "user-update":
                Account other = account(f.get("email"));
                if (other != null && other != a) throw new Fail(500, "An account with this email already exists.");
                a.firstName = f.get("firstName");
                a.lastName = f.get("lastName");
                a.email = f.get("email");
                a.phone = f.get("phone");
                a.yearOfBirth = Integer.parseInt(f.get("yearOfBirth"));
                break;
            case "user-update-password":
                checkPassword(a, f.get("currentPassword"));
                if (!f.get("newPassword").equals(f.get("newPasswordConfirm"))) throw new Fail(500, "The new passwords do not match.");
                a.password = f.get("newPassword");
                break;
            case "user-logout-others":
                checkPassword(a, f.get("password"));
                a.tokens.retainAll(List.of(token));
                break;
            case "user-delete-request":
                checkPassword(a, f.get("password"));
                a.deletionRequested = true;
                a.tokens.clear();
                break;
            case "push-notification-token-update":
            case "push-notification-state-update":
            case "app-debug":
                break;
            case "status":
                return status(a, now);
            case "status-request":
                heating(a).awaitingStatus = true;
                break;
            case "device-info":
                return deviceInfo(a);
            case "app-features":
                JsonObject features = new JsonObject();
                if (a.heating != null) features.add("heating", seed.features.get("heating"));
                if (a.immersion != null) features.add("immersion", seed.features.get("immersion"));
                return features;
            case "schedule-get":
                return schedule(a);
            case "schedule-update":
                JsonObject week = new JsonObject();
                for (JsonElement d : JsonParser.parseString(f.get("schedule")).getAsJsonArray()) {
                    week.add(d.getAsJsonObject().get("day").getAsString(), obj("ranges", d.getAsJsonObject().get("ranges")));
                }
                if (immersion) {
                    tank(a);
                    schedule(a).add("immersion", obj("day", week));
                } else {
                    zone(a, f);
                    schedule(a).getAsJsonObject("heating").add("zone" + f.get("zoneId"), obj("day", week));
                }
                return schedule(a);
            case "usage":
                return immersion ? tankUsage(a, tank(a)) : zoneUsage(a, zone(a, f), Integer.parseInt(f.get("zoneId")));
            case "heating-mode-update":
                if (immersion) tank(a).mode = f.get("mode");
                else zone(a, f).mode = f.get("mode");
                break;
            case "temperature-update":
                if (immersion) tank(a).thermostat = Integer.parseInt(f.get("temperature"));
                else zone(a, f).thermostat = Integer.parseInt(f.get("temperature"));
                break;
            case "boost-on":
                if (immersion) {
                    Account.Immersion t = tank(a);
                    // A boost by level takes two minutes for each percent it has to rise, at least 15.
                    boolean byTime = f.containsKey("minutes");
                    t.boostLevel = byTime ? 100 : Integer.parseInt(f.get("percentage"));
                    int minutes = byTime ? Integer.parseInt(f.get("minutes")) : Math.max(15, 2 * (t.boostLevel - t.currentLevel));
                    // The app sends 0 minutes for a boost by time: the tank then boosts for its own length, an hour.
                    if (byTime && minutes == 0) minutes = 60;
                    t.boostEnd = now + minutes * 60_000L;
                    return obj("endTime", ts(t.boostEnd));
                }
                Account.Zone z = zone(a, f);
                z.holdEnd = 0;
                z.boostEnd = now + Integer.parseInt(f.get("minutes")) * 60_000L;
                return obj("endTime", ts(z.boostEnd));
            case "boost-off":
                if (immersion) tank(a).boostEnd = 0;
                else zone(a, f).boostEnd = 0;
                break;
            case "hold-on":
                z = zone(a, f);
                z.boostEnd = 0;
                z.advanceOff = Boolean.parseBoolean(f.get("advanceOff"));
                // Advance off holds the zone off until the running schedule period ends (or midnight).
                long periodEnd = scheduleEnd(dayRanges(a, "zone" + f.get("zoneId")));
                z.holdEnd = !z.advanceOff ? now + Integer.parseInt(f.get("minutes")) * 60_000L
                        : periodEnd > 0 ? periodEnd : at(LocalDate.now().plusDays(1), 0);
                return obj("endTime", ts(z.holdEnd));
            case "hold-off":
                z = zone(a, f);
                z.holdEnd = 0;
                z.advanceOff = false;
                break;
            case "holiday-on":
                String devices = f.get("devices");
                if (devices.contains("heating")) heating(a).holiday = f.get("date");
                if (devices.contains("immersion")) tank(a).holiday = f.get("date");
                break;
            case "holiday-off":
                if (a.heating != null) a.heating.holiday = null;
                if (a.immersion != null) a.immersion.holiday = null;
                break;
            case "dsm-update":
                tank(a).dsmEnabled = Boolean.parseBoolean(f.get("enabled"));
                break;
            case "boost-method-update":
                tank(a).boostMethod = f.get("boost_method");
                break;
            case "device-add":
                List<? extends Account.Device> spares = immersion ? seed.spareTanks : seed.spareHeating;
                Account.Device device = spares.stream()
                        .filter(d -> d.serial.equals(f.get("deviceIdentifier")) && d.pin.equals(f.get("pin"))).findFirst()
                        .orElseThrow(() -> new Fail(500, "The serial number or PIN is not correct."));
                if (immersion ? a.immersion != null : a.heating != null) throw new Fail(500, "A device of this kind is already attached.");
                spares.remove(device);
                device.deviceAddedDate = LocalDate.now().toString();
                if (immersion) a.immersion = (Account.Immersion) device;
                else a.heating = (Account.Heating) device;
                break;
            case "wifi-list-get":
                tank(a);
                return seed.wifi;
            case "wifi-update":
                Account.Immersion t = tank(a);
                t.ssid = f.get("ssid");
                t.wifiConnected = true;
                break;
            default:
                throw new Fail(404, "Unknown call: " + path);
        }
        return new JsonObject();
    }

    private JsonObject session(Account a) {
        String token = UUID.randomUUID().toString();
        a.tokens.add(token);
        return obj("token", token, "userId", a.userId);
    }

    private JsonObject migration(Account a) {
        JsonObject r = obj("migrated", a.migrated, "passwordSet", a.password != null);
        if (!a.migrated) r.addProperty("mainAccountMigrated", a.mainAccountMigrated);
        return r;
    }

    private Account byHeatingToken(String token) {
        for (Account a : seed.accounts) {
            if (token != null && token.equals(a.heatingToken)) return a;
        }
        return null;
    }

    private static void checkPassword(Account a, String password) {
        if (a.password != null && !a.password.equals(password)) throw new Fail(500, "The password is incorrect.");
    }

    private static Account.Heating heating(Account a) {
        if (a.heating == null) throw new Fail(500, "No heating unit attached");
        return a.heating;
    }

    private static Account.Zone zone(Account a, Map<String, String> f) {
        Account.Zone z = heating(a).zones.get(Integer.valueOf(f.getOrDefault("zoneId", "0")));
        if (z == null) throw new Fail(500, "No such heating zone");
        return z;
    }

    private static Account.Immersion tank(Account a) {
        if (a.immersion == null) throw new Fail(500, "No tank attached");
        return a.immersion;
    }

    private JsonObject status(Account a, long now) {
        JsonObject o = new JsonObject();
        JsonArray errors = new JsonArray();
        Account.Heating h = a.heating;
        if (h != null) {
            boolean away = h.holiday != null && h.holiday.compareTo(LocalDate.now().toString()) >= 0;
            JsonObject ho = obj("awaiting_status", h.awaitingStatus, "updated_at", ts(now), "holiday", away ? obj("end_date", h.holiday) : null);
            h.awaitingStatus = false; // the unit answers by the next poll
            for (Map.Entry<Integer, Account.Zone> e : h.zones.entrySet()) {
                Account.Zone z = e.getValue();
                long schedule = "Schedule On".equals(z.mode) ? scheduleEnd(dayRanges(a, "zone" + e.getKey())) : 0;
                boolean boost = z.boostEnd > now, hold = z.holdEnd > now;
                boolean on = boost || !away && (hold ? !z.advanceOff : schedule > 0 || "Always On".equals(z.mode));
                JsonObject zo = obj("active", z.active, "burner", on ? "On" : "Off", "temperature", z.temperature, "thermostat", z.thermostat,
                        "boost", boost ? obj("end_time", ts(z.boostEnd)) : null,
                        "hold", hold ? obj("end_time", ts(z.holdEnd), "advance_off", z.advanceOff) : null,
                        "schedule", schedule > 0 ? obj("end_time", ts(schedule)) : null);
                zo.addProperty("mode", z.mode);
                ho.add("zone" + e.getKey(), zo);
            }
            o.add("heating", ho);
            if (!"okay".equals(h.subscriptionStatus)) {
                boolean expiring = "expiring".equals(h.subscriptionStatus);
                errors.add(obj("type", "subscription", "device", "heating", "level", expiring ? "Medium" : "High",
                        "title", expiring ? "Subscription ending soon" : "Subscription ended",
                        "message", "The heating unit's subscription is " + h.subscriptionStatus + (h.renewalDate == null ? "." : "; renewal date " + h.renewalDate + ".")));
            }
        }
        Account.Immersion t = a.immersion;
        if (t != null) {
            boolean away = t.holiday != null && t.holiday.compareTo(LocalDate.now().toString()) >= 0;
            boolean boost = t.boostEnd > now;
            long schedule = "Schedule On".equals(t.mode) ? scheduleEnd(dayRanges(a, "immersion")) : 0;
            JsonObject io = obj("dsm_enabled", t.dsmEnabled,
                    "burner", boost || !away && (schedule > 0 || "Always On".equals(t.mode)) ? "On" : "Off",
                    "tank", obj("temperature", String.valueOf(t.temperature), "thermostat", t.thermostat, "current_level", t.currentLevel),
                    "boost", boost ? obj("end_time", ts(t.boostEnd), "requestedLevel", t.boostLevel, "initiator", "User") : null,
                    "schedule", schedule > 0 ? obj("end_time", ts(schedule)) : null,
                    "holiday", away ? obj("end_date", t.holiday) : null,
                    "updated_at", ts(now));
            io.addProperty("mode", t.mode);
            o.add("immersion", io);
            if (!t.wifiConnected) {
                errors.add(obj("device", "immersion", "level", "Medium", "errorId", "unitOffline",
                        "title", "Tank offline", "message", "The tank is not connected to Wi-Fi."));
            }
        }
        if (a.esri != null) {
            o.add("esri", obj("tank", obj("temperature", String.valueOf(a.esri.temperature), "current_level", a.esri.currentLevel), "updated_at", ts(now)));
            if ("low".equals(a.esri.battery) || "empty".equals(a.esri.battery)) {
                errors.add(obj("type", "esri", "device", "esri", "level", "Low", "title", "Battery " + a.esri.battery,
                        "message", "The battery unit's charge is " + a.esri.battery + "."));
            }
        }
        o.add("service_error", errors);
        return o;
    }

    private JsonObject deviceInfo(Account a) {
        if (a.heating == null && a.immersion == null && a.esri == null) throw new Fail(404, "No unit attached");
        JsonObject o = obj("general", obj("brand", seed.brand));
        Account.Heating h = a.heating;
        if (h != null) {
            JsonObject ho = obj("general", obj("type", h.type, "serial", h.serial, "phoneNumber", h.phoneNumber,
                    "firmwareVersion", h.firmwareVersion, "deviceAddedDate", h.deviceAddedDate,
                    "subscription", obj("status", h.subscriptionStatus, "renewalDate", h.renewalDate)));
            for (Map.Entry<Integer, Account.Zone> e : h.zones.entrySet()) {
                Account.Zone z = e.getValue();
                ho.add("zone" + e.getKey(), obj("name", z.name, "battery", z.battery, "thermostatType", z.thermostatType));
            }
            o.add("heating", ho);
        }
        Account.Immersion t = a.immersion;
        if (t != null) {
            JsonObject wifi = obj("connected", t.wifiConnected);
            wifi.add("ssid", GSON.toJsonTree(t.wifiConnected ? t.ssid : null));
            o.add("immersion", obj("dsm-available", t.dsmAvailable, "boost_method", t.boostMethod, "serial", t.serial,
                    "firmwareVersion", t.firmwareVersion, "deviceAddedDate", t.deviceAddedDate, "network", obj("wifi", wifi)));
        }
        if (a.esri != null) o.add("esri", obj("battery", a.esri.battery, "reportUrl", a.esri.reportUrl));
        return o;
    }

    /** The account's schedule in schedule-get shape, with the seed's default week for each device that has none yet. */
    private JsonObject schedule(Account a) {
        if (a.schedule == null) a.schedule = new JsonObject();
        if (a.heating != null) {
            if (!a.schedule.has("heating")) a.schedule.add("heating", new JsonObject());
            for (Integer n : a.heating.zones.keySet()) {
                JsonObject h = a.schedule.getAsJsonObject("heating");
                if (!h.has("zone" + n)) h.add("zone" + n, obj("day", defaultWeek("heating")));
            }
        }
        if (a.immersion != null && !a.schedule.has("immersion")) a.schedule.add("immersion", obj("day", defaultWeek("immersion")));
        return a.schedule;
    }

    private JsonObject defaultWeek(String device) {
        JsonObject week = new JsonObject();
        for (DayOfWeek d : DayOfWeek.values()) {
            week.add(d.getDisplayName(TextStyle.FULL, Locale.ENGLISH), obj("ranges", seed.defaultSchedule.get(device)));
        }
        return week;
    }

    /** Today's ranges of "zoneN" or "immersion": the week's entries are Monday first, in order. */
    private JsonArray dayRanges(Account a, String part) {
        JsonObject s = schedule(a);
        JsonObject device = part.equals("immersion") ? s.getAsJsonObject("immersion") : s.getAsJsonObject("heating").getAsJsonObject(part);
        List<Map.Entry<String, JsonElement>> days = new ArrayList<>(device.getAsJsonObject("day").entrySet());
        int today = LocalDate.now().getDayOfWeek().getValue() - 1;
        return today < days.size() ? days.get(today).getValue().getAsJsonObject().getAsJsonArray("ranges") : new JsonArray();
    }

    /** The end of the range running now, or 0. */
    private static long scheduleEnd(JsonArray ranges) {
        LocalDateTime t = LocalDateTime.now();
        String hhmm = String.format("%02d%02d", t.getHour(), t.getMinute());
        for (JsonElement r : ranges) {
            String start = r.getAsJsonObject().get("start").getAsString(), end = r.getAsJsonObject().get("end").getAsString();
            if (start.compareTo(hhmm) <= 0 && hhmm.compareTo(end) < 0) return at(t.toLocalDate(), Integer.parseInt(end));
        }
        return 0;
    }

    private static long at(LocalDate day, int hhmm) {
        return day.atStartOfDay(ZoneId.systemDefault()).plusMinutes(hhmm / 100 * 60 + hhmm % 100).toInstant().toEpochMilli();
    }

    /** Heating usage: weekly hours on (8 week starts) and daily min/max (7 days), following the zone's settings. */
    private static JsonObject zoneUsage(Account a, Account.Zone z, int zoneId) {
        JsonObject ontime = new JsonObject(), temperature = new JsonObject();
        LocalDate today = LocalDate.now(), monday = today.with(DayOfWeek.MONDAY);
        for (int i = 7; i >= 0; i--) {
            LocalDate d = monday.minusWeeks(i);
            ontime.addProperty(d.toString(), Math.max(0, z.thermostat - 10 + mix(a, zoneId, d) % 6));
        }
        for (int i = 6; i >= 0; i--) {
            LocalDate d = today.minusDays(i);
            temperature.add(d.toString(), obj("min", z.temperature - 3 - mix(a, zoneId, d) % 3, "max", z.thermostat + mix(a, zoneId, d) % 2));
        }
        return obj("ontime", ontime, "temperature", temperature);
    }

    /** Tank usage: kWh for the last 30 days up to today, and the week's and month's daily averages. */
    private static JsonObject tankUsage(Account a, Account.Immersion t) {
        JsonObject usage = new JsonObject();
        int week = 0, month = 0;
        for (int i = 29; i >= 0; i--) {
            LocalDate d = LocalDate.now().minusDays(i);
            int kwh = t.thermostat / 10 + mix(a, 0, d) % 5;
            usage.addProperty(d.toString(), kwh);
            month += kwh;
            if (i < 7) week += kwh;
        }
        return obj("averages", obj("week", week / 7, "month", month / 30), "usage", usage);
    }

    private static int mix(Account a, int part, LocalDate day) {
        return new Random(Objects.hash(a.userId, part, day.toString())).nextInt(97);
    }

    private static String ts(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(millis));
    }

    /** A JSON object of key-value pairs; null values are left out, JSON values are taken as they are. */
    private static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v != null) o.add((String) keyValues[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }
}
