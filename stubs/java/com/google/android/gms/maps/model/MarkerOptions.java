// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Play services Maps), written
// from the app's calls (StoreMapActivity). Describes a marker before GoogleMap.addMarker places it;
// the stand-in draws nothing, so it keeps only the title.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private String _title;

    public MarkerOptions title(String title) {
        _title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        return this;
    }

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        return this;
    }

    public String getTitle() {
        return _title;
    }
}
