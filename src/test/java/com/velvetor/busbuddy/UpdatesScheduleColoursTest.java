/*
 * Drives the app under Robolectric from the launcher's main menu through AppDriver, which taps
 * views by the names passed to click and find and is settled after each step, to check service
 * updates, trip cancellations from the feed, the schedule manager's download, and the colour
 * scheme and personal colour screens. Expected values are read from serviceupdates.json in the
 * project directory and from the app's colour scheme asset, so the tests follow whatever those
 * files hold. Each test begins with setUp's fresh harness, app data and installed schedule
 * database. That database gets an extra Marker table so databaseKept can tell whether the app
 * later replaced its copy. Colours are compared as "#RRGGBB" strings read from drawn badge pixels
 * or box backgrounds.
 */
package com.velvetor.busbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvetor.busbuddy.Screens.ColourChooser;
import com.velvetor.busbuddy.Screens.ColourSchemeChooser;
import com.velvetor.busbuddy.model.ColourScheme;
import com.velvetor.busbuddy.standin.Harness;
import com.velvetor.busbuddy.utils.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Service updates, the RSS cancellations, the schedule manager and the colour screens,
 * reached from the main menu's three-dot menu and settings as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // the badges' pixels are drawn
public class UpdatesScheduleColoursTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private AppDriver app;
    /**
     * The installed schedule database file; setUp marks it with a Marker table, and databaseKept
     * queries this same file later.
     */
    private File database;

    /**
     * Runs before each test in this order: start the harness, prepare app data, create the driver,
     * then install and mark the database the app will open.
     */
    @Before
    public void setUp() throws Exception {
        Harness.start();
        Harness.prepareAppData();
        app = new AppDriver();
        database = Harness.installBucketDatabase();
        Harness.execute(database, "CREATE TABLE Marker(x)");
    }

    /**
     * Ends the screens the driver opened so the next test starts with none.
     */
    @After
    public void tearDown() {
        app.endScreens();
    }

    private static DataModel model() {
        return DataModel.getInstance();
    }

    /**
     * Launches through the launcher intent and fails with the driver's description of the screen
     * unless MainMenu is showing.
     */
    private void startApp() {
        app.launchLauncher();
        app.settle();
        assertTrue(app.describe(), app.current() instanceof MainMenu);
    }

    /** Taps a settings or three-dot menu entry on the main menu. */
    private void menu(String opener, String entry) {
        assertTrue(app.click(opener));
        app.settle();
        assertTrue(app.describe(), app.click(entry));
        app.settle();
    }

    @Test
    public void theServiceUpdatesAreListedAndOneOpensAndAFailureIsTold() throws Exception {
        startApp();
        menu("dotmenu", "serviceupdates");
        assertTrue(app.describe(), app.current() instanceof ListOfServiceUpdates);
        ListView list = (ListView) app.find("list");
        // The list is checked row by row against this file: same count, each title, and one route
        // chip per listed route, in order.
        JSONArray updates = new JSONObject(stubFile("serviceupdates.json")).getJSONArray("updates");
        assertEquals(updates.length(), list.getAdapter().getCount());
        for (int i = 0; i < updates.length(); i++) {
            // Builds each row straight from the adapter with no recycled view, so no scrolling is
            // needed.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(updates.getJSONObject(i).getString("title"), ((TextView) row.findViewById(R.id.updatetitle)).getText().toString());
            ViewGroup chips = row.findViewById(R.id.busaffected1);
            JSONArray routes = updates.getJSONObject(i).getJSONArray("routes");
            assertEquals(routes.length(), chips.getChildCount());
            for (int k = 0; k < routes.length(); k++) {
                assertEquals(routes.getString(k), ((TextView) chips.getChildAt(k)).getText().toString());
            }
        }

        // "list:1" taps the second row, so the web view's last URL must end with "/" plus that
        // update's id.
        app.click("list:1");
        app.settle();
        assertTrue(app.describe(), app.current() instanceof ShowServiceUpdates);
        String url = shadowOf((WebView) app.find("webview")).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/" + updates.getJSONObject(1).getString("id")));

        // Two backs leave the detail screen and the list and return to the main menu.
        app.click("backbutton");
        app.settle();
        app.click("backbutton");
        app.settle();
        // With failNext set for the backup.php path, reopening the list must show no rows and a
        // "message" view.
        Harness.failNext("/busbuddy/ottawa/1.0/backup.php", 1);
        menu("dotmenu", "serviceupdates");
        assertEquals(0, ((ListView) app.find("list")).getAdapter().getCount());
        assertTrue(app.describe(), app.find("message") != null);
    }

    @Test
    public void theCancellationsOfTheFeedAreMatchedToTheirTrips() throws Exception {
        startApp();
        // -100 is a minute count far below any time of day, so the feed counts as last read long
        // ago and opening the stop times must read it again.
        model().setLastCancelListQuery(-100);   // the last look at the feed was long ago
        app.launch(new Intent(context, ShowStopTimes.class).putExtra("parent", context.getString(R.string.main_menu_title))
                .putExtra("stopID", "ST201").putExtra("busKey", "7-Lakeview"));
        // Waits until the updater holds a cancellation, not just until the screen settles.
        app.settleUntil(() -> model().getRSSUpdater().getTripCancelInfo() != null);

        List<TripCancellationItem> items = model().getTripCancelList();
        JSONArray updates = new JSONObject(stubFile("serviceupdates.json")).getJSONArray("updates");
        assertEquals(updates.length(), items.size());
        TripCancellationItem cancelled = null;
        for (TripCancellationItem item : items) {
            if (item.getTitle().equals(updates.getJSONObject(0).getString("title"))) {
                cancelled = item;
            } else {
                // Only the first update names a cancelled trip; every other item must be left with
                // a null route ID.
                assertNull(item.getTitle(), item.getRouteID());
            }
        }
        // "The 07:30 trip from ... (arriving hh:mm) is cancelled": today's 07:30 trip of 7 to Lakeview
        JSONObject cancel = updates.getJSONObject(0).getJSONObject("cancel");
        // Takes the arrival time out of the description text, e.g. "arriving 08:05" yields
        // "08:05", to compare with the last cancelled time.
        Matcher arriving = Pattern.compile("arriving (\\d\\d:\\d\\d)").matcher(cancelled.getDescription());
        assertTrue(cancelled.getDescription(), arriving.find());
        BusRoutes route = model().getBusRoute("7-Lakeview");
        assertSame(route, cancelled.getBusRoute());
        // The matched trip must be one of today's trips for the route, and its start time must
        // equal the feed's "start".
        assertTrue(model().getTripForBusForDate(route.getBusKey(), route, Utility.today()).contains(cancelled.getRouteID()));
        assertEquals(cancel.getString("start"), DatabaseHelper.getInstance().getRouteInfo(cancelled.getRouteID()).get_routeStartTime());
        assertEquals(cancel.getString("start"), cancelled.getFirstTimeCancel());
        assertEquals(arriving.group(1), cancelled.getLastTimeCancel());
        RealTimeUpdates updater = model().getRSSUpdater();
        assertSame(cancelled, updater.getTripCancelInfo());
        // The trip counts as cancelled ten minutes after its start, e.g. "07:30" checked at
        // "07:40", but no longer ten minutes after its arrival.
        assertTrue(updater.isTripCancelled(cancelled.getRouteID(), Utility.addMinutesToTime(cancel.getString("start"), 10)));
        assertFalse(updater.isTripCancelled(cancelled.getRouteID(), Utility.addMinutesToTime(arriving.group(1), 10)));
    }

    @Test
    public void theScheduleManagerSaysTheScheduleIsTheLatest() throws Exception {
        startApp();
        menu("settings", "schedulemanager");
        assertTrue(app.describe(), app.current() instanceof ScheduleManager);
        assertTrue(app.describe(), app.describe().contains(context.getString(R.string.have_current_schedule)));
        app.click("button:Ok");
        app.settle();
        assertTrue(app.current() instanceof MainMenu);
        // Dismissing with Ok leaves the marked database in place, so nothing was downloaded.
        assertTrue(databaseKept());
    }

    @Test
    public void theScheduleManagerDownloadsNewerDataAndAFailedTryLeavesTheScheduleReadable() throws Exception {
        startApp();
        // newer data reaches storage; the user leaves the app and comes back: the menu checks storage
        assertTrue(Harness.bucketDatabase().setLastModified(System.currentTimeMillis() + 3600000));
        // Leaving with back and relaunching brings up the main menu again, which finds the newer
        // file, sets NEW_BUSDATA_AVAILABLE and stores the size as text ending in " MB".
        app.click("back");
        app.settle();
        startApp();
        assertTrue(databaseKept());
        assertTrue(model().getPreferenceBool(Constants.NEW_BUSDATA_AVAILABLE));
        String size = model().getPreferenceString(Constants.NEW_BUSDATA_SIZE);
        assertTrue(size, size.endsWith(" MB"));

        // the download fails: back on the main menu the screens still read the schedule
        assertTrue(Harness.bucketDatabase().delete());
        menu("settings", "schedulemanager");
        // The prompt quotes the size string stored on relaunch.
        assertTrue(app.describe(), app.describe().contains("Do you want to download the latest schedule " + size));
        app.click("button:YES");
        app.settle();
        assertTrue(app.describe(), app.current() instanceof MainMenu);
        assertTrue(databaseKept());
        app.launch(new Intent(context, ShowStopTimes.class).putExtra("parent", context.getString(R.string.main_menu_title))
                .putExtra("stopID", "ST201").putExtra("busKey", "7-Lakeview"));
        app.settleUntil(() -> app.find("list") != null);   // (no real time: the server has lost its data too)
        assertTrue(app.describe(), app.current() instanceof ShowStopTimes);
        assertTrue(((ListView) app.find("list")).getAdapter().getCount() > 0);
        app.click("backbutton");
        app.settle();

        // tried again: downloaded with its progress, and the main menu loads the new schedule
        Harness.buildBucket();
        menu("settings", "schedulemanager");
        // Kept because after the download the current screen is MainMenu again; the progress bar
        // is then read from this finished activity.
        Activity manager = app.current();
        app.click("button:YES");
        app.settle();
        assertEquals(100, ((ProgressBar) manager.findViewById(R.id.downloadprogress)).getProgress());
        assertTrue(app.describe(), app.current() instanceof MainMenu);
        // The Marker table is gone, so the app replaced its database; ST203's name must come from
        // the new data.
        assertFalse(databaseKept());
        assertFalse(model().getPreferenceBool(Constants.NEW_BUSDATA_AVAILABLE));
        assertTrue(model().modelInitialized());
        assertEquals("Lakeview Terminal", model().getStopFromID("ST203").getName());
    }

    @Test
    public void aChosenColourSchemeRecoloursTheRouteBadges() throws Exception {
        startApp();
        BusRoutes route = model().getBusRoute("7-Lakeview");
        // The first letter of the direction name is the key in each scheme's JSON; before any
        // choice the badge matches scheme "000".
        String key = route.getDirectionName().substring(0, 1);
        JSONObject schemes = colourSchemes();
        assertEquals(schemes.getJSONObject("000").getJSONArray(key).getString(0), badgeColour(route));

        menu("settings", "colourscheme");
        assertTrue(app.describe(), app.current() instanceof ColourSchemeChooser);
        ListAdapter rows = ((ListView) app.find("list")).getAdapter();
        assertEquals(schemes.length(), rows.getCount());
        int chosen = -1;
        // Each row's name must match the asset's entry for its ID; the row whose ID is "002" is
        // remembered to be tapped.
        for (int i = 0; i < rows.getCount(); i++) {
            ColourScheme scheme = (ColourScheme) rows.getItem(i);
            assertEquals(schemes.getJSONObject(scheme.getID()).getString("name"), scheme.getName());
            if (scheme.getID().equals("002")) chosen = i;
        }
        app.click("list:" + chosen);
        app.settle();
        // Tapping the row saves its ID under COLOUR_KEY and redraws the badge in that scheme's
        // first colour for the key.
        assertEquals("002", model().getPreferenceString(Constants.COLOUR_KEY));
        assertEquals(schemes.getJSONObject("002").getJSONArray(key).getString(0), badgeColour(route));
    }

    @Test
    public void personalColoursAreSavedUsedAndTurnedOff() throws Exception {
        startApp();
        BusRoutes route = model().getBusRoute("7-Lakeview");
        String schemeColour = badgeColour(route);
        // the boxes are N, S, E, W, L
        String box = "box" + ("NSEWL".indexOf(route.getDirectionName().charAt(0)) + 1);
        menu("settings", "colourpick");
        assertTrue(app.describe(), app.current() instanceof ColourChooser);
        assertEquals(schemeColour, boxColour(box));

        // a new hue for the route's direction, saved: the scheme stays in use
        app.click(box);
        ImageView hue = (ImageView) app.find("hue");
        long now = SystemClock.uptimeMillis();
        // One ACTION_DOWN at half the hue image's intrinsic width and 5 px down picks a hue and
        // recolours the chosen box at once.
        hue.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, hue.getDrawable().getIntrinsicWidth() / 2f, 5, 0));
        String personal = boxColour(box);
        assertFalse(personal.equals(schemeColour));
        app.click("dotmenutext");
        app.settle();
        assertTrue(app.describe(), app.describe().contains(context.getString(R.string.personal_save)));
        app.click("button:OK");
        // Saving stores the new colour in PERSONAL_COLORS, but the badge keeps the scheme colour
        // until the personal colours are turned on.
        assertTrue(model().getPreferenceString(Constants.PERSONAL_COLORS).contains(personal));
        assertEquals(schemeColour, badgeColour(route));

        // The yes and no radios switch USE_PERSONAL_COLORS immediately, and the badge follows each
        // switch.
        app.click("radioyes");
        assertTrue(model().getPreferenceBool(Constants.USE_PERSONAL_COLORS));
        assertEquals(personal, badgeColour(route));
        app.click("radiono");
        assertFalse(model().getPreferenceBool(Constants.USE_PERSONAL_COLORS));
        assertEquals(schemeColour, badgeColour(route));

        // opened again, the chooser starts from the saved colours
        app.click("backbutton");
        app.settle();
        menu("settings", "colourpick");
        assertEquals(personal, boxColour(box));
    }

    @Test
    public void aChosenTextColourStaysWhenTheBarsMoveAndIsSaved() throws Exception {
        startApp();
        menu("settings", "colourpick");
        app.click("box1");   // Northbound
        // The name holds whether the text was not white; the other text colour is then chosen, so
        // the click always changes it, and "blacktest" is the view name as it stands.
        boolean white = ((TextView) app.find("box1")).getCurrentTextColor() != Color.WHITE;
        app.click(white ? "whitetext" : "blacktest");
        ImageView hue = (ImageView) app.find("hue");
        long now = SystemClock.uptimeMillis();
        // Moving the hue bar must leave the chosen text colour on the box.
        hue.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, hue.getDrawable().getIntrinsicWidth() / 3f, 5, 0));
        assertEquals(white ? Color.WHITE : Color.BLACK, ((TextView) app.find("box1")).getCurrentTextColor());
        app.click("dotmenutext");
        app.settle();
        app.click("button:OK");
        JSONObject saved = new JSONObject(model().getPreferenceString(Constants.PERSONAL_COLORS)).getJSONObject("XXX");
        // Saved colours sit under "XXX", with the text colour at element 1 of the direction's
        // array, e.g. "#FFFFFF" when white was chosen.
        assertEquals(white ? "#FFFFFF" : "#000000", saved.getJSONArray("N").getString(1));
    }

    @Test
    public void theFeedLookedAtLateInTheEveningIsLookedAtAgainAfterMidnight() throws Exception {
        startApp();
        // the last look at the feed: yesterday evening, at a later minute of the day than now
        model().setLastCancelListQuery(Math.max(1430, Utility.minutesSinceMidnight() + 2));
        app.launch(new Intent(context, ShowStopTimes.class).putExtra("parent", context.getString(R.string.main_menu_title))
                .putExtra("stopID", "ST201").putExtra("busKey", "7-Lakeview"));
        app.settleUntil(() -> model().getRSSUpdater().getTripCancelInfo() != null);
        JSONArray updates = new JSONObject(stubFile("serviceupdates.json")).getJSONArray("updates");
        assertEquals(updates.length(), model().getTripCancelList().size());
    }

    /** The colour of a route's badge, beside its number, as "#RRGGBB". */
    private String badgeColour(BusRoutes route) {
        Bitmap badge = route.getBusRouteImage(context);
        // Samples 2 dp in from the left, halfway down the badge; the 0xFFFFFF mask drops alpha, so
        // 0xFF1E88E5 formats as "#1E88E5".
        return String.format("#%06X", badge.getPixel(Utility.convertToPx(2, context), badge.getHeight() / 2) & 0xFFFFFF);
    }

    private String boxColour(String box) {
        // Assumes the box background is a ColorDrawable and formats its colour the same way as
        // badgeColour.
        return String.format("#%06X", ((ColorDrawable) app.find(box).getBackground()).getColor() & 0xFFFFFF);
    }

    /** Fails when the app's copy of the schedule database is not the one it had (the marker table is gone). */
    private boolean databaseKept() {
        try {
            // Any failure, such as the Marker table being gone, yields false.
            Harness.execute(database, "SELECT * FROM Marker");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private JSONObject colourSchemes() throws Exception {
        // The asset's file name comes from the colour_file string resource.
        try (InputStream in = context.getAssets().open(context.getString(R.string.colour_file))) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static String stubFile(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Harness.projectDir(), "stubs/" + name).toPath()), StandardCharsets.UTF_8);
    }
}
