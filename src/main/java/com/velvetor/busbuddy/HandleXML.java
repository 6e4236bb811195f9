/*
 * fetchXML starts one worker thread that downloads the URL with a GET, passes the stream to
 * parseXML and then broadcasts the outcome. parseXML appends each finished item to the caller's
 * list while it parses, locking the list for each add. A failure partway through the feed
 * therefore leaves the items already added in place. The list is never cleared here, so repeated
 * fetches into the same list add to it.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the trip cancellation RSS feed off the main thread. Each <item> becomes a
 * TripCancellationItem in the given list; then "updates" is broadcast with "message" = "success"
 * or the reason it failed.
 */
public class HandleXML {
    private String urlString;
    /**
     * Owned by the caller; other threads that read it need to synchronize on this same list.
     */
    private ArrayList<TripCancellationItem> cancelList;
    private Context mContext;

    public HandleXML(String url, ArrayList<TripCancellationItem> list, Context context) {
        urlString = url;
        cancelList = list;
        mContext = context;
    }

    public void fetchXML() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // BACKGROUND THREAD
                String message;
                try {
                    URL url = new URL(urlString);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Timeouts are in milliseconds: 10 s to read and 15 s to connect; running out
                    // throws, and that is reported as a failure.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    InputStream stream = conn.getInputStream();

                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser find the encoding from the stream.
                    parser.setInput(stream, null);
                    parseXML(parser);
                    stream.close();
                    message = "success";
                } catch (Exception e) {
                    System.out.println("XML: " + e.toString());
                    message = "XML feed failed: " + e.toString();
                }
                Intent intent = new Intent("updates");
                intent.putExtra("message", message);
                // Sent from the worker thread whatever the outcome; LocalBroadcastManager hands it
                // to receivers on the main thread.
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        });
        // The queued task still runs; shutdown only stops new ones and lets the thread end
        // afterwards.
        executorService.shutdown();
    }

    /**
     * Only title, description and pubDate inside an <item> are kept; missing ones stay "".
     */
    private void parseXML(XmlPullParser parser) throws Exception {
        // Null outside an <item>, so the channel's own title and description are skipped.
        TripCancellationItem item = null;
        String text = "";
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            switch (event) {
                case XmlPullParser.START_TAG:
                    if (name.equals("item")) {
                        item = new TripCancellationItem();
                        item.setTitle("");
                        item.setDescription("");
                        item.setPubDate("");
                    }
                    // Reset at each start tag, so an element with no text reads as empty rather
                    // than as the previous element's text.
                    text = "";
                    break;
                case XmlPullParser.TEXT:
                    text = parser.getText();
                    break;
                case XmlPullParser.END_TAG:
                    if (item != null) {
                        if (name.equals("title")) {
                            // For example, <title> Route 5 cancelled </title> inside an item
                            // stores "Route 5 cancelled".
                            item.setTitle(text.trim());
                        } else if (name.equals("description")) {
                            item.setDescription(text.trim());
                        } else if (name.equals("pubDate")) {
                            item.setPubDate(text.trim());
                        } else if (name.equals("item")) {
                            synchronized (cancelList) {
                                cancelList.add(item);
                            }
                            item = null;
                        }
                    }
                    break;
            }
            event = parser.next();
        }
    }
}
