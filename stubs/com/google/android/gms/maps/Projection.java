// Stand-in for Google Maps Projection: screen pixel to LatLng by Web Mercator (256 dp tiles * 2^zoom, view centre = camera target, turned by bearing).
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final double cx;
    private final double cy;
    private final double size;

    Projection(CameraPosition camera, View view) {
        this.camera = camera;
        cx = view.getWidth() / 2.0;
        cy = view.getHeight() / 2.0;
        size = 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
    }

    /**
     * Tilt is ignored, and there is no LatLng-to-screen direction; the real Projection has both.
     */
    public LatLng fromScreenLocation(Point point) {
        double b = Math.toRadians(camera.bearing);
        double dx = point.x - cx;
        double dy = point.y - cy;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double x = (camera.target.longitude + 180) / 360 * size + dx * Math.cos(b) - dy * Math.sin(b);
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size + dx * Math.sin(b) + dy * Math.cos(b);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size)))), x / size * 360 - 180);
    }
}
