package com.velvetor.busbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.MapFragment;
import com.velvetor.busbuddy.standin.Harness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * The bus routes, route detail and stop times screens as a user reaches them from the main menu,
 * and the rules under them: routes in service, a route's variants, the arrivals of today and
 * tomorrow in order, real time from the server laid over the arrival of the same trip. Expected
 * times come from the sample schedule (stubs/schedule.sql) and the clock at the time of the run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RoutesAndStopTimesTest {
    /** Route 12 to Oak Park leaves College Campus at 05:10 and every 30 minutes to 23:40; Cedar St / Bank Rd is 9 minutes on. */
    private static final int FIRST_12 = 5 * 60 + 10, LAST_12 = 23 * 60 + 40, TO_1301 = 9;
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
    public void routesInServiceOpenTheirDetailAndLongPressTogglesTheFavourite() throws Exception {
        // route 44 to Oak Park has no trips on any day
        Harness.execute(Harness.bucketDatabase(), "UPDATE AllBusTrips SET Schedule = ? WHERE BusNumber = '44' AND BusName = 'Oak Park'", "NONE");
        openRoutes();
        assertEquals("[7-Birch Park, 7-Lakeview, 12-College, 12-Oak Park, 44-Lakeview]", routeKeys().toString());
        int lakeview = routeKeys().indexOf("7-Lakeview");
        click("longlist:" + lakeview);
        assertTrue(DataModel.getInstance().getBusRoute("7-Lakeview").isFavorite());
        assertEquals(View.VISIBLE, list().getChildAt(lakeview).findViewById(R.id.favicon).getVisibility());
        click("longlist:" + lakeview);
        assertFalse(DataModel.getInstance().getBusRoute("7-Lakeview").isFavorite());
        assertEquals(View.INVISIBLE, list().getChildAt(lakeview).findViewById(R.id.favicon).getVisibility());

        click("list:" + routeKeys().indexOf("12-College"));
        assertEquals(BusRouteDetail.class, app.current().getClass());
        assertEquals("12-College", app.current().getIntent().getStringExtra("busKey"));
        assertEquals("College", text("busName"));
        assertEquals("[ST303, ST302, ST301, CS010, ST304]", stopIds().toString());
    }

    @Test
    @Config(qualifiers = "w360dp-h480dp")
    public void routeDetailStartsAtTheNearestStopAndSwitchesVariants() {
        app.latitude = 45.4390;   // at Lakeview Terminal, the last stop
        app.longitude = -75.6720;
        openRoutes();
        click("list:" + routeKeys().indexOf("7-Lakeview"));
        assertEquals(6, list().getLastVisiblePosition());
        assertTrue(list().getFirstVisiblePosition() > 0);
        assertEquals("Birch Rd / Park Lane", text("triporigin"));

        click("hamburgerbutton");   // the variants: the whole route and the short one from Central
        TableLayout variants = (TableLayout) app.find("routevariants");
        List<String> circles = new ArrayList<>();
        for (int r = 0; r < variants.getChildCount(); r++) {
            TableRow row = (TableRow) variants.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) circles.add(((TextView) row.getChildAt(c)).getText().toString());
        }
        assertEquals("[1, 2]", circles.toString());
        click("button:2");
        assertEquals("[CS010, ST201, ST202, ST203]", stopIds().toString());
        assertEquals("Central Station A", text("triporigin"));
    }

    @Test
    public void routeDetailStopTapLongPressAndDotMenu() {
        openRoutes();
        click("list:" + routeKeys().indexOf("7-Lakeview"));
        int elm = stopIds().indexOf("ST101");
        click("list:" + elm);
        assertEquals(ShowStopTimes.class, app.current().getClass());
        assertEquals("ST101", app.current().getIntent().getStringExtra("stopID"));
        assertFalse(arrivals().isEmpty());
        for (StopTimeInfo arrival : arrivals()) assertEquals("7-Lakeview", arrival.getBus().getBusKey());
        click("back");

        Stops stop = DataModel.getInstance().getStopFromID("ST101");
        click("longlist:" + elm);   // the stop becomes a favourite with this route
        assertTrue(stop.isFavorite() && stop.getFavBusList().contains(DataModel.getInstance().getBusRoute("7-Lakeview")));
        assertEquals(View.VISIBLE, list().getChildAt(elm - list().getFirstVisiblePosition()).findViewById(R.id.favicon).getVisibility());
        click("longlist:" + elm);
        assertFalse(stop.isFavorite());

        click("dotmenu");
        assertEquals("Add Favourite", text("favourite"));
        click("favourite");
        assertTrue(DataModel.getInstance().getBusRoute("7-Lakeview").isFavorite());
        assertTrue(app.find("faviconyes") != null && app.find("faviconno") == null);
        click("dotmenu");
        assertEquals("Delete Favourite", text("favourite"));
        click("map");
        assertEquals(ShowMap.class, app.current().getClass());
        assertEquals("busroute", app.current().getIntent().getStringExtra("maptype"));
        assertEquals("7-Lakeview", app.current().getIntent().getStringExtra("buskey"));
    }

    @Test
    public void aStopWithNoTimesTodayOrTomorrowIsExplainedInAPopup() throws Exception {
        // routes 7 and 44 run again only the day after tomorrow
        for (int day = 0; day < 2; day++) {
            Harness.execute(Harness.bucketDatabase(), "UPDATE DaySchedule SET ScheduleID = ? WHERE Date = ?", "ALLD",
                    LocalDate.now().plusDays(day).format(DateTimeFormatter.BASIC_ISO_DATE));
        }
        openRoutes();
        click("list:" + routeKeys().indexOf("7-Lakeview"));
        assertEquals("No Service", text("routeinfo"));
        click("list:0");
        assertEquals(BusRouteDetail.class, app.current().getClass());
        assertEquals(app.current().getString(R.string.nostoptimes), text("textbox"));
        click("save");
        assertNull(app.popup());
    }

    @Test
    public void arrivalsOfTodayThenTomorrowInOrder() {
        openStopTimesAt1301();
        List<String> today = new ArrayList<>(), tomorrow = new ArrayList<>();
        int last = -1;
        for (StopTimeInfo arrival : arrivals()) {
            int minutes = minutes(arrival.getArrivalTime()) + 1440 * arrival.dayNum;
            assertTrue(minutes >= last);
            last = minutes;
            (arrival.dayNum == 0 ? today : tomorrow).add(arrival.getArrivalTime());
        }
        List<String> all = new ArrayList<>();
        for (int start = FIRST_12; start <= LAST_12; start += 30) all.add(hhmm(start + TO_1301));
        assertEquals(all, tomorrow);
        // today: the day's arrivals from the first not yet passed (a minute's grace)
        int now = LocalTime.now().toSecondOfDay() / 60;
        assertEquals(all.subList(all.size() - today.size(), all.size()), today);
        assertTrue(today.isEmpty() || minutes(today.get(0)) >= now - 3);
        assertTrue(today.size() == all.size() || minutes(all.get(all.size() - today.size() - 1)) < now);
    }

    @Test
    public void realTimeFromTheServerIsLaidOverTheArrivalOfTheSameTrip() throws Exception {
        // a trip of route 12 that left College Campus a minute ago, off the 30-minute pattern
        int now = LocalTime.now().toSecondOfDay() / 60;
        int start = Math.max(0, now - 1 - ((now - 1 - FIRST_12) % 30 == 0 ? 1 : 0));
        Harness.execute(Harness.bucketDatabase(), "INSERT INTO RouteIndex VALUES (?, '3', ?, 'Oak Park')", "12-0-ALLD-LIVE", hhmm(start));
        Harness.execute(Harness.bucketDatabase(), "UPDATE AllBusTrips SET RouteList = RouteList || ? WHERE BusNumber = '12' AND BusName = 'Oak Park'", ",12-0-ALLD-LIVE");
        openStopTimesAt1301();
        assertTrue(waitFor(15, () -> row("12-0-ALLD-LIVE") != null && row("12-0-ALLD-LIVE").findViewById(R.id.GPSarrivalTime).getVisibility() == View.VISIBLE));
        View live = row("12-0-ALLD-LIVE");
        assertEquals(Utility.prettyTime(hhmm(start + TO_1301), 0), ((TextView) live.findViewById(R.id.arrivalTime)).getText().toString());
        StopTimeInfo arrival = arrivals().get(list().getPositionForView(live));
        assertTrue(apart(arrival.getGPSarrivalTime(), hhmm(start + TO_1301)) <= 1);   // route 12 runs on time
        assertEquals(Utility.prettyTime(arrival.getGPSarrivalTime(), 0), ((TextView) live.findViewById(R.id.GPSarrivalTime)).getText().toString());
        assertEquals(View.VISIBLE, live.findViewById(R.id.gpslabel).getVisibility());
        assertEquals(View.VISIBLE, live.findViewById(R.id.vehicle_id).getVisibility());
    }

    @Test
    public void aTripOnlyTheServerKnowsShowsItsRealTimeAtOnce() throws Exception {
        openMainMenu();
        // once the app has its schedule: a trip of route 12 to Oak Park that left College Campus a
        // minute ago, off the 30-minute pattern, which only the real-time side knows
        int now = LocalTime.now().toSecondOfDay() / 60;
        int start = Math.max(0, now - 1 - ((now - 1 - FIRST_12) % 30 == 0 ? 1 : 0));
        Harness.execute(Harness.bucketDatabase(), "INSERT INTO RouteIndex VALUES (?, '3', ?, 'Oak Park')", "12-0-ALLD-ADDED", hhmm(start));
        Harness.execute(Harness.bucketDatabase(), "UPDATE AllBusTrips SET RouteList = RouteList || ? WHERE BusNumber = '12' AND BusName = 'Oak Park'", ",12-0-ALLD-ADDED");
        Harness.tripStatus("12-0-ALLD-ADDED", 1);
        app.timeoutMs = 3000;   // looked at before the countdown's first refresh
        openStopTimesAt1301();
        assertTrue(waitFor(3, () -> row("12-0-ALLD-ADDED") != null));
        assertEquals(View.VISIBLE, row("12-0-ALLD-ADDED").findViewById(R.id.GPSarrivalTime).getVisibility());
    }

    @Test
    public void aFailedRefreshLetsTheNextOneRun() throws Exception {
        openStopTimesAt1301();
        app.timeoutMs = 2000;   // all done before the countdown's next refresh
        Harness.failNext("/busbuddy/ottawa/1.0/sq.php", 1);
        int toasts = ShadowToast.shownToastCount();
        assertTrue(waitFor(15, () -> ShadowToast.shownToastCount() > toasts));   // the countdown's refresh, which fails
        app.settle();
        click("dotmenu");
        click("refresh");
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }

    @Test
    public void stopTimesFavouriteMenuMapAndTapToTheTripsRoute() {
        openStopTimesAt1301();
        Stops stop = DataModel.getInstance().getStopFromID("ST301");
        BusRoutes route = DataModel.getInstance().getBusRoute("12-Oak Park");
        assertTrue(app.current().getFragmentManager().findFragmentById(R.id.myFrame) instanceof MapFragment);
        View header = app.find("header");   // a touch on its lower left toggles the favourite
        touchAt(header, 5, header.getHeight() - 5);
        assertTrue(stop.getFavBusList().contains(route) && app.find("faviconyes") != null);
        click("dotmenu");
        assertEquals("Delete from Favourites", text("favourite"));
        click("favourite");
        assertFalse(stop.getFavBusList().contains(route));
        assertTrue(app.find("faviconno") != null);
        click("dotmenu");
        click("refresh");
        assertEquals(app.current().getString(R.string.refreshing), ShadowToast.getTextOfLatestToast());
        click("dotmenu");
        click("map");
        assertEquals(ShowMap.class, app.current().getClass());
        assertEquals("busstop", app.current().getIntent().getStringExtra("maptype"));
        assertEquals("ST301", app.current().getIntent().getStringExtra("stop"));
        click("back");

        StopTimeInfo second = arrivals().get(1);
        click("list:1");
        assertEquals(BusRouteDetail.class, app.current().getClass());
        assertEquals(second.getRouteID(), app.current().getIntent().getStringExtra("routeID"));
        int at = stopIds().indexOf("ST301");
        assertEquals(second.getArrivalTime(), ((TextView) list().getChildAt(at - list().getFirstVisiblePosition()).findViewById(R.id.busarrivaltime)).getText().toString());
    }

    @Test
    public void countdownAndPullToRefresh() throws Exception {
        openMainMenu();
        long[] opened = new long[1];
        app.listener = event -> opened[0] = event.equals("opened ShowStopTimes") ? System.currentTimeMillis() : opened[0];
        openStopTimesAt1301();
        // the countdown reaches 0 within ten seconds: a refresh, and the countdown starts again
        int toasts = ShadowToast.shownToastCount();
        assertTrue(waitFor(15, () -> ShadowToast.shownToastCount() > toasts));
        assertEquals(app.current().getString(R.string.refreshing), ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(5, () -> Integer.parseInt(text("countdown")) > 15));
        // a pull refreshes once 20 seconds have passed since the screen's first load (the countdown's
        // next refresh comes 30 seconds after it)
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) app.find("swipeContainer");
        int before = ShadowToast.shownToastCount();
        pull(swipe);
        assertEquals(before, ShadowToast.shownToastCount());
        assertFalse(swipe.isRefreshing());
        assertTrue(waitFor(25, () -> System.currentTimeMillis() > opened[0] + 20500));
        pull(swipe);
        assertEquals(before + 1, ShadowToast.shownToastCount());
        app.settle();
    }

    // ---- helpers ----

    private void openMainMenu() {
        app.launchLauncher();
        app.settle();
        app.timeoutMs = 6000;   // the stop times screen never rests: its countdown ticks every second
    }

    private void openRoutes() {
        openMainMenu();
        click("showRoutes");
        assertEquals(ShowBusRoutes.class, app.current().getClass());
    }

    /** Routes, route 12 to Oak Park, Cedar St / Bank Rd. */
    private void openStopTimesAt1301() {
        if (app.current() == null) openMainMenu();
        click("showRoutes");
        click("list:" + routeKeys().indexOf("12-Oak Park"));
        click("list:" + stopIds().indexOf("ST301"));
        assertEquals(ShowStopTimes.class, app.current().getClass());
    }

    private void click(String spec) {
        assertTrue("nothing to click for " + spec, app.click(spec));
        app.settle();
    }

    private String text(String id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    private ListView list() {
        return (ListView) app.current().findViewById(R.id.list);
    }

    private List<String> routeKeys() {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) keys.add(((BusRoutes) list().getItemAtPosition(i)).getBusKey());
        return keys;
    }

    private List<String> stopIds() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) ids.add(((Stops) list().getItemAtPosition(i)).getId());
        return ids;
    }

    private List<StopTimeInfo> arrivals() {
        List<StopTimeInfo> arrivals = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) arrivals.add((StopTimeInfo) list().getItemAtPosition(i));
        return arrivals;
    }

    /** The shown row of the arrival of this trip, or null. */
    private View row(String tripId) {
        for (int i = 0; i < list().getChildCount(); i++) {
            if (arrivals().get(list().getFirstVisiblePosition() + i).getRouteID().equals(tripId)) return list().getChildAt(i);
        }
        return null;
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    // minutes between two times of day, also across midnight ("24:01" and "00:02" are a minute apart)
    private static int apart(String one, String other) {
        int difference = Math.floorMod(minutes(one) - minutes(other), 1440);
        return Math.min(difference, 1440 - difference);
    }

    private static String hhmm(int minutes) {
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /** A touch (down and up) at x, y of the view, through the window as the user's finger. */
    private void touchAt(View v, int x, int y) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        Activity screen = app.current();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(0, 0, action, at[0] + x, at[1] + y, 0);
            screen.dispatchTouchEvent(e);
            e.recycle();
        }
        app.settle();
    }

    /** A completed pull on the list: the layout calls its listener, as at the end of the gesture. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Lets the app run until done holds, for at most the given seconds: whether it came to hold. */
    private boolean waitFor(int seconds, BooleanSupplier done) {
        long saved = app.timeoutMs;
        app.timeoutMs = seconds * 1000L;
        try {
            app.settleUntil(done);
        } finally {
            app.timeoutMs = saved;
        }
        return done.getAsBoolean();
    }
}
