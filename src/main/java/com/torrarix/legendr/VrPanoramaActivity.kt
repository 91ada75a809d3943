package com.torrarix.legendr

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView

/**
 * Shows the 360 image whose path is the intent's data. Cardboard rendering is not rebuilt here:
 * the panorama is shown as a plain image.
 */
class VrPanoramaActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val imageView = ImageView(this)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setImageBitmap(BitmapFactory.decodeFile(intent.data?.path))
        setContentView(imageView)
    }
}
