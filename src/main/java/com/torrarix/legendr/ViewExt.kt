package com.torrarix.legendr

import android.animation.ObjectAnimator
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator

fun View.animateInfiniteRotation() {
    val rotateAnimation = ObjectAnimator.ofFloat(this, "rotationY", 0f, 360f)

    // Set duration for one full rotation
    rotateAnimation.duration = 2000

    // Set the interpolator to control the rotation speed
    rotateAnimation.interpolator = AccelerateDecelerateInterpolator()

    // Set repeat count to infinite (-1 for infinite repeat)
    rotateAnimation.repeatCount = ObjectAnimator.INFINITE

    // Start the animation
    rotateAnimation.start()

    // This replaces any click listener already set on the view.
    val handler = Handler(Looper.getMainLooper())
    setOnClickListener {
        rotateAnimation.duration = 150
        rotateAnimation.interpolator = LinearInterpolator()
        // Six repeats give 7 × 150 = 1050 ms of fast spin. The 900 ms restore cuts in during the
        // seventh turn; a new click replaces the restore still pending from the last one.
        rotateAnimation.repeatCount = 6
        rotateAnimation.start()

        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            rotateAnimation.duration = 2000
            rotateAnimation.interpolator = AccelerateDecelerateInterpolator()
            rotateAnimation.repeatCount = ObjectAnimator.INFINITE
            rotateAnimation.start()
        }, 900)
    }
}
