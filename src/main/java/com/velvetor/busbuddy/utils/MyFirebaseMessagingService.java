/*
 * Receives Firebase Cloud Messaging callbacks. On a new token it logs it, saves it as the "fcm
 * token" preference and, if a "unique code-rt" preference is set, sends it to the server through
 * RemoteOperations, logging success or failure. Incoming messages are only passed to the
 * superclass.
 */
package com.velvetor.busbuddy.utils;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velvetor.busbuddy.DataModel;
import com.velvetor.busbuddy.RemoteOperations;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    RemoteOperations remoteOps;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("NEW_TOKEN",token);

        DataModel.getInstance().setPreference("fcm token", token);

        remoteOps = new RemoteOperations(this) {
            @Override
            public void onRemoteResultJSON(JSONObject jsonResult, boolean operationSuccess) {
                super.onRemoteResultJSON(jsonResult, operationSuccess);
                if ( operationSuccess )
                    System.out.println("Token save success");
                else
                    System.out.println("Token save failure");
            }
        };
        // The token is sent only when this preference is non-empty; otherwise it stays saved
        // locally.
        String unique = DataModel.getInstance().getPreferenceString("unique code-rt");
        if (unique.length() > 0){
            remoteOps.setFCMTOken(token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
    }
}
