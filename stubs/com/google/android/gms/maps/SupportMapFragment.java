// Stand-in for the Google Maps SDK (it needs the Play services app): an androidx Fragment that
// shows a plain view and hands out its GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final MapHost host = new MapHost();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return host.createView(inflater.getContext());
    }

    /** Runs the callback on the main thread once the map's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        host.getMapAsync(callback);
    }
}
