/*
 * Handles a granted-permissions result. It logs the granted names joined by commas and runs
 * onStorageGranted only when WRITE_EXTERNAL_STORAGE is among them, so other grants do nothing.
 */
package com.torrarix.legendr

import android.Manifest
import android.text.TextUtils

class StoragePermissionsCallback(private val activity: TourActivity, private val onStorageGranted: () -> Unit) : (Array<String>) -> Unit {
    override fun invoke(grantedPermission: Array<String>) {
        activity.LOG.info("onIndividualPermissionGranted() called with: grantedPermission = [${TextUtils.join(",", grantedPermission)}]")
        if (grantedPermission.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            onStorageGranted()
        }
    }
}
