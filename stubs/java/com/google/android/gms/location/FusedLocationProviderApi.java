/*
 * Stand-in for Google Play services' fused location provider: it hands on to Android's
 * LocationManager, delivering the newest last known location of its providers, or reporting a failed
 * connection when the device knows none.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    private Location lastKnownLocation(GoogleApiClient client) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager == null)
            return null;
        for (String provider : manager.getAllProviders()) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            } catch (SecurityException e) {
                // no permission for this provider: it is passed over
            }
        }
        return best;
    }

    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!client.isConnected())
                    return;
                Location location = lastKnownLocation(client);
                if (location != null)
                    listener.onLocationChanged(location);
                else
                    client.fail(ConnectionResult.SERVICE_MISSING);
            }
        });
    }
}
