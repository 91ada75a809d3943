/*
 * Measures its pages at the inner width with unbounded height. Unless its own height is exact, it
 * then makes itself as tall as the tallest page plus vertical padding.
 */
package com.torrarix.legendr.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager whose wrap_content height is that of its tallest page, which ViewPager alone does not
 * measure.
 */
class WrapViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        // AT_MOST is not honoured as a limit: the tallest page wins even when it is above it.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            val pageWidth = maxOf(0, MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight)
            val pageWidthSpec = MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY)
            var tallest = 0
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                child.measure(pageWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                tallest = maxOf(tallest, child.measuredHeight)
            }
            // Pages of 300 and 450 px with 8 px of padding above and below give an exact height of
            // 466.
            heightSpec = MeasureSpec.makeMeasureSpec(tallest + paddingTop + paddingBottom, MeasureSpec.EXACTLY)
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
