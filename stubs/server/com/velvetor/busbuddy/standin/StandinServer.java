/*
 * Sends every request through one handler that logs it, answers 500 first when a test has queued a
 * failure for its path, and otherwise dispatches on the forwarded host joined to the path, giving
 * 404 for anything unmatched and 500 with the exception text when a handler throws. Replies are
 * built fresh for each request: Schedule.of is asked for the schedule every time, and the JSON
 * data files are cached with their modification time and parsed again only after they change. The
 * test steerings are held in shared maps and a counter, either concurrent or guarded by a lock on
 * the failure counts, so requests handled on the daemon thread pool can read and change them
 * together. A trip counts as cancelled when a test sets its trip_sr to 3 or when a service update
 * names it, and that single check drives the next trips and the vehicle positions and is also
 * handed to the trip planner.
 */
package com.velvetor.busbuddy.standin;

// Stand-in for the outside web services the app calls, one HTTP server on a loopback port (the
// Harness routes the app's requests to it, the original host in X-Forwarded-Host):
//   server.example/busbuddy/ottawa/1.0/  the app's own server: backup.php, sq.php
//   maps.googleapis.com                  Google Directions, transit (TripPlanner)
//   geocode / autosuggest.search.hereapi.com  HERE geocode and autosuggest (stubs/gazetteer.json)
//   www.octranspo1.com                   the agency's service-update RSS feed and update pages
//   api.yellowapi.com                    the business directory (stubs/businesses.json)
// Answers are computed from the request, the schedule database in the storage bucket and the data
// files in stubs/ (serviceupdates.json, realtime.json, gazetteer.json, businesses.json).
// On 127.0.0.1 itself, /standin/codes and /standin/takecodes let tests look at and steer the
// unique codes the app's server keeps; /standin/tripstatus has the real-time side report a trip of
// the schedule as added (trip_sr 1) or cancelled (3), /standin/fail makes the next requests to a
// path fail (HTTP 500), /standin/reset drops those steerings.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

final class StandinServer {
    static final String APP = "/busbuddy/ottawa/1.0/";
    static final String UPDATE_PAGES = "http://www.octranspo1.com/updates-en/";

    private final HttpServer http;
    private final File stubs;
    private final Map<String, String> codes = new ConcurrentHashMap<>();   // unique code -> FCM token
    private final AtomicInteger codesToTake = new AtomicInteger();
    private final Map<String, Integer> tripStatus = new ConcurrentHashMap<>();   // trip id -> trip_sr a test set
    private final Map<String, Integer> failures = new HashMap<>();   // path -> requests still to fail
    private final Map<String, Object[]> dataFiles = new HashMap<>();   // name -> {last modified, content}

