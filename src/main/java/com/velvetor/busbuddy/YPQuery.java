/*
 * Searches for businesses matching a what/where query near a stop, or near the current location
 * when no stop is given, and broadcasts the result locally with action "YP" and extra "message".
 * doit starts a fresh performYPsearch task; its doInBackground does the search off the main
 * thread, and onPostExecute passes the outcome to queryDone on the main thread.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

public class YPQuery {
    Context myContext;

    public YPQuery(Context ctxt) {
        myContext = ctxt;
    }

    public void doit(String whatWhereSearch, Stops stop) {
        performYPsearch query = new performYPsearch(whatWhereSearch, stop);
        // A new task per call is required because an AsyncTask instance can run only once.
        query.execute();
    }

    private void queryDone(String response) {
        System.out.println("YP: query done");
        Intent intent = new Intent("YP");
        intent.putExtra("message", response);
        LocalBroadcastManager.getInstance(myContext).sendBroadcast(intent);
    }

    public class performYPsearch extends AsyncTask<Void,
        Integer,
        Void> {
        /**
         * Becomes true only when findBusinessNear returns without throwing, and is read in
         * onPostExecute after the background work ends.
         */
        private boolean success = false;
        Stops stop;
        private final String whatWhereSearch;
        JSONObject listings = null;

        public performYPsearch(String whatWhereSearch, Stops stop) {
            this.whatWhereSearch = whatWhereSearch;
            this.stop = stop;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            double longitude, latitude;
            // A null stop means the search is centred on the data model's current location instead
            // of the stop's coordinates.
            if (stop == null) {
                Location loc = DataModel.getInstance().getCurrentLocation();
                longitude = loc.getLongitude();
                latitude = loc.getLatitude();
            } else {
                longitude = stop.getLongitude();
                latitude = stop.getLatitude();
            }

            String language = "en";
            String ypApiKey = "YOUR_YP_API_KEY";
            String ypSharedKey = "YOUR_YP_SHARED_KEY";
            boolean useHttps = true;
            YellowAPIImpl impl = new YellowAPIImpl(language, ypApiKey, ypSharedKey, useHttps);
            try {
                // Requests the first page of up to 200 results with FILTER_ALL, which YellowAPI
                // defines as 0.
                listings = impl.findBusinessNear(whatWhereSearch, latitude, longitude, 1, 200, YellowAPI.FILTER_ALL);
                success = true;
            } catch (YellowException e) {
                e.printStackTrace();
                System.out.println("error on YP query");
            }
            System.out.println("Finished YP query");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // After an error an empty message is broadcast, which is no listings JSON.
            queryDone(success ? listings.toString() : "");
        }
    }
}
