/*
 * A FrameLayout that shows a press tint while touched and fires performClick when a touch is
 * released inside its bounds. Touch events start ValueAnimators that move tintAlphaCurrent up to
 * tintAlpha on press and back to 0 on release or cancel, and each frame rebuilds tintColorCurrent
 * and invalidates. With isRectTint the tint is a plain or rounded rectangle drawn in dispatchDraw,
 * on top of the children when isTintOverChildren is set and beneath them otherwise. Without it,
 * draw() renders into an offscreen bitmap sized in onSizeChanged and tints only the pixels drawn
 * there, while XML attributes override the constructor defaults.
 */
package com.p.inemu.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator

open class ClickableView : FrameLayout {

    constructor(context: Context) : super(context) {
        // Defaults give a black tint at alpha 10 of 255, drawn as a rounded rectangle beneath the
        // children; in the XML constructor the styled attributes below override these same values.
        tintColor =         Color.BLACK
        tintAlpha =         10
        isRectTint =        true
        rectTintRadius =    getDpToPx(100F)
        isTintOverChildren = false

        if (background == null) setBackgroundColor(Color.TRANSPARENT)
        setWillNotDraw(true)
    }
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        tintColor =         Color.BLACK
        tintAlpha =         10
        isRectTint =        true
        rectTintRadius =    getDpToPx(100F)
        isTintOverChildren = false

        if (background == null) setBackgroundColor(Color.TRANSPARENT)
        setWillNotDraw(true)

