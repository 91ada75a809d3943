/*
 * Handles a granted-permissions result. It logs the granted names joined by commas and runs
 * onLocationGranted only when the array holds fine location, so coarse location alone does not
 * trigger it.
 */
package com.torrarix.legendr

import android.Manifest
import android.text.TextUtils

class LocationPermissionsCallback(private val activity: TourActivity, private val onLocationGranted: () -> Unit) : (Array<String>) -> Unit {

    override fun invoke(grantedPermission: Array<String>) {
        activity.LOG.info("onIndividualPermissionGranted() called with: grantedPermission = [${TextUtils.join(",", grantedPermission)}]")
        if (grantedPermission.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            onLocationGranted()
        }
    }
}
