// Stand-in for stepper-indicator (not served): one mark per page of the ViewPager it follows, on
// a line; steps before the current one are filled, the current one is filled and larger.
package com.badoualy.stepperindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * Unlike the library, which takes its colours, sizes and step count from its own XML attributes,
 * this stub reads none of them. Its colours and sizes are fixed, and only setViewPager sets the
 * number of steps.
 */
class StepperIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val density = resources.displayMetrics.density
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY; strokeWidth = 2 * density }
    private val done = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
    private val todo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }
    private var stepCount = 0
    private var currentStep = 0

    /** Shows one mark per page of [pager] and follows its current page. */
    fun setViewPager(pager: ViewPager?) {
        stepCount = pager?.adapter?.count ?: 0
        pager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = setCurrentStep(position)
        })
        setCurrentStep(pager?.currentItem ?: 0)
        requestLayout()
    }

    fun setCurrentStep(step: Int) {
        currentStep = step.coerceIn(0, maxOf(0, stepCount - 1))
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = resolveSize((24 * density).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), height)
    }

    override fun onDraw(canvas: Canvas) {
        if (stepCount == 0) return
        val radius = 4 * density
        val left = paddingLeft + 2 * radius
        val span = width - paddingRight - 2 * radius - left
        val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val gap = if (stepCount > 1) span / (stepCount - 1) else 0f
        canvas.drawLine(left, y, left + gap * (stepCount - 1), y, line)
        for (i in 0 until stepCount) {
            val r = if (i == currentStep) radius * 1.75f else radius
            canvas.drawCircle(left + gap * i, y, r, if (i <= currentStep) done else todo)
        }
    }
}
