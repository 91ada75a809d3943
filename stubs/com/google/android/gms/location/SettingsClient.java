// Stand-in for Google Play services (not served here): the location settings check, answered
// from the platform's LocationManager. When a provider the requests need is off, it fails with a
// ResolvableApiException that opens the platform's location settings screen.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SettingsClient {
    private final LocationManager manager;

    SettingsClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        TaskCompletionSource<LocationSettingsResponse> source = new TaskCompletionSource<>();
        boolean needGps = false;
        for (LocationRequest r : request.getLocationRequests())
            needGps |= r.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
        boolean hasGps = manager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        if (needGps && !hasGps) {
            source.setException(new ApiException(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, "No GPS on this device"));
        } else if (needGps ? manager.isProviderEnabled(LocationManager.GPS_PROVIDER) : manager.isLocationEnabled()) {
            source.setResult(new LocationSettingsResponse());
        } else {
            source.setException(new ResolvableApiException(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                    "Location is off", new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        }
        return source.getTask();
    }
}
