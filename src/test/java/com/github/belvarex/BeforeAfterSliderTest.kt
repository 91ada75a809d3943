/*
 * Builds a BeforeAfterSlider in code and checks that its seek bar stays hidden until both images
 * are set and a 200 by 100 layout is done. It then checks that the after image is clipped from the
 * left edge to the thumb, while the before image is never clipped.
 */
package com.github.belvarex

import android.graphics.Rect
import android.view.View
import android.view.View.MeasureSpec
import android.widget.ImageView
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BeforeAfterSliderTest {

    @Test
    fun seekBarRevealsTheAfterImageOverTheBeforeImageUpToTheThumb() {
        val slider = BeforeAfterSlider(RuntimeEnvironment.getApplication())
        val children = (0 until slider.childCount).map { slider.getChildAt(it) }
        val seekBar = children.filterIsInstance<SeekBar>().single()
        val (before, after) = children.filterIsInstance<ImageView>()
        assertEquals(View.GONE, seekBar.visibility)

        slider.setBeforeImage(File("before.jpg").toURI().toString())
        slider.setAfterImage(File("after.jpg").toURI().toString())
        slider.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY))
        slider.layout(0, 0, 200, 100)
        assertEquals(View.VISIBLE, seekBar.visibility)
        // The reveal starts at half of the 200 px width.
        assertEquals(Rect(0, 0, 100, 100), after.clipBounds)

        // A quarter of max gives a quarter of 200, which is 50 px, with the full 100 px height.
        seekBar.progress = seekBar.max / 4
        assertEquals(Rect(0, 0, 50, 100), after.clipBounds)
        assertNull(before.clipBounds)
    }
}
