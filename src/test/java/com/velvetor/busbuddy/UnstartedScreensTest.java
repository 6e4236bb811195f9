package com.velvetor.busbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.velvetor.busbuddy.standin.Harness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The screens nothing in this version starts: each opens with the extras it reads and shows its data.
 */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest {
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

    private Activity open(Class<? extends Activity> screen, Intent extras) {
        app.launch(extras.setClass(RuntimeEnvironment.getApplication(), screen));
        app.settle();
        assertEquals(screen, app.current().getClass());
        return app.current();
    }

    private String text(String idName) {
        return ((TextView) app.find(idName)).getText().toString();
    }

    /** The closest stop with its favourite routes, and their next arrivals from the real-time server. */
    @Test
    public void quickAccessListShowsTheClosestStopWithArrivals() {
        DataModel model = DataModel.getInstance();
        Stops stop = model.getStopFromID("ST201");
        stop.addBusToFavList(model.getBusRoute("44-Lakeview"));
        stop.setFavorite(true);

        open(QuickAccessList.class, new Intent().putExtra("closest", true).putExtra("closestStop", "ST201"));
        app.settle();   // its timer asks for the times a second after it shows
        assertEquals("1201", text("stopid"));
        assertEquals("Maple Ave / King St", text("stopname"));
        assertTrue(text("time1").trim().matches("\\d+m"));
    }

    /** The older start screen: an expired schedule with no network is told, and OK gives the offline notice. */
    @Test
    public void newMainActivityTellsOfAnExpiredScheduleWithNoNetwork() throws Exception {
        Harness.execute(database(), "DELETE FROM DaySchedule WHERE Date >= ?", Utility.today());
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        open(NewMainActivity.class, new Intent());
        assertTrue(app.describe(), app.describe().contains("Problem: Cannot connect to internet to download schedule"));
        assertTrue(app.click("button:OK"));
        app.settle();
        assertTrue(app.describe(), app.describe().contains("Internet is not reachable at the moment"));
    }

    /** The older start screen keeps a downloaded schedule whose version has more digits than the apk's 97. */
    @Test
    public void newMainActivityKeepsTheDatabaseOfALongerVersionNumber() throws Exception {
        DataModel.getInstance().setPreference("dbVersion", "100");
        DataModel.getInstance().setPreference("newDbVersion", "100");
        Harness.execute(database(), "CREATE TABLE Marker(x)");
        app.launch(new Intent(RuntimeEnvironment.getApplication(), NewMainActivity.class));
        app.settle();
        Harness.execute(database(), "SELECT * FROM Marker");   // throws once the file is gone
        assertEquals("100", DataModel.getInstance().getPreferenceString("dbVersion"));
    }

    private static File database() {
        return new File(Harness.DEVICE_DATA_DIR + "/databases/" + Constants.FIXED_DB_NAME);
    }

    @Test
    public void busRouteItemShowsTheFirstStopOfTodaysFirstTrip() {
        int index = DataModel.getInstance().getRoutes().indexOf(DataModel.getInstance().getBusRoute("7-Lakeview"));
        open(BusRouteItem.class, new Intent().putExtra("busIndex", index));
        // the short variant from Central (stop CS010) runs first in the morning
        assertEquals("CS010", text("busName"));
    }

    @Test
    public void busRouteItemShowsNoStopForARouteWithNoTripsToday() throws Exception {
        // route 44 to Oak Park has no trips on any day, in the schedule the app keeps
        app.newProcess();
        Harness.execute(new File(Harness.DEVICE_DATA_DIR + "/databases/" + Constants.FIXED_DB_NAME),
                "UPDATE AllBusTrips SET Schedule = ? WHERE BusNumber = '44' AND BusName = 'Oak Park'", "NONE");
        app.launchLauncher();
        app.settle();
        int index = DataModel.getInstance().getRoutes().indexOf(DataModel.getInstance().getBusRoute("44-Oak Park"));
        open(BusRouteItem.class, new Intent().putExtra("busIndex", index));
        assertEquals("", text("busName"));
    }

    @Test
    public void singleListItemShowsTheStopsPosition() {
        open(SingleListItem.class, new Intent().putExtra("stopID", "ST201"));
        assertEquals("45.427000, -75.688000", text("product_label"));
    }

    @Test
    public void fragmentTestShowsItsText() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new FragmentTest()).commitNow();
        assertEquals("This is a fragment", ((TextView) host.findViewById(R.id.my_frag_txt)).getText().toString());
    }

    @Test
    public void appPreferencesListsTheSettings() {
        Activity prefs = open(AppPreferences.class, new Intent());
        ListView list = prefs.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
    }
}
