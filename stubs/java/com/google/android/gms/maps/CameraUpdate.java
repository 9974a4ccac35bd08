// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services Maps), written from
// the app's calls (StoreMapActivity). Where CameraUpdateFactory sends the camera: a target with a
// zoom level, or a bounds to fit with a padding in pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng _target;
    private final float _zoom;
    private final LatLngBounds _bounds;
    private final int _padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        _target = target;
        _zoom = zoom;
        _bounds = bounds;
        _padding = padding;
    }

    /** The point the camera centres on: the given target, or the centre of the bounds. */
    public LatLng getTarget() {
        return _bounds != null ? _bounds.getCenter() : _target;
    }

    /** The zoom level, or NaN for a bounds update (the zoom then follows from the view size). */
    public float getZoom() {
        return _zoom;
    }

    /** The bounds to fit, or null for a target-and-zoom update. */
    public LatLngBounds getBounds() {
        return _bounds;
    }

    public int getPadding() {
        return _padding;
    }

    @Override
    public String toString() {
        return _bounds != null
                ? "CameraUpdate{bounds=" + _bounds + ", padding=" + _padding + "}"
                : "CameraUpdate{target=" + _target + ", zoom=" + _zoom + "}";
    }
}
