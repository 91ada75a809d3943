/*
 * Asks the Play services settings client whether the device's location settings satisfy a
 * high-accuracy request, and reports the answer through the callback. Without an Activity it
 * reports false at once. A resolvable failure opens the system dialog under GPS_REQUEST and
 * reports nothing here; any other failure reports false.
 */
package com.torrarix.legendr

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

/**
 * Checks the device's location settings and, when they are off, asks the user to turn them on
 * with request code 1001, which the activities handle in onActivityResult.
 */
class GpsUtils(private val context: Context?) {

    fun turnGPSOn(onGpsListener: (Boolean) -> Unit) {
        val activity = context as? Activity ?: return onGpsListener(false)
        val request = LocationSettingsRequest.Builder()
            .addLocationRequest(LocationRequest.create().apply { priority = LocationRequest.PRIORITY_HIGH_ACCURACY })
            .setAlwaysShow(true)
            .build()
        LocationServices.getSettingsClient(activity).checkLocationSettings(request)
            .addOnSuccessListener { onGpsListener(true) }
            .addOnFailureListener { e ->
                try {
                    (e as ResolvableApiException).startResolutionForResult(activity, GPS_REQUEST)
                } catch (ignored: Exception) {
                    // Reached when the failure is not a ResolvableApiException, so the cast
                    // throws, or when the dialog cannot start.
                    onGpsListener(false)
                }
            }
    }

    companion object {
        const val GPS_REQUEST = 1001
    }
}
