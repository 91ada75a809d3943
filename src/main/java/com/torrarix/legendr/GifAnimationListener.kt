package com.torrarix.legendr

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import pl.droidsonroids.gif.GifImageView

class GifAnimationListener(private val activity: XPActivity, private val gifView: GifImageView) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        // Hides the GIF and calls enableTouch only when isTouchEnabled already reports true.
        if (activity.isTouchEnabled()) {
            gifView.visibility = View.GONE
            activity.enableTouch()
        }
    }
}
