/*
 * Drives the app's start from the launcher through a test driver and checks what it leaves behind:
 * the schedule database file, the loaded model, the preferences and the main menu's intro message.
 * Each test starts the harness, prepares app data and builds a fresh driver whose listener records
 * every event together with a description of the screen at that moment. Tests that install a
 * database first add a Marker table to it, so databaseKept tells whether that same file survived
 * or was replaced. Dialogs are found by their text in the driver's description and answered by
 * clicking their buttons.
 */
package com.velvetor.busbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: MainMenu launched from the launcher downloads or opens the schedule
 * database, loads the model, asks for location once and shows the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppDriver app;
    private final List<String> events = new ArrayList<>();
    private File database;

    @Before
    public void setUp() throws Exception {
        Harness.start();
        Harness.prepareAppData();
        app = new AppDriver();
        // Each event is stored with the screen description at the time it fires, so a failing
        // count assertion prints what was on screen for every event.
        app.listener = event -> events.add(event + " | " + app.describe());
        // This is the file the app opens; tests read and change it only through the harness.
        database = new File(Harness.DEVICE_DATA_DIR + "/databases/" + Constants.FIXED_DB_NAME);
    }

    @After
    public void tearDown() {
        // Ends the screens after each test so the next one begins from a fresh launch.
        app.endScreens();
    }

    private DataModel model() {
        return DataModel.getInstance();
    }

    private String message() {
        TextView message = (TextView) app.find("message");
        // A missing message view reads as empty text, so the intro check fails as an assertion
        // rather than a NullPointerException.
        return message == null ? "" : message.getText().toString();
    }

    private void assertMainMenuWithIntro() {
        assertTrue(app.describe(), app.current() instanceof MainMenu);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.intro_message), message());
        // Finding stop ST203 by name shows that the model was loaded from the schedule, not only
        // that the menu is shown.
        assertEquals("Lakeview Terminal", model().getStopFromID("ST203").getName());
    }

    /** Fails when the app's copy of the schedule database is not the one it had (a marker table is gone). */
    private boolean databaseKept() {
        try {
            // The query succeeds only while the file still holds the table added before launch;
            // any exception, a missing file included, counts as replaced.
            Harness.execute(database, "SELECT * FROM Marker");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void firstRunDownloadsLoadsAsksForLocationOnceAndShowsTheMenu() throws Exception {
        app.launchLauncher();
        app.settle();

        assertTrue(database.isFile());
        assertMainMenuWithIntro();
        // Exactly one opening of AskPermission: location is asked for once during the whole start.
        assertEquals(events.toString(), 1, events.stream().filter(e -> e.startsWith("opened AskPermission")).count());
        assertTrue(model().getPreferenceBool("loc requested"));
        assertTrue(model().getPreferenceBool("show_times_main"));
    }

    @Test
    public void refusingLocationStoresNoLocationAndStillShowsTheMenu() throws Exception {
        // With permissions refused, the app must still reach the menu and remember the refusal
        // under "NO LOCATION".
        app.grantPermissions = false;
        app.launchLauncher();
        app.settle();

        assertTrue(model().getPreferenceBool("NO LOCATION"));
        assertMainMenuWithIntro();
    }

    @Test
    public void aStoredCurrentDatabaseIsOpenedWithoutDownloadAndBuildsTheRoutes() throws Exception {
        Harness.installBucketDatabase();
        // Added after installing, so the table exists only in this copy of the file.
        Harness.execute(database, "CREATE TABLE Marker(x)");
        app.launchLauncher();
        app.settle();

        assertMainMenuWithIntro();
        assertTrue(databaseKept());
        // An empty dialog list means no download, expiry or retry prompt appeared for a current
        // database.
        assertTrue(app.dialogs().isEmpty());

        // every route is found by its key, has a direction and the colours of that direction in
        // the colour scheme asset's scheme "000"
        JSONObject scheme = colourSchemes().getJSONObject("000");
        List<String> keys = new ArrayList<>();
        for (BusRoutes b : model().getRoutes()) {
            keys.add(b.getBusKey());
            // assertSame checks that lookup by key returns the very object held in the route list.
            assertSame(b.getBusKey(), b, model().getBusRoute(b.getBusKey()));
            assertTrue(b.getBusKey() + " " + b.getDirectionName(),
                    Arrays.asList("Northbound", "Southbound", "Eastbound", "Westbound", "Loop").contains(b.getDirectionName()));
            // A direction's scheme key is its first letter, e.g. "Northbound" gives "N", while
            // "Loop" uses "L"; element 0 is the background colour and element 1 the text colour.
            JSONArray colours = scheme.getJSONArray(b.getDirectionName().equals("Loop") ? "L" : b.getDirectionName().substring(0, 1));
            assertEquals(b.getBusKey(), colours.getString(0), b.getBackgroundColour());
            assertEquals(b.getBusKey(), colours.getString(1), b.getTextColour());
        }
        assertTrue(keys.toString(), keys.containsAll(Arrays.asList("7-Lakeview", "7-Birch Park", "12-Oak Park", "12-College",
                "44-Lakeview", "44-Oak Park")));
    }

    @Test
    public void newerDataInStorageIsOfferedAtTheNextStartAndYesReplacesTheDatabase() throws Exception {
        Harness.installBucketDatabase();
        Harness.execute(database, "CREATE TABLE Marker(x)");
        app.launchLauncher();
        app.settle();
        assertTrue(databaseKept());

        // newer data reaches storage; the user leaves the app and comes back: the menu checks storage
        Harness.buildBucket();
        // Backing out and relaunching in the same process only sets the new-data flag; the
        // database is left as it was.
        app.click("back");
        app.settle();
        app.launchLauncher();
        app.settle();
        assertTrue(model().getPreferenceBool(Constants.NEW_BUSDATA_AVAILABLE));
        assertTrue(databaseKept());

        // The offer appears after a new process start; YES replaces the file, so the Marker table
        // is gone and the flag is cleared.
        app.newProcess();
        app.launchLauncher();
        app.settle();
        assertTrue(app.describe(), app.describe().contains("Do you want to download a new schedule"));
        app.click("button:YES");
        app.settle();

        assertFalse(databaseKept());
        assertFalse(model().getPreferenceBool(Constants.NEW_BUSDATA_AVAILABLE));
        assertMainMenuWithIntro();
    }

    @Test
    public void anExpiredScheduleIsDownloadedAgain() throws Exception {
        Harness.installBucketDatabase();
        Harness.execute(database, "CREATE TABLE Marker(x)");
        // Deleting every day from today on leaves no future schedule, so the start reports it as
        // expired.
        Harness.execute(database, "DELETE FROM DaySchedule WHERE Date >= ?", Utility.today());
        app.launchLauncher();
        app.settle();
        assertTrue(app.describe(), app.describe().contains("Bus Schedule has expired"));
        app.click("button:OK");
        app.settle();

        assertFalse(databaseKept());
        assertFalse(model().hasScheduleExpired());
        assertMainMenuWithIntro();
    }

    @Test
    public void aFailedDownloadOffersToTryAgain() throws Exception {
        // Deleting the bucket's database makes the first download fail; rebuilding it before YES
        // lets the retry succeed.
        assertTrue(Harness.bucketDatabase().delete());
        app.launchLauncher();
        app.settle();
        assertTrue(app.describe(), app.describe().contains("Download failed.  Try again?"));

        Harness.buildBucket();
        app.click("button:YES");
        app.settle();
        assertTrue(database.isFile());
        assertMainMenuWithIntro();
    }

    private static JSONObject colourSchemes() throws Exception {
        // The asset's name is read from the colour_file string resource.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(
                RuntimeEnvironment.getApplication().getString(R.string.colour_file))) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
