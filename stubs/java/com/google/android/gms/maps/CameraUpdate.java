// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services Maps), written from
// the app's calls (StoreMapActivity). Where CameraUpdateFactory sends the camera: a bounds to fit,
// or none for a target with a zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLngBounds _bounds;

    CameraUpdate(LatLngBounds bounds) {
        _bounds = bounds;
    }

    /** The bounds to fit, or null for a target-and-zoom update. */
    public LatLngBounds getBounds() {
        return _bounds;
    }
}
