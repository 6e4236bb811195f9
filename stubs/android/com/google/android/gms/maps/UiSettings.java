// Stand-in for the Google Maps SDK's UiSettings: the map's on-screen controls. Kept as set; nothing is drawn.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
