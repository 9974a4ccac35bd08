// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Play services Maps), written
// from the app's calls (StoreMapActivity). Describes a marker before GoogleMap.addMarker places it.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private String _title;
    private String _snippet;
    private LatLng _position;
    private boolean _flat;

    public MarkerOptions title(String title) {
        _title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        _snippet = snippet;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        _position = position;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        _flat = flat;
        return this;
    }

    public String getTitle() {
        return _title;
    }

    public String getSnippet() {
        return _snippet;
    }

    public LatLng getPosition() {
        return _position;
    }

    public boolean isFlat() {
        return _flat;
    }
}
