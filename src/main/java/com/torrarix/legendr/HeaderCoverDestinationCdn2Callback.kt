/*
 * Second step of a Picasso fallback chain for a destination's own cover. A failed first load
 * retries from destination.cdn_2 plus destination.cover, with HeaderCoverDestinationCdn3Callback
 * handling the next failure.
 */
package com.torrarix.legendr

import android.widget.ImageView
import com.torrarix.legendr.entities.tour.Destination
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class HeaderCoverDestinationCdn2Callback internal constructor(private val destination: Destination, private val coverView: ImageView?): Callback {
    override fun onSuccess() {}
    override fun onError(e: Exception) {
        if (destination.cdn_2 != null) {
            Picasso
                .get()
                .load(destination.cdn_2 + destination.cover)
                .placeholder(R.drawable.destination_placeholder)
                .into(coverView, HeaderCoverDestinationCdn3Callback(destination, coverView))
        }
    }
}
