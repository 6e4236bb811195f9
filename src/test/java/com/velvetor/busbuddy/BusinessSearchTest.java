/*
 * Checks the business search near a stop. A test starts YellowPageSearch directly with a stopID
 * extra and taps a category row, then follows the results through BusinessList, ShowBusiness and
 * the map. Business names are read by parsing the text that AppDriver.describe() produces, while
 * the other checks read views, intent data and map markers. Each test begins from the main menu
 * that startApp opens.
 */
package com.velvetor.busbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.velvetor.busbuddy.standin.Harness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The business search near a stop: YellowPageSearch (started with a stop, as nothing in the app leads to
 * it) through the directory to BusinessList, ShowBusiness and its map.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessSearchTest {
    private AppDriver app;

    @Before
    public void startApp() throws Exception {
        Harness.start();
        Harness.prepareAppData();
        app = new AppDriver();
        app.launchLauncher();
        app.settle();
    }

    @After
    public void closeApp() {
        app.endScreens();
    }

    /** Opens the search from the stop and taps a row: 0 asks for text, 1 Restaurant, 4 Coffee Shops. */
    private void searchNear(String stopID, int row) {
        // The stop id travels as the "stopID" extra, the only input this screen gets here.
        app.launch(new Intent(RuntimeEnvironment.getApplication(), YellowPageSearch.class).putExtra("stopID", stopID));
        app.settle();
        step("list:" + row);
    }

    private void step(String click) {
        // The click spec doubles as the failure message when AppDriver finds nothing to tap.
        assertTrue(click, app.click(click));
        app.settle();
    }

    private String text(String idName) {
        return ((TextView) app.find(idName)).getText().toString();
    }

    /** The business names the list shows. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (String line : app.describe().split("\n")) {
            int at = line.indexOf("businessname: ");
            // "businessname: " is 14 characters long, so the name starts right after it, and
            // anything after " | " on the same line is cut off: "businessname: Queen Street Coffee
            // | more" gives "Queen Street Coffee".
            if (at >= 0) names.add(line.substring(at + 14).split(" \\| ")[0]);
        }
        return names;
    }

    @Test
    public void searchNearAStopReachesTheDetailsOfABusiness() {
        searchNear("ST202", 4);
        assertEquals(BusinessList.class, app.current().getClass());
        assertEquals("Queen Street Coffee", names().get(0));

        step("list:0");
        assertEquals(ShowBusiness.class, app.current().getClass());
        assertEquals("Queen Street Coffee", text("businessName"));
        assertEquals("12 Queen St, Ottawa", text("address"));
        assertEquals("K1M 2H4", text("postalcode"));
        assertEquals("613-555-0106", text("phonenumber"));   // from the details query
        assertTrue(app.describe().contains("stopName: Maple Ave / Queen St"));

        app.click("menu:map");
        app.settle();
        assertEquals(ShowMap.class, app.current().getClass());
        // The map is fetched through TripPlanTest's helper, and every marker's position must lie
        // in the map's view, as MapsTest.assertShows checks.
        GoogleMap map = TripPlanTest.map(app);
        List<Marker> markers = map.getMarkers();
        List<String> titles = new ArrayList<>();
        for (Marker m : markers) {
            titles.add(m.getTitle());
            MapsTest.assertShows(map, m.getPosition());
        }
        // The business comes first and the stop second, the stop titled by its id rather than its
        // name.
        assertEquals(List.of("Queen Street Coffee", "ST202"), titles);
        assertEquals("12 Queen St, Ottawa", markers.get(0).getSnippet());
        Stops stop = DataModel.getInstance().getStopFromID("ST202");
        assertEquals(new LatLng(stop.getLatitude(), stop.getLongitude()), markers.get(1).getPosition());
        assertNull(map.clickInfoWindow(markers.get(0)));   // the business: the map's own window
        // The stop's window is a view of the app's own, carrying the stop's name.
        View window = map.clickInfoWindow(markers.get(1));
        assertEquals("Maple Ave / Queen St", ((TextView) window.findViewById(R.id.stopName)).getText().toString());
    }

    /** Restaurants from Maple Ave / King St: two about 0.85 km away, one about 1.8 km. */
    @Test
    public void theMenuFiltersTheListByDistance() {
        searchNear("ST201", 1);
        assertEquals(3, names().size());
        // The 1 km filter keeps the two restaurants near 0.85 km, in the order shown; the 0.5 km
        // filter below keeps none, and the 2 km filter brings all three back.
        step("menu:closeby1km");
        assertEquals(List.of("Maple Street Diner", "Central Burger Bar"), names());
        step("menu:closebyp5km");
        assertEquals(List.of(), names());
        step("menu:closeby2km");
        assertEquals(3, names().size());
    }

    @Test
    public void aSearchWithoutResultsSaysSo() {
        searchNear("ST201", 0);
        // "type:" fills the dialog's text field, and "button:Ok" submits the query that finds
        // nothing.
        step("type:Submarine repairs");
        step("button:Ok");
        assertEquals(YellowPageSearch.class, app.current().getClass());
        assertTrue(app.describe().contains("[dialog]"));
        assertTrue(app.describe().contains("Sorry, no businesses found"));
    }
}
