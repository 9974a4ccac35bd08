/*
 * Shows a map of nearby stores that sell the product passed in under the "product" extra, and
 * frames the user together with the closest of them. The user's position comes from WPLocation,
 * first as a last known fix in onCreate and then through onLocationUpdate. Once a position is
 * known, a single background getNearbyStores request runs. Its result is kept in _stores and drawn
 * by addStoresToMap. Marker ids in _markers line up by index with the stores list, which is how an
 * info window tap finds its store.
 */
package com.valterio.android.activities;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valterio.android.R;
import com.valterio.android.objects.OfferData;
import com.valterio.android.objects.ProductData;
import com.valterio.android.objects.localStoresData;
import com.valterio.android.searching.DeepProductSearch;
import com.valterio.android.wordpress.WPLocation;
import com.valterio.android.wordpress.WPLocationDelegate;

import java.util.ArrayList;
import java.util.Locale;

public class StoreMapActivity extends BaseActivity implements WPLocationDelegate {
    /**
     * Product read from the launching intent; with no product, no store search is ever started.
     */
    private ProductData _currentProduct;
    private Location _userLocation;
    private ArrayList<ProductData> _stores;
    /**
     * Set after the first animated move, so onLocationUpdate animates the camera at most once.
     */
    private boolean _didAnimateMoveToUserLocationOnce;
    /**
     * Keeps a second getNearbyStores from starting while one is pending; it is cleared only when a
     * search returns a non-null list.
     */
    private boolean _didFireRequest;
    private WPLocation _location;
    private GoogleMap _googleMap;
    /**
     * Marker ids in store order, with null where a store got no marker; null as a whole until
     * addStoresToMap adds an entry.
     */
    private ArrayList<String> _markers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_map);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            _currentProduct = (ProductData) extras.getSerializable("product");
        }

        createMapView();

        _location = new WPLocation(this);
        // With a last known fix the search starts at once; without one it waits for the first
        // onLocationUpdate.
        Location loc = _location.getLocation(this);

        if (loc != null) {
            _userLocation = loc;
            moveToUserLocation(_userLocation, false);

            if (_currentProduct != null) {
                _didFireRequest = true;
                new getNearbyStores().execute();
            }
        }

        // Tracking also runs in onResume and stops in onPause and onDestroy, so it only runs while
        // the screen is in the foreground.
        _location.startLocationTracking(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _location.stopLocationTracking();
    }

    @Override
    protected void onPause() {
        super.onPause();
        _location.stopLocationTracking();
    }

    @Override
    protected void onResume() {
        super.onResume();
        _location.startLocationTracking(this);
    }

    /**
     * Builds the map once from the MapFragment. If the fragment lookup returns null, the chained
     * getMap call throws and is logged instead of crashing.
     */
    private void createMapView(){
        try {
            if(_googleMap == null){
                _googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapView))
                        .getMap();
                if(_googleMap != null){
                    // Turns on the built-in my-location layer; the info window listener below
                    // opens the tapped store.
                    _googleMap.setMyLocationEnabled(true);
                    _googleMap.setOnInfoWindowClickListener(
                        new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {
                                showStoreFromMarker(marker);
                            }
                        }
                    );
                } else {
                    Toast.makeText(getApplicationContext(), "Error creating map",
                            Toast.LENGTH_SHORT).show();
                }
            }
        } catch (NullPointerException exception) {
            Log.e("mapApp", exception.toString());
        }
    }

    /**
     * Centres on the location at zoom 16, either animated or as an immediate jump.
     */
    private void moveToUserLocation(Location location, boolean animated) {
        if (_googleMap != null) {
            if (animated) {
                _googleMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                                new LatLng(
                                        location.getLatitude(),
                                        location.getLongitude()
                                ), 16)
                );
            } else {
                _googleMap.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                                new LatLng(
                                        location.getLatitude(),
                                        location.getLongitude()
                                ), 16)
                );
            }
        }
    }

    /**
     * Finds the store nearest the user and animates to bounds that hold both. Distance is
     * straight-line in degrees: for a user at (45.0, 9.0) and a store at (45.003, 9.004) it is
     * sqrt(0.003² + 0.004²) = 0.005. Ties keep the earlier store.
     */
    private void animateToUserLocationAndClosestStore() {
        if (_googleMap != null && _userLocation != null && _stores != null) {
            ProductData data = _stores.get(0);
            ArrayList<localStoresData> stores = data.getListOfStores();

            if (stores != null && stores.size() > 0) {
                int closestStoreIndex = 0;
                double smallestDifference = Double.MAX_VALUE;

                for (int i = 0; i < stores.size(); ++i) {
                    localStoresData store = stores.get(i);
                    double latDiff = Math.abs(store.getRetLati() - _userLocation.getLatitude());
                    double lonDiff = Math.abs(store.getRetLong() - _userLocation.getLongitude());
                    double difference = Math.sqrt(latDiff * latDiff + lonDiff * lonDiff);

                    if (difference < smallestDifference) {
                        smallestDifference = difference;
                        closestStoreIndex = i;
                    }
                }

                localStoresData store = stores.get(closestStoreIndex);
                // Min and max per axis give valid corners whichever side the store is on; user
                // (45.0, 9.0) and store (45.003, 8.996) give south-west (45.0, 8.996) and
                // north-east (45.003, 9.0).
                LatLng southWest = new LatLng(
                        Math.min(_userLocation.getLatitude(), store.getRetLati()),
                        Math.min(_userLocation.getLongitude(), store.getRetLong()));
                LatLng northEast = new LatLng(
                        Math.max(_userLocation.getLatitude(), store.getRetLati()),
                        Math.max(_userLocation.getLongitude(), store.getRetLong()));
                LatLngBounds bounds = new LatLngBounds(southWest, northEast);
                // 40 is the padding in pixels around the bounds.
                _googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 40));
            }
        }
    }

    /**
     * Returns the new marker's id, or null when there is no map.
     */
    private String addMarker(String title, String snippet, double lat, double lon) {
        return (_googleMap != null)
                ? _googleMap.addMarker(
                new MarkerOptions()
                        .title(title)
                        .snippet(snippet)
                        .position(new LatLng(lat, lon))
                        .flat(false))
                .getId()
                : null;
    }

    /**
     * Maps the tapped marker to a store through its index in _markers and opens
     * StoreDetailActivity with that store and the user's coordinates.
     */
    private void showStoreFromMarker(Marker marker) {
        if (_markers != null && _stores != null) {
            ProductData productData = _stores.get(0);
            ArrayList<localStoresData> stores = productData.getListOfStores();

            if (stores != null) {
                int markerIndex = _markers.indexOf(marker.getId());
                // The bounds check skips ids that are missing or fall outside the current stores
                // list.
                if (markerIndex >= 0 && markerIndex < stores.size()) {
                    localStoresData store = stores.get(markerIndex);
                    Intent intent = new Intent(this, StoreDetailActivity.class);
                    intent.putExtra("store", store);
                    intent.putExtra("userLat", _userLocation.getLatitude());
                    intent.putExtra("userLon", _userLocation.getLongitude());
                    startActivity(intent);
                }
            }
        }
    }

    private void addStoresToMap() {
        if (_stores != null) {
            ProductData data = _stores.get(0);
            ArrayList<localStoresData> stores = data.getListOfStores();

            if (stores != null) {
                // Old markers and their ids are cleared together, so _markers only holds ids from
                // this pass. It stays null when nothing is added to it, which showStoreFromMarker
                // checks.
                if (_googleMap != null) {
                    _googleMap.clear();
                }
                _markers = null;

                for (int i = 0; i < stores.size(); ++i) {
                    localStoresData store = stores.get(i);
                    // A store is drawn only when both coordinates are strictly above zero; any
                    // other store goes to the else branch.
                    if (store.getRetLati() > 0 && store.getRetLong() > 0) {
                        String marker = addMarker(
                                store.getRetName(),
                                store.getRetPrice() + " - " + store.getRetAddress(),
                                store.getRetLati(),
                                store.getRetLong());

                        if (marker != null) {
                            if (_markers == null) {
                                _markers = new ArrayList<String>();
                            }
                            _markers.add(marker);
                        }
                    } else {
                        // A store without a marker keeps its place with a null id, so each
                        // marker's index in _markers is its store's index.
                        if (_markers == null) {
                            _markers = new ArrayList<String>();
                        }
                        _markers.add(null);
                    }
                }

                // Runs after the markers are placed, so the camera moves to the closest store once
                // the pins exist.
                animateToUserLocationAndClosestStore();
            }
        }
    }

    /**
     * A move counts only if latitude or longitude changed by more than 0.001 degrees. For example,
     * a 0.0005 change is ignored and tracking stops. The first fix, when no location was known,
     * always counts.
     */
    @Override
    public void onLocationUpdate(Location location) {
        boolean animate = false;
        if (location != null) {
            if (_userLocation == null) {
                animate = true;
            } else {
                double latDiff = Math.abs(location.getLatitude() - _userLocation.getLatitude());
                double lonDiff = Math.abs(location.getLongitude() - _userLocation.getLongitude());
                if (latDiff > 0.001 || lonDiff > 0.001) {
                    animate = true;
                } else {
                    _location.stopLocationTracking();
                }
            }
            _userLocation = location;
        }

        if (!_didAnimateMoveToUserLocationOnce && animate) {
            _didAnimateMoveToUserLocationOnce = true;
            // Tracking stops after this first animated move, so later updates come only if
            // tracking is restarted, as in onResume.
            moveToUserLocation(_userLocation, true);
            _location.stopLocationTracking();

            // Starts the search here only when onCreate could not, because it had no location or a
            // request was already sent.
            if (!_didFireRequest && _currentProduct != null) {
                _didFireRequest = true;
                new getNearbyStores().execute();
            }
        }
    }

    @Override
    public void onLocationFail() {
        Toast.makeText(this, R.string.failedtodeterminelocation, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs the nearby-store search off the main thread and draws the result on it; it reads
     * _currentProduct and _userLocation and writes _stores.
     */
    private class getNearbyStores extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            DeepProductSearch deepProductSearch = new DeepProductSearch();

            if (_currentProduct != null) {
                // Arguments are category id, product id, 20, then longitude before latitude.
                _stores = deepProductSearch.nearbyShopsSearch(
                        _currentProduct.getCategoryId(),
                        _currentProduct.getId(),
                        20,
                        _userLocation.getLongitude(),
                        _userLocation.getLatitude()
                );

                // Get ret name from offers
                if (_stores != null) {
                    ArrayList<OfferData> offers = _stores.get(0).getOffers();
                    ArrayList<localStoresData> stores = _stores.get(0).getListOfStores();

                    if (stores != null && offers != null) {
                        // Each store takes the name, localized price and URL of the first offer
                        // with the same retailer id; stores with no matching offer keep their own
                        // values.
                        for (int i = 0; i < stores.size(); ++i) {
                            localStoresData store = stores.get(i);

                            for (int k = 0; k < offers.size(); ++k) {
                                OfferData offer = offers.get(k);

                                if (offer.getRetailerId() == store.getretID().intValue()) {
                                    store.retName = offer.retailerName;
                                    store.retPrice = offer.getPrice().toLocalizedString(
                                            Locale.getDefault(), true);
                                    store.retUrl = offer.retailerUrl;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (_stores != null) {
                addStoresToMap();
                // The flag is cleared only after a non-null result, so a null result blocks any
                // later request from onLocationUpdate.
                _didFireRequest = false;
            }
        }
    }
}
