/*
 * Second step of a Picasso fallback chain for a media cover. When the first load fails, onError
 * loads destination.cdn_2 plus the media file name and passes HeaderCoverCdn3Callback as the next
 * fallback.
 */
package com.torrarix.legendr

import android.widget.ImageView
import com.torrarix.legendr.entities.tour.Destination
import com.torrarix.legendr.entities.tour.Media
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class HeaderCoverCdn2Callback internal constructor(private val destination: Destination, private val cover : Media, private val coverView: ImageView?): Callback {
    override fun onSuccess() {}
    override fun onError(e: Exception) {
        // With cdn_2 null nothing more is loaded, so cdn_3 is not tried from here.
        if (destination.cdn_2 != null) {
            Picasso
                .get()
                .load(destination.cdn_2 + cover.filename)
                .placeholder(R.drawable.destination_placeholder)
                .into(coverView, HeaderCoverCdn3Callback(destination, cover, coverView))
        }
    }
}
