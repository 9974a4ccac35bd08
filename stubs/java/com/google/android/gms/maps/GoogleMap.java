// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services Maps), written from the
// app's calls (StoreMapActivity). Plays the map service and its renderer: it keeps the markers it
// is given and where the camera was last sent, so a run can read them; and a run can tap a marker's info window (clickInfoWindow), which calls the app's
// OnInfoWindowClickListener as a user's tap would.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final ArrayList<Marker> _markers = new ArrayList<Marker>();
    private int _nextMarkerId;
    private CameraUpdate _camera;
    private OnInfoWindowClickListener _onInfoWindowClickListener;

    GoogleMap() {
    }

    /** Nothing to show: the stand-in draws no map. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        _onInfoWindowClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        _camera = update;
    }

    public void animateCamera(CameraUpdate update) {
        _camera = update;
    }

    /** Ids are unique for the life of the map, also across clear(). */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + _nextMarkerId++, options);
        _markers.add(marker);
        return marker;
    }

    public void clear() {
        _markers.clear();
    }

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(_markers));
    }

    /** The last camera update given to moveCamera or animateCamera, or null. */
    public CameraUpdate getCameraUpdate() {
        return _camera;
    }

    /**
     * Taps the info window of a marker on the map: calls the app's listener. False when the
     * marker is not on the map or no listener is set.
     */
    public boolean clickInfoWindow(Marker marker) {
        if (!_markers.contains(marker) || _onInfoWindowClickListener == null) {
            return false;
        }
        _onInfoWindowClickListener.onInfoWindowClick(marker);
        return true;
    }
}
