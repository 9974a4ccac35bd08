/*
 * Callbacks through which WPLocation reports each new fix or a failure.
 */
package com.valterio.android.wordpress;

import android.location.Location;

public interface WPLocationDelegate {

    public void onLocationUpdate(Location location);
    public void onLocationFail();

}
