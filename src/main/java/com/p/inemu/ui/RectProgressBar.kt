/*
 * A horizontal bar that fills a background rectangle from the left with a foreground color in
 * proportion to progress, a fraction where 0.5 fills half the width. Setting progress either
 * copies it straight into progressSmooth, the value onDraw uses, or, when isSmooth is set,
 * animates progressSmooth toward it over smoothDuration. isRounded gives the filled part a round
 * right end, and the color setters update the paints and redraw.
 */
package com.p.inemu.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator

class RectProgressBar : View {

    constructor(context: Context) : super(context) {
        smoothDuration =    1000L
        progressSmooth =    0.5F
        bgPaint.color =     colorBg
        fgPaint.color =     colorFg
    }
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        smoothDuration =    1000L
        progressSmooth =    0.5F
        bgPaint.color =     colorBg
        fgPaint.color =     colorFg

        context.obtainStyledAttributes(attributeSet, R.styleable.RectProgressBar).apply {
            // progress is read before isSmooth, so the XML progress is applied while isSmooth is
            // still false and shows at once without animating.
            progress =          getFloat(R.styleable.RectProgressBar_progressPercent, progress)
            isSmooth =          getBoolean(R.styleable.RectProgressBar_isSmooth, isSmooth)
            // Read as an integer attribute and used as the animator duration in milliseconds.
            smoothDuration =    getInt(R.styleable.RectProgressBar_smoothDuration, smoothDuration.toInt()).toLong()
            colorBg =           getColor(R.styleable.RectProgressBar_colorBg, colorBg)
            colorFg =           getColor(R.styleable.RectProgressBar_colorFg, colorFg)
            isRounded =         getBoolean(R.styleable.RectProgressBar_isRounded, isRounded)
            recycle()
        }
    }

    var progress: Float =   0.5F
    set(value) {
        field = value
        onProgressUpdated()
    }
    var isRounded: Boolean = false
    set(value) {
        field = value
        invalidate()
    }
    var isSmooth: Boolean = false
    var smoothDuration: Long = 1000L
    /**
     * The fraction actually drawn; progress is only the target it moves toward.
     */
    var progressSmooth: Float = 0.5F
    fun setProgressImmediate(progress: Float) {
        // Setting progressSmooth first makes the progress setter find the two equal, so in smooth
        // mode it cancels any running animation instead of starting one.
        progressSmooth = progress
        this.progress = progress
    }
    private var progressSmoothAnimator: ValueAnimator? = null

    var colorBg: Int = Color.BLUE
        set(value) {
            field = value
            bgPaint.color = value
            invalidate()
        }
    var colorFg: Int = Color.RED
        set(value) {
            field = value
            fgPaint.color = value
            invalidate()
        }

    private val bgPaint: Paint = Paint()
    /**
     * Antialiasing smooths the curved edge of the rounded end.
     */
    private val fgPaint: Paint = Paint().apply {
        isAntiAlias = true
    }

    private fun onProgressUpdated() {
        if (!isSmooth) {
            progressSmoothAnimator?.cancel()
            progressSmoothAnimator = null
            progressSmooth = progress
            invalidate()
        } else { // smooth
            if (progress == progressSmooth) {
                // A running animation would move the bar away from this value again.
                progressSmoothAnimator?.cancel()
                invalidate()
                return
            }
            progressSmoothAnimator?.cancel()
            // Starts from the value currently shown, so a new target set mid-animation continues
            // without a jump.
            progressSmoothAnimator = ValueAnimator.ofFloat(progressSmooth, progress)
            progressSmoothAnimator?.duration = smoothDuration
            progressSmoothAnimator?.interpolator = LinearOutSlowInInterpolator()
            progressSmoothAnimator?.addUpdateListener {
                progressSmooth = it.animatedValue as Float
                invalidate()
            }
            progressSmoothAnimator?.start()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.drawRect(0F, 0F, width.toFloat(), height.toFloat(), bgPaint)
        if (isRounded) {
            // The rectangle stops h/2 short and a circle of radius h/2 is centered at its end, so
            // the right edge still lands at width*progress: width 200, height 10 and progress 0.5
            // give a rectangle to 95 and a cap reaching 100.
            canvas?.drawRect(0F, 0F, width.toFloat() * progressSmooth - height.toFloat()/2f, height.toFloat(), fgPaint)
            canvas?.drawCircle(width.toFloat() * progressSmooth - height.toFloat()/2f, height.toFloat()/2f, height.toFloat()/2f, fgPaint)
        } else {
            canvas?.drawRect(0F, 0F, width.toFloat() * progressSmooth, height.toFloat(), fgPaint)
        }
    }
}
