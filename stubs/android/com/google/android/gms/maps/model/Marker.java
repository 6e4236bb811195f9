// Stand-in for the Google Maps SDK's Marker: one marker on a map. It keeps what it was made with, its tag and its
// visibility; remove() takes it off its map. isVisible() lets tests see what the zoom logic did.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final String id;
    private final MarkerOptions options;
    private final List<Marker> onMap;
    private Object tag;
    private boolean visible = true;

    /**
     * onMap: the map's list of markers, which holds this marker until remove().
     */
    public Marker(String id, MarkerOptions options, List<Marker> onMap) {
        this.id = id;
        this.options = options;
        this.onMap = onMap;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        onMap.remove(this);
    }
}
