// Stand-in for Google Maps CameraUpdate: a camera change; null/NaN parts keep the current value.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final float tilt;
    private final float bearing;

    CameraUpdate(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    CameraPosition apply(CameraPosition c) {
        // Zoom is held to a fixed 2..21 here; the real limits vary with map type and place.
        return new CameraPosition(target == null ? c.target : target, Float.isNaN(zoom) ? c.zoom : Math.max(2, Math.min(21, zoom)),
                Float.isNaN(tilt) ? c.tilt : tilt, Float.isNaN(bearing) ? c.bearing : bearing);
    }
}
