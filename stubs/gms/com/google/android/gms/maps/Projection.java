// Stand-in for Google Play Services maps, a map renderer that is not rebuilt here.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator with 256 px tiles: at zoom z the world is 256 * 2^z pixels wide, and the camera
 * target sits in the middle of a width x height view. Bearing and tilt are not drawn.
 */
public final class Projection {

    static final double TILE = 256;

    private final double scale;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        scale = Math.pow(2, camera.zoom);
        centerX = worldX(camera.target.longitude) * scale;
        centerY = worldY(camera.target.latitude) * scale;
        this.width = width;
        this.height = height;
    }

    /** Longitude to x at zoom 0, in [0, 256]. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360 * TILE;
    }

    /** Latitude to y at zoom 0, 0 at the north edge. */
    static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE;
    }

    static double longitude(double worldX) {
        return worldX / TILE * 360 - 180;
    }

    static double latitude(double worldY) {
        return 90 - Math.toDegrees(2 * Math.atan(Math.exp((worldY / TILE - 0.5) * 2 * Math.PI)));
    }

    public Point toScreenLocation(LatLng location) {
        double world = TILE * scale;
        double dx = worldX(location.longitude) * scale - centerX;
        // The copy of the world nearest the centre is the one on screen.
        if (dx > world / 2) {
            dx -= world;
        } else if (dx < -world / 2) {
            dx += world;
        }
        double dy = worldY(location.latitude) * scale - centerY;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + point.x - width / 2.0;
        double y = centerY + point.y - height / 2.0;
        return new LatLng(latitude(y / scale), longitude(x / scale));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight,
                new LatLngBounds(nearLeft, farRight));
    }
}
