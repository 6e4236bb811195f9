/*
 * Runs place lookups over HTTP in the background and turns their JSON responses into PlacesAddress
 * lists. Each public get method records a trip end and a query type in shared fields and then
 * starts a performAPI task. The task copies those two fields when it is constructed, builds a
 * geocode request (type 1) or an autosuggest request within 40 km of the current location (types 2
 * and 3), and reads the whole response body. It then hands the body back on the UI thread through
 * onResponseReceived. The get methods return "ok" at once. The parse methods return whatever
 * places they read before any error.
 */
package com.velvetor.busbuddy;

import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacesAPI implements PlacesIF {

    /**
     * Trip end from the most recent get call. performAPI copies it when constructed and passes it
     * back unchanged in the callback.
     */
    private int tripEnd;
    /**
     * Query type of the most recent get call: 1 geocodes free text, 2 autosuggests near the
     * current location, and 3 does the same after a one-second wait.
     */
    private int queryType;


    public PlacesAPI() {
        System.out.println("PLACES: constructor");
    }

    /**
     * Geocodes a free-text address (queryType 1). Each task keeps the tripEnd and queryType of
     * its own call.
     */
    public String getLocation(String address, int end) {

        System.out.println("PLACES: getLocation" + address);
        // Both fields must be set before the task is built, because its field initializers copy
        // them at construction.
        tripEnd = end;
        queryType = 1;
        try {
            // The try covers only building and starting the task. Network errors happen later in
            // doInBackground and never reach this catch.
            new performAPI(address).execute();
        } catch (Exception e) {
        }
        return "ok";
    }

    /**
     * Autosuggest lookup (queryType 2) for a name near the current location. As with getLocation,
     * the body arrives later through onResponseReceived.
     */
    public String getNearby(String name, int end) {

        System.out.println("PLACES: getLocation" + name);
        tripEnd = end;
        queryType = 2;
        try {
            new performAPI(name).execute();
        } catch (Exception e) {
        }
        return "ok";
    }

    /**
     * Same search as getNearby but tagged queryType 3, which makes the task wait one second before
     * sending and then report type 2 to the callback.
     */
    public String getNearbyNext(String next, int end) {

        System.out.println("PLACES: getLocation" + next);
        tripEnd = end;
        queryType = 3;
        try {
            new performAPI(next).execute();
        } catch (Exception e) {
        }
        return "ok";
    }

    /**
     * Reads an "items" array into places with id, coordinates and title, leaving vicinity and
     * nextPage null. A missing key ends parsing and returns the places read so far. Input that is
     * not JSON yields an empty list.
     */
    public ArrayList<PlacesAddress> parsePlacesJSON(String data) {
        ArrayList<PlacesAddress> placesList = new ArrayList<PlacesAddress>();

        try {
            final JSONObject json = new JSONObject(data);
            final JSONArray items = json.getJSONArray("items");

            if (items.length() > 0) { // got some data
                for (int i = 0; i < items.length() ; i++){
                    final JSONObject item = items.getJSONObject(i);
                    String place_id = item.getString("id");
                    JSONObject location = item.getJSONObject("position");
                    double lat = location.getDouble("lat");
                    double lon = location.getDouble("lng");
                    String locationName = item.getString("title");
                    PlacesAddress place = new PlacesAddress();
                    place.coord = new LatLng (lat,lon);
                    place.locationName = locationName;
                    place.place_id = place_id;
                    placesList.add (place);

                }


            }
        } catch (Exception e) {

        }
    return placesList;
    }


    /**
     * A single non-array "predictions" value is wrapped into a one-element array, so the loop
     * handles both shapes. Each place keeps only its description as locationName, with empty
     * place_id and vicinity and a null coord.
     */
    public ArrayList<PlacesAddress> parsePlacesJSONOLD(String data) {
        ArrayList<PlacesAddress> placesList = new ArrayList<PlacesAddress>();
        try {
            final JSONObject json = new JSONObject(data);

            Object obj = json.get("predictions");
            final JSONArray predictions;
            if (obj instanceof JSONArray) {
                predictions = (JSONArray) obj;
            } else {
                predictions = new JSONArray();
                predictions.put(obj);
            }

            for (int i = 0; i < predictions.length(); i++) {
                final JSONObject pred = predictions.getJSONObject(i);
                // a missing place_id aborts parsing
                String place_id = pred.getString("place_id");
                String description = pred.getString("description");
                PlacesAddress place = new PlacesAddress();
                place.locationName = description;
                place.place_id = "";
                place.vicinity = "";
                placesList.add(place);
            }
        } catch (Exception e) {
            System.out.println("PLACES error = " + e.toString());
        }
        return placesList;
    }

    /**
     * Like parsePlacesJSON, but keeps only items whose resultType is "place" and names each one by
     * its address label. For three items typed place, street and place, two places come back, each
     * with vicinity " " and an empty nextPage.
     */
    public ArrayList<PlacesAddress> parsePlacesPlace(String data) {
        ArrayList<PlacesAddress> placesList = new ArrayList<PlacesAddress>();
        try {
            final JSONObject json = new JSONObject(data);
            final JSONArray items = json.getJSONArray("items");

            for (int i = 0; i < items.length() ; i++){
                final JSONObject item = items.getJSONObject(i);
                String resultType = item.getString("resultType");
                if (!resultType.equals("place") ) { // no establishment results
                    continue;
                }
                JSONObject Address = item.getJSONObject("address");
                String label = Address.getString("label");
                String place_id = item.getString("id");
                JSONObject position = item.getJSONObject("position");
                double lat = position.getDouble("lat");
                double lon = position.getDouble("lng");
                PlacesAddress place = new PlacesAddress();
                place.coord = new LatLng (lat,lon);
                place.locationName = label;
                place.vicinity = " ";
                place.nextPage = "";
                place.place_id = place_id;
                placesList.add (place);
            }

        } catch (Exception e) {

        }
        return placesList;
    }

    /**
     * next_page_token is optional. When it is absent, nextPage stays empty; otherwise every place
     * in the list carries the same token. On a parse error the partial list returns early, which
     * skips the no-results log.
     */
    public ArrayList<PlacesAddress> parsePlacesPlaceOLD(String data) {
        ArrayList<PlacesAddress> placesList = new ArrayList<PlacesAddress>();
        try {
            final JSONObject json = new JSONObject(data);
            String nextPage = "";
            try {
                nextPage = json.getString("next_page_token");
            } catch (Exception e) {
            }
            Object obj = json.get("results");
            final JSONArray results;
            if (obj instanceof JSONArray) {
                results = (JSONArray) obj;
            } else {
                results = new JSONArray();
                results.put(obj);
            }

            for (int i = 0; i < results.length(); i++) {
                final JSONObject result = results.getJSONObject(i);
                String place_id = result.getString("place_id");
                String name = result.getString("name");
                String vicinity = result.getString("vicinity");
                PlacesAddress place = new PlacesAddress();
                place.locationName = name;
                place.place_id = place_id;
                place.vicinity = vicinity;
                place.nextPage = nextPage;
                placesList.add (place);
            }
        } catch (Exception e) {
            System.out.println("PLACES error = " + e.toString());
            return placesList;
        }
        if (placesList.size() == 0) {
            System.out.println("BUG: No results: " + data);
        }
        return placesList;
    }

    public void onGPSReceived(String result) {

    }

    /**
     * Called from each task's onPostExecute with the response body, or null when the request
     * failed, plus the task's tripEnd and queryType.
     */
    @Override
    public void onResponseReceived(String result, int tripEnd, int type) {

    }


    /**
     * Copies tripEnd and queryType from the outer object when it is created, so a later call does
     * not change what this task requests and reports.
     */
    public class performAPI extends AsyncTask<Void, Integer, String> {
        private String address;
        /**
         * Stays null when any step of the request throws, and doInBackground then returns that
         * null.
         */
        private String result;
        private int tripEnd = PlacesAPI.this.tripEnd;
        private int queryType = PlacesAPI.this.queryType;

        public performAPI(String address) { // constructor

            this.address = address;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread with the values this task captured, so later get calls cannot
            // change which trip end or type the result is reported under.
            PlacesAPI.this.onResponseReceived(result, tripEnd, queryType);
        }

        @Override
        protected String doInBackground(Void... voids) {
            System.out.println("PLACES: getLocation" + address);
            // Encoded as a query value, so "&", "#" or "%" stay part of the text.
            address = Uri.encode(address);

            HttpURLConnection conn = null;
            try {
                String urlString = "";
                // Geocode requests carry only the encoded text and the key.
                if (queryType == 1 ) {
                    urlString = String.format("https://geocode.search.hereapi.com/v1/geocode?q=%s&apiKey=%s", address, "YOUR_HERE_API_KEY");
                }
                if (queryType == 2 || queryType == 3){
                    Location loc = DataModel.getInstance().getCurrentLocation();
                    // Locale.CANADA formats the coordinates with a dot as the decimal separator
                    // whatever the device locale, e.g. 45.421530,-75.697193. The search is limited
                    // to 10 suggestions within a 40000 m circle around the current location.
                    urlString = String.format(Locale.CANADA, "https://autosuggest.search.hereapi.com/v1/autosuggest?q=%s&limit=10&apiKey=%s&in=circle:%f,%f;r=40000", address, "YOUR_HERE_API_KEY", loc.getLatitude(), loc.getLongitude());
                }

                // Type 3 becomes 2 before the callback, so it is reported like an ordinary nearby
                // result. The one-second sleep runs on the background thread.
                if (queryType == 3) {
                    queryType = 2;
                    Thread.sleep(1000);
                }
                System.out.println("PLACES = " + urlString);
                // Any other queryType leaves urlString empty, so new URL throws, the catch runs
                // and the result stays null.
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(8000);
                // getResponseCode sends the request. For error statuses getInputStream throws,
                // which also leaves the result null.
                conn.getResponseCode();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Reads chunks of up to 80000 chars until read returns -1, reusing len for each
                // chunk's count.
                int len = 80000;
                char[] buffer = new char[len];

                StringBuilder result = new StringBuilder();
                while ((len = br.read(buffer)) >= 0) {
                    result.append(new String(buffer, 0, len));
                }

                this.result = result.toString();
                br.close();
            } catch (Exception e) {
                System.out.println("PLACES: Exception caught"+e.toString());
            } finally {
                // Disconnects after success and failure alike.
                if (conn != null) conn.disconnect();
            }
            return result;
        }
    }


}
