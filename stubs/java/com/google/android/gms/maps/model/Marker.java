// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services Maps), written from
// the app's calls (StoreMapActivity). A marker placed on a GoogleMap: its map-given id and the
// options it was added with.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String _id;
    private final MarkerOptions _options;

    /** Made by GoogleMap.addMarker. */
    public Marker(String id, MarkerOptions options) {
        _id = id;
        _options = options;
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _options.getTitle();
    }
}
