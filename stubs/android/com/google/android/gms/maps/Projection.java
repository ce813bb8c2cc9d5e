// Stand-in for the Maps Projection: Web Mercator conversion between the camera's screen and LatLng.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double world;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        world = 256 * density * Math.pow(2, camera.zoom);
        centerX = x(camera.target) * world;
        centerY = y(camera.target) * world;
        this.width = width;
        this.height = height;
    }

    private static double x(LatLng latLng) {
        return latLng.longitude / 360 + 0.5;
    }

    private static double y(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /**
     * Package-private here, while the real Projection offers fromScreenLocation and
     * toScreenLocation publicly.
     */
    LatLng fromScreenLocation(Point point) {
        double x = (centerX + point.x - width / 2.0) / world;
        double y = (centerY + point.y - height / 2.0) / world;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    Point toScreenLocation(LatLng latLng) {
        return new Point((int) Math.round(x(latLng) * world - centerX + width / 2.0),
                (int) Math.round(y(latLng) * world - centerY + height / 2.0));
    }

    public VisibleRegion getVisibleRegion() {
        // Fills only the bounds, where the real VisibleRegion also carries its four corner points.
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0))));
    }
}
