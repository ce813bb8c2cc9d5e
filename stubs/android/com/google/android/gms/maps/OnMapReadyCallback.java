// Stand-in for the Maps OnMapReadyCallback: receives the map once MapFragment has made it.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
