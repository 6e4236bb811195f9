package com.velvetor.busbuddy.standin;

// Stand-in side (not the app): the schedule database of the storage bucket, read with sqlite-jdbc,
// as the stand-in servers need it (stops, trip patterns, trips, service days, shapes), plus the
// geometry they share (distances, bearings, Google encoded polylines).

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

final class Schedule {

    static final class Stop {
        final String id, code, name;
        final double lat, lng;

        Stop(String id, String code, String name, double lat, double lng) {
            this.id = id;
            this.code = code;
            this.name = name;
            this.lat = lat;
            this.lng = lng;
        }
    }

    /** One NewRouteTable row: the stops of a trip and the minutes from its start to each. */
    static final class Pattern {
        final Stop[] stops;
        final int[] times;
        final String headsign, shape;

        Pattern(Stop[] stops, int[] times, String headsign, String shape) {
            this.stops = stops;
            this.times = times;
            this.headsign = headsign;
            this.shape = shape;
        }

        int indexOf(String stopId) {
            for (int i = 0; i < stops.length; i++) {
                if (stops[i].id.equals(stopId)) return i;
            }
            return -1;
        }
    }

    /** One old trip id of AllBusTrips with what RouteIndex says of it. */
    static final class Trip {
        final String id, number, name, routeId, schedule;
        final int direction, start, vehicle;
        final Pattern pattern;

        Trip(String id, String number, String name, String routeId, String schedule, int direction, int start,
             int vehicle, Pattern pattern) {
            this.id = id;
            this.number = number;
            this.name = name;
            this.routeId = routeId;
            this.schedule = schedule;
            this.direction = direction;
            this.start = start;
            this.vehicle = vehicle;
            this.pattern = pattern;
        }
    }

    /** A trip on one service day, day = days after the base date the runs were asked for. */
    static final class Run {
        final Trip trip;
        final int day;

        Run(Trip trip, int day) {
            this.trip = trip;
            this.day = day;
        }

        /** minutes from the base date's midnight to the scheduled time at stop i */
        int at(int i) {
            return day * 1440 + trip.start + trip.pattern.times[i];
        }
    }

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    final Map<String, Stop> stops = new LinkedHashMap<>();
    final List<Pattern> patterns = new ArrayList<>();
    final List<Trip> trips = new ArrayList<>();
    final Map<String, List<String>> days = new HashMap<>();
    final Map<String, String> shapes = new HashMap<>();
    final Map<String, String> shapeOfPattern = new HashMap<>();

    private static Schedule cached;
    private static String cachedKey = "";

    /** The schedule in the database file, read again whenever the file changes. */
    static synchronized Schedule of(File db) throws SQLException {
        String key = db.getAbsolutePath() + db.lastModified() + ":" + db.length();
        if (!key.equals(cachedKey)) {
            if (!db.isFile()) throw new SQLException("no schedule database at " + db);
            try (Connection c = connect(db)) {
                cached = new Schedule(c);
            }
            cachedKey = key;
        }
        return cached;
    }

    /** The driver is made directly: DriverManager may hold a copy from another class loader. */
    static Connection connect(File db) throws SQLException {
        return new org.sqlite.JDBC().connect("jdbc:sqlite:" + db.getAbsolutePath(), new Properties());
    }

