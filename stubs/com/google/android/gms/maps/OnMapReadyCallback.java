// Stand-in for the Google Maps SDK (it needs the Play services app): called once the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
