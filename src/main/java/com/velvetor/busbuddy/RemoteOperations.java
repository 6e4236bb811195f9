/*
 * Sends one form-encoded POST to the app's server for each call and reports the reply through the
 * two RemoteOperationsIF callbacks. Those callbacks are empty here, so results reach only code
 * that overrides them. Each public method stores an operation type and its parameters in fields,
 * then starts performBackgroundTask. The worker thread reads those fields, picks the endpoint and
 * parameters, and calls post. The reply is posted back to the main thread, where parseResult
 * routes it by its "type" key, and the whole reply is also handed to onRemoteResult as a map.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class RemoteOperations implements RemoteOperationsIF {

    Context mContext;
    /**
     * Selects the request that performBackgroundTask builds; each public method sets it just
     * before starting the worker.
     */
    String type;

    /**
     * The worker reads these fields when it runs, not when the call is made, so a second call on
     * the same instance can replace them before an earlier request has been built.
     */
    String codeProvided;
    String token;
    String shapeid;
    int direction;
    String routeNum;
    String gtfs_routeNum;

    public RemoteOperations(Context context) {
        mContext = context;
    }

    public void getServiceUpdates() {
        type = "serviceupdates";
        performBackgroundTask();
    }

    public void createUniqueCode(String code) {
        type = "createcode";
        codeProvided = code;
        performBackgroundTask();
    }

    public void setFCMTOken(String theToken) {
        type = "fcm_token";
        // The code sent with the token is read from the "unique code-rt" preference, not passed
        // in.
        codeProvided = DataModel.getInstance().getPreferenceString("unique code-rt");
        token = theToken;
        performBackgroundTask();
    }

    public void getEncodedPath(String shapeID) {
        type = "getEncodedPath";
        shapeid = shapeID;
        performBackgroundTask();
    }

    public void getVehicleLocations(String theRouteNum, String theGTFS_routeNum, int theDirection) {
        type = "vehicles";
        direction = theDirection;
        routeNum = theRouteNum;
        gtfs_routeNum = theGTFS_routeNum;
        performBackgroundTask();
    }

    public void getAllVehicles() {
        type = "allvehicles";
        performBackgroundTask();
    }

    /**
     * An "rssupdates" reply becomes a Gson map for onRemoteResult, with success true whatever its
     * status. The four other listed types go to onRemoteResultJSON, with success true only for
     * status "OK", and any other type gets no callback here. A reply that is not JSON, or lacks
     * "status" or "type", gives onRemoteResult(null, false).
     */
    private void parseResult(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            String status = jsonObject.getString("status");
            String callType = jsonObject.getString("type");
            if (callType.equals("rssupdates")) {
                final Gson gson = new Gson();
                HashMap<String, Object> dict = new HashMap<String, Object>();
                // Gson fills the map from the same text, so nested objects become maps and JSON
                // numbers become Double values.
                dict = gson.fromJson(result, dict.getClass());
                returnResultOnMain(dict, true);
            }
            if (callType.equals("createcode")) {
                if (status.equals("OK")) {
                    onRemoteResultJSON(jsonObject, true);
                } else {
                    onRemoteResultJSON(jsonObject, false);
                }
            }
            if (callType.equals("fcm_token")) {
                if (status.equals("OK")) {
                    onRemoteResultJSON(jsonObject, true);
                } else {
                    onRemoteResultJSON(jsonObject, false);
                }
            }
            if (callType.equals("vehicles")) {
                if (status.equals("OK")) {
                    onRemoteResultJSON(jsonObject, true);
                } else {
                    onRemoteResultJSON(jsonObject, false);
                }
            }
            if (callType.equals("allvehicles")) {
                if (status.equals("OK")) {
                    onRemoteResultJSON(jsonObject, true);
                } else {
                    onRemoteResultJSON(jsonObject, false);
                }
            }
        } catch (Exception e) {
            returnResultOnMain(null, false);
        }
    }

    /**
     * Builds and sends the request for the current type on a fresh worker thread, then posts the
     * handling of the reply to the main looper.
     */
    private void performBackgroundTask() {

        // Each call gets its own worker thread, which ends once its request is done, and the
        // handler posts results back to the main thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        executorService.execute(new Runnable() {
            @Override
            public void run() {

                // BACKGROUND THREAD
                System.out.println("Getting remote data");

                Map<String, String> nameValuePairs = new HashMap<String, String>();
                // Default endpoint; the shape, vehicle and all-vehicle requests switch to other
                // scripts below.
                String theURL = "https://server.example/busbuddy/ottawa/1.0/backup.php";

                DataModel.getInstance().getPreferenceBool("NO HTTPS-2");

                try {
                    // Sent as type "rssupdates", which is the reply type that parseResult looks
                    // for.
                    if (type.equals("serviceupdates")) {
                        nameValuePairs.put("type", "rssupdates");
                        nameValuePairs.put("language", mContext.getResources().getString(R.string.service_update_language));       // e.g. "en" or "fr"
                    }

                    if (type.equals("createcode")) {
                        nameValuePairs.put("type", "createcode");
                        nameValuePairs.put("code", codeProvided);
                    }

                    if (type.equals("fcm_token")) {
                        nameValuePairs.put("type", type);
                        nameValuePairs.put("code", codeProvided);
                        nameValuePairs.put("token", token);
                    }

                    // The shape request carries only shapeid and no "type" parameter.
                    if (type.equals("getEncodedPath")) {
                        theURL = "https://server.example/busbuddy/ottawa/1.0/getshape.php";
                        nameValuePairs.put("shapeid", shapeid);
                    }

                    if (type.equals("vehicles")) {
                        theURL = "https://server.example/busbuddy/ottawa/1.0/sq.php";
                        nameValuePairs.put("action", "vehicles");
                        // The int direction is sent as text, so 1 becomes "1".
                        nameValuePairs.put("direction", "" + direction);
                        nameValuePairs.put("routeNo", routeNum);
                        nameValuePairs.put("routeNumber", gtfs_routeNum);
                    }

                    if (type.equals("allvehicles")) {
                        theURL = "https://server.example/busbuddy/ottawa/1.0/sq.php";
                        nameValuePairs.put("action", "allvehicles");
                    }

                    // Timeouts, HTTP error statuses and unreachable hosts throw here, so the
                    // main-thread post is skipped.
                    final String result = post(theURL, nameValuePairs);

                    handler.post(new Runnable() {   //  Do UI Thread stuff here
                        @Override
                        public void run() {
                            // parseResult runs first. After it, every reply that Gson can read
                            // also reaches onRemoteResult with success true, whatever parseResult
                            // already reported.
                            parseResult(result);

                            try {
                                final Gson gson = new Gson();
                                HashMap<String, Object> dict = new HashMap<String, Object>();
                                dict = gson.fromJson(result, dict.getClass());
                                returnResultOnMain(dict, true);
                            } catch (Exception e) {
                                returnResultOnMain(null, false);
                            }
                        }
                    });
                } catch (Exception e) {
                    // This failure callback runs on the worker thread, while the other callbacks
                    // run on the main thread.
                    onRemoteResult(null, false);
                }
            }
        });
        executorService.shutdown();
    }

    /**
     * POSTs the form-encoded parameters to theURL and returns the reply as text.
     */
    static String post(String theURL, Map<String, String> nameValuePairs) throws Exception {
        String urlParameters = "";
        URL url = new URL(theURL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        // Connecting and reading are each limited to 5 seconds.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try {
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            int index = 0;
            // Pairs are joined with "&"; values are URL-encoded as UTF-8 and keys are used as
            // given, in HashMap iteration order. Example: type "createcode" and code "a b" give
            // "type=createcode&code=a+b" or the reverse order. A null value makes URLEncoder
            // throw, which fails the whole request.
            for (String key : nameValuePairs.keySet()) {
                if (index != 0) {
                    urlParameters += "&";
                }
                String encoded = URLEncoder.encode(nameValuePairs.get(key), "UTF-8");
                urlParameters += "" + key + "=" + encoded;
                index += 1;
            }

            System.out.println("URL = " + theURL);
            // writeBytes keeps only the low byte of each char. URL-encoded values and the literal
            // keys are ASCII, so nothing is lost.
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();
            // getInputStream throws for an HTTP error status, which the caller treats as a failed
            // request.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder builder = new StringBuilder();
            int read;
            char[] buffer = new char[20000];
            // Reads until read returns -1, so the 20000-char buffer sets the chunk size, not a
            // length limit. Bytes are decoded with the platform default charset.
            while ((read = reader.read(buffer)) >= 0) {
                builder.append(new String(buffer, 0, read));
            }
            final String result = builder.toString();
            System.out.println("API RESULT = " + result);
            reader.close();
            return result;
        } finally {
            // Runs after success and after any exception; the exception still reaches the caller.
            conn.disconnect();
        }
    }

    /**
     * Calls onRemoteResult directly; both of its callers here already run on the main thread.
     */
    private void returnResultOnMain(HashMap<String, Object> dict, boolean success) {   // callback through delegate
        onRemoteResult(dict, success);
    }

    /**
     * Empty here; an override receives map results and every failure reported with null.
     */
    @Override
    public void onRemoteResult(HashMap<String, Object> dict, boolean success) {
    }

    @Override
    public void onRemoteResultJSON(JSONObject result, boolean success) {

    }
}
