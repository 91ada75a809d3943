// Stand-in for android-maps-utils clustering (the served one needs the real maps classes): an
// item that may be drawn alone or in a cluster.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
