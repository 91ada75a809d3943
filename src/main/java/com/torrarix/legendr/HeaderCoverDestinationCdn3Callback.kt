/*
 * Final fallback for the destination cover. After the cdn_2 load fails, onError loads
 * destination.cdn_3 plus destination.cover with no callback, so the chain stops here.
 */
package com.torrarix.legendr

import android.widget.ImageView
import com.torrarix.legendr.entities.tour.Destination
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class HeaderCoverDestinationCdn3Callback internal constructor(private val destination: Destination, private val coverView: ImageView?): Callback {
    override fun onSuccess() {}
    override fun onError(e: Exception) {
        if (destination.cdn_3 != null) {
            Picasso
                .get()
                .load(destination.cdn_3 + destination.cover)
                .placeholder(R.drawable.destination_placeholder)
                .into(coverView)
        }
    }
}
