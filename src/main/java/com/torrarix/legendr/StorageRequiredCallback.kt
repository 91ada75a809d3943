/*
 * Shows a long Snackbar on the activity's content view saying storage is required, with an action
 * that opens the app details screen.
 */
package com.torrarix.legendr

import android.view.View
import com.google.android.material.snackbar.Snackbar

class StorageRequiredCallback(private val activity: TourActivity) : (Boolean) -> Unit {

    override fun invoke(granted: Boolean) {
        Snackbar.make(activity.findViewById<View>(android.R.id.content), R.string.storage_required, Snackbar.LENGTH_LONG)
            .setAction(R.string.enable) { activity.mPermissionHelper.openAppDetailsActivity() }
            .show()

    }
}
