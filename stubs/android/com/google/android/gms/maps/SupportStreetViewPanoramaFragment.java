// Stand-in for the Google Maps SDK's SupportStreetViewPanoramaFragment (an androidx Fragment, inflatable from a
// layout): its view is a plain placeholder; getStreetViewPanoramaAsync hands over the fragment's one
// StreetViewPanorama later, posted to the main looper.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportStreetViewPanoramaFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private StreetViewPanorama panorama;

    public SupportStreetViewPanoramaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View placeholder = new View(inflater.getContext());
        placeholder.setBackgroundColor(Color.rgb(0x9E, 0xB4, 0xC8));
        return placeholder;
    }

    public void getStreetViewPanoramaAsync(final OnStreetViewPanoramaReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (panorama == null) {
                    panorama = new StreetViewPanorama();
                }
                callback.onStreetViewPanoramaReady(panorama);
            }
        });
    }
}
