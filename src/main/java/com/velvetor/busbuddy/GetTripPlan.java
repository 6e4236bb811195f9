/*
 * Plans a public-transit trip by turning an origin and a destination into query values, asking the
 * Google Directions web service for transit routes with alternatives on a background task, and
 * turning the JSON reply into readable instruction lines and TransitStep summaries. getTripPlan
 * copies the request into the shared fields and starts performGetTripPlan, whose doInBackground
 * reads those fields, downloads the reply and hands it to parseTripPlanResults. The result is
 * announced as a local broadcast with action "TripPlan" and a "message" extra of "success" or
 * "fail". A receiver then reads getTripInstructions and getTripSummaries, which hold the lists
 * from the latest parse.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTripPlan {

    /**
     * Query-ready location text produced by getLocationString; set by getTripPlan and read by the
     * background task.
     */
    String startLocation;
    String endLocation;
    /**
     * Buffer that getTripPlan resets and processPlan splits on '|'.
     */
    StringBuilder newResult;
    String dateOfTrip;
    String timeOfTrip;
    /**
     * "AB" makes the request ask for an arrival time; any other value asks for a departure time.
     */
    String timeType;
    boolean useRegularFareOnly;
    /**
     * Needed by sendMessage to reach the app's LocalBroadcastManager, so it must be set before any
     * request runs.
     */
    Context context;

    public GetTripPlan(Context context) {
        this.context = context;
    }

    /**
     * Inner (non-static) task, so it reads the outer object's fields at run time rather than
     * copies taken when it was created.
     */
    public class performGetTripPlan extends AsyncTask<Void, Integer, Void> {

        /**
         * Kept as a field so the finally block below can close it once reading ends.
         */
        BufferedReader reader;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Builds the request URL from the shared fields, reads the whole reply, parses it, and
            // broadcasts the outcome; every failure path ends in a "fail" broadcast.
            System.out.println("*@* performGetTripPlan - in background");
            // Runs of spaces become a single space, then each value is encoded for the query
            // string, so "&", "#" or "%" in an address stay part of it.
            String startString =  Uri.encode(startLocation.replaceAll("[ ]+"," "));
            String endString = Uri.encode(endLocation.replaceAll("[ ]+"," "));
            int timeCode;
            // Two-step mapping: "AB" gives 4, which gives "arrival_time="; anything else gives 3
            // and "departure_time=".
            if (timeType.equals("AB")) {
                timeCode = 4;
            } else {
                timeCode = 3;
            }
            String timeSelectionString;
            if (timeCode == 4) {
                timeSelectionString = "arrival_time=";
            } else {
                timeSelectionString = "departure_time=";
            }

            long startTime;
            // Date must be year, month, day in that order, split by '/' or, if that does not yield
            // three parts, by '-'.
            String[] dateComponents = dateOfTrip.split("/");
            if (dateComponents.length != 3) {
                dateComponents = dateOfTrip.split("-");
            }
            try {
                int year = Integer.parseInt(dateComponents[0]);
                int month = Integer.parseInt(dateComponents[1]);
                int day = Integer.parseInt(dateComponents[2]);

                // Time is "hour:minute"; "7:05" gives hour 7 and minute 5.
                String[] timeComponents = timeOfTrip.split(":");
                int hour = Integer.parseInt(timeComponents[0]);
                int minute = Integer.parseInt(timeComponents[1]);

                Calendar c = Calendar.getInstance();
                // Calendar months are zero-based, so month 1 is stored as 0; seconds are forced to
                // 0 and milliseconds keep their current value.
                c.set(year, month-1, day, hour, minute, 0);
                startTime = c.getTimeInMillis();
            } catch (Exception e) {
                startTime = System.currentTimeMillis();
            }
            System.out.println("STARTTIME = " + startTime);

            String urlTemplate = "https://maps.googleapis.com/maps/api/directions/json?mode=transit&alternatives=true&origin=%s&destination=%s&%s%d&key=YOUR_API_KEY";
            // The service takes epoch seconds, so milliseconds are divided by 1000 (90,500 ms
            // becomes 90); Locale.US keeps the digits ASCII.
            String googleDirectionsURL = String.format(Locale.US, urlTemplate, startString, endString, timeSelectionString, startTime / 1000);
            // keep the API key out of the log
            System.out.println(googleDirectionsURL.replaceAll("key=[^&]*", "key=***"));
            try {
                URL url = new URL(googleDirectionsURL);
                try {
                    url.openConnection();
                    reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));

                    try {
                        // Lines are joined without separators, which leaves the JSON meaning
                        // unchanged.
                        StringBuilder result = new StringBuilder(65000);
                        String line;

                        while ((line = reader.readLine()) != null) {
                            System.out.println(line);
                            result.append(line);
                        }
                        // The parse result alone decides which message receivers get.
                        if (parseTripPlanResults(result.toString())) {
                            sendMessage("success");
                        } else {
                            sendMessage("fail");
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        sendMessage("fail");
                    } finally {
                        // Runs after both a full read and a failed one, so the stream is released
                        // either way.
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    sendMessage("fail");
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                sendMessage("fail");
            }
            // Nothing is returned here; results travel through the broadcast and the allRoutes and
            // routeSummary fields.
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
        }
    }

    /**
     * Filters a '|'-separated text: keeps the pieces after the first one containing "Turn On Help"
     * and stops before the first one containing "Thank you". Example: "a|Turn On Help|Duration 20
     * min|Bus 5|Thank you" returns ["Duration 20 min", "Bus 5"].
     */
    public List<String> processPlan() {
        System.out.println("*@* processPlan");
        String workingValue = newResult.toString();
        // The brackets make '|' a literal character; a bare "|" regex would match the empty string
        // and split between every character.
        String[] allLines = workingValue.split("[|]");
        List<String> returnLines = new ArrayList<>();
        boolean inRange = false;
        boolean validSearch = false;
        String reason = "Check locations and time";
        // Validity follows the last marker seen: a later "Duration" piece sets it true again after
        // a past-time message.
        for (String inLine : allLines) {
            if (inLine.contains("Duration")) {
                validSearch = true;
            }
            if (inLine.contains("The time you selected is in the past")) {
                validSearch = false;
                reason = "The time you selected is in the past";
            }
            // The marker piece itself is never added, because the flag is only set on that pass.
            if (inRange == false) {
                if (inLine.contains("Turn On Help")) {
                    inRange = true;
                }
            } else {
                if (inLine.contains("Thank you")) {
                    break;
                } else {
                    System.out.println("****" + inLine);
                    returnLines.add(inLine);
                }
            }
        }
        // With no "Duration" piece, including an empty buffer (which splits into one empty piece),
        // the result is just the reason, by default "Check locations and time".
        if (validSearch == false) {
            returnLines = new ArrayList<>();
            returnLines.add(reason);
        }
        return returnLines;
    }

    /**
     * Broadcasts stay inside the app; receivers must register for the "TripPlan" action and read
     * the "message" extra.
     */
    private void sendMessage(String msg) {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("TripPlan");
        intent.putExtra("message", msg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Converts an AddressType into what the Directions service accepts as an origin or
     * destination: plain text, "place_id:<id>", or "lat,lng".
     */
    private String getLocationString(AddressType addr) {
        String addrStr;
        switch (addr.getType()) {
            case ADDRESS:
                // An empty place id, or one equal to the address text, falls back to the address
                // text; only a distinct id uses the "place_id:" form.
                if (addr.getPlace_id().length() == 0) {
                    addrStr = addr.getAddress();
                } else if (addr.getPlace_id().equals(addr.getAddress())) {
                    addrStr = addr.getAddress();
                } else {
                    addrStr = "place_id:" + addr.getPlace_id();
                }
                break;
            case LANDMARK:
                addrStr = addr.getLandMark();
                break;
            case GPSCOORD:
                // Locale.US forces a decimal point and %f gives six decimals, so 45.5, -73.6
                // becomes "45.500000,-73.600000".
                addrStr = String.format(Locale.US, "%f,%f", addr.getGPScoord().latitude, addr.getGPScoord().longitude);
                break;
            case STOP:
                // Stops give coordinates from the DataModel lookup rather than a name, so routing
                // starts at the stop's exact point.
                Stops stop = DataModel.getInstance().getStopFromID(addr.getStopNumber());
                addrStr = String.format(Locale.US, "%f,%f", stop.getLatitude(), stop.getLongitude());
                break;
            case CURRENT:
                // Needs a current location already held by DataModel at the time of the call.
                Location currentLocation = DataModel.getInstance().getCurrentLocation();
                LatLng curr = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                addrStr = String.format(Locale.US, "%f,%f", curr.latitude, curr.longitude);
                break;
            default:
                // Any other type gives an empty string, which the service will not resolve to a
                // place.
                addrStr = "";
                break;
        }
        return addrStr;
    }

    /**
     * Parses "date time" with the pattern "yyyy/MM/dd H:m" in the default time zone and returns
     * epoch milliseconds, or 0 if parsing fails.
     */
    private long timeInMilliseconds(String dtPicked, String tmPicked) {
        String asDateTime = String.format(Locale.US, "%s %s", dtPicked, tmPicked);
        System.out.println("Date/Time =" + dtPicked + "-" + tmPicked);
        // H and m accept one or two digits, so "7:5" and "07:05" parse the same.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd H:m");
        Date d = null;
        long millisecond = 0;
        try {
            d = sdf.parse(asDateTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(d);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH); // 0 to 11
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.HOUR is the 12-hour field, so the logged hour for 19:00 is 7; the returned
            // value comes from d.getTime() and is not affected.
            int hr = calendar.get(Calendar.HOUR);
            int mn = calendar.get(Calendar.MINUTE);
            System.out.println("date = " + year + "/" + month + "/" + day + "  " + hr + ":" + mn);
            millisecond = d.getTime();
            System.out.println("Date in milli :: " + millisecond);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }
        return millisecond;
    }


    /**
     * Sets every shared field before the task starts, because doInBackground reads them on another
     * thread; a second call before that read would replace the first request's values.
     */
    public void getTripPlan(TripPlanDetails tripPlanDetails) {
        newResult = new StringBuilder(64000);

        startLocation = getLocationString(tripPlanDetails.getOrigin());
        endLocation = getLocationString(tripPlanDetails.getDestination());
        dateOfTrip = tripPlanDetails.getDate();
        timeOfTrip = tripPlanDetails.getTime();
        useRegularFareOnly = tripPlanDetails.isUseRegularFareOnly();
        timeType = tripPlanDetails.getTimeType();

        new performGetTripPlan().execute();
    }

    /**
     * Filled by parseTripPlanResults: one list of readable lines per added entry. Null until the
     * first parse and replaced by each later one.
     */
    ArrayList<ArrayList<String>> allRoutes;
    public ArrayList<ArrayList<String>> getTripInstructions() {
        return allRoutes;
    }

    /**
     * Same shape as allRoutes but with TransitStep objects: an "overview" step followed by one
     * "bus" or "walk" step per service step.
     */
    ArrayList<ArrayList<TransitStep>> routeSummary;
    public ArrayList<ArrayList<TransitStep>> getTripSummaries() {
        return routeSummary;
    }

    /**
     * Working lists for the route being parsed, created anew for each route.
     */
    ArrayList<String> tripInstructions;
    ArrayList<TransitStep> tripSummaries;

    /**
     * Returns false when the status is not "OK" or a required key is missing; the getNested
     * helpers default to "" or 0, so only direct getString, getJSONArray and getJSONObject calls
     * can fail.
     */
    private Boolean parseTripPlanResults(String responseString) {
        String client_response;
        Boolean isOkay = true;

        // Reset first, so a failed parse leaves empty or partly filled lists, never the previous
        // results.
        allRoutes = new ArrayList<ArrayList<String>>();
        routeSummary = new ArrayList<ArrayList<TransitStep>>();
        try {
            JSONObject jObj = new JSONObject(responseString);
            client_response = jObj.getString("status");
            if (!client_response.equals("OK")) {
                isOkay = false;
            } else {
                JSONArray jRouteArray = jObj.getJSONArray("routes");
                for (int indexRoutes=0; indexRoutes<jRouteArray.length(); indexRoutes++) {
                    JSONObject jRoute = jRouteArray.getJSONObject(indexRoutes);
                    JSONArray jLegArray = jRoute.getJSONArray("legs");
                    tripInstructions = new ArrayList<String>();
                    tripSummaries = new ArrayList<TransitStep>();
                    for (int indexLegs=0; indexLegs<jLegArray.length(); indexLegs++) {
                        JSONObject jLeg = jLegArray.getJSONObject(indexLegs);
                        String startLocationText, endLocationText;
                        String startTime, endTime;
                        String timeTotal, distance;
                        int totalTime;
                        Integer travelTime, walkingTime;

                        startLocationText = jLeg.getString("start_address");
                        endLocationText = jLeg.getString("end_address");
                        startTime = getNestedJSONString(jLeg, "departure_time", "text");
                        endTime = getNestedJSONString(jLeg, "arrival_time", "text");
                        timeTotal = getNestedJSONString(jLeg, "duration", "text");
                        distance = getNestedJSONString(jLeg, "distance", "text");
                        totalTime = getNestedJSONInteger(jLeg, "duration", "value");
                        // Seconds summed over this leg's steps: travelTime for transit steps,
                        // walkingTime for all others.
                        travelTime = 0;
                        walkingTime = 0;
                        String totalLine = String.format(Locale.US, "Start at %s, Arrive at %s, total time %s, distance %s", startTime, endTime, timeTotal, distance);
                        tripInstructions.add(totalLine);

                        String legMsg = String.format(Locale.US, "Start = %s end = %s, route = %d leg = %d", startLocationText, endLocationText, indexRoutes, indexLegs);
                        System.out.println(legMsg);

                        // Added before the steps so it leads the list; its walking and bus totals
                        // are filled in after the step loop.
                        TransitStep stepSummary = new TransitStep();
                        stepSummary.stepType = "overview";
                        stepSummary.tripStart = startTime;
                        stepSummary.tripEnd = endTime;
                        stepSummary.startAddress = startLocationText;
                        stepSummary.endAddress = endLocationText;
                        stepSummary.totalTime = totalTime;
                        tripSummaries.add(stepSummary);

                        JSONArray jStepArray = jLeg.getJSONArray("steps");
                        for (int indexSteps=0; indexSteps<jStepArray.length(); indexSteps++) {
                            JSONObject jSteps = jStepArray.getJSONObject(indexSteps);
                            // Steps with transit details become a bus entry; every other step,
                            // usually walking, takes the else branch.
                            if (jSteps.has("transit_details")) {
                                JSONObject jTransitDetails = jSteps.getJSONObject("transit_details");
                                String busNumber, busName, startStop, startTimeBus, endStop, endTimeBus, numStops, distanceText, timeText;
                                String polyLine;

                                JSONObject jLine = jTransitDetails.getJSONObject("line");
                                busNumber = jLine.getString("short_name");
                                busName = jTransitDetails.getString("headsign");
                                // A transit step adds two lines: the bus and headsign, then stops,
                                // times, distance, duration and stop count.
                                String ptLine = String.format(Locale.US, "Take Bus %s towards %s", busNumber, busName);
                                tripInstructions.add(ptLine);

                                startStop = getNestedJSONString(jTransitDetails, "departure_stop", "name");
                                startTimeBus = getNestedJSONString(jTransitDetails, "departure_time", "text");
                                endStop = getNestedJSONString(jTransitDetails, "arrival_stop", "name");
                                endTimeBus = getNestedJSONString(jTransitDetails, "arrival_time", "text");
                                distanceText = getNestedJSONString(jSteps, "distance", "text");
                                timeText = getNestedJSONString(jSteps, "duration", "text");
                                polyLine = getNestedJSONString(jSteps, "polyline", "points");
                                // Read with getString, so a missing "num_stops" throws and the
                                // whole parse returns false.
                                numStops = jTransitDetails.getString("num_stops");
                                String ptLine2 = String.format(Locale.US, "Depart: %s at %s, Arrive: %s at %s [distance %s, duration %s, %s stops]", startStop, startTimeBus, endStop, endTimeBus, distanceText, timeText, numStops);
                                tripInstructions.add(ptLine2);

                                TransitStep transitSummary = new TransitStep();
                                transitSummary.busNumber = busNumber;
                                transitSummary.startAt = startTimeBus;
                                transitSummary.endAt = endTimeBus;
                                transitSummary.stepType = "bus";
                                transitSummary.polyLine = polyLine;
                                tripSummaries.add(transitSummary);

                                Integer intTime = getNestedJSONInteger(jSteps, "duration", "value");
                                travelTime += intTime;
                            } else {
                                System.out.println("Step has no transit details");
                                String html_instructions, durationText, distanceText, polyLine;
                                Integer duration, distanceValue;
                                // Unlike the nested fields, "html_instructions" is required; the
                                // text keeps any HTML markup the service sends.
                                html_instructions = jSteps.getString("html_instructions");
                                distanceText = getNestedJSONString(jSteps, "distance", "text");
                                durationText = getNestedJSONString(jSteps, "duration", "text");
                                polyLine = getNestedJSONString(jSteps, "polyline", "points");
                                duration = getNestedJSONInteger(jSteps, "duration", "value");
                                    distanceValue = getNestedJSONInteger(jSteps, "distance", "value");
                                walkingTime += duration;
                                String walkingLine = String.format(Locale.US, "%s [%s, %s]", html_instructions, distanceText, durationText);
                                tripInstructions.add(walkingLine);

                                TransitStep walkingSummary = new TransitStep();
                                walkingSummary.walkTime = durationText;
                                // Integer division truncates: 150 s gives 2 minutes, and under 60
                                // s gives 0.
                                int minVal = duration / 60;
                                walkingSummary.walkingTime = minVal;
                                walkingSummary.distance = distanceValue;
                                walkingSummary.distanceText = distanceText;
                                walkingSummary.stepType = "walk";
                                walkingSummary.polyLine = polyLine;
                                tripSummaries.add(walkingSummary);
                            }
                        }
                        // Totals stay in seconds here; the log below divides by 60 for minutes.
                        stepSummary.walkingTime = walkingTime;
                        stepSummary.busTime = travelTime;
                        allRoutes.add(tripInstructions);
                        routeSummary.add(tripSummaries);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        // Logging only; it does not change the lists or the return value.
        if (isOkay) {
            for (ArrayList<String> instructions : allRoutes) {
                System.out.println("ROUTE ----------------");
                for (String instruction : instructions) {
                    System.out.println(">>> " + instruction);
                }
            }
            for (ArrayList<TransitStep> routeSteps : routeSummary) {
                System.out.println("ROUTE Summary ------------");
                for (TransitStep summary : routeSteps) {
                    String message = "";
                    // Each stepType picks its own format; an unknown type logs an empty message.
                    if (summary.stepType.equals("bus")) {
                        message = String.format(Locale.US,"start = %s, end = %s, bus Number = %s", summary.startAt, summary.endAt, summary.busNumber);
                    }
                    if (summary.stepType.equals("walk")) {
                        message = String.format(Locale.US,"walk time = %s", summary.walkTime);
                    }
                    if (summary.stepType.equals("overview")) {
                        message = String.format(Locale.US,"walk = %d, bus = %d", summary.walkingTime / 60, summary.busTime / 60);
                    }
                    System.out.println("---> " + message);

                }
            }
        }
        return isOkay;
    }

    /**
     * Returns "" when the tag is missing or cannot be read as a string.
     */
    private String getJSONString(JSONObject jObject, String tag) {
        String stringReturn = "";
        try {
            if (jObject.has(tag)) {
                stringReturn = jObject.getString(tag);
            }
        } catch (Exception e) {

        }
        return stringReturn;
    }

    /**
     * Reads jObject[tag1][tag2] as text, for example duration.text; a missing level or a
     * non-object tag1 gives "".
     */
    private String getNestedJSONString(JSONObject jObject, String tag1, String tag2) {
        String stringReturn = "";
        try {
            if (jObject.has(tag1)) {
                JSONObject jResult = jObject.getJSONObject(tag1);
                if (jResult.has(tag2)) {
                    stringReturn = jResult.getString(tag2);
                }
            }
        } catch (Exception e) {

        }
        return stringReturn;
    }

    /**
     * Like getNestedJSONString but returns an Integer, defaulting to 0; getInt also converts
     * numeric strings, so "120" gives 120.
     */
    private Integer getNestedJSONInteger(JSONObject jObject, String tag1, String tag2) {
        Integer intReturn = 0;
        try {
            if (jObject.has(tag1)) {
                JSONObject jResult = jObject.getJSONObject(tag1);
                if (jResult.has(tag2)) {
                    intReturn = jResult.getInt(tag2);
                }
            }
        } catch (Exception e) {

        }
        return intReturn;
    }

}