        context.obtainStyledAttributes(attributeSet, R.styleable.ClickableView).apply {
            tintAlpha =         getInt    (R.styleable.ClickableView_tintAlpha,         tintAlpha)
            tintColor =         getColor  (R.styleable.ClickableView_tintColor,         tintColor)
            isRectTint =        getBoolean(R.styleable.ClickableView_isRectTint,        isRectTint)
            rectTintRadius =    getDimension(R.styleable.ClickableView_rectTintRadius,  rectTintRadius)
            isTintOverChildren =getBoolean(R.styleable.ClickableView_isTintOverChildren,isTintOverChildren)

            recycle()
        }
    }

    /**
     * The alpha currently shown: 0 when idle and driven by the animators, while tintAlpha is the
     * peak reached while pressed.
     */
    private var tintAlphaCurrent: Int =     0
    var tintColor: Int =         0
    set(value) {
        field = value
        tintColorR = Color.red(value)
        tintColorG = Color.green(value)
        tintColorB = Color.blue(value)
        tintColorCurrent =  Color.argb(tintAlphaCurrent, tintColorR, tintColorG, tintColorB)
    }
    var tintAlpha: Int =        10
    private var tintColorCurrent: Int =     Color.BLACK
    var buttonBitmap: Bitmap? =     null
    var buttonCanvas: Canvas? =     null
    var isRectTint: Boolean =       false
    var rectTintRadius: Float =     0f
    var isTintOverChildren: Boolean = false
    private val paint: Paint =      Paint()

    var tintAlphaAnimator: ValueAnimator? = null

    private fun isInside(v: View, e: MotionEvent): Boolean {
        // Coordinates are local to the view and edges count as inside, so e.x equal to width still
        // returns true.
        if (e.x < 0 || e.y < 0 || e.x > v.width || e.y > v.height) return false
        return true
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return super.onTouchEvent(event)
        // Returning true for ACTION_DOWN is what lets the view receive the later UP and CANCEL
        // events of the same gesture.
        if (event.action == MotionEvent.ACTION_DOWN) {
            onTapDown()
            return true
        }
        if (event.action == MotionEvent.ACTION_CANCEL) {
            onTapUp()
            return false
        }
        if (event.action == MotionEvent.ACTION_UP) {
            onTapUp()
            // The click fires only when the finger is lifted within the bounds; lifting outside
            // just fades the tint.
            if (isInside(this, event)) {
                performClick()
            }
            return false
        }
        return super.onTouchEvent(event)
    }

    private fun onTapDown() {
        // Fades from whatever alpha is showing up to tintAlpha in 150 ms, so pressing again during
        // a fade-out continues from the current level.
        tintAlphaAnimator?.cancel()
        tintAlphaAnimator = ValueAnimator.ofInt(tintAlphaCurrent, tintAlpha)
        tintAlphaAnimator?.duration = 150L
        tintAlphaAnimator?.interpolator = LinearOutSlowInInterpolator()
        tintAlphaAnimator?.addUpdateListener {
            tintAlphaCurrent = it.animatedValue as Int
            tintColorCurrent = Color.argb(tintAlphaCurrent, tintColorR, tintColorG, tintColorB)
            invalidate()
        }
        tintAlphaAnimator?.start()
    }

    private var tintColorR = 0
    private var tintColorG = 0
    private var tintColorB = 0

    private fun onTapUp() {
        // Jumps to the full tintAlpha before the 350 ms fade to 0, so a tap released before the
        // 150 ms fade-in ends still shows a complete flash.
        tintAlphaCurrent = tintAlpha
        tintAlphaAnimator?.cancel()
        tintAlphaAnimator = ValueAnimator.ofInt(tintAlphaCurrent, 0)
        tintAlphaAnimator?.duration = 350L
        tintAlphaAnimator?.interpolator = LinearOutSlowInInterpolator()
        tintAlphaAnimator?.addUpdateListener {
            tintAlphaCurrent = it.animatedValue as Int
            tintColorCurrent = Color.argb(tintAlphaCurrent, tintColorR, tintColorG, tintColorB)
            invalidate()
        }
        tintAlphaAnimator?.start()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The offscreen bitmap always matches the current size; with a zero width or height it
        // stays null and draw() falls back to super.draw.
        buttonBitmap?.recycle()
        buttonBitmap = null
        buttonCanvas = null
        if (w > 0 && h > 0) {
            buttonBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            buttonCanvas = Canvas(buttonBitmap!!)
        }
        invalidate()
    }

    override fun onDescendantInvalidated(child: View, target: View) {
        super.onDescendantInvalidated(child, target)
        // Redraws this view whenever a child changes, since the tinted output depends on the
        // children's pixels.
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas?) {
        // In bitmap mode draw() paints the children itself while a tint is visible, so here only
        // another frame is requested; with no tint the children draw normally.
        if (!isRectTint) {
            if (tintAlphaCurrent > 0) invalidate()
            else super.dispatchDraw(canvas)
        } else {
            // children under tint
            if (isTintOverChildren) {
                super.dispatchDraw(canvas)
            }

            // tint
            if (tintAlphaCurrent > 0) {
                // A radius of zero or less fills the whole canvas; otherwise a rounded rectangle
                // covering the full bounds is drawn.
                if (rectTintRadius <= 0f) {
                    canvas?.drawColor(tintColorCurrent)
                } else {
                    paint.color = tintColorCurrent
                    canvas?.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), rectTintRadius, rectTintRadius, paint)
                }
            }

            // children over tint
            if (!isTintOverChildren) {
                super.dispatchDraw(canvas)
            }
        }
    }

    override fun draw(canvas: Canvas?) {
        if (!isRectTint) {
            if (tintAlphaCurrent > 0 && buttonCanvas != null && buttonBitmap != null) {
                // render into the offscreen bitmap and tint only its drawn pixels
                buttonCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                super.draw(buttonCanvas)
                if (isTintOverChildren) super.dispatchDraw(buttonCanvas!!)
                // SRC_ATOP keeps the bitmap's alpha and colors only pixels already drawn, so the
                // tint follows the shape of the background, and of the children when
                // isTintOverChildren is set, instead of filling the bounds.
                buttonCanvas!!.drawColor(tintColorCurrent, PorterDuff.Mode.SRC_ATOP)
                canvas?.drawColor(Color.TRANSPARENT)
                // White paint is fully opaque, so the bitmap is drawn at its own alpha.
                paint.color = Color.WHITE
                canvas?.drawBitmap(buttonBitmap!!, 0F, 0F, paint)
                // Otherwise the children go on top of the tinted bitmap and stay untinted.
                if (!isTintOverChildren) super.dispatchDraw(canvas)
            } else {
                super.draw(canvas)
            }
        } else {
            super.draw(canvas)
        }
    }
}
