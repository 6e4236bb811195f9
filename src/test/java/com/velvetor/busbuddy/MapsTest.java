/*
 * Drives the bus app's map screens the way a user reaches them, by clicking through menus with
 * AppDriver, then fetches the top screen's map and compares what is drawn against the app's data.
 * Expected values come from DataModel, decoded trip paths from DatabaseHelper, or the JSON the
 * server returns for the same query. Each test starts on the launcher with freshly prepared data,
 * and every click lets the app settle before the next one. The helpers read the map, its markers
 * and its visible bounds, and turn stops and vehicles into positions for comparison.
 */
package com.velvetor.busbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.PolyUtil;
import com.velvetor.busbuddy.Screens.ShowAllBusesOnMap;
import com.velvetor.busbuddy.standin.Harness;
import com.velvetor.busbuddy.utils.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The map screens (ShowMap's modes, ShowAllBusesOnMap, StreetView), each reached as a user
 * reaches it (the trip plan's and a business's maps: TripPlanTest, BusinessSearchTest), on the
 * stand-in map: what is added to the map, the camera, what an info-window
 * click starts, and the map's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MapsTest {
    /** a time of day with buses on every route, for the server's real-time answers */
    static final String BUSES_RUNNING = "12:10";
    /**
     * Created anew in each start; tests move the user by setting its latitude and longitude, then
     * settle.
     */
    private AppDriver app;

    /**
     * Runs before every test, so each one begins on the launcher with the harness's data loaded
     * and a fresh driver.
     */
    @Before
    public void start() throws Exception {
        Harness.start();
        Harness.prepareAppData();
        app = new AppDriver();
        app.launchLauncher();
        app.settle();
        // the stop times and the main menu's favourites count down each second: those screens are
        // never still, so a step waits for them at most this long
        app.timeoutMs = 8000;
    }

    /**
     * Runs after every test, failing ones included, closing the screens and passing null to
     * Harness.serverTime, the call the bus tests make with BUSES_RUNNING.
     */
    @After
    public void end() {
        app.endScreens();
        Harness.serverTime(null);
    }

    @Test
    public void areaMapOutlinesTheArea() {
        click("settings", "areaaction");
        assertEquals("Area Covered", text("title"));
        GoogleMap map = map();
        LatLngBounds area = DataModel.getInstance().getAreaCovered().build();
        LatLng ne = area.northeast, sw = area.southwest;
        assertEquals(Arrays.asList(ne, new LatLng(ne.latitude, sw.longitude), sw, new LatLng(sw.latitude, ne.longitude), ne),
                map.getPolygons().get(0).getPoints());
        assertShows(map, ne, sw);
    }

    @Test
    public void menuChangesTheMapTypeAndFitsTheUserOrTheContent() {
        click("settings", "areaaction");
        GoogleMap map = map();
        click("dotmenu", "hybrid");
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        click("dotmenu", "normal");
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        LatLngBounds area = DataModel.getInstance().getAreaCovered().build();
        // At 0.1 degrees past the area's northern edge, the user is outside the area, so a view
        // that shows both the user and the two corners must be wider than the area.
        app.latitude = area.northeast.latitude + 0.1;   // the user walks well north of the area
        app.settle();
        LatLng me = new LatLng(app.latitude, app.longitude);
        click("dotmenu", "showme");
        assertShows(map, me, area.northeast, area.southwest);
        // After "zoom" the view fits only the area, so the user's point falls outside it, which
        // the next check confirms.
        click("dotmenu", "zoom");
        assertShows(map, area.northeast, area.southwest);
        assertFalse(visible(map).contains(me));
    }

    @Test
    public void showMeOnAMapWithNothingToFitShowsTheUser() {
        // With no favourites there is nothing to fit, so "showme" should frame only the user's
        // position.
        click("dotmenu", "showfavstops");   // a new user: no favourite stops
        GoogleMap map = map();
        app.latitude += 0.1;   // the user walks north, out of the view
        app.settle();
        LatLng me = new LatLng(app.latitude, app.longitude);
        click("dotmenu", "showme");
        assertShows(map, me);
    }

    @Test
    public void favouriteStopsMapShowsTheFavouritesAndOpensTheStopPopup() {
        favourite("1103");   // the ends of the network, both out of the first view
        favourite("1203");
        click("dotmenu", "showfavstops");
        assertEquals("Favourite", text("title"));
        GoogleMap map = map();
        Set<String> favs = new HashSet<>();
        for (Stops s : DataModel.getInstance().getFavStops()) {
            favs.add(s.getId());
            assertShows(map, at(s));
        }
        // Two distinct ids show that both favourites were saved. The markers' titles must be
        // exactly those ids, with no extra marker.
        assertEquals(2, favs.size());
        assertEquals(favs, titles(map.getMarkers()));

        // Marker titles hold stop ids, so the first marker's title looks up its stop.
        Stops stop = stop(map.getMarkers().get(0).getTitle());
        View window = map.clickInfoWindow(map.getMarkers().get(0));
        app.settle();
        // The info window returned by the click shows the stop's code rather than its id.
        assertEquals(stop.getCode(), ((TextView) window.findViewById(R.id.stopid)).getText().toString());
        assertEquals(stop.getName(), text("stopName"));   // the stop popup
        click("stoptimes");
        assertTrue(app.current() instanceof ShowStopTimes);
        // The stop times screen receives the stop's id in the "stopID" extra.
        assertEquals(stop.getId(), app.current().getIntent().getStringExtra("stopID"));
    }

    @Test
    public void allStopsMapShowsTheStopsInViewOnceZoomedIn() {
        click("showStopButton", "dotmenu", "showmap");
        assertEquals("All Stops", text("title"));
        // The screen's "stop" extra holds the id of the stop it was opened from, and the camera is
        // expected to centre on it.
        Stops centre = stop(app.current().getIntent().getStringExtra("stop"));
        GoogleMap map = map();
        assertEquals(at(centre), map.getCameraPosition().target);
        assertEquals(14.5f, map.getCameraPosition().zoom, 0.001f);
        // Set equality means every stop inside the visible bounds has a marker and no stop outside
        // them does.
        assertEquals(stopsIn(visible(map)), titles(map.getMarkers()));
        assertTrue(titles(map.getMarkers()).contains(centre.getId()));

        // At zoom 13 the screen removes all stop markers and shows a dialog. Its OK button is
        // clicked so the next menu click reaches the map screen.
        map.moveCamera(CameraUpdateFactory.zoomTo(13));
        app.settle();
        assertTrue(map.getMarkers().isEmpty());
        assertNotNull(app.findText("Please zoom in to view stops"));
        click("button:OK");

        click("dotmenu", "zoom");   // back to the first view
        // Only the latitude is checked, within 1e-6 rather than by exact equality as on first
        // opening.
        assertEquals(at(centre).latitude, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(14.5f, map.getCameraPosition().zoom, 0.001f);
        assertEquals(stopsIn(visible(map)), titles(map.getMarkers()));

        Marker marker = null;
        // The earlier check that the titles contain the centre's id ensures this loop finds a
        // marker.
        for (Marker m : map.getMarkers()) {
            if (m.getTitle().equals(centre.getId())) marker = m;
        }
        map.clickInfoWindow(marker);
        app.settle();
        assertEquals(centre.getName(), text("stopName"));
        click("streetview");
        assertTrue(app.current() instanceof StreetView);
        assertEquals(centre.getId(), app.current().getIntent().getStringExtra("stop"));
    }

    @Test
    public void routeMapDrawsTheTripItsStopsAndItsBuses() throws Exception {
        Harness.serverTime(BUSES_RUNNING);
        click("showRoutes", "list:0", "dotmenu", "map");
        assertEquals("Route Map", text("title"));
        Intent intent = app.current().getIntent();
        // "buskey" names the route and "newTripID" the trip whose stops and path the map should
        // draw.
        String busKey = intent.getStringExtra("buskey"), trip = intent.getStringExtra("newTripID");
        BusRoutes bus = DataModel.getInstance().getBusRoute(busKey);
        String[] stopIDs = DataModel.getInstance().getStopsForNewRoute(trip);
        assertEquals(stop(stopIDs[0]).getName(), text("triporigin"));
        // The trip's stop ids are in order, so the first and last give the origin and destination
        // labels.
        assertEquals(stop(stopIDs[stopIDs.length - 1]).getName(), text("tripdestination"));

        GoogleMap map = map();
        List<LatLng> path = PolyUtil.decode(DatabaseHelper.getInstance().getEncodedPath(trip));
        assertFalse(map.getPolylines().isEmpty());
        for (Polyline line : map.getPolylines()) {
            // Every polyline drawn must be exactly the trip's decoded path, point for point.
            assertEquals(path, line.getPoints());
        }
        List<Marker> stops = new ArrayList<>();
        List<LatLng> buses = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            // Bus markers carry the tag "bus", and every other marker is taken to be one of the
            // trip's stops.
            if ("bus".equals(m.getTag())) buses.add(m.getPosition());
            else stops.add(m);
        }
        assertEquals(new HashSet<>(Arrays.asList(stopIDs)), titles(stops));
        for (String id : stopIDs) assertShows(map, at(stop(id)));
        // The server is asked directly for the same route number, route id and direction. List
        // equality makes the markers' order matter as well as their positions.
        JSONArray vehicles = server("action=vehicles&routeNo=" + bus.getRouteNumber() + "&routeNumber="
                + bus.route_id + "&direction=" + bus.getDirection()).getJSONArray("vehicles");
        assertTrue(vehicles.length() > 0);
        assertEquals(positions(vehicles), buses);

        // The route's stop markers are hidden rather than removed when zoomed out, so the same
        // Marker objects are counted by isVisible at both zooms.
        map.moveCamera(CameraUpdateFactory.zoomTo(11));   // zoomed out, the route's stops hide
        app.settle();
        assertEquals(stopIDs.length, hidden(stops));
        map.moveCamera(CameraUpdateFactory.zoomTo(14));
        app.settle();
        assertEquals(0, hidden(stops));

        // On this screen a stop's info window opens the stop times directly, carrying the route
        // key and the marker's title as the stop id.
        map.clickInfoWindow(stops.get(1));
        app.settle();
        assertTrue(app.current() instanceof ShowStopTimes);
        assertEquals(busKey, app.current().getIntent().getStringExtra("busKey"));
        assertEquals(stops.get(1).getTitle(), app.current().getIntent().getStringExtra("stopID"));
    }

    @Test
    public void stopMapShowsTheStopAndItsBusesAndRefreshesWithTheStopTimes() throws Exception {
        Harness.serverTime(BUSES_RUNNING);
        click("showStopButton");
        search("1301");
        click("list:0", "list:0", "list:1", "list:2", "list:3");   // every route at the stop
        click("stoptimes", "dotmenu");
        // The toast count is taken before the map opens, so a refresh toast shown on opening makes
        // the count larger at once.
        int toasts = ShadowToast.shownToastCount();
        click("map");
        assertEquals("Bus Stop", text("title"));
        // refreshes also asserts that the latest toast is the refreshing text, so this fails if no
        // refresh has happened.
        int refreshes = refreshes();
        assertTrue(refreshes > toasts);   // at once
        Stops stop = stop(app.current().getIntent().getStringExtra("stop"));
        GoogleMap map = map();
        // The stop itself is expected as the first marker, titled with its id and placed at its
        // coordinates.
        Marker first = map.getMarkers().get(0);
        assertEquals(stop.getId(), first.getTitle());
        assertEquals(at(stop), first.getPosition());
        assertShows(map, at(stop));

        // the buses the stop times found, each with its trip's path
        List<LatLng> expected = new ArrayList<>();
        Set<List<LatLng>> paths = new HashSet<>();
        for (GPSArrivalItem g : DataModel.getInstance().getGPSdata()) {
            // Arrivals with a negative adjustment age are skipped. The others keep the order of
            // getGPSdata, which the bus markers must match.
            if (g.getAdjustmentAge() < 0) continue;
            expected.add(new LatLng(g.getLatitude(), g.getLongitude()));
            // Only arrivals with an old route id add a path, decoded from the new route id. The
            // set merges arrivals on the same trip, so each path is expected once.
            if (g.oldRouteID != null) paths.add(PolyUtil.decode(DatabaseHelper.getInstance().getEncodedPath(g.newRouteID)));
        }
        assertFalse(expected.isEmpty());
        List<Marker> buses = busMarkers(map);
        List<LatLng> shown = new ArrayList<>();
        for (Marker m : buses) shown.add(m.getPosition());
        assertEquals(expected, shown);
        Set<List<LatLng>> drawn = new HashSet<>();
        for (Polyline line : map.getPolylines()) drawn.add(line.getPoints());
        assertEquals(paths, drawn);

        // Elapsed wall-clock time, not a simulated clock, decides when the refresh comes.
        waitSeconds(21);   // the next refresh: the stop times reload, the buses are drawn anew
        assertTrue(refreshes() > refreshes);
        List<Marker> now = busMarkers(map);
        assertEquals(buses.size(), now.size());
        // Same number of buses but none of the old Marker objects left shows that the markers were
        // replaced rather than kept.
        for (Marker m : buses) assertFalse(now.contains(m));
    }

    @Test
    public void allBusesMapDrawsEveryBusWithItsRoutesPath() throws Exception {
        Harness.serverTime(BUSES_RUNNING);
        click("dotmenu", "showallroutes");
        assertTrue(app.current() instanceof ShowAllBusesOnMap);
        // This screen has no menu button.
        assertNull(app.find("dotmenu"));
        GoogleMap map = map();
        JSONArray vehicles = server("action=allvehicles").getJSONArray("vehicles");
        assertTrue(vehicles.length() > 1);
        List<LatLng> shown = new ArrayList<>();
        for (Marker m : map.getMarkers()) shown.add(m.getPosition());
        assertEquals(positions(vehicles), shown);
        Set<List<LatLng>> paths = new HashSet<>();
        for (int i = 0; i < vehicles.length(); i++) {
            // Each vehicle's trip_id is an old id, mapped with newRouteIDfromOld to the id under
            // which its encoded path is stored.
            String trip = DataModel.getInstance().newRouteIDfromOld(vehicles.getJSONObject(i).getString("trip_id"));
            paths.add(PolyUtil.decode(DatabaseHelper.getInstance().getEncodedPath(trip)));
        }
        Set<List<LatLng>> drawn = new HashSet<>();
        for (Polyline line : map.getPolylines()) drawn.add(line.getPoints());
        assertEquals(paths, drawn);
        // Beyond set equality, the count check shows that no path is drawn twice when several
        // buses share a trip.
        assertEquals(paths.size(), map.getPolylines().size());
    }

    @Test
    public void streetViewOpensAtTheStopWithItsRoutes() {
        click("showStopButton");
        search("1201");
        click("list:0", "streetview");
        Activity screen = app.current();
        assertTrue(screen instanceof StreetView);
        Stops stop = stop(screen.getIntent().getStringExtra("stop"));
        assertEquals("1201", stop.getCode());
        assertEquals("Street View", text("title"));
        assertNull(app.find("dotmenu"));
        assertEquals(stop.getName(), text("stopName"));
        assertEquals("1201", text("stopid"));
        // The stop's image view must have a drawable set.
        assertNotNull(((ImageView) app.find("image")).getDrawable());
        SupportStreetViewPanoramaFragment fragment = (SupportStreetViewPanoramaFragment)
                ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama);
        StreetViewPanorama[] panorama = new StreetViewPanorama[1];
        // The panorama arrives in a callback that runs once the main looper idles. A one-element
        // array holds it because a lambda cannot assign a local variable.
        fragment.getStreetViewPanoramaAsync(p -> panorama[0] = p);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(at(stop), panorama[0].getPosition());
    }

    // ---- helpers ----

    private void click(String... specs) {
        // Every spec must find something to click, otherwise the failure message lists the screen.
        // Settling after each click lets the next spec see the screen it opened.
        for (String spec : specs) {
            assertTrue("nothing to click for " + spec + " on\n" + app.describe(), app.click(spec));
            app.settle();
        }
    }

    private String text(String id) {
        // Fails with a description of the screen when no view has this id. The view must be a
        // TextView.
        View v = app.find(id);
        assertNotNull("no " + id + " on\n" + app.describe(), v);
        return ((TextView) v).getText().toString();
    }

    /** Types into the stops screen's search box. */
    private void search(String text) {
        ((EditText) app.find("search_box")).setText(text);
        // Settling lets the screen react to the typed text before the next click.
        app.settle();
    }

    /** Saves the stop with this code as a favourite (its first route) on the stops screen. */
    private void favourite(String code) {
        click("showStopButton");
        search(code);
        // The first "list:0" picks the stop, the second its first route, then the stop is saved
        // and "back" leaves the screen.
        click("list:0", "list:0", "savefavourite", "back");
    }

    private void waitSeconds(int seconds) {
        // Multiplying in long keeps large second counts from overflowing int. The loop keeps
        // settling the app until the deadline passes.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) app.settle();
    }

    /** How many times the stop times below the map have refreshed (each says so in a toast). */
    private int refreshes() {
        // Must be called only when the latest toast is a refresh. The count covers every toast
        // shown, so only comparisons between two calls mean anything.
        assertEquals(app.current().getString(R.string.refreshing), ShadowToast.getTextOfLatestToast());
        return ShadowToast.shownToastCount();
    }

    /** The map of the screen on top (the stand-in hands over the fragment's one map). */
    private GoogleMap map() {
        // The map arrives in a callback run when the main looper idles. The array lets the lambda
        // hand it back.
        MapFragment fragment = (MapFragment) app.current().getFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The markers of buses at a stop: "Arrival (GPS) hh:mm". */
    private static List<Marker> busMarkers(GoogleMap map) {
        List<Marker> buses = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            // Bus markers are told apart from the stop's marker by their snippet's "Arrival"
            // prefix.
            if (m.getSnippet().startsWith("Arrival")) buses.add(m);
        }
        return buses;
    }

    private static LatLngBounds visible(GoogleMap map) {
        return map.getProjection().getVisibleRegion().latLngBounds;
    }

    static void assertShows(GoogleMap map, LatLng... points) {
        // Checks each point in turn, and the message gives the view's corners for the first point
        // outside them.
        for (LatLng p : points) assertTrue(p + " out of view " + visible(map).southwest + " " + visible(map).northeast, visible(map).contains(p));
    }

    private static Stops stop(String id) {
        return DataModel.getInstance().getStopFromID(id);
    }

    private static LatLng at(Stops s) {
        return new LatLng(s.getLatitude(), s.getLongitude());
    }

    private static Set<String> stopsIn(LatLngBounds bounds) {
        Set<String> ids = new HashSet<>();
        // Scans every stop in the data model, not just those drawn, so stops missing from the map
        // are caught.
        for (Stops s : DataModel.getInstance().getStops()) {
            if (bounds.contains(at(s))) ids.add(s.getId());
        }
        return ids;
    }

    private static Set<String> titles(List<Marker> markers) {
        Set<String> titles = new HashSet<>();
        // Duplicate titles collapse in the set, so callers compare which ids appear, not how many
        // markers carry them.
        for (Marker m : markers) titles.add(m.getTitle());
        return titles;
    }

    private static int hidden(List<Marker> markers) {
        int n = 0;
        for (Marker m : markers) {
            if (!m.isVisible()) n++;
        }
        return n;
    }

    private static List<LatLng> positions(JSONArray vehicles) throws Exception {
        // Keeps the server's order of vehicles, so comparisons with map markers check order too.
        List<LatLng> list = new ArrayList<>();
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject v = vehicles.getJSONObject(i);
            list.add(new LatLng(v.getDouble("latitude"), v.getDouble("longitude")));
        }
        return list;
    }

    /** The app's server's sq.php answer to this query. */
    private static JSONObject server(String query) throws Exception {
        // Reads the whole response, decodes it as UTF-8 and parses it as one JSON object. The try
        // block closes the stream even when parsing fails.
        try (InputStream in = new URL("https://server.example/busbuddy/ottawa/1.0/sq.php?" + query).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