    StandinServer(File stubs) throws IOException {
        this.stubs = stubs;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    int port() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("X-Forwarded-Host");
            host = host == null ? "127.0.0.1" : host.toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            System.out.println("STAND-IN " + ex.getRequestMethod() + " " + host + path + " " + p);
            if (failNow(path)) {
                send(ex, 500, "text/plain", "stand-in: made to fail");
                return;
            }
            if (!route(ex, host, path, p)) send(ex, 404, "text/plain", "stand-in: nothing at " + host + path);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "stand-in failed: " + e);
        }
    }

    /** True for a request a test asked to fail (one of the next n to its path). */
    private boolean failNow(String path) {
        synchronized (failures) {
            Integer n = failures.remove(path);
            if (n != null && n > 1) failures.put(path, n - 1);
            return n != null;
        }
    }

    private boolean route(HttpExchange ex, String host, String path, Map<String, String> p) throws Exception {
        switch (host + path) {
            case "server.example" + APP + "backup.php":
                return json(ex, 200, backup(p));
            case "server.example" + APP + "sq.php":
                return json(ex, 200, sq(p));
            case "maps.googleapis.com/maps/api/directions/json":
                return json(ex, 200, new TripPlanner(schedule(), gazetteer(), this::cancelled).plan(p));
            case "geocode.search.hereapi.com/v1/geocode":
                return json(ex, 200, places(p, false));
            case "autosuggest.search.hereapi.com/v1/autosuggest":
                return json(ex, 200, places(p, true));
            case "www.octranspo1.com/feeds/updates-en/":
            case "www.octranspo1.com/feeds/updates-en":
                send(ex, 200, "application/rss+xml; charset=utf-8", rss());
                return true;
            case "api.yellowapi.com/FindBusiness/":
            case "api.yellowapi.com/FindBusiness":
                return json(ex, 200, findBusiness(p));
            case "api.yellowapi.com/GetBusinessDetails/":
            case "api.yellowapi.com/GetBusinessDetails":
                JSONObject details = businessDetails(p.getOrDefault("listingId", ""));
                return json(ex, details == null ? 404 : 200, details == null
                        ? new JSONObject().put("error", "no listing " + p.get("listingId")) : details);
            case "127.0.0.1/standin/codes":
                return json(ex, 200, new JSONObject(codes));
            case "127.0.0.1/standin/takecodes":
                codesToTake.addAndGet(Integer.parseInt(p.getOrDefault("n", "1")));
                return json(ex, 200, new JSONObject().put("status", "OK"));
            case "127.0.0.1/standin/tripstatus":
                tripStatus.put(p.get("id"), Integer.parseInt(p.get("sr")));
                return json(ex, 200, new JSONObject().put("status", "OK"));
            case "127.0.0.1/standin/fail":
                synchronized (failures) {
                    failures.merge(p.get("path"), Integer.parseInt(p.getOrDefault("n", "1")), Integer::sum);
                }
                return json(ex, 200, new JSONObject().put("status", "OK"));
            case "127.0.0.1/standin/reset":
                codesToTake.set(0);
                tripStatus.clear();
                synchronized (failures) {
                    failures.clear();
                }
                return json(ex, 200, new JSONObject().put("status", "OK"));
        }
        if (host.equals("www.octranspo1.com") && path.startsWith("/updates-en/")) {
            JSONObject update = update(path.substring("/updates-en/".length()));
            if (update == null) return false;
            send(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + xml(update.getString("title"))
                    + "</title></head><body><h1>" + xml(update.getString("title")) + "</h1><p>"
                    + xml(update.getString("description")) + "</p></body></html>");
            return true;
        }
        return false;
    }

    // ---- the app's server: backup.php ----

    private JSONObject backup(Map<String, String> p) throws Exception {
        String type = p.getOrDefault("type", ""), code = p.getOrDefault("code", "");
        JSONObject reply = new JSONObject().put("type", type);
        switch (type) {
            case "createcode":
                // a code a test asked to have taken is registered first by "another device"
                if (code.length() > 0 && codesToTake.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                    codes.putIfAbsent(code, "another device");
                }
                boolean kept = code.length() > 0 && codes.putIfAbsent(code, "") == null;
                return reply.put("status", kept ? "OK" : "TAKEN").put("code", code);
            case "fcm_token":
                String token = p.getOrDefault("token", "");
                boolean known = codes.containsKey(code) && token.length() > 0;
                if (known) codes.put(code, token);
                return reply.put("status", known ? "OK" : "UNKNOWN_CODE").put("code", code);
            case "rssupdates":
                JSONArray list = new JSONArray();
                for (JSONObject u : updates()) {
                    list.put(new JSONObject().put("title", u.getString("title")).put("url", u.getString("url"))
                            .put("routes", u.getJSONArray("routes")).put("description", u.getString("description"))
                            .put("pubDate", u.getString("pubDate")));
                }
                return reply.put("status", "OK").put("updates", list);
        }
        return reply.put("status", "UNKNOWN_TYPE");
    }

    // ---- the app's server: sq.php (next trips and vehicles, from the schedule and realtime.json) ----

    private JSONObject sq(Map<String, String> p) throws Exception {
        String action = p.getOrDefault("action", "");
        if (action.equals("nexttrips")) {
            return nextTrips(p.getOrDefault("stopNo", ""), p.getOrDefault("routeNo", ""), p.getOrDefault("direction", ""));
        }
        if (action.equals("vehicles") || action.equals("allvehicles")) {
            boolean all = action.equals("allvehicles");
            return vehicles(action, all ? null : p.get("routeNo"), all ? null : p.get("routeNumber"), all ? null : p.get("direction"));
        }
        return new JSONObject().put("status", "UNKNOWN_ACTION").put("type", action);
    }

    /** The next three trips of one route and direction at the stop(s) with this stop code. */
    private JSONObject nextTrips(String stopCode, String route, String direction) throws Exception {
        Schedule s = schedule();
        List<Schedule.Stop> atStop = s.stopsWithCode(stopCode);
        JSONObject reply = new JSONObject().put("type", "nexttrips").put("stopNo", stopCode).put("routeNo", route);
        if (atStop.isEmpty()) return reply.put("status", "NOT_FOUND").put("trips", new JSONArray());
        double now = nowMinutes();
        List<Object[]> found = new ArrayList<>();   // {minutes from now, trip json}
        for (Schedule.Run run : s.runs(LocalDate.now(), -1, 1)) {
            Schedule.Trip t = run.trip;
            if (!t.number.equals(route) || !(direction.isEmpty() || direction.equals(String.valueOf(t.direction)))) continue;
            int i = -1;
            for (Schedule.Stop stop : atStop) {
                if (i < 0) i = t.pattern.indexOf(stop.id);
            }
            if (i < 0) continue;
            boolean cancelled = cancelled(t);
            int sr = tripStatus.getOrDefault(t.id, cancelled ? 3 : 0);
            int delay = delay(t.number);
            double[] bus = cancelled ? null : Schedule.position(run, now, delay);
            double minutes = run.at(i) + (bus != null ? delay : 0) - now;
            if (minutes < 0) continue;
            Schedule.Stop first = t.pattern.stops[0];
            found.add(new Object[]{minutes, new JSONObject()
                    .put("TripDestination", t.pattern.headsign).put("TripStartTime", Schedule.hhmm(t.start % 1440))
                    .put("AdjustedScheduleTime", (int) Math.floor(minutes))
                    .put("AdjustmentAge", bus != null ? gpsAge() : -1)
                    .put("BusType", realtime(t.number).optString("busType", "S"))
                    .put("Latitude", bus != null ? bus[0] : first.lat).put("Longitude", bus != null ? bus[1] : first.lng)
                    .put("GPSSpeed", bus != null ? Math.round(bus[3]) : 0)
                    .put("trip_id", t.id).put("trip_sr", sr)
                    .put("vehicle_id", bus != null ? String.valueOf(t.vehicle) : "").put("route_label", t.name)});
        }
        found.sort(Comparator.comparingDouble(o -> (double) o[0]));
        JSONArray trips = new JSONArray();
        for (int k = 0; k < found.size() && k < 3; k++) trips.put(found.get(k)[1]);
        return reply.put("status", "OK").put("trips", trips);
    }

    /** Buses on the road now (not cancelled), between their stops by the schedule and the route's delay. */
    private JSONObject vehicles(String type, String routeNo, String routeId, String direction) throws Exception {
        double now = nowMinutes();
        JSONArray list = new JSONArray();
        for (Schedule.Run run : schedule().runs(LocalDate.now(), -1, 0)) {
            Schedule.Trip t = run.trip;
            if (routeNo != null && !routeNo.equals(t.number)) continue;
            if (routeId != null && !routeId.equals(t.routeId)) continue;
            if (direction != null && !direction.equals(String.valueOf(t.direction))) continue;
            double[] bus = cancelled(t) ? null : Schedule.position(run, now, delay(t.number));
            if (bus == null) continue;
            list.put(new JSONObject().put("vehicle_id", String.valueOf(t.vehicle)).put("trip_id", t.id)
                    .put("route_id", t.routeId).put("route_number", t.number).put("route_label", t.name)
                    .put("direction", t.direction).put("latitude", bus[0]).put("longitude", bus[1])
                    .put("bearing", (int) Math.round(bus[2])).put("speed", Math.round(bus[3]))
                    .put("delay", delay(t.number)).put("trip_start", Schedule.hhmm(t.start % 1440)).put("trip_sr", "0"));
        }
        return new JSONObject().put("status", "OK").put("type", type).put("vehicles", list);
    }

    /** now, or the local time "HH:mm" a test pinned with Harness.serverTime */
    private static double nowMinutes() {
        String pinned = System.getProperty(Harness.TIME_PROPERTY);
        return pinned != null ? Schedule.minutes(pinned) : LocalTime.now().toSecondOfDay() / 60.0;
    }

    /** minutes since the last position fix; buses report every 30 seconds */
    private static double gpsAge() {
        return Math.round(LocalTime.now().getSecond() % 30 / 60.0 * 100) / 100.0;
    }

    private JSONObject realtime(String route) throws Exception {
        JSONObject r = data("realtime.json").getJSONObject("routes").optJSONObject(route);
        return r == null ? new JSONObject() : r;
    }

    private int delay(String route) throws Exception {
        return realtime(route).optInt("delay", 0);
    }

    /** A trip named by a service update's "cancel" (route, direction, start time), or set cancelled by a test. */
    boolean cancelled(Schedule.Trip t) {
        if (tripStatus.getOrDefault(t.id, 0) == 3) return true;
        try {
            JSONArray updates = data("serviceupdates.json").getJSONArray("updates");
            for (int i = 0; i < updates.length(); i++) {
                JSONObject c = updates.getJSONObject(i).optJSONObject("cancel");
                if (c != null && c.getString("route").equals(t.number) && c.getInt("direction") == t.direction
                        && c.getString("start").equals(Schedule.hhmm(t.start))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- service updates (backup.php rssupdates, the RSS feed, the update pages) ----

    /** The updates of serviceupdates.json with url, pubDate and (for a cancellation) a description from the schedule. */
    private List<JSONObject> updates() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray updates = data("serviceupdates.json").getJSONArray("updates");
        for (int i = 0; i < updates.length(); i++) {
            JSONObject u = new JSONObject(updates.getJSONObject(i).toString());
            u.put("url", UPDATE_PAGES + u.getString("id"));
            u.put("pubDate", ZonedDateTime.now().minusMinutes(u.optInt("minutesAgo", 0)).format(DateTimeFormatter.RFC_1123_DATE_TIME));
            JSONObject c = u.optJSONObject("cancel");
            if (c != null) u.put("description", cancellation(c));
            list.add(u);
        }
        return list;
    }

    private String cancellation(JSONObject c) throws Exception {
        for (Schedule.Trip t : schedule().trips) {
            if (t.number.equals(c.getString("route")) && t.direction == c.getInt("direction")
                    && Schedule.hhmm(t.start).equals(c.getString("start"))) {
                Schedule.Pattern p = t.pattern;
                return "The " + Schedule.hhmm(t.start) + " trip from " + p.stops[0].name + " to " + p.stops[p.stops.length - 1].name
                        + " (arriving " + Schedule.hhmm(t.start + p.times[p.times.length - 1]) + ") is cancelled.";
            }
        }
        return "A trip of route " + c.getString("route") + " is cancelled.";
    }

    private JSONObject update(String id) throws Exception {
        for (JSONObject u : updates()) {
            if (u.getString("id").equals(id)) return u;
        }
        return null;
    }

    private String rss() throws Exception {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n"
                + "<title>Service updates</title>\n<link>" + UPDATE_PAGES + "</link>\n"
                + "<description>Detours, cancellations and other service changes</description>\n<language>en</language>\n");
        for (JSONObject u : updates()) {
            out.append("<item>\n<title>").append(xml(u.getString("title"))).append("</title>\n<link>").append(u.getString("url"))
                    .append("</link>\n<description>").append(xml(u.getString("description"))).append("</description>\n<pubDate>")
                    .append(u.getString("pubDate")).append("</pubDate>\n<guid>").append(u.getString("url")).append("</guid>\n");
            JSONArray routes = u.getJSONArray("routes");
            for (int i = 0; i < routes.length(); i++) out.append("<category>").append(xml(routes.getString(i))).append("</category>\n");
            out.append("</item>\n");
        }
        return out.append("</channel>\n</rss>\n").toString();
    }

    // ---- HERE geocode / autosuggest ----

    private JSONObject places(Map<String, String> p, boolean suggest) throws Exception {
        List<Gazetteer.Place> found = gazetteer().search(p.getOrDefault("q", ""));
        double[] circle = null;   // lat, lng, metres
        String in = p.getOrDefault("in", "");
        if (suggest && in.startsWith("circle:")) {
            String[] parts = in.substring("circle:".length()).split("[,;]");
            circle = new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                    Double.parseDouble(parts[2].replace("r=", ""))};
        }
        List<JSONObject> items = new ArrayList<>();
        for (Gazetteer.Place place : found) {
            JSONObject item = new JSONObject().put("title", place.title).put("id", place.id).put("resultType", place.resultType)
                    .put("address", place.address).put("position", new JSONObject().put("lat", place.lat).put("lng", place.lng));
            if (circle != null) {
                int metres = (int) Math.round(Schedule.distance(circle[0], circle[1], place.lat, place.lng));
                if (metres > circle[2]) continue;
                item.put("distance", metres);
            }
            if (place.category.length() > 0) item.put("categories", new JSONArray().put(new JSONObject().put("name", place.category)));
            items.add(item);
        }
        if (circle != null) items.sort(Comparator.comparingInt(o -> o.optInt("distance")));
        int limit = Integer.parseInt(p.getOrDefault("limit", "20"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < items.size() && i < limit; i++) list.put(items.get(i));
        return new JSONObject().put("items", list);
    }

    // ---- business directory ----

    private JSONObject findBusiness(Map<String, String> p) throws Exception {
        JSONObject file = data("businesses.json");
        String what = p.getOrDefault("what", ""), where = p.getOrDefault("where", "");
        double[] at = null;   // lat, lng of "cZ{lon},{lat}"
        if (where.startsWith("cZ")) {
            String[] parts = where.substring(2).split(",");
            at = new double[]{Double.parseDouble(parts[1]), Double.parseDouble(parts[0])};
        }
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = file.getJSONArray("listings");
        for (int i = 0; i < all.length(); i++) {
            JSONObject b = all.getJSONObject(i);
            boolean inPlace = at != null || Gazetteer.matches(where, file.getString("city") + " " + file.getString("province"));
            if (inPlace && Gazetteer.words(what).size() > 0 && Gazetteer.matches(what, b.getString("name") + " " + b.getJSONArray("categories").join(" "))) {
                JSONObject listing = listing(file, b);
                if (at != null) {
                    listing.put("distance", String.format(Locale.US, "%.3f",
                            Schedule.distance(at[0], at[1], b.getDouble("lat"), b.getDouble("lng")) / 1000));
                }
                found.add(listing);
            }
        }
        if (at != null) found.sort(Comparator.comparingDouble(o -> Double.parseDouble(o.optString("distance"))));
        int perPage = Math.max(1, Integer.parseInt(p.getOrDefault("pgLen", "40")));
        int page = Math.max(1, Integer.parseInt(p.getOrDefault("pg", "1")));
        JSONArray listings = new JSONArray();
        for (int i = (page - 1) * perPage; i < found.size() && i < page * perPage; i++) listings.put(found.get(i));
        JSONObject summary = new JSONObject().put("what", what).put("where", where).put("currentPage", page)
                .put("listingsPerPage", perPage).put("totalListings", found.size())
                .put("pageCount", (found.size() + perPage - 1) / perPage)
                .put("firstListing", listings.length() == 0 ? 0 : (page - 1) * perPage + 1)
                .put("lastListing", (page - 1) * perPage + listings.length());
        return new JSONObject().put("summary", summary).put("listings", listings);
    }

    private JSONObject businessDetails(String id) throws Exception {
        JSONObject file = data("businesses.json");
        JSONArray all = file.getJSONArray("listings");
        for (int i = 0; i < all.length(); i++) {
            JSONObject b = all.getJSONObject(i);
            if (!b.getString("id").equals(id)) continue;
            String[] phone = b.getString("phone").split("-");
            JSONArray categories = new JSONArray();
            for (int k = 0; k < b.getJSONArray("categories").length(); k++) {
                categories.put(new JSONObject().put("name", b.getJSONArray("categories").getString(k)).put("isSensitive", false));
            }
            return listing(file, b).put("merchantUrl", b.getString("merchantUrl")).put("categories", categories)
                    .put("phones", new JSONArray().put(new JSONObject().put("type", "primary").put("npa", phone[0])
                            .put("nxx", phone[1]).put("num", phone[2]).put("dispNum", b.getString("phone"))));
        }
        return null;
    }

    private static JSONObject listing(JSONObject file, JSONObject b) throws Exception {
        return new JSONObject().put("id", b.getString("id")).put("name", b.getString("name"))
                .put("address", new JSONObject().put("street", b.getString("street")).put("city", file.getString("city"))
                        .put("prov", file.getString("province")).put("pcode", b.getString("pcode")))
                .put("geoCode", new JSONObject().put("latitude", b.getDouble("lat")).put("longitude", b.getDouble("lng")))
                .put("parentId", "").put("isParent", false);
    }

    // ---- plumbing ----

    private Schedule schedule() throws Exception {
        return Schedule.of(Harness.bucketDatabase());
    }

    private Gazetteer gazetteer() throws Exception {
        return new Gazetteer(data("gazetteer.json"));
    }

    /** A data file of stubs/, read again when it changes. */
    private synchronized JSONObject data(String name) throws Exception {
        File f = new File(stubs, name);
        Object[] entry = dataFiles.get(name);
        if (entry == null || (long) entry[0] != f.lastModified()) {
            entry = new Object[]{f.lastModified(), new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))};
            dataFiles.put(name, entry);
        }
        return (JSONObject) entry[1];
    }

    /** Query and form parameters together. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : (ex.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static boolean json(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString());
        return true;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
