/*
 * Drives the bus stops screen through AppDriver under Robolectric, against app data that Harness
 * prepares before each test, and checks what the list, its popups and the screens they open show.
 * Each test reaches the screen through openStops or the main menu. It acts through click, which
 * fails the test when AppDriver finds nothing matching the spec and otherwise lets the app settle.
 * It reads the list back through rows, which copies the current screen's adapter items. Helpers
 * turn those rows into codes, ids, route strings or metres from the position held on app, so the
 * assertions compare plain strings and numbers.
 */
package com.velvetor.busbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvetor.busbuddy.standin.Harness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The bus stops screen as a user reaches it from the main menu: all stops by distance with the
 * transitway station as one row, the search, the fast-scroll strip, a station's own stops, the
 * route chooser popup, the dot menu, and the trip planner's stop choice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BusStopsTest {
    private AppDriver app;

    @Before
    public void start() throws Exception {
        Harness.start();
        Harness.prepareAppData();
        // A fresh driver for each test, made only after Harness has prepared the data it will
        // read; end() closes its screens again.
        app = new AppDriver();
    }

    @After
    public void end() {
        app.endScreens();
    }

    @Test
    public void stopsByDistanceWithTheStationAsOneRowThatOpensItsStops() {
        // Set before openStops so the screen measures from this point, and distance() below reads
        // the same two fields, so the order check uses the app's own reference point.
        app.latitude = 45.4060;   // at Oak Park
        app.longitude = -75.6700;
        openStops();
        List<Stops> rows = rows();
        assertEquals("ST303", rows.get(0).getId());
        assertEquals(11, rows.size());   // twelve stops, the station's two platforms as one
        assertEquals(View.GONE, app.current().findViewById(R.id.fastscroll).getVisibility());   // under 30 rows
        // Checking each neighbouring pair is enough to prove the whole list ascends by distance.
        for (int i = 1; i < rows.size(); i++) {
            assertTrue(distance(rows.get(i - 1)) <= distance(rows.get(i)));
        }
        // If no row has code 3000, indexOf gives -1 and rows.get throws instead of a plain
        // assertion failing.
        int station = codes(rows).indexOf("3000");
        Stops central = rows.get(station);
        assertEquals("Central Transitway Station", central.getName());
        assertEquals("7 7 12 12", routes(central));   // both platforms' routes
        // "list:<n>" taps the row at adapter position n; list() looks up R.id.list on whatever
        // screen is current, so rows() afterwards reads the station's own screen.
        click("list:" + station);
        assertEquals("Central", ((TextView) app.find("title")).getText().toString().trim());
        // Sorted first, so the check holds whatever order the platforms come in.
        assertEquals("[CS010, CS020]", sorted(ids(rows())));
    }

    @Test
    public void searchFiltersByCodeOrName() {
        openStops();
        EditText search = (EditText) app.find("search_box");
        search.setText("1301");
        app.settle();
        assertEquals("[1301]", codes(rows()).toString());
        search.setText("CEDAR st /");   // any case, the spaces before a "/" dropped
        app.settle();
        assertEquals("[1301, 1302]", sorted(codes(rows())));
        search.setText("");
        app.settle();
        assertEquals(11, rows().size());
    }

    @Test
    public void fastScrollStripJumpsToAGroupOfStops() throws Exception {
        // 20 more stops, further away one by one: 31 rows make four groups of eight
        Harness.execute(Harness.bucketDatabase(), "WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 20) "
                + "INSERT INTO Stops SELECT 'EX' || i, 9000 + i, 'Extra ' || i, 45.44 + i * 0.01, -75.60 FROM n");
        openStops();
        LinearLayout strip = (LinearLayout) app.find("fastscroll");
        // One label per group: 31 rows in groups of eight need four labels, the last holding seven
        // rows.
        assertEquals(4, strip.getChildCount());
        TextView third = (TextView) strip.getChildAt(2);
        // The third label (index 2) heads the group starting at row 2 × 8 = 16, and shows that
        // row's distance in km through "%3.0fkm"; for example 12,400 m gives " 12km", padded to
        // three digits.
        assertEquals(String.format("%3.0fkm", distance(rows().get(16)) / 1000), third.getText().toString());
        // A down then an up event at (1,1) inside the label, built by touch(), is the gesture the
        // strip answers; after settling, row 16 must be the first one visible.
        touch(third, MotionEvent.ACTION_DOWN);
        touch(third, MotionEvent.ACTION_UP);
        app.settle();
        assertEquals(16, list().getFirstVisiblePosition());
    }

    @Test
    public void routeChooserOpensStopTimesSavesTheFavouriteAndShowsStreetView() {
        openStops();
        click("list:" + codes(rows()).indexOf("1301"));
        assertEquals("Cedar St / Bank Rd", ((TextView) app.find("stopName")).getText().toString());
        // The chooser's routes come from the popup's own content view, not from the screen's list.
        ListView routes = (ListView) app.popup().getContentView().findViewById(R.id.list);
        assertEquals(4, routes.getCount());
        click("stoptimes");   // nothing chosen: nothing opens
        assertEquals(ShowBusStops.class, app.current().getClass());
        click("list:" + codes(rows()).indexOf("1301"));
        click("list:1");
        // Read from the same adapter position that was just tapped, so it can be compared with the
        // bus the stop times screen lists first.
        BusRoutes chosen = (BusRoutes) routes.getAdapter().getItem(1);
        app.timeoutMs = 6000;   // the stop times screen never rests: its countdown ticks every second
        click("stoptimes");
        assertEquals(ShowStopTimes.class, app.current().getClass());
        assertEquals("ST301", app.current().getIntent().getStringExtra("stopID"));
        assertEquals("list", app.current().getIntent().getStringExtra("busKey"));
        // list() now finds the stop times screen's list, whose items are StopTimeInfo, not Stops.
        assertEquals(chosen, ((StopTimeInfo) list().getAdapter().getItem(0)).getBus());
        click("back");
        click("longlist:" + codes(rows()).indexOf("3000"));   // the station row's own chooser
        click("list:0");
        click("stoptimes");   // the station is no stop: the times screen closes at once
        assertEquals(ShowBusStops.class, app.current().getClass());

        click("list:" + codes(rows()).indexOf("1301"));
        click("list:1");
        click("savefavourite");
        Stops stop = DataModel.getInstance().getStopFromID("ST301");
        assertTrue(stop.isFavorite());
        assertEquals(1, stop.getFavBusList().size());
        assertTrue(stop.getFavBusList().contains(chosen));
        // getChildAt counts from the first visible row, so the adapter position minus
        // getFirstVisiblePosition gives the child view; if row 1301 is scrolled out, this is null.
        View row = list().getChildAt(codes(rows()).indexOf("1301") - list().getFirstVisiblePosition());
        assertEquals(View.VISIBLE, row.findViewById(R.id.favicon).getVisibility());

        click("list:" + codes(rows()).indexOf("1301"));
        click("cancel_action");
        assertNull(app.popup());
        click("list:" + codes(rows()).indexOf("1301"));
        click("streetview");
        assertEquals(StreetView.class, app.current().getClass());
        // The 0 default makes a missing "lat" extra fail unless the stop itself lies at 0.
        assertEquals(stop.getLatitude(), app.current().getIntent().getDoubleExtra("lat", 0), 1e-9);
        assertEquals("ST301", app.current().getIntent().getStringExtra("stop"));
        click("back");
        click("back");   // the main menu lists the new favourite stop
        assertNotNull(app.findText("Cedar St / Bank Rd"));
    }

    @Test
    public void dotMenuRefreshesTheListAndOpensTheMapAtTheFirstRow() {
        openStops();   // the station is nearest: its row is the first
        ((EditText) app.find("search_box")).setText("elm");
        app.settle();
        click("dotmenu");
        click("refresh");
        assertEquals("", ((EditText) app.find("search_box")).getText().toString());
        assertEquals(11, rows().size());
        click("dotmenu");
        click("showmap");
        assertEquals(ShowMap.class, app.current().getClass());
        assertEquals("allstops", app.current().getIntent().getStringExtra("maptype"));
        // The "stop" extra holds a stop id, so it is turned into a stop through DataModel to
        // compare its code with the station's.
        assertEquals("3000", DataModel.getInstance().getStopFromID(app.current().getIntent().getStringExtra("stop")).getCode());
    }

    @Test
    public void aPlatformOfTheStationIsChosenAsTheTripsStart() {
        openMainMenu();
        click("planTrip");
        click("origintype");
        click("list:3");   // a bus stop: this screen, in trip mode
        assertNotNull(app.find("trip_plan_message"));
        click("list:" + codes(rows()).indexOf("3000"));
        // The second row of the station's chooser; the origin then reads its platform B.
        click("list:1");
        assertNull(app.popup());
        click("back");   // the stops list it was chosen from
        assertEquals(TripPlan.class, app.current().getClass());
        assertEquals("Central Station B", ((TextView) app.find("origin")).getText().toString());
    }

    @Test
    public void aFavouritePlatformOfTheStationIsChosenAmongTheFavouritesOnly() {
        openStops();
        click("list:" + codes(rows()).indexOf("3000"));
        click("list:" + ids(rows()).indexOf("CS010"));   // its platform A, a favourite with its first route
        click("list:0");
        click("savefavourite");
        click("back");
        click("back");
        click("planTrip");
        click("origintype");
        click("list:4");   // a favourite bus stop
        click("list:" + codes(rows()).indexOf("3000"));
        // Opened from the favourite bus stop choice, the station's list holds only the platform
        // saved above.
        assertEquals("[CS010]", ids(rows()).toString());
    }

    // ---- helpers ----

    private void openMainMenu() {
        app.launchLauncher();
        app.settle();
    }

    private void openStops() {
        openMainMenu();
        click("showStopButton");
        assertEquals(ShowBusStops.class, app.current().getClass());
    }

    /**
     * The spec goes into the failure message, and settling after every tap lets the next assertion
     * see the finished screen.
     */
    private void click(String spec) {
        assertTrue("nothing to click for " + spec, app.click(spec));
        app.settle();
    }

    private ListView list() {
        return (ListView) app.current().findViewById(R.id.list);
    }

    private List<Stops> rows() {
        List<Stops> rows = new ArrayList<>();
        // Each item is cast to Stops, so this only works on a screen whose list adapter holds
        // stops.
        for (int i = 0; i < list().getAdapter().getCount(); i++) rows.add((Stops) list().getAdapter().getItem(i));
        return rows;
    }

    private static List<String> codes(List<Stops> stops) {
        List<String> codes = new ArrayList<>();
        for (Stops s : stops) codes.add(s.getCode());
        return codes;
    }

    private static List<String> ids(List<Stops> stops) {
        List<String> ids = new ArrayList<>();
        for (Stops s : stops) ids.add(s.getId());
        return ids;
    }

    private static String sorted(List<String> list) {
        // Sorts a copy so the caller's list keeps its order.
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy.toString();
    }

    private static String routes(Stops stop) {
        StringBuilder out = new StringBuilder();
        // Route numbers joined by single spaces with none in front: routes 7, 7, 12, 12 give "7 7
        // 12 12".
        for (BusRoutes b : stop.getBusAtStop()) out.append(out.length() == 0 ? "" : " ").append(b.getRouteNumber());
        return out.toString();
    }

    /** metres from the device's position */
    private float distance(Stops stop) {
        float[] result = new float[1];
        // distanceBetween writes the metres into result[0]; with a one-element array it writes no
        // bearings.
        Location.distanceBetween(app.latitude, app.longitude, stop.getLatitude(), stop.getLongitude(), result);
        return result[0];
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // The arguments are down time, event time, action, x, y and meta state, so the touch lands
        // at pixel (1,1) of the view.
        MotionEvent e = MotionEvent.obtain(now, now, action, 1, 1, 0);
        v.dispatchTouchEvent(e);
        // recycle hands the event back to MotionEvent's pool once it has been dispatched.
        e.recycle();
    }
}
