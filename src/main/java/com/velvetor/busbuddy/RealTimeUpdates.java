/*
 * Keeps the DataModel's trip cancellation list current and answers whether a given trip is
 * cancelled. fetch makes a query at most once every ten minutes: it empties the shared list in
 * place, hands it to HandleXML with the feed URL, and waits for a local "updates" broadcast. A
 * "success" message leads to parseCancellation, which reads a route number and times from each
 * item and attaches the matching route ID; any other message only unregisters the receiver. The
 * static updateInProgress flag keeps out a second fetch until itFailed, nothingToDo or
 * parseCancellation clears it, and isTripCancelled reads the same list under its lock.
 */
package com.velvetor.busbuddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.text.HtmlCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RealTimeUpdates {
    final String finalUrl = "http://www.octranspo1.com/feeds/updates-en/";
    ArrayList<String> balls;
    private ArrayList<TripCancellationItem> tripCancelList;
    HandleXML xmlHandler;
    private Context myContext;
    private TripCancellationItem cancelItemOfInterest;
    /**
     * Static, so every instance shares it. Only the three finishing methods clear it, so after a
     * query it stays set until the "updates" broadcast arrives.
     */
    static boolean updateInProgress = false;

    public RealTimeUpdates() {}
    public void fetch(Context context) {
        synchronized (this) {
            if (updateInProgress) {
                return;
            }
            updateInProgress = true;
        }
        // Registered before either early exit, because nothingToDo, itFailed and parseCancellation
        // all unregister it.
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("updates"));
        // Must be set before nothingToDo below, which unregisters through myContext.
        myContext = context;
        int cancelListTime = DataModel.getInstance().getLastCancelListQuery();
        // The DataModel's own list, shared with HandleXML and isTripCancelled, so it is cleared in
        // place rather than replaced.
        tripCancelList = DataModel.getInstance().getTripCancelList();

        if (cancelListTime == -1) {  // no query made yet
            int minutesNow = Utility.minutesSinceMidnight();    // so the first query happens a minute from now
            // With minutesNow at 600 this stores 591, so the test below first passes at minute
            // 602, because 602 > 591 + 10.
            cancelListTime = minutesNow - 9;
            DataModel.getInstance().setLastCancelListQuery(cancelListTime);
            nothingToDo();
            return;
        }
        // Example: after a query at minute 600, a refresh happens from minute 611 on. A last query
        // at 1435 with now at 5 also refreshes, because now is smaller.
        int now = Utility.minutesSinceMidnight();
        // A last query later in the day than now was made before midnight.
        if (now > cancelListTime + 10 || now < cancelListTime) {    // Check for new cancellations every 10 minutes
            // Clear the old cancellation list before fetching a new one
            synchronized (tripCancelList) {
                tripCancelList.clear();
            }
            // The result arrives later through mMessageReceiver, so updateInProgress stays set
            // when fetch returns on this path.
            xmlHandler = new HandleXML(finalUrl, tripCancelList, context);
            xmlHandler.fetchXML();
            System.out.println("XML: MAKING QUERY");
            int nowInMinutes = Utility.minutesSinceMidnight();
            // The time is recorded when the request starts, not when it succeeds, so a failed
            // fetch still waits ten minutes before the next query.
            DataModel.getInstance().setLastCancelListQuery(nowInMinutes);
        } else {
            nothingToDo();
        }
    }

    /**
     * Ends a fetch whose broadcast was not "success". The list keeps whatever HandleXML left in
     * it, and the query time is not rolled back.
     */
    private void itFailed() {
        LocalBroadcastManager.getInstance(myContext).unregisterReceiver(mMessageReceiver);
        synchronized (this) {
            updateInProgress = false;
        }
    }

    /**
     * Ends a fetch that made no request; the receiver registered at the start of fetch is removed
     * here.
     */
    private void nothingToDo() {  // No updates necessary
        LocalBroadcastManager.getInstance(myContext).unregisterReceiver(mMessageReceiver);
        synchronized (this) {
            updateInProgress = false;
        }
    }

    /**
     * Only titles containing a "-" are used; the first run of digits before the dash is the route
     * number. Each BusRoutes with that number is tried until DataModel finds a route ID for the
     * first and last times, and only the first hit is stored on the item.
     */
    private void parseCancellation() {
        LocalBroadcastManager.getInstance(myContext).unregisterReceiver(mMessageReceiver);
        for (TripCancellationItem cancelItem : tripCancelList) {
            String cancelTitle = cancelItem.getTitle();
            System.out.println("Trip Cancel Item: title = " + cancelTitle);
            // Example: "95 - Trim" splits into "95 " and " Trim", giving route "95".
            String[] components = cancelTitle.split("-");
            if (components.length > 1) {
                String busField = components[0].trim();
                String extractedBusNumber = "";
                Pattern pattern = Pattern.compile("([0-9]+)");
                Matcher matcher = pattern.matcher(busField);
                if (matcher.find()) {
                    extractedBusNumber = matcher.group(0);
                    System.out.println("REGEX(bus) " + extractedBusNumber);
                }
                if (extractedBusNumber.equals("")) {    // no bus number in the title
                    extractedBusNumber = "750";
                }
                String cancelDesc = cancelItem.getDescription();
                System.out.println("CANCEL: description = " + cancelDesc);
                // The description is HTML, so tags and entities are removed before the time
                // search.
                String plainText = HtmlCompat.fromHtml(cancelDesc, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
                System.out.println("REGEX: " + plainText);
                // Allows an optional hour and an optional minute part before a final number, so
                // "10:15" splits into two parts, "7:10:15" into three and "5" into one; only
                // two-part matches are kept.
                Pattern pattern2 = Pattern.compile("(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)");
                Matcher matcher2 = pattern2.matcher(plainText);
                ArrayList<String> foundMatches = new ArrayList<>();
                while (matcher2.find()) {
                    String timeFound = matcher2.group(0);
                    System.out.println("CANCEL: time found = " + timeFound);
                    if (timeFound.split(":").length != 2) { // keep only hours:minutes matches
                        continue;
                    }
                    foundMatches.add(timeFound);
                }
                // Example: for "from 9:50 at stop A, 10:15 at stop B, arriving 11:02", the route
                // search uses 9:50 and 11:02, and the item stores 10:15 as its first cancelled
                // time. A fourth match and any after it are ignored. With exactly two matches,
                // both are used as found.
                if (foundMatches.size() < 2) {
                    continue;
                }
                String firstTimeCancel = foundMatches.get(0);
                String lastTimeCancel;
                String storedFirstTimeCancel;  // stored as the first cancelled time
                if (foundMatches.size() < 3) {
                    lastTimeCancel = foundMatches.get(1);
                    storedFirstTimeCancel = firstTimeCancel;
                } else {
                    lastTimeCancel = foundMatches.get(2);
                    storedFirstTimeCancel = foundMatches.get(1);
                }
                // The direction is unknown, so try every route with this bus number
                List<BusRoutes> listOfBuses = DataModel.getInstance().findBusRoutesWithNumber(extractedBusNumber);
                // Reset for every item that reaches this point, so after the loop the field
                // reflects only the last such item, and holds null if that item matched no route.
                cancelItemOfInterest = null;    // it gets filled in below
                for (BusRoutes thisBus : listOfBuses) {
                    System.out.println("CANCEL: bus = " + thisBus.getPrettyBusRoute());
                    System.out.println("BUS: " + thisBus.getPrettyBusRoute());
                    String routeID = DataModel.getInstance().findRouteWithBusAndTimes(thisBus, firstTimeCancel, lastTimeCancel);
                    if (routeID != null) {  // found it
                        System.out.println("RouteID for cancelled trip = " + routeID);
                        cancelItem.setBusRoute(thisBus);
                        cancelItem.setRouteID(routeID);
                        cancelItem.setFirstStopCancelled(null);
                        cancelItem.setFirstTimeCancel(storedFirstTimeCancel);
                        cancelItem.setLastTimeCancel(lastTimeCancel);
                        cancelItemOfInterest = cancelItem;
                        break;
                    }
                }
            }
        }
        synchronized (this) {
            updateInProgress = false;
        }
    }

    /**
     * Returns the item matched during the most recent parse. It is null before any parse, or when
     * the last item searched found no route.
     */
    public TripCancellationItem getTripCancelInfo() {
        return cancelItemOfInterest;
    }

    /**
     * A trip counts as cancelled when some item has the same route ID and Utility places time
     * within that item's first-to-last range, with padding arguments 2 and 2. Holding the list's
     * lock keeps this from interleaving with fetch clearing the list.
     */
    public boolean isTripCancelled(String routeID, String time) {
        synchronized (tripCancelList) {
            for (TripCancellationItem item : tripCancelList) {
                if (routeID.equals(item.getRouteID())) {
                    // Check to see if times match
                    if (Utility.timeOccursInRangeWithPadding(time, item.getFirstTimeCancel(), item.getLastTimeCancel(), 2, 2)) {
                        return true;
                    }
                    System.out.println("RouteID Matched, but times not so much(" + time + ") (" + item.getFirstTimeCancel() +
                            " - " + item.getLastTimeCancel() + ")");
                }
            }
        }
        return false;
    }

    /**
     * Reads the "message" extra of each "updates" broadcast: "success" starts parsing, and any
     * other text ends the fetch through itFailed.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + message);
            if (!message.equals("success")) {
                itFailed();
                return;
            }
            parseCancellation();
        }
    };
}
