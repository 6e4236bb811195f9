// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service. With no messaging host here,
// nothing calls it by itself; whoever plays the host (a test) calls onNewToken / onMessageReceived directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
