/*
 * Last step of the media cover fallback chain. When the cdn_2 load fails, onError loads
 * destination.cdn_3 plus the file name with no callback, so any further failure ends the chain.
 */
package com.torrarix.legendr

import android.widget.ImageView
import com.torrarix.legendr.entities.tour.Destination
import com.torrarix.legendr.entities.tour.Media
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class HeaderCoverCdn3Callback internal constructor(private val destination: Destination, private val cover : Media, private val coverView: ImageView?) : Callback {
    override fun onSuccess() {}
    override fun onError(e: Exception) {
        if (destination.cdn_3 != null) {
            Picasso
                .get()
                .load(destination.cdn_3 + cover.filename)
                .placeholder(R.drawable.destination_placeholder)
                .into(coverView)

        }
    }
}
