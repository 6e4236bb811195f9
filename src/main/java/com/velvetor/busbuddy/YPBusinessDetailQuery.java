/*
 * doit starts a new performYPsearch task on each call. Its doInBackground calls
 * YellowAPIImpl.getBusinessDetails off the main thread. onPostExecute then hands the outcome to
 * queryDone, which sends the broadcast from the main thread.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

/**
 * Fetches one business's details on a background task. The JSON (or "" when the lookup fails) is
 * sent as a local broadcast with action "YPbusiness" and extra "message".
 */
public class YPBusinessDetailQuery {
    /**
     * Used here only to reach LocalBroadcastManager, so receivers must register with the same
     * application's manager to get the result.
     */
    Context myContext;

    public YPBusinessDetailQuery(Context ctxt) {
        myContext = ctxt;
    }

    /**
     * Each call builds its own task because an AsyncTask instance can be executed only once.
     */
    public void doit(String businessID, String businessName) {
        performYPsearch query = new performYPsearch(businessID, businessName);
        query.execute();
    }

    private void queryDone(String response) {
        System.out.println("Business YP: query done");
        Intent intent = new Intent("YPbusiness");
        intent.putExtra("message", response);
        LocalBroadcastManager.getInstance(myContext).sendBroadcast(intent);
    }

    public class performYPsearch extends AsyncTask<Void, Integer, Void> {
        private final String businessID;
        private final String businessName;
        /**
         * Set only when getBusinessDetails returns without throwing; onPostExecute runs after
         * doInBackground and reads it to choose what to broadcast.
         */
        private boolean success = false;
        Stops stop;
        JSONObject businessDetail = null;

        public performYPsearch(String businessID, String businessName) {
            this.businessID = businessID;
            this.businessName = businessName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            System.out.println("businessID = " + businessID);
            String language = "en";
            String ypApiKey = "YOUR_YP_API_KEY";
            String ypSharedKey = "YOUR_YP_SHARED_KEY";
            boolean useHttps = true;
            YellowAPIImpl impl = new YellowAPIImpl(language, ypApiKey, ypSharedKey, useHttps);
            try {
                // The lookup is fixed to the province and city strings ONTARIO and OTTAWA; only
                // the business name and ID vary between calls.
                businessDetail = impl.getBusinessDetails("ONTARIO", "OTTAWA", businessName, businessID);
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
            // When the query throws, an empty message is broadcast, which is no details JSON.
            queryDone(success ? businessDetail.toString() : "");
        }
    }
}
