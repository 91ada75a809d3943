/*
 * Shows a long Snackbar on the activity's content view saying location is required, with an action
 * that opens the app details screen.
 */
package com.torrarix.legendr

import android.view.View
import com.google.android.material.snackbar.Snackbar

// Permission is denied
class LocationRequiredCallback(private val activity: TourActivity) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        Snackbar.make(activity.findViewById<View>(android.R.id.content), R.string.location_required, Snackbar.LENGTH_LONG)
            .setAction(R.string.enable) { activity.mPermissionHelper.openAppDetailsActivity() }
            .show()
    }
}
