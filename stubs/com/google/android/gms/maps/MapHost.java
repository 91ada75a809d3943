// Stand-in for the Google Maps SDK (it needs the Play services app): the plain view and the
// ready callbacks shared by SupportMapFragment and MapFragment.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

final class MapHost {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    View createView(Context context) {
        FrameLayout view = new FrameLayout(context);
        view.setBackgroundColor(0xFFE8E4DA);
        if (map == null) map = new GoogleMap(context);
        for (OnMapReadyCallback callback : waiting) ready(callback);
        waiting.clear();
        return view;
    }

    void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) ready(callback);
        else waiting.add(callback);
    }

    private void ready(OnMapReadyCallback callback) {
        main.post(() -> callback.onMapReady(map));
    }
}
