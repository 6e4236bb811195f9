/*
 * Requests a trip's encoded path from the server through RemoteOperations and hands it to
 * onPathReceived, which callers override. Each request builds a new RemoteOperations whose result
 * callback does the hand-off.
 */
package com.velvetor.busbuddy.utils;

import android.content.Context;

import com.velvetor.busbuddy.RemoteOperations;

import java.util.HashMap;

public class ShapeUtil implements GetEncodedPathIF{

    Context mContext;
    RemoteOperations remoteOperations;

    public ShapeUtil(Context context){
        this.mContext = context;
    }

    public void getEncodedPath(String tripId){

        remoteOperations = new RemoteOperations(mContext) {
            @Override
            public void onRemoteResult(HashMap<String, Object> result, boolean success) {

                System.out.println("got result");
                // Only a successful result is passed on; a failed request produces no callback.
                if (success) {

                    String encodedPath = "";
                    System.out.println("ENCODED "+ result.toString());
                    // Taken from the "encodedPath" entry of the result map; a missing entry yields
                    // null, which is still sent with true.
                    encodedPath = (String) result.get("encodedPath");
                    /**
                     *  send back the string to the requester.  It can be null
                     */
                    onPathReceived(encodedPath,true);
                }
            }
        };
        remoteOperations.getEncodedPath(tripId);

    }

    /**
     * Dummy routine for over-ride
     */
    @Override
    public void onPathReceived(String encodedPath, boolean success) {

    }
}
