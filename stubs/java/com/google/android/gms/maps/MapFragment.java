// Stand-in for com.google.android.gms.maps.MapFragment (Google Play services Maps), written from the
// app's calls (StoreMapActivity, layout activity_store_map). A framework fragment holding one
// GoogleMap stand-in; its view is an empty FrameLayout where the map tiles would be drawn.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private GoogleMap _map;

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public GoogleMap getMap() {
        if (_map == null) {
            _map = new GoogleMap();
        }
        return _map;
    }
}