    private Schedule(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            ResultSet r = st.executeQuery("SELECT stopID, stopCode, StopName, StopLat, StopLong FROM Stops");
            while (r.next()) {
                stops.put(r.getString(1), new Stop(r.getString(1), r.getString(2), r.getString(3), r.getDouble(4), r.getDouble(5)));
            }
            List<String> lists = new ArrayList<>();
            r = st.executeQuery("SELECT List FROM Lists ORDER BY EntryIndex");
            while (r.next()) lists.add(r.getString(1));
            r = st.executeQuery("SELECT ShapeID, encodedPath FROM ShapePath");
            while (r.next()) shapes.put(r.getString(1), r.getString(2));
            r = st.executeQuery("SELECT newRouteID, ShapeID FROM shapeIndex");
            while (r.next()) shapeOfPattern.put(r.getString(1), r.getString(2));
            r = st.executeQuery("SELECT NewRouteID, Stops, Times, headsign FROM NewRouteTable ORDER BY NewRouteID");
            while (r.next()) {
                String[] ids = lists.get(r.getInt(2)).split(",");
                String[] minutes = lists.get(r.getInt(3)).split(",");
                Stop[] patternStops = new Stop[ids.length];
                int[] times = new int[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    patternStops[i] = stops.get(ids[i]);
                    times[i] = Integer.parseInt(minutes[i].trim());
                }
                String shape = shapes.getOrDefault(shapeOfPattern.get(r.getString(1)), "");
                patterns.add(new Pattern(patternStops, times, r.getString(4), shape));
            }
            Map<String, String[]> index = new HashMap<>();
            r = st.executeQuery("SELECT oldRouteID, newRouteID, RouteStartTime FROM RouteIndex");
            while (r.next()) index.put(r.getString(1), new String[]{r.getString(2), r.getString(3)});
            Map<String, Integer> directions = new HashMap<>();
            r = st.executeQuery("SELECT busKey, direction FROM RouteDirection");
            while (r.next()) directions.put(r.getString(1), r.getInt(2));
            r = st.executeQuery("SELECT BusNumber, BusName, Schedule, RouteList, route_id FROM AllBusTrips");
            while (r.next()) {
                int direction = directions.getOrDefault(r.getString(1) + "-" + r.getString(2), 0);
                for (String id : r.getString(4).split(",")) {
                    String[] entry = index.get(id);
                    // The vehicle number is invented from the trip's position in the list, not
                    // read from the database, so a trip keeps the same number only while the rows
                    // load in the same order.
                    trips.add(new Trip(id, r.getString(1), r.getString(2), r.getString(5), r.getString(3), direction,
                            minutes(entry[1]), 4000 + trips.size(), patterns.get(Integer.parseInt(entry[0]))));
                }
            }
            r = st.executeQuery("SELECT Date, ScheduleID FROM DaySchedule");
            while (r.next()) days.put(r.getString(1), List.of(r.getString(2).split(",")));
        }
    }

    /** Trips running on the days base+from .. base+to, each with its day offset. */
    List<Run> runs(LocalDate base, int from, int to) {
        List<Run> runs = new ArrayList<>();
        for (int d = from; d <= to; d++) {
            List<String> codes = days.get(base.plusDays(d).format(DAY));
            if (codes == null) continue;
            for (Trip t : trips) {
                if (codes.contains(t.schedule)) runs.add(new Run(t, d));
            }
        }
        return runs;
    }

    List<Stop> stopsWithCode(String code) {
        List<Stop> found = new ArrayList<>();
        for (Stop s : stops.values()) {
            if (s.code.equals(code)) found.add(s);
        }
        return found;
    }

    /**
     * Where the bus of a run is at minute `now` (from the base midnight) running `delay` minutes
     * late: {lat, lng, bearing, km/h}, or null when it is not on the road.
     */
    static double[] position(Run run, double now, int delay) {
        int[] times = run.trip.pattern.times;
        double t = now - delay - run.at(0);
        if (t < 0 || t > times[times.length - 1] || times.length < 2) return null;
        int i = 0;
        while (i < times.length - 2 && t > times[i + 1]) i++;
        Stop a = run.trip.pattern.stops[i], b = run.trip.pattern.stops[i + 1];
        int span = Math.max(1, times[i + 1] - times[i]);
        double f = Math.min(1, (t - times[i]) / span);
        // The bus moves on a straight line between the two stops, not along the route's shape. Its
        // speed is that stop-to-stop distance divided by the scheduled minutes, not a measured
        // value.
        return new double[]{a.lat + f * (b.lat - a.lat), a.lng + f * (b.lng - a.lng), bearing(a.lat, a.lng, b.lat, b.lng),
                distance(a.lat, a.lng, b.lat, b.lng) / 1000 / (span / 60.0)};
    }

    static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    static String hhmm(int minutes) {
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /** metres */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** degrees clockwise from north */
    static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Google's encoded polyline format: {lat, lng} points */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    static List<double[]> decode(String path) {
        List<double[]> points = new ArrayList<>();
        int index = 0;
        long lat = 0, lng = 0;
        while (index < path.length()) {
            long[] value = new long[2];
            for (int k = 0; k < 2; k++) {
                long result = 0;
                int shift = 0, b;
                do {
                    b = path.charAt(index++) - 63;
                    result |= (long) (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                value[k] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            lat += value[0];
            lng += value[1];
            points.add(new double[]{lat / 1e5, lng / 1e5});
        }
        return points;
    }
}
