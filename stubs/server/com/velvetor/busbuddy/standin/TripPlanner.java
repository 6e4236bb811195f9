/*
 * Answers a directions request from the sample schedule. plan resolves both ends, and bestStops
 * picks, for each stop pattern, the stop pair with the least walking. plan then keeps the
 * uncancelled run that starts soonest after the requested minute, or that arrives latest before it
 * when arriving by a time. The first three distinct route number and direction pairs become
 * routes. route builds each leg from walkStep and transitStep, which also add their points to one
 * shared list that is encoded as the route's overview polyline.
 */
package com.velvetor.busbuddy.standin;

// Stand-in for the Google Directions API in transit mode (maps/api/directions/json), answering
// from the sample schedule: walk to a stop of a route that serves both ends, ride it, walk to the
// destination; walking alone only when no route fits. Fields as GetTripPlan reads them.

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class TripPlanner {
    static final double WALK_SPEED = 80;          // metres a minute
    static final double MAX_WALK_TO_STOP = 1200;  // metres
    static final double MAX_WALK_ONLY = 6000;     // metres

    private final Schedule schedule;
    private final Gazetteer gazetteer;
    private final Predicate<Schedule.Trip> cancelled;
    private final ZoneId zone = ZoneId.systemDefault();

    /** A ride: the run, the stops boarded and left (positions in its pattern), and the walks around it. */
    private static final class Ride {
        final Schedule.Run run;
        final int from, to;
        final double start, end;   // minutes from the base midnight, walks included

        Ride(Schedule.Run run, int from, int to, double walkIn, double walkOut) {
            this.run = run;
            this.from = from;
            this.to = to;
            start = run.at(from) - walkIn;
            end = run.at(to) + walkOut;
        }
    }

    TripPlanner(Schedule schedule, Gazetteer gazetteer, Predicate<Schedule.Trip> cancelled) {
        this.schedule = schedule;
        this.gazetteer = gazetteer;
        this.cancelled = cancelled;
    }

    /**
     * The key, mode, alternatives and language parameters are never read here, so a request that
     * Google would refuse, or would plan by car, is answered as transit.
     */
    JSONObject plan(Map<String, String> request) throws Exception {
        JSONObject reply = new JSONObject().put("routes", new JSONArray());
        Gazetteer.Place from = resolve(request.getOrDefault("origin", ""));
        Gazetteer.Place to = resolve(request.getOrDefault("destination", ""));
        if (from == null || to == null) return reply.put("status", "NOT_FOUND");
        boolean arriveBy = request.containsKey("arrival_time");
        String time = arriveBy ? request.get("arrival_time") : request.get("departure_time");
        ZonedDateTime when = time == null || time.equals("now") ? ZonedDateTime.now(zone)
                : Instant.ofEpochSecond(Long.parseLong(time.trim())).atZone(zone);
        LocalDate day = when.toLocalDate();
        double minute = when.toLocalTime().toSecondOfDay() / 60.0;

        List<Ride> rides = new ArrayList<>();
        for (Schedule.Pattern pattern : schedule.patterns) {
            int[] ends = bestStops(pattern, from, to);
            if (ends == null) continue;
            double walkIn = walk(from, pattern.stops[ends[0]]), walkOut = walk(to, pattern.stops[ends[1]]);
            Ride best = null;
            for (Schedule.Run run : schedule.runs(day, -1, 1)) {
                if (run.trip.pattern != pattern || cancelled.test(run.trip)) continue;
                Ride ride = new Ride(run, ends[0], ends[1], walkIn, walkOut);
                if (arriveBy ? ride.end <= minute && (best == null || ride.start > best.start)
                        : ride.start >= minute && (best == null || ride.end < best.end)) {
                    best = ride;
                }
            }
            if (best != null) rides.add(best);
        }
        // the best ride of each route and direction, soonest arrival first (latest departure when arriving by)
        rides.sort(arriveBy ? Comparator.comparingDouble((Ride r) -> -r.start) : Comparator.comparingDouble((Ride r) -> r.end));
        Set<String> seen = new HashSet<>();
        for (Ride ride : rides) {
            // Up to three routes come back even without alternatives=true, where Google returns a
            // single route.
            if (seen.add(ride.run.trip.number + "/" + ride.run.trip.direction) && seen.size() <= 3) {
                reply.getJSONArray("routes").put(route(from, to, ride, day, minute, arriveBy));
            }
        }
        if (rides.isEmpty()) {
            if (distance(from, to) > MAX_WALK_ONLY) return reply.put("status", "ZERO_RESULTS");
            reply.getJSONArray("routes").put(route(from, to, null, day, minute, arriveBy));
        }
        return reply.put("status", "OK");
    }

    /**
     * The stop pair (board before alight) that needs the least walking, each walk short enough and
     * both together shorter than walking all the way; null when the pattern does not serve both ends.
     */
    private static int[] bestStops(Schedule.Pattern pattern, Gazetteer.Place from, Gazetteer.Place to) {
        int[] best = null;
        double bestWalk = distance(from, to);
        for (int i = 0; i < pattern.stops.length; i++) {
            for (int j = i + 1; j < pattern.stops.length; j++) {
                double in = distance(from, pattern.stops[i]), out = distance(to, pattern.stops[j]);
                if (in <= MAX_WALK_TO_STOP && out <= MAX_WALK_TO_STOP && in + out < bestWalk) {
                    best = new int[]{i, j};
                    bestWalk = in + out;
                }
            }
        }
        return best;
    }

    private JSONObject route(Gazetteer.Place from, Gazetteer.Place to, Ride ride, LocalDate day, double minute,
                             boolean arriveBy) throws Exception {
        JSONArray steps = new JSONArray();
        List<double[]> overview = new ArrayList<>();
        double start, end;
        int metres = 0;
        String summary;
        if (ride == null) {
            double walk = walk(from, to);
            start = arriveBy ? minute - walk : minute;
            end = start + walk;
            metres += walkStep(steps, overview, from.lat, from.lng, to.lat, to.lng, "Walk to " + to.title);
            summary = "Walk";
        } else {
            Schedule.Pattern pattern = ride.run.trip.pattern;
            Schedule.Stop board = pattern.stops[ride.from], alight = pattern.stops[ride.to];
            start = ride.start;
            end = ride.end;
            metres += walkStep(steps, overview, from.lat, from.lng, board.lat, board.lng, "Walk to " + board.name);
            // Each route carries at most one bus step and never a transfer, while Google's transit
            // plans can chain several lines.
            metres += transitStep(steps, overview, ride, day);
            metres += walkStep(steps, overview, alight.lat, alight.lng, to.lat, to.lng, "Walk to " + to.title);
            summary = ride.run.trip.number + " " + ride.run.trip.name;
        }
        JSONObject leg = new JSONObject()
                .put("start_address", from.label).put("end_address", to.label)
                .put("start_location", location(from.lat, from.lng)).put("end_location", location(to.lat, to.lng))
                .put("departure_time", time(day, start)).put("arrival_time", time(day, end))
                .put("duration", duration(end - start)).put("distance", distance(metres)).put("steps", steps);
        // Unlike Google, the reply has no geocoded_waypoints and no bounds for the route.
        return new JSONObject().put("summary", summary).put("legs", new JSONArray().put(leg))
                .put("overview_polyline", new JSONObject().put("points", Schedule.encode(overview)))
                .put("warnings", new JSONArray()).put("copyrights", "Stand-in planner, sample schedule");
    }

    /** Adds a walking step unless the two points are the same place; returns its metres. */
    private int walkStep(JSONArray steps, List<double[]> overview, double lat1, double lng1, double lat2, double lng2,
                         String instructions) throws Exception {
        int metres = (int) Math.round(Schedule.distance(lat1, lng1, lat2, lng2));
        if (metres < 1) return 0;
        List<double[]> line = List.of(new double[]{lat1, lng1}, new double[]{lat2, lng2});
        overview.addAll(line);
        steps.put(new JSONObject().put("travel_mode", "WALKING").put("html_instructions", instructions)
                .put("distance", distance(metres)).put("duration", duration(Math.ceil(metres / WALK_SPEED)))
                .put("start_location", location(lat1, lng1)).put("end_location", location(lat2, lng2))
                .put("polyline", new JSONObject().put("points", Schedule.encode(line))));
        return metres;
    }

    /** Adds the bus step: its line follows the shape between the two stops. Returns its metres. */
    private int transitStep(JSONArray steps, List<double[]> overview, Ride ride, LocalDate day) throws Exception {
        Schedule.Trip trip = ride.run.trip;
        Schedule.Stop board = trip.pattern.stops[ride.from], alight = trip.pattern.stops[ride.to];
        List<double[]> shape = Schedule.decode(trip.pattern.shape);
        int a = nearest(shape, board, 0), b = nearest(shape, alight, Math.max(a, 0));
        List<double[]> line = new ArrayList<>();
        if (a >= 0 && b > a) {
            line.addAll(shape.subList(a, b + 1));
        } else {
            for (int i = ride.from; i <= ride.to; i++) line.add(new double[]{trip.pattern.stops[i].lat, trip.pattern.stops[i].lng});
        }
        double metres = 0;
        for (int i = 1; i < line.size(); i++) {
            metres += Schedule.distance(line.get(i - 1)[0], line.get(i - 1)[1], line.get(i)[0], line.get(i)[1]);
        }
        overview.addAll(line);
        JSONObject details = new JSONObject()
                .put("line", new JSONObject().put("short_name", trip.number).put("name", trip.name)
                        .put("vehicle", new JSONObject().put("type", "BUS").put("name", "Bus")))
                .put("headsign", trip.pattern.headsign)
                .put("departure_stop", new JSONObject().put("name", board.name).put("location", location(board.lat, board.lng)))
                .put("arrival_stop", new JSONObject().put("name", alight.name).put("location", location(alight.lat, alight.lng)))
                .put("departure_time", time(day, ride.run.at(ride.from))).put("arrival_time", time(day, ride.run.at(ride.to)))
                .put("num_stops", ride.to - ride.from);
        steps.put(new JSONObject().put("travel_mode", "TRANSIT").put("html_instructions", "Bus towards " + trip.pattern.headsign)
                .put("distance", distance((int) Math.round(metres))).put("duration", duration(ride.run.at(ride.to) - ride.run.at(ride.from)))
                .put("start_location", location(board.lat, board.lng)).put("end_location", location(alight.lat, alight.lng))
                .put("polyline", new JSONObject().put("points", Schedule.encode(line))).put("transit_details", details));
        return (int) Math.round(metres);
    }

    private static int nearest(List<double[]> shape, Schedule.Stop stop, int from) {
        int best = -1;
        double bestDistance = 100;
        for (int i = from; i < shape.size(); i++) {
            double d = Schedule.distance(shape.get(i)[0], shape.get(i)[1], stop.lat, stop.lng);
            if (d < bestDistance) {
                best = i;
                bestDistance = d;
            }
        }
        return best;
    }

    /**
     * "place_id:ID" (a gazetteer id), "lat,lng" (named after a stop or place right there) or
     * address text (the gazetteer's best match); null when nothing matches.
     */
    private Gazetteer.Place resolve(String text) {
        text = text.trim();
        if (text.startsWith("place_id:")) return gazetteer.byId(text.substring("place_id:".length()));
        if (text.matches("-?\\d+(\\.\\d+)?\\s*,\\s*-?\\d+(\\.\\d+)?")) {
            String[] p = text.split(",");
            double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
            String name = String.format(Locale.US, "%.6f,%.6f", lat, lng);
            Gazetteer.Place place = gazetteer.near(lat, lng, 150);
            if (place != null) name = place.label;
            for (Schedule.Stop s : schedule.stops.values()) {
                if (Schedule.distance(lat, lng, s.lat, s.lng) < 30) name = s.name;
            }
            return new Gazetteer.Place("", "position", name, name, name, lat, lng, null, "");
        }
        List<Gazetteer.Place> found = gazetteer.search(text);
        return found.isEmpty() ? null : found.get(0);
    }

    private JSONObject time(LocalDate day, double minutes) throws Exception {
        ZonedDateTime t = day.atStartOfDay(zone).plusSeconds(Math.round(minutes * 60));
        return new JSONObject().put("text", t.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)))
                .put("value", t.toEpochSecond()).put("time_zone", zone.getId());
    }

    private static JSONObject duration(double minutes) throws Exception {
        long m = Math.round(minutes);
        String text = m < 60 ? m + (m == 1 ? " min" : " mins")
                : (m / 60) + (m / 60 == 1 ? " hour " : " hours ") + (m % 60) + (m % 60 == 1 ? " min" : " mins");
        return new JSONObject().put("text", text).put("value", Math.round(minutes * 60));
    }

    private static JSONObject distance(int metres) throws Exception {
        String text = metres < 1000 ? metres + " m" : String.format(Locale.US, "%.1f km", metres / 1000.0);
        return new JSONObject().put("text", text).put("value", metres);
    }

    private static JSONObject location(double lat, double lng) throws Exception {
        return new JSONObject().put("lat", lat).put("lng", lng);
    }

    private static double distance(Gazetteer.Place p, Schedule.Stop s) {
        return Schedule.distance(p.lat, p.lng, s.lat, s.lng);
    }

    private static double distance(Gazetteer.Place a, Gazetteer.Place b) {
        return Schedule.distance(a.lat, a.lng, b.lat, b.lng);
    }

    /** whole minutes on foot */
    private static double walk(Gazetteer.Place p, Schedule.Stop s) {
        return Math.ceil(distance(p, s) / WALK_SPEED);
    }

    private static double walk(Gazetteer.Place a, Gazetteer.Place b) {
        return Math.ceil(distance(a, b) / WALK_SPEED);
    }
}
