/*
 * A Picasso callback that, after an image loads, picks side margins from the image's aspect ratio
 * and reapplies the layout params; load errors are only printed.
 */
package com.torrarix.legendr

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.LinearLayout
import com.squareup.picasso.Callback
import kotlin.math.max

class ImageLoadCallback(private val imageView: ImageView, private val layoutParams: LinearLayout.LayoutParams, private val horizontalMargin: Int) : Callback {
    override fun onSuccess() {
        val bmp = (imageView.drawable as BitmapDrawable).bitmap ?: return

        // Narrow (portrait-like) images get side margins, wider ones fill the width
        if ((bmp.width / max(bmp.height.toFloat(), 1F)) < 0.85F)
            // For example, 600x800 gives 0.75, which is under 0.85, so margins are added. The
            // height is floored at 1 so the division never uses zero.
            layoutParams.setMargins(horizontalMargin, 0, horizontalMargin, 0)
        else layoutParams.setMargins(0, 0, 0, 0)
        imageView.layoutParams = layoutParams
    }

    override fun onError(e: Exception) {
        e.printStackTrace()
    }
}
