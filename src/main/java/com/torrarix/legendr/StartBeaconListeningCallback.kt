/*
 * Wraps activity.startListeningForBeacon as a no-argument function to pass as a callback.
 */
package com.torrarix.legendr

class StartBeaconListeningCallback(private val activity: TourActivity) : () -> Unit {

    override fun invoke() {
        activity.startListeningForBeacon()
    }
}
