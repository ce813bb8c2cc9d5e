// Stand-in for the Maps Marker: a marker kept in its map's marker list.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * No equals override here, so markers compare by identity, unlike the real Marker.
 */
public final class Marker {
    private final List<Marker> markers;
    private LatLng position;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options, List<Marker> markers) {
        this.markers = markers;
        position = options.getPosition();
        icon = options.getIcon();
        markers.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void remove() {
        markers.remove(this);
    }
}
