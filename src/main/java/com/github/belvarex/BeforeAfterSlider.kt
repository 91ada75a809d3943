package com.github.belvarex

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import com.github.belvarex.extensions.loadImage
import com.github.belvarex.extensions.stayVisibleOrGone

/**
 * Two images on top of each other: the after image covers the before image from the left edge up
 * to the seek bar's thumb, so dragging the thumb reveals one over the other.
 */
class BeforeAfterSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

  private val beforeImageView = ImageView(context)
  private val afterImageView = ImageView(context)
  private val seekBar = SeekBar(context)

  init {
    for (imageView in listOf(beforeImageView, afterImageView)) {
      imageView.scaleType = ImageView.ScaleType.CENTER_CROP
      addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }
    // The after image and the thumb show once there is an after image to reveal.
    afterImageView.stayVisibleOrGone(false)
    afterImageView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> reveal() }
    seekBar.max = 10000
    seekBar.progress = 5000
    seekBar.progressDrawable = ColorDrawable(Color.TRANSPARENT)
    seekBar.stayVisibleOrGone(false)
    seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = reveal()
      override fun onStartTrackingTouch(seekBar: SeekBar) {}
      override fun onStopTrackingTouch(seekBar: SeekBar) {}
    })
    addView(seekBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL))
  }

  /** [imageUri]: a file: URI string. */
  fun setBeforeImage(imageUri: String) {
    beforeImageView.loadImage(imageUri)
  }

  /** [imageUri]: a file: URI string. */
  fun setAfterImage(imageUri: String) {
    afterImageView.loadImage(imageUri)
    afterImageView.stayVisibleOrGone(true)
    seekBar.stayVisibleOrGone(true)
  }

  private fun reveal() {
    val right = (afterImageView.width.toLong() * seekBar.progress / seekBar.max).toInt()
    afterImageView.clipBounds = Rect(0, 0, right, afterImageView.height)
  }
}
