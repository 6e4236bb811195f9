/*
 * Looks up businesses in an online directory over HTTP GET and returns each JSON reply. Each
 * public method builds one query path for the FindBusiness or GetBusinessDetails endpoint, with
 * its values URL-encoded by encode. It then appends the shared parameters from common() and passes
 * the path to get(). get() joins the path to the host, sends the request, reads the whole body as
 * UTF-8 and parses it as a JSON object.
 */
package com.velvetor.busbuddy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The business directory API over plain GET requests. Each call blocks, so callers run it off the
 * main thread. An HTTP error status, an I/O error or a reply that is not JSON throws
 * YellowException.
 */
public class YellowAPIImpl implements YellowAPI {
    private final String lang;
    private final String apiKey;
    private final String uid;
    private final String host;

    public YellowAPIImpl(String lang, String apiKey, String uid, boolean useHttps) {
        this.lang = lang;
        this.apiKey = apiKey;
        this.uid = uid;
        // The scheme is fixed once here, and every request path is appended to this host.
        host = (useHttps ? "https" : "http") + "://api.yellowapi.com";
    }

    @Override
    public JSONObject findBusiness(String business, String location, int page, int pageSize, long mediaType) throws YellowException {
        // Page numbers are plain ints and need no encoding; common() goes last because its text
        // starts with "&".
        return get("/FindBusiness/?what=" + encode(business) + "&where=" + encode(location)
                + "&pgLen=" + pageSize + "&pg=" + page + common());
    }

    @Override
    public JSONObject findBusinessByPhone(String phone) throws YellowException {
        // The phone number is sent as the "what" term, with no location or paging.
        return get("/FindBusiness/?what=" + encode(phone) + common());
    }

    @Override
    public JSONObject findBusinessNear(String business, double latitude, double longitude, int page, int pageSize, long mediaType) throws YellowException {
        // The directory takes a point as "cZ" longitude,latitude.
        String where = String.format(Locale.US, "cZ%f,%f", longitude, latitude);
        // The point is appended without encode, so it is sent as formatted: longitude -75.6962,
        // latitude 45.4215 gives "cZ-75.696200,45.421500".
        return get("/FindBusiness/?what=" + encode(business) + "&where=" + where
                + "&pgLen=" + pageSize + "&pg=" + page + common());
    }

    @Override
    public JSONObject findDealers(String category, int page, int pageSize) throws YellowException {
        // No "where" parameter, so the search has no location limit.
        return get("/FindBusiness/?what=" + encode(category) + "&pgLen=" + pageSize + "&pg=" + page + common());
    }

    @Override
    public JSONObject getBusinessDetails(String state, String city, String businessName, String businessID) throws YellowException {
        return get("/GetBusinessDetails/?prov=" + encode(state) + "&city=" + encode(city)
                + "&bus-name=" + encode(businessName) + "&listingId=" + encode(businessID) + common());
    }

    private String common() throws YellowException {
        // Every request carries these, taken from the constructor's fields.
        return "&fmt=JSON&lang=" + encode(lang) + "&UID=" + encode(uid) + "&apikey=" + encode(apiKey);
    }

    private String encode(String value) throws YellowException {
        try {
            // Spaces become "+" here; Java always supports UTF-8, so the catch is not expected to
            // run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new YellowException(e);
        }
    }

    private JSONObject get(String path) throws YellowException {
        String urlString = host + path;
        System.out.println("YP URL = " + urlString);
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // A read that stalls past 8 seconds throws SocketTimeoutException, an IOException,
            // which is wrapped below.
            conn.setReadTimeout(8000);
            int responseCode = conn.getResponseCode();
            // Any status of 400 or more fails before the body is read.
            if (responseCode >= 400) {
                throw new YellowException("HTTP error " + responseCode);
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            char[] buffer = new char[80000];
            int len;
            StringBuilder result = new StringBuilder();
            // read returns -1 at end of stream, so the loop ends there; the whole body is held in
            // memory before parsing.
            while ((len = br.read(buffer)) >= 0) {
                result.append(new String(buffer, 0, len));
            }
            br.close();
            // The reply must be a JSON object; an array or plain text throws JSONException.
            return new JSONObject(result.toString());
        } catch (IOException | JSONException e) {
            throw new YellowException(e);
        }
    }
}
