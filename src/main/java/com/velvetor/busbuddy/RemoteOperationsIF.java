/*
 * Callbacks for a server reply, as a Gson map or a JSON object, each with a success flag.
 */
package com.velvetor.busbuddy;

import java.util.HashMap;

import org.json.JSONObject;

public interface RemoteOperationsIF {
    public void onRemoteResult(HashMap<String, Object> result, boolean success);
    public void onRemoteResultJSON(JSONObject result, boolean success);
}
