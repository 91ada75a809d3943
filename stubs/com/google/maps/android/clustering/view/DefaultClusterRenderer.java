// Stand-in for android-maps-utils clustering (the served one needs the real maps classes): draws
// the items as markers; items that fall in the same 100-pixel cell of the map at the camera's
// zoom are drawn as one cluster marker titled with their count, once there are minClusterSize.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final double CELL_PX = 100;
    private final GoogleMap map;
    private final Map<Marker, T> itemMarkers = new HashMap<>();
    private final List<Marker> clusterMarkers = new ArrayList<>();
    private int minClusterSize = 4;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    public int getMinClusterSize() {
        return minClusterSize;
    }

    public void setMinClusterSize(int minClusterSize) {
        this.minClusterSize = minClusterSize;
    }

    /** Fills the options of an item's marker; by default with the item's title and snippet. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        if (markerOptions.getTitle() == null) markerOptions.title(item.getTitle());
        if (markerOptions.getSnippet() == null) markerOptions.snippet(item.getSnippet());
    }

    /** The item that a marker drawn by this renderer stands for, or null. */
    public T getClusterItem(Marker marker) {
        return itemMarkers.get(marker);
    }

    /** Takes this renderer's markers off the map. */
    public void clear() {
        for (Marker m : itemMarkers.keySet()) m.remove();
        for (Marker m : clusterMarkers) m.remove();
        itemMarkers.clear();
        clusterMarkers.clear();
    }

    /** Redraws the items for the camera's zoom (called by ClusterManager.cluster). */
    public void render(List<T> items, float zoom) {
        clear();
        double scale = 256 * Math.pow(2, zoom) / CELL_PX;
        Map<String, List<T>> cells = new LinkedHashMap<>();
        for (T item : items) {
            LatLng p = item.getPosition();
            double x = (p.longitude + 180) / 360;
            double sin = Math.sin(Math.toRadians(p.latitude));
            double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
            String key = (long) Math.floor(x * scale) + ":" + (long) Math.floor(y * scale);
            List<T> cell = cells.get(key);
            if (cell == null) cells.put(key, cell = new ArrayList<>());
            cell.add(item);
        }
        for (List<T> cell : cells.values()) {
            if (cell.size() >= minClusterSize) {
                double lat = 0, lng = 0;
                for (T item : cell) {
                    lat += item.getPosition().latitude;
                    lng += item.getPosition().longitude;
                }
                clusterMarkers.add(map.addMarker(new MarkerOptions()
                        .position(new LatLng(lat / cell.size(), lng / cell.size()))
                        .title(String.valueOf(cell.size()))));
            } else {
                for (T item : cell) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    itemMarkers.put(map.addMarker(options), item);
                }
            }
        }
    }
}
