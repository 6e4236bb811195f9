// Stand-in for the Google Maps SDK's MapFragment (a platform android.app.Fragment, inflatable from
// <fragment android:name="com.google.android.gms.maps.MapFragment">): no map is rendered; its view is a plain
// placeholder whose size the GoogleMap uses for its camera. getMapAsync hands over the fragment's one GoogleMap
// later, posted to the main looper; the map counts as loaded (onMapLoaded) right after the first hand-over.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap map;

    public MapFragment() {
    }

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View placeholder = new View(inflater.getContext());
        placeholder.setBackgroundColor(Color.rgb(0xE8, 0xE6, 0xDF));
        return placeholder;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean first = map == null;
                if (first) {
                    map = new GoogleMap(MapFragment.this);
                }
                callback.onMapReady(map);
                if (first) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            map.loaded();
                        }
                    });
                }
            }
        });
    }
}
