package com.torrarix.legendr

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import pl.droidsonroids.gif.GifImageView

class GifAnimationListener(private val activity: XPActivity, private val gifView: GifImageView) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        // Hides the GIF, and gives touch back when it was disabled during the animation.
        gifView.visibility = View.GONE
        if (!activity.isTouchEnabled()) {
            activity.enableTouch()
        }
    }
}
