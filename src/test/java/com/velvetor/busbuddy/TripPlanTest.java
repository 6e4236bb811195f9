package com.velvetor.busbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.PolyUtil;
import com.velvetor.busbuddy.standin.Harness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Trip planning from the main menu's Plan Trip button: the ends by kind, the plan's choices, steps and
 * map against the stand-in planner, the time type, failures, and saved trips.
 */
@RunWith(RobolectricTestRunner.class)
public class TripPlanTest {
    // the rows of the kind-of-location dialog
    private static final int CURRENT = 0, ADDRESS = 1, PLACE = 2, STOP = 3, FAV_STOP = 4, RECENT = 5;
    private AppDriver app;

    @Before
    public void startApp() throws Exception {
        Harness.start();
        Harness.prepareAppData();
        app = new AppDriver();
        app.launchLauncher();
        app.settle();
        step("planTrip");
        assertEquals(TripPlan.class, app.current().getClass());
    }

    @After
    public void closeApp() {
        app.endScreens();
    }

    private void step(String... clicks) {
        for (String click : clicks) {
            assertTrue(click, app.click(click));
            app.settle();
        }
    }

    private String text(String idName) {
        return ((TextView) app.find(idName)).getText().toString();
    }

    /** Opens the date and time screen ("now") and picks tomorrow's date on it. */
    private Calendar pickTomorrow() {
        step("now");
        Activity picker = app.current();
        assertEquals(SetAlternateDateTime.class, picker.getClass());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) picker.findViewById(R.id.datepicker)).updateDate(tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        return tomorrow;
    }

    /** Picks an end ("origintype" or "destinationtype") of a kind, then does what that kind asks. */
    private void choose(String end, int kind, String... then) {
        step(end, "list:" + kind);
        step(then);
        assertEquals(TripPlan.class, app.current().getClass());
    }

    /** The first value shown for this view id in the screen's description (list rows included). */
    private String first(String idName) {
        Matcher m = Pattern.compile(idName + ": ([^|\n]*)").matcher(app.describe());
        assertTrue(idName, m.find());
        return m.group(1).trim();
    }

    /** The map of the ShowMap screen on top. */
    static GoogleMap map(AppDriver app) {
        MapFragment fragment = (MapFragment) app.current().getFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    @Test
    public void aTripFromAnAddressToAStopShowsItsChoicesStepsAndMap() {
        choose("origintype", ADDRESS, "type:150 Elm St", "button:OK", "list:0");
        assertEquals("Address", text("origintype"));
        assertEquals("150 Elm St, Ottawa, ON K1S 3A7, Canada", text("origin"));
        step("destinationtype", "list:" + STOP);
        assertEquals(ShowBusStops.class, app.current().getClass());
        step("type:1201", "list:0");   // ShowBusStops' search by stop code
        assertEquals("Bus stop", text("destinationtype"));
        assertEquals("Maple Ave / King St", text("destination"));

        step("getPlan");
        assertEquals(ViewRouteChoices.class, app.current().getClass());
        assertEquals("150 Elm St, Ottawa, ON K1S 3A7, Canada", text("fromlocation"));
        assertEquals("Maple Ave / King St", text("tolocation"));
        assertEquals("7", first("busnumber2"));

        step("list:0");
        assertEquals(ShowTripPlan.class, app.current().getClass());
        assertTrue(app.describe().contains("Walk to Elm St / Third Ave"));
        assertTrue(app.describe().contains("Take Bus 7 towards Lakeview"));

        step("dotmenutext");
        assertEquals(ShowMap.class, app.current().getClass());
        assertEquals("Route", text("title"));
        // each leg with a line is drawn a segment at a time, walks red, buses blue then orange by
        // turns, with a marker at its start; the view holds the whole trip
        String[] legs = app.current().getIntent().getStringArrayExtra("polylines");
        String[] types = app.current().getIntent().getStringArrayExtra("polytypes");
        List<List<LatLng>> segments = new ArrayList<>(), lines = new ArrayList<>();
        List<Integer> colours = new ArrayList<>(), drawn = new ArrayList<>();
        List<LatLng> starts = new ArrayList<>(), shown = new ArrayList<>();
        int buses = 0;
        for (int l = 0; l < legs.length; l++) {
            int colour = types[l].equals("walk") ? Color.RED : buses % 2 == 0 ? Color.BLUE : Color.parseColor("#ff8000");
            if (types[l].equals("bus")) buses++;
            if (legs[l] == null) continue;
            List<LatLng> points = PolyUtil.decode(legs[l]);
            starts.add(points.get(0));
            for (int i = 1; i < points.size(); i++) {
                segments.add(List.of(points.get(i - 1), points.get(i)));
                colours.add(colour);
            }
        }
        assertTrue(List.of(types).containsAll(List.of("walk", "bus")));
        GoogleMap map = map(app);
        for (Polyline line : map.getPolylines()) {
            lines.add(line.getPoints());
            drawn.add(line.getColor());
        }
        assertEquals(segments, lines);
        assertEquals(colours, drawn);
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            titles.add(m.getTitle());
            shown.add(m.getPosition());
        }
        assertEquals(starts, shown);
        assertEquals("Walk", titles.get(0));
        assertTrue(titles.get(1).startsWith("At "));
        for (List<LatLng> segment : segments) MapsTest.assertShows(map, segment.get(1));
    }

    /** The planner names the ends it was sent: the device's position after the place right there. */
    @Test
    public void theCurrentLocationAndAPlaceNameReachThePlanner() {
        choose("origintype", CURRENT);
        assertEquals("Current location", text("origin"));
        choose("destinationtype", PLACE, "type:Library", "button:OK", "list:0");
        assertEquals("Place name", text("destinationtype"));
        step("getPlan");
        assertEquals("Central Market, 200 Central Ave, Ottawa, ON K1N 5T2, Canada", text("fromlocation"));
        assertEquals("Lakeview Public Library, 12 Lake Rd, Ottawa, ON K1K 2A1, Canada", text("tolocation"));
    }

    /** A name with "%" (or "&", "#") is sent as typed: the place is found and reaches the planner. */
    @Test
    public void aPlaceNamedWithAPercentSignIsFoundAndPlanned() {
        choose("origintype", CURRENT);
        choose("destinationtype", PLACE, "type:100% Fitness", "button:OK", "list:0");
        assertEquals("100% Fitness, 20 Bank Rd, Ottawa, ON K1G 2P1, Canada", text("destination"));
        step("getPlan");
        assertEquals(ViewRouteChoices.class, app.current().getClass());
        assertEquals("100% Fitness, 20 Bank Rd, Ottawa, ON K1G 2P1, Canada", text("tolocation"));
    }

    /** An address and a place asked for before either answer comes back: each fills its own end. */
    @Test
    public void twoLookupsUnderWayAtOnceEachFillTheirOwnEnd() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);   // a slow network: no lookup has run yet
        try {
            choose("origintype", ADDRESS, "type:150 Elm St", "button:OK");
            choose("destinationtype", PLACE, "type:Library", "button:OK");
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        held.forEach(Runnable::run);
        app.settle();
        step("list:0", "list:0");   // the place's matches, in front, then the address's
        assertEquals("150 Elm St, Ottawa, ON K1S 3A7, Canada", text("origin"));
        assertEquals("Lakeview Public Library, 12 Lake Rd, Ottawa, ON K1K 2A1, Canada", text("destination"));
    }

    /** A found address is offered again as a recent location; a favourite stop comes from the favourites. */
    @Test
    public void aRecentAddressAndAFavouriteStopReachThePlanner() {
        DataModel.getInstance().getStopFromID("ST303").setFavorite(true);
        choose("destinationtype", ADDRESS, "type:27 King", "button:OK", "list:0");
        choose("origintype", RECENT, "list:0");
        assertEquals("27 King St, Ottawa, ON K1N 7V5, Canada", text("origin"));
        step("destinationtype", "list:" + FAV_STOP);
        assertEquals(1, ((ListView) app.current().findViewById(R.id.list)).getCount());
        step("list:0");
        assertEquals("Oak Park", text("destination"));
        step("getPlan");
        assertEquals("27 King St, Ottawa, ON K1N 7V5, Canada", text("fromlocation"));
        assertEquals("Oak Park", text("tolocation"));
    }

    @Test
    public void aMissingEndOrNoPlanGivesAMessage() {
        choose("origintype", CURRENT);
        step("getPlan");
        assertEquals(TripPlan.class, app.current().getClass());
        assertEquals("Choose where the trip ends", text("tripplanmessage"));

        choose("destinationtype", PLACE, "type:Airport", "button:OK", "list:0");   // too far to walk, no bus
        step("getPlan");
        assertEquals(TripPlan.class, app.current().getClass());
        assertEquals("Unable to plan this trip. Check the locations and the time.", text("tripplanmessage"));
    }

    /** Leave after asks for a departure, arrive before for an arrival, at the date and time picked. */
    @Test
    public void thePickedDateAndTimeAreSentAsDepartureOrArrival() throws Exception {
        choose("origintype", CURRENT);
        choose("destinationtype", PLACE, "type:Library", "button:OK", "list:0");
        Calendar tomorrow = pickTomorrow();
        TimePicker time = app.current().findViewById(R.id.timepicker);
        time.setMinute(time.getMinute() == 0 ? 1 : 0);   // the screen keeps a time only once it changes
        time.setHour(12);
        time.setMinute(0);
        step("menu:savedatetime");
        assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(tomorrow.getTime()), text("dateDisplay"));
        assertEquals("12:00", text("timeDisplay"));

        SimpleDateFormat shown = new SimpleDateFormat("h:mm a", Locale.US);
        long noon = shown.parse("12:00 PM").getTime(), hour = 3600000;
        step("leaveAfter", "getPlan");
        long leave = shown.parse(first("starttime")).getTime();
        assertTrue(first("starttime"), leave >= noon && leave < noon + hour);
        step("back", "arriveBefore", "getPlan");
        long arrive = shown.parse(first("arrivetime")).getTime();
        assertTrue(first("arrivetime"), arrive <= noon && arrive > noon - hour);
    }

    /** A date picked alone, the time left as it is, is the one kept. */
    @Test
    public void aDatePickedAloneIsKept() {
        Calendar tomorrow = pickTomorrow();
        step("menu:savedatetime");
        assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(tomorrow.getTime()), text("dateDisplay"));
    }

    /**
     * A saved trip shows with the main menu's trips and opens filled in; deleting it there removes
     * the trip but not the found address kept as a recent location (the trip's ends have their own ids).
     */
    @Test
    public void aSavedTripReopensFromTheMainMenuAndIsDeletedThere() {
        choose("origintype", CURRENT);
        choose("destinationtype", ADDRESS, "type:45 Maple", "button:OK", "list:0");
        step("savetrip");
        assertEquals("Trip saved: it is listed with your favourite trips.", text("tripplanmessage"));
        step("back", "showfavtypes", "favtripbutton");
        assertEquals(MainMenu.class, app.current().getClass());
        assertEquals("45 Maple Ave, Ottawa, ON K1M 0B5, Canada", first("destination"));

        step("list:0");
        assertEquals(TripPlan.class, app.current().getClass());
        assertEquals("Current location", text("origin"));
        assertEquals("Address", text("destinationtype"));
        assertEquals("45 Maple Ave, Ottawa, ON K1M 0B5, Canada", text("destination"));

        step("back", "longlist:0", "delete");
        assertFalse(app.describe().contains("45 Maple Ave"));
        assertEquals(0, DataModel.getInstance().getFavTrips().size());
        assertEquals(1, DataModel.getInstance().getSavedLocations().size());
    }
}
