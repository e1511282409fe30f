/*
 * Stand-in for the Google Maps CameraUpdate: a change of target and/or zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (bounds != null) {
            double span = Math.max(bounds.northeast.longitude - bounds.southwest.longitude,
                    2 * (bounds.northeast.latitude - bounds.southwest.latitude));
            // Zoom here is log2 of 360 over the span, clamped to 0–21, with no regard to view
            // size. The real update fits the bounds to the map's pixel size.
            float fit = span <= 0 ? 21f : (float) Math.max(0, Math.min(21, Math.log(360 / span) / Math.log(2)));
            return new CameraPosition(bounds.getCenter(), fit);
        }
        return new CameraPosition(target != null ? target : current.target, zoom != null ? zoom : current.zoom);
    }
}
