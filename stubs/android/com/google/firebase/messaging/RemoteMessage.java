// Stand-in for Firebase Cloud Messaging's RemoteMessage: one push message, built from the Bundle it arrived in.
// The app reads nothing from it.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
