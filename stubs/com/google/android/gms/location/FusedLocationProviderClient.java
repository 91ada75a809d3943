// Stand-in for Google Play services (not served here): fused location, handed on to the
// platform's android.location.LocationManager, which gives the positions.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    // Listeners are kept per callback across clients, as the services keep them per app.
    private static final Map<LocationCallback, LocationListener> LISTENERS = new HashMap<>();
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The most recent position that any provider knows, or null. */
    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        Location last = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
            }
            source.setResult(last);
        } catch (SecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        String provider = providerFor(request.getPriority());
        LocationListener listener = new LocationListener() {
            private int count;

            @Override
            public void onLocationChanged(Location location) {
                synchronized (LISTENERS) {
                    if (LISTENERS.get(callback) != this) return;
                }
                if (++count >= request.getNumUpdates()) removeLocationUpdates(callback);
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            // Needed below API 30, where these have no default.
            @Override
            public void onProviderEnabled(String p) {
            }

            @Override
            public void onProviderDisabled(String p) {
            }

            @Override
            public void onStatusChanged(String p, int status, android.os.Bundle extras) {
            }
        };
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        try {
            // Unlike the real client, a null looper here means the main looper rather than the
            // calling thread's, and updates come at the shorter of interval and fastest interval
            // rather than at the interval.
            manager.requestLocationUpdates(provider, Math.min(request.getInterval(), request.getFastestInterval()), 0f,
                    listener, looper != null ? looper : Looper.getMainLooper());
            synchronized (LISTENERS) {
                LISTENERS.put(callback, listener);
            }
            source.setResult(null);
        } catch (SecurityException | IllegalArgumentException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (LISTENERS) {
            listener = LISTENERS.remove(callback);
        }
        if (listener != null) manager.removeUpdates(listener);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    private String providerFor(int priority) {
        String wanted;
        switch (priority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY: wanted = LocationManager.GPS_PROVIDER; break;
            case LocationRequest.PRIORITY_NO_POWER: wanted = LocationManager.PASSIVE_PROVIDER; break;
            default: wanted = LocationManager.NETWORK_PROVIDER;
        }
        return manager.getAllProviders().contains(wanted) ? wanted : LocationManager.PASSIVE_PROVIDER;
    }
}
