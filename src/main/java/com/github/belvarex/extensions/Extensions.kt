/*
 * View helpers that load an ImageView from a URL through Glide or from a drawable, and toggle
 * visibility.
 */
package com.github.belvarex.extensions

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide

fun ImageView.loadImage(imageUrl: String?) {
  Glide.with(this.context).load(imageUrl).into(this)
}

fun ImageView.loadImage(drawable: Drawable?) {
  this.setImageDrawable(drawable)
}

fun View.stayVisibleOrGone(isVisible: Boolean) {
  // GONE also frees the view's layout space, unlike INVISIBLE.
  this.visibility = if(isVisible) View.VISIBLE else View.GONE
}
