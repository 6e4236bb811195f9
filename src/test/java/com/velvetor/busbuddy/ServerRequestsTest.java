package com.velvetor.busbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvetor.busbuddy.standin.Harness;
import com.velvetor.busbuddy.utils.MyFirebaseMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The app's requests to its own server: the unique code and the FCM token, and GetURL's
 * next trips with real-time times, as the start, the push-message service and ShowStopTimes use them.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        Harness.start();
        Harness.prepareAppData();
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.endScreens();
    }

    private static DataModel model() {
        return DataModel.getInstance();
    }

    /** A later start: the schedule database is already on the device. */
    private void startApp() throws Exception {
        Harness.installBucketDatabase();
        app.launchLauncher();
        app.settle();
    }

    @Test
    public void theUniqueCodeIsRegisteredAtStartAndATokenReachesTheServerOnceItExists() throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(event, 0);
        assertEquals(1, services.size());
        assertEquals(MyFirebaseMessagingService.class.getName(), services.get(0).serviceInfo.name);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        // a token before any code: kept on the device only
        service.onNewToken("token-1");
        assertEquals("token-1", model().getPreferenceString("fcm token"));
        assertFalse(Harness.registeredCodes().containsValue("token-1"));

        // the start registers a code; the two codes it tries first are taken by other devices
        int takenBefore = Collections.frequency(Harness.registeredCodes().values(), "another device");
        Harness.takeNextCodes(2);
        startApp();
        Map<String, String> codes = Harness.registeredCodes();
        String code = model().getPreferenceString("unique code-rt");
        assertEquals(6, code.length());
        assertEquals("token-1", codes.get(code));   // ours, with the token sent once it existed
        assertEquals(takenBefore + 2, Collections.frequency(codes.values(), "another device"));

        service.onNewToken("token-2");
        app.settle();
        assertEquals("token-2", Harness.registeredCodes().get(code));
    }

    @Test
    public void showStopTimesGetsTheNextTripsWithRealTimeTimes() throws Exception {
        Harness.serverTime(MapsTest.BUSES_RUNNING);   // buses on the road at any hour
        startApp();
        int delay = new JSONObject(stubFile("realtime.json")).getJSONObject("routes").getJSONObject("7").getInt("delay");
        BusRoutes route = model().getBusRoute("7-Lakeview");
        Stops stop = model().getStopFromID("ST201");
        ListAdapter rows = showStopTimes("ST201", route.getBusKey());

        // the arrivals GetURL handed on: each due at its scheduled time (from the server's clock),
        // delay minutes later when a bus on the road reports it (give or take the minute the
        // reply's whole minutes lose), and due from now as the server counted
        List<GPSArrivalItem> items = new ArrayList<>(model().getGPSdata());
        assertFalse(items.isEmpty());
        List<StopTimeInfo> schedule = model().getArrivalTimesForBusAtStop(route, stop);
        int gpsItems = 0;
        for (GPSArrivalItem item : items) {
            assertEquals("7", item.getRouteNum());
            assertEquals("ST201", item.getStopID());
            assertEquals(0, item.getDirectionID());
            int expected = item.isGPSfound() ? delay : 0;
            int minutes = Integer.parseInt(item.getAdjustedScheduleTime());
            boolean found = false;
            for (StopTimeInfo s : schedule) {
                int late = minutes - Utility.minutesUntilWithoutAdjustingTime(MapsTest.BUSES_RUNNING, s.getArrivalTime());
                found |= s.getRouteID().equals(item.tripID) && late >= expected - 1 && late <= expected + 1;
            }
            assertTrue(item.tripID + " in " + minutes + " min", found);
            int due = Utility.minutesUntilWithoutAdjustingTime(Utility.nowTime(), item.getComputedArrivalTime());
            assertTrue(item.getComputedArrivalTime(), due <= minutes && due >= minutes - 1);
            if (item.isGPSfound()) gpsItems++;
        }
        // the screen shows the real-time time on the row of each trip a bus reports
        int gpsRows = 0;
        for (int i = 0; i < rows.getCount(); i++) {
            StopTimeInfo row = (StopTimeInfo) rows.getItem(i);
            if (row.getGPSarrivalTime().isEmpty()) continue;
            gpsRows++;
            boolean shown = false;
            for (GPSArrivalItem item : items) {
                shown |= item.isGPSfound() && item.getRouteStartTime().equals(row.getRouteStartTime())
                        && item.getComputedArrivalTime().equals(row.getGPSarrivalTime());
            }
            assertTrue(row.getRouteStartTime(), shown);
        }
        assertTrue(gpsItems > 0);
        assertEquals(gpsItems, gpsRows);
    }

    @Test
    public void getUrlCallsBackOnceOnTheMainThreadPerPostWhateverTheReply() throws Exception {
        startApp();
        Stops terminal = model().getStopFromID("ST203");
        List<BusRoutes> routes = Arrays.asList(model().getBusRoute("7-Lakeview"), model().getBusRoute("12-College"));
        final List<List<GPSArrivalItem>> replies = new ArrayList<>();
        final List<Boolean> successes = new ArrayList<>();
        GetURL request = new GetURL(routes, terminal, context) {
            @Override
            public void onGPSreceived(List<GPSArrivalItem> items, boolean success) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                replies.add(items);
                successes.add(success);
            }
        };

        // both routes in one callback; route 12 does not come to the terminal: an empty reply
        request.postMultipleReqest();
        await(replies, 1);
        assertEquals(Boolean.TRUE, successes.get(0));
        assertFalse(replies.get(0).isEmpty());
        for (GPSArrivalItem item : replies.get(0)) assertEquals("7", item.getRouteNum());
        // asked again within 5 seconds: the same arrivals without asking; forced: asked anew
        request.postRequest(false);
        await(replies, 2);
        assertSame(replies.get(0).get(0), replies.get(1).get(0));
        request.postRequest(true);
        await(replies, 3);
        assertEquals(replies.get(0).size(), replies.get(2).size());
        assertNotSame(replies.get(0).get(0), replies.get(2).get(0));

        GetURL routeTwelve = new GetURL(routes.get(1), terminal, context) {
            @Override
            public void onGPSreceived(List<GPSArrivalItem> items, boolean success) {
                replies.add(items);
                successes.add(success);
            }
        };
        routeTwelve.postRequest(true);
        await(replies, 4);
        assertEquals(Boolean.TRUE, successes.get(3));
        assertTrue(replies.get(3).isEmpty());

        // the server fails: the callback still comes, without success
        Harness.failNext("/busbuddy/ottawa/1.0/sq.php", 1);
        request.postRequest(true);
        await(replies, 5);
        assertEquals(Boolean.FALSE, successes.get(4));
        assertTrue(replies.get(4).isEmpty());
    }

    @Test
    public void aTripTheServerReportsCancelledShowsCancelledOnTheStopTimes() throws Exception {
        startApp();
        BusRoutes route = model().getBusRoute("7-Lakeview");
        StopTimeInfo next = null;
        for (StopTimeInfo s : model().getArrivalTimesForBusAtStop(route, model().getStopFromID("ST201"))) {
            if (next == null && minutesUntil(s) >= 3) next = s;
        }
        Harness.tripStatus(next.getRouteID(), 3);
        // the service updates cancel some trips too (shown while they are among the next ones)
        List<String> alsoCancelled = new ArrayList<>();
        JSONArray updates = new JSONObject(stubFile("serviceupdates.json")).getJSONArray("updates");
        for (int i = 0; i < updates.length(); i++) {
            JSONObject cancel = updates.getJSONObject(i).optJSONObject("cancel");
            if (cancel != null && cancel.getString("route").equals("7") && cancel.getInt("direction") == 0) {
                alsoCancelled.add(cancel.getString("start"));
            }
        }

        ListAdapter rows = showStopTimes("ST201", route.getBusKey());
        ListView list = (ListView) app.find("list");
        String cancelled = context.getString(R.string.cancelled);
        int shown = 0;
        for (int i = 0; i < rows.getCount(); i++) {
            StopTimeInfo row = (StopTimeInfo) rows.getItem(i);
            TextView label = rows.getView(i, null, list).findViewById(R.id.untillabelSched);
            boolean isCancelled = label.getText().toString().equals(cancelled);
            boolean thatTrip = row.getRouteStartTime().equals(next.getRouteStartTime()) && row.tripLength == next.tripLength;
            if (thatTrip) {
                assertTrue(row.getRouteStartTime(), isCancelled);
                shown++;
            } else if (isCancelled) {
                assertTrue(row.getRouteStartTime(), alsoCancelled.contains(row.getRouteStartTime()));
            }
        }
        assertTrue(shown > 0);
    }

    /** Opens the stop times of routes at a stop as the main menu's route badge does. */
    private ListAdapter showStopTimes(String stopID, String busKey) {
        app.launch(new Intent(context, ShowStopTimes.class).putExtra("parent", context.getString(R.string.main_menu_title))
                .putExtra("stopID", stopID).putExtra("busKey", busKey));
        app.settleUntil(() -> !model().getGPSdata().isEmpty());   // the real-time arrivals are in
        assertTrue(app.describe(), app.current() instanceof ShowStopTimes);
        return ((ListView) app.find("list")).getAdapter();
    }

    /** Minutes from now to a scheduled arrival (of today or a later day). */
    private static int minutesUntil(StopTimeInfo s) {
        return Utility.minutesUntilWithoutAdjustingTime(Utility.nowTime(), s.getArrivalTime()) + 1440 * s.dayNum;
    }

    private static void await(List<?> replies, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (replies.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, replies.size());
    }

    private static String stubFile(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Harness.projectDir(), "stubs/" + name).toPath()), StandardCharsets.UTF_8);
    }
}
