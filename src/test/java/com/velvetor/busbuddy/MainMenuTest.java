package com.velvetor.busbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvetor.busbuddy.standin.Harness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The main menu as a user reaches it: favourite stops with their routes' next arrivals, favourite
 * routes and trips, row taps, the long-press popups, the settings popup and the
 * refreshes; and the rules under them: arrivals merged from the schedule and the real-time server,
 * stops sorted by distance. Expected times come from the schedule and the server at the time of the
 * run, never from fixed clock times.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainMenuTest {
    private AppDriver app;

    @Before
    public void start() throws Exception {
        Harness.start();
        Harness.prepareAppData();
        app = new AppDriver();
    }

    @After
    public void end() {
        app.endScreens();
    }

    @Test
    public void favouriteStopShowsEachRoutesNextThreeArrivalsMarkedGps() throws Exception {
        // at any hour a bus of route 7 is on the road each way, due at Elm St / First Ave in 3 minutes
        File bucket = Harness.bucketDatabase();
        int now = LocalTime.now().toSecondOfDay() / 60;
        addTrip(bucket, "7-0-LIVE", "0", "Lakeview", now - 5);
        addTrip(bucket, "7-1-LIVE", "2", "Birch Park", now - 14);
        Harness.execute(bucket, "UPDATE AllBusTrips SET RouteList = RouteList || ',' || ? WHERE BusNumber = '7' AND BusName = ?", "7-0-LIVE", "Lakeview");
        Harness.execute(bucket, "UPDATE AllBusTrips SET RouteList = RouteList || ',' || ? WHERE BusNumber = '7' AND BusName = ?", "7-1-LIVE", "Birch Park");
        launch();
        favouriteStop("1101", "Birch Park", "Lakeview");
        View row = stopRow("1101");
        assertEquals("Elm St / First Ave", text(row, R.id.stopname));
        for (int direction = 0; direction < 2; direction++) {
            View cell = cell(row, direction == 0 ? "Lakeview" : "Birch Park");
            List<Integer> expected = new ArrayList<>(), shown = new ArrayList<>();
            JSONArray trips = nextTrips("1101", "7", direction);
            for (int i = 0; i < trips.length(); i++) {
                JSONObject trip = trips.getJSONObject(i);
                if (trip.getInt("trip_sr") != 3) expected.add(trip.getInt("AdjustedScheduleTime"));   // cancelled: left out
            }
            for (int slot = 1; slot <= 3; slot++) {
                shown.add(minutes(text(cell, id("time" + slot))));
                if (slot <= expected.size()) assertTrue("GPS mark of slot " + slot, gps(cell, slot));
            }
            // a bus at the stop since the app's last query is gone from the server's answer
            if (shown.get(0) <= 1 && expected.get(0) >= 3) shown.remove(0);
            for (int k = 0; k < Math.min(shown.size(), expected.size()); k++) {
                assertTrue(shown + " for " + expected, Math.abs(shown.get(k) - expected.get(k)) <= 1);
            }
        }
    }

    @Test
    public void stopRowAndRouteCellOpenStopTimes() {
        launch();
        favouriteStop("1101", "Birch Park", "Lakeview");
        open("list:0");
        assertEquals(ShowStopTimes.class, app.current().getClass());
        assertEquals("ST101", extra("stopID"));
        assertEquals("list", extra("busKey"));
        click("back");
        open(cell(stopRow("1101"), "Lakeview"));
        assertEquals(ShowStopTimes.class, app.current().getClass());
        assertEquals("7-Lakeview", extra("busKey"));
    }

    @Test
    public void favouriteRoutesAndTripsOpenTheirScreensAndDelete() throws Exception {
        // route 44 to Oak Park runs only from tomorrow on
        File bucket = Harness.bucketDatabase();
        Harness.execute(bucket, "UPDATE AllBusTrips SET Schedule = 'XTRA' WHERE BusNumber = '44' AND BusName = 'Oak Park'");
        Harness.execute(bucket, "UPDATE DaySchedule SET ScheduleID = ScheduleID || ',XTRA' WHERE Date = ?",
                LocalDate.now().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE));
        launch();
        click("showRoutes");   // a long press makes a route a favourite
        for (String route : new String[]{"7-Lakeview", "44-Oak Park"}) click("longlist:" + routeKeys(mainList()).indexOf(route));
        click("back");
        TripPlanDetails trip = new TripPlanDetails();
        trip.setTripID("trip-1");
        place(trip.getOrigin(), "Oak Park", "trip-1-o");
        place(trip.getDestination(), "College Campus", "trip-1-d");
        DataModel.getInstance().addNewTrip(trip);

        click("showfavtypes");
        click("favroutebutton");
        List<String> routes = routeKeys(mainList());
        assertTrue(routes.toString(), routes.contains("7-Lakeview") && routes.contains("44-Oak Park"));
        click("list:" + routes.indexOf("7-Lakeview"));
        assertEquals(BusRouteDetail.class, app.current().getClass());
        assertEquals("7-Lakeview", extra("busKey"));
        click("back");
        click("list:" + routes.indexOf("44-Oak Park"));
        assertEquals(MainMenu.class, app.current().getClass());
        assertEquals("No trips today", ShadowToast.getTextOfLatestToast());
        click("longlist:" + routes.indexOf("44-Oak Park"));
        click("delete");
        assertEquals(routes.size() - 1, mainList().getCount());
        assertFalse(DataModel.getInstance().getBusRoute("44-Oak Park").isFavorite());

        click("showfavtypes");
        click("favtripbutton");
        assertEquals("Oak Park", text(mainList().getChildAt(0), R.id.origin));
        assertEquals("College Campus", text(mainList().getChildAt(0), R.id.destination));
        click("list:0");
        assertEquals(TripPlan.class, app.current().getClass());
        assertEquals("trip-1", extra("tripID"));
        click("back");
        click("longlist:0");
        click("delete");
        assertEquals(0, mainList().getCount());
        assertTrue(DataModel.getInstance().getFavTrips().isEmpty());
    }

    @Test
    public void stopPopupOpensStreetViewAndEditsDescriptionAndRoutesThenDeletes() {
        launch();
        favouriteStop("1101", "Birch Park", "Lakeview");
        click("longlist:0");
        click("streetview");
        assertEquals(StreetView.class, app.current().getClass());
        assertEquals("ST101", extra("stop"));
        assertEquals(45.4150, app.current().getIntent().getDoubleExtra("lat", 0), 1e-6);
        assertEquals(-75.7050, app.current().getIntent().getDoubleExtra("lng", 0), 1e-6);
        click("back");

        click("longlist:0");
        click("editdescription");
        editText(app.dialogs().get(0).getWindow().getDecorView()).setText("Near the bakery");
        click("button:Ok");
        click("longlist:0");
        click("editfavourite");
        assertEquals("route chooser rows", 2, ((ListView) app.popup().getContentView().findViewById(R.id.list)).getCount());
        click("list:" + app.row("Lakeview"));   // untick it
        click("savefavourite");
        assertEquals(1, routeCells(stopRow("1101")).size());

        // stored: a new start of the app reads both back
        click("back");
        app = new AppDriver();
        launch();
        View row = stopRow("1101");
        assertEquals("Near the bakery", text(row, R.id.favdescription));
        assertEquals(1, routeCells(row).size());
        cell(row, "Birch Park");

        click("longlist:0");
        click("delete");
        assertEquals(0, mainList().getCount());
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.message).getVisibility());
    }

    @Test
    public void settingsCheckBoxesToggleAndTakeEffect() {
        launch();
        favouriteStop("1101", "Birch Park");
        assertTrue(minutes(text(cell(stopRow("1101"), "Birch Park"), R.id.time1)) >= 0);
        click("settings");
        for (String box : new String[]{"timebox", "nomapdisplaybox", "showtimesbox"}) {
            boolean was = box.equals("showtimesbox");   // times are shown by default, the others are off
            assertEquals(box, was ? R.drawable.checkbox_filled : R.drawable.checkbox_empty, background(box));
            click(box);
            assertEquals(box, was ? R.drawable.checkbox_empty : R.drawable.checkbox_filled, background(box));
        }
        assertEquals(" ", text(cell(stopRow("1101"), "Birch Park"), R.id.time1));
        app.popup().dismiss();
        open("list:0");
        assertEquals(ShowStopTimes.class, app.current().getClass());
        assertEquals(View.GONE, app.current().findViewById(R.id.mapsizer).getVisibility());
        String time = text(app.current().getWindow().getDecorView(), R.id.arrivalTime);
        assertTrue(time, time.matches("\\d{1,2}:\\d\\d [AP]M.*"));
    }

    @Test
    public void fontSliderStoresTheSizeAndTheTimesRedrawWithIt() {
        launch();
        favouriteStop("1101", "Birch Park");
        float density = app.current().getResources().getDisplayMetrics().density;
        assertEquals(18 * density, ((TextView) cell(stopRow("1101"), "Birch Park").findViewById(R.id.time1)).getTextSize(), 0.5);
        click("settings");
        click("choosefontaction");
        ((SeekBar) app.find("fontseek")).setProgress(10);
        app.settle();
        assertEquals(15 + 10 * 1.05f, DataModel.getInstance().getPreferenceFloat(Constants.PREFERENCE_MAX_FONT_SIZE), 0.01);
        assertEquals(25.5f * density, ((TextView) cell(stopRow("1101"), "Birch Park").findViewById(R.id.time1)).getTextSize(), 0.5);
    }

    @Test
    public void theTimerAndPullToRefreshFetchTheTimesAgain() throws Exception {
        todaysThreeTripsOf7ToBirchPark();
        launch();
        favouriteStop("1101", "Birch Park");
        JSONArray trips = nextTrips("1101", "7", 1);
        // the server cancels the next trip: the 10-second timer's query drops it, with no touch
        Harness.tripStatus(trips.getJSONObject(0).getString("trip_id"), 3);
        long dropped = waitUntil(System.currentTimeMillis() + 13000, () -> firstArrivalNear(trips, 1));
        assertTrue("the timer refreshed the times", dropped > 0);
        // a pull once 8 s have passed since the timer's query (the least between two queries): the
        // query that drops the next trip began before the timer's next tick (over 10 s after its query)
        long timerQuery = lastQuery();
        Harness.tripStatus(trips.getJSONObject(1).getString("trip_id"), 3);
        waitUntil(timerQuery + 8300, () -> false);
        assertTrue(firstArrivalNear(trips, 1));
        assertTrue(app.click("pull:swipeContainer"));
        assertTrue("the times refreshed", waitUntil(timerQuery + 20000, () -> firstArrivalNear(trips, 2)) > 0);
        assertTrue("by the pull's own query", lastQuery() < timerQuery + 10000);
    }

    @Test
    public void stopsAreSortedByDistanceAndResortedWhenTheLocationChanges() {
        app.giveLocation = false;   // before any fix the app's default location counts (Ottawa, by Central)
        launch();
        favouriteStop("1303", "Lakeview");
        favouriteStop("1304", "Oak Park");
        assertEquals(List.of("1304", "1303"), stopCodes());
        app.giveLocation = true;
        app.latitude = 45.4065;   // by Oak Park
        app.longitude = -75.6705;
        app.settle();
        assertEquals(List.of("1303", "1304"), stopCodes());
    }

    @Test
    public void arrivalsMergeScheduleAndRealTime() throws Exception {
        // Route 44 to Lakeview runs 5 minutes late; today it has only these trips, timed from now.
        // They reach Cedar St / Hill Rd (1302) 5 minutes after they start.
        File bucket = Harness.bucketDatabase();
        int now = LocalTime.now().toSecondOfDay() / 60;
        String[] ids = {"44-0-T-PASSED", "44-0-T-LATE", "44-0-T-CANCELLED", "44-0-T-SCHEDULE"};
        int[] arrivals = {-8, -1, 10, 40};
        for (int i = 0; i < ids.length; i++) addTrip(bucket, ids[i], "5", "Lakeview", now + arrivals[i] - 5);
        todaysOnlyTrips(bucket, "44", "Lakeview", ids);
        launch();
        // once the app has its schedule: a trip only the real-time side knows, and a cancellation
        addedTripOf44ToLakeview(bucket, now + 6 - 5);
        Harness.tripStatus("44-0-T-CANCELLED", 3);
        favouriteStop("1302", "Lakeview");

        // Left out: the passed trip (gone by the schedule and by the bus) and the cancelled one.
        // Shown: the late bus (its time passed by the schedule, due in 4 minutes by real time),
        // the added trip, both marked GPS, and the scheduled trip beyond the server's three.
        View cell = cell(stopRow("1302"), "Lakeview");
        int passed = Math.floorMod(LocalTime.now().toSecondOfDay() / 60 - now, 1440);
        int[] expected = {4 - passed, 6 - passed, 40 - passed};
        for (int slot = 1; slot <= 3; slot++) {
            int shown = minutes(text(cell, id("time" + slot)));
            assertTrue("slot " + slot + " shows " + shown, Math.abs(shown - expected[slot - 1]) <= 1);
            assertEquals("GPS mark of slot " + slot, slot < 3, gps(cell, slot));
        }
    }

    @Test
    public void aFailedTimesRequestLeavesTheRefreshGoing() throws Exception {
        todaysThreeTripsOf7ToBirchPark();
        launch();
        favouriteStop("1101", "Birch Park");
        JSONArray trips = nextTrips("1101", "7", 1);
        // the timer's next query fails; the server then cancels the next trip: a later query drops it
        Harness.failNext("/busbuddy/ottawa/1.0/sq.php", 1);
        Harness.tripStatus(trips.getJSONObject(0).getString("trip_id"), 3);
        assertTrue("the times refreshed", waitUntil(System.currentTimeMillis() + 25000, () -> firstArrivalNear(trips, 1)) > 0);
    }

    @Test
    public void aMoveWhileTheTimesAreAskedForShowsEachArrivalOnce() throws Exception {
        // today route 44 to Lakeview has one trip, due at Cedar St / Hill Rd (1302) in 20 minutes
        File bucket = Harness.bucketDatabase();
        int now = LocalTime.now().toSecondOfDay() / 60;
        addTrip(bucket, "44-0-T-SCHEDULE", "5", "Lakeview", now + 20 - 5);
        todaysOnlyTrips(bucket, "44", "Lakeview", "44-0-T-SCHEDULE");
        launch();
        // and one only the real-time side knows, due in 6 minutes
        addedTripOf44ToLakeview(bucket, now + 6 - 5);
        favouriteStop("1302", "Lakeview");

        // the device moves while the timer's query is out
        assertTrue(waitUntil(System.currentTimeMillis() + 13000, () -> field(app.current(), "refreshingList").equals(true)) > 0);
        app.latitude += 0.01;
        app.giveLocation();
        app.settle();
        View cell = cell(stopRow("1302"), "Lakeview");
        int passed = Math.floorMod(LocalTime.now().toSecondOfDay() / 60 - now, 1440);
        assertEquals(6 - passed, minutes(text(cell, R.id.time1)), 1);
        assertEquals(20 - passed, minutes(text(cell, R.id.time2)), 1);
    }

    @Test
    public void noQueryRunsWhileAnotherScreenIsOpenAndTheMenuAsksAgainOnReturn() throws Exception {
        launch();
        favouriteStop("1101", "Birch Park", "Lakeview");
        Activity menu = app.current();
        // another screen opens while the timer's query is out
        assertTrue(waitUntil(System.currentTimeMillis() + 13000, () -> field(menu, "refreshingList").equals(true)) > 0);
        click("showRoutes");
        long query = (Long) field(menu, "lastRefreshTime");
        waitUntil(System.currentTimeMillis() + 12000, () -> false);   // longer than the timer's 10 s
        assertEquals(query, field(menu, "lastRefreshTime"));
        click("back");
        assertTrue((Long) field(menu, "lastRefreshTime") > query);
    }

    @Test
    public void aRouteInServiceTakingTheRowOfOneOutOfServiceShowsNoStatus() throws Exception {
        launch();
        click("showRoutes");
        for (String route : new String[]{"7-Lakeview", "44-Oak Park"}) click("longlist:" + routeKeys(mainList()).indexOf(route));
        click("back");
        // a later schedule runs no trip of 7 to Lakeview; it stays a favourite
        app.newProcess();
        Harness.execute(new File(Harness.DEVICE_DATA_DIR + "/databases/" + Constants.FIXED_DB_NAME),
                "UPDATE AllBusTrips SET Schedule = 'NONE' WHERE BusNumber = '7' AND BusName = 'Lakeview'");
        launch();
        click("showfavtypes");
        click("favroutebutton");
        assertEquals(List.of("7-Lakeview", "44-Oak Park"), routeKeys(mainList()));
        assertEquals("Not in service", text(mainList().getChildAt(0), R.id.routedirection));
        click("longlist:0");
        click("delete");
        assertEquals(List.of("44-Oak Park"), routeKeys(mainList()));
        assertEquals("", text(mainList().getChildAt(0), R.id.routedirection));
    }

    // ---- the steps a user takes ----

    private void launch() {
        app.launchLauncher();
        app.settle();
    }

    private void click(String spec) {
        assertTrue("nothing to click for " + spec, app.click(spec));
        app.settle();
    }

    /** Taps what opens stop times, whose countdown never lets the screen rest: a few seconds, not until quiet. */
    private void open(Object what) {
        long timeout = app.timeoutMs;
        app.timeoutMs = 5000;
        if (what instanceof View) assertTrue(((View) what).performClick());
        else assertTrue("nothing to click for " + what, app.click((String) what));
        app.settle();
        app.timeoutMs = timeout;
    }

    /** Saves a favourite stop as a user does: Stops, its code in the search box, its routes ticked, Save. */
    private void favouriteStop(String code, String... routes) {
        click("showStopButton");
        ((EditText) app.find("search_box")).setText(code);
        app.settle();
        click("list:0");
        for (String route : routes) click("list:" + app.row(route));
        click("savefavourite");
        click("back");
        assertEquals(MainMenu.class, app.current().getClass());
    }

    // ---- what the main menu shows ----

    private ListView mainList() {
        return app.current().findViewById(R.id.list);
    }

    private static List<String> routeKeys(ListView list) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            keys.add((item instanceof BusRoutes ? (BusRoutes) item : ((MainMenuDescriptor) item).getFavBusRoute()).getBusKey());
        }
        return keys;
    }

    private List<String> stopCodes() {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < mainList().getChildCount(); i++) codes.add(text(mainList().getChildAt(i), R.id.stopid));
        return codes;
    }

    private View stopRow(String code) {
        int i = stopCodes().indexOf(code);
        assertTrue("no row for stop " + code, i >= 0);
        return mainList().getChildAt(i);
    }

    private static List<View> routeCells(View stopRow) {
        ViewGroup times = stopRow.findViewById(R.id.placefortimes);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < times.getChildCount(); i++) cells.add(times.getChildAt(i));
        return cells;
    }

    /** The stop row's cell (badge, name, three arrivals) of the route with this name. */
    private static View cell(View stopRow, String routeName) {
        for (View cell : routeCells(stopRow)) {
            if (text(cell, R.id.busname).equals(routeName)) return cell;
        }
        throw new AssertionError("no cell for route " + routeName);
    }

    private static boolean gps(View cell, int slot) {
        TextView mark = cell.findViewById(id("gpsavailable" + slot));
        return mark.getVisibility() == View.VISIBLE && mark.getText().toString().equals("GPS");
    }

    private boolean firstArrivalNear(JSONArray trips, int i) {
        try {
            String shown = text(cell(stopRow("1101"), "Birch Park"), R.id.time1);
            return Math.abs(minutes(shown) - trips.getJSONObject(i).getInt("AdjustedScheduleTime")) <= 1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A field of the screen (e.g. the main menu's refreshingList, or lastRefreshTime: when its last query round began). */
    private static Object field(Activity screen, String name) {
        try {
            Field f = screen.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** When the main menu's last query round began (its own clock, read from the screen). */
    private long lastQuery() throws Exception {
        return (Long) field(app.current(), "lastRefreshTime");
    }

    private int background(String box) {
        return shadowOf(app.find(box).getBackground()).getCreatedFromResId();
    }

    private String extra(String key) {
        return app.current().getIntent().getStringExtra(key);
    }

    private static String text(View in, int id) {
        TextView view = in.findViewById(id);
        return view.getText().toString();
    }

    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    /** "7 min" or "3 h 05" as minutes. */
    private static int minutes(String text) {
        Matcher m = Pattern.compile("(\\d+) min|(\\d+) h (\\d+)").matcher(text);
        assertTrue("not a time: '" + text + "'", m.matches());
        return m.group(1) != null ? Integer.parseInt(m.group(1)) : Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3));
    }

    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Lets the app run (real time) until done, or until the deadline: when it was done, or -1. */
    private long waitUntil(long deadline, BooleanSupplier done) throws InterruptedException {
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return System.currentTimeMillis();
            Thread.sleep(30);
        }
        return -1;
    }

    // ---- data of the stand-ins ----

    /** The real-time server's next trips, as the app asks for them. */
    private static JSONArray nextTrips(String stopCode, String route, int direction) throws Exception {
        URL url = new URL(String.format(Locale.US, "https://server.example/busbuddy/ottawa/1.0/sq.php?action=nexttrips&stopNo=%s&routeNo=%s&direction=%d",
                stopCode, route, direction));
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("trips");
        }
    }

    /** Today (a "TEST" schedule) this route to this headsign runs only these trips. */
    private static void todaysOnlyTrips(File bucket, String route, String headsign, String... ids) throws Exception {
        Harness.execute(bucket, "DELETE FROM AllBusTrips WHERE BusNumber = ? AND BusName = ?", route, headsign);
        Harness.execute(bucket, "INSERT INTO AllBusTrips VALUES (?, ?, 'TEST', ?, ?)", route, headsign, String.join(",", ids), route + "-301");
        Harness.execute(bucket, "UPDATE DaySchedule SET ScheduleID = ScheduleID || ',TEST' WHERE Date = ?",
                LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
    }

    /**
     * Today route 7 to Birch Park runs three trips, due at Elm St / First Ave (1101) by the schedule in 10, 25
     * and 40 minutes: none is due in the minute of the run, when a cancelled one already leaves the server's list.
     */
    private static void todaysThreeTripsOf7ToBirchPark() throws Exception {
        File bucket = Harness.bucketDatabase();
        int now = LocalTime.now().toSecondOfDay() / 60;
        String[] ids = {"7-1-T-FIRST", "7-1-T-SECOND", "7-1-T-THIRD"};
        for (int i = 0; i < ids.length; i++) addTrip(bucket, ids[i], "2", "Birch Park", now + 10 + 15 * i - 17);
        todaysOnlyTrips(bucket, "7", "Birch Park", ids);
    }

    /** A trip of route 44 to Lakeview starting at this minute, which only the real-time side knows (after the app has its schedule). */
    private static void addedTripOf44ToLakeview(File bucket, int start) throws Exception {
        addTrip(bucket, "44-0-T-ADDED", "5", "Lakeview", start);
        Harness.execute(bucket, "UPDATE AllBusTrips SET RouteList = RouteList || ',44-0-T-ADDED' WHERE Schedule = 'TEST'");
        Harness.tripStatus("44-0-T-ADDED", 1);
    }

    /** A trip of this trip pattern and headsign starting at this minute of today (before midnight as "-1:55", as the app writes it). */
    private static void addTrip(File db, String id, String pattern, String headsign, int start) throws Exception {
        Harness.execute(db, "INSERT INTO RouteIndex VALUES (?, ?, ?, ?)", id, pattern,
                String.format(Locale.US, "%02d:%02d", Math.floorDiv(start, 60), Math.floorMod(start, 60)), headsign);
    }

    private static void place(AddressType place, String name, String itemId) {
        place.setType(LocationType.LANDMARK);
        place.setLandMark(name);
        place.setItemID(itemId);
    }
}
