/*
 * Turns a LinearLayout into a pressable surface that shades itself while touched. Touch DOWN
 * starts a 150 ms animator raising tintAlphaCurrent toward tintAlpha. UP or CANCEL starts a 350 ms
 * one back to 0. Every frame recomputes tintColorCurrent and invalidates. The drawing overrides
 * then either paint a rectangle of that color under or over the children (isRectTint) or copy the
 * view into buttonBitmap and tint its opaque pixels. An UP inside the bounds also calls
 * performClick.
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
import android.widget.LinearLayout
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator

class ClickableLinearView : LinearLayout
{
    constructor(context: Context) : super(context) {
        tintColor = Color.BLACK

        if(background == null){
            setBackgroundColor(Color.TRANSPARENT)
        }

        setWillNotDraw(true)
        paint = Paint()
    }

    constructor(
        context: Context,
        attributeSet: AttributeSet)
            : super(context, attributeSet) {
        tintColor = Color.BLACK

        if(background == null){
            setBackgroundColor(Color.TRANSPARENT)
        }

        setWillNotDraw(true)
        paint = Paint()
        // Defaults passed to each getter are the current field values, so an attribute missing
        // from the XML leaves its default untouched.
        val a = context.obtainStyledAttributes(attributeSet, R.styleable.ClickableLinearView)
        tintAlpha = a.getInt(R.styleable.ClickableLinearView_tintAlpha, tintAlpha)
        tintColor = a.getColor(R.styleable.ClickableLinearView_tintColor, tintColor)
        isRectTint = a.getBoolean(R.styleable.ClickableLinearView_isRectTint, isRectTint)
        rectTintRadius = a.getDimension(R.styleable.ClickableLinearView_rectTintRadius, rectTintRadius)
        isTintOverChildren = a.getBoolean(
            R.styleable.ClickableLinearView_isTintOverChildren, isTintOverChildren
        )
        a.recycle()
    }

    private var tintColorCurrent: Int = Color.BLACK
    private var tintAlphaCurrent: Int = 0

    var tintAlphaAnimator: ValueAnimator? = null

    // The setter splits the color into cached channels that the animator listeners reuse each
    // frame, and rebuilds tintColorCurrent with the current alpha so a change takes effect
    // mid-animation.
    var tintColor: Int = 0
        set(value) {
            field = value
            tintColorR = Color.red(value)
            tintColorG = Color.green(value)
            tintColorB = Color.blue(value)
            tintColorCurrent = Color.argb(tintAlphaCurrent, tintColorR, tintColorG, tintColorB)
        }

    private var tintColorR: Int = 0
    private var tintColorG: Int = 0
    private var tintColorB: Int = 0
    var tintAlpha: Int = 10

    var isRectTint: Boolean = true
    var rectTintRadius: Float = getDpToPx(100f)
    var isTintOverChildren:Boolean = false

    var buttonBitmap: Bitmap? = null
    var buttonCanvas: Canvas? = null
    private val paint:Paint
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if(event != null)
        {
            // Returning true for DOWN is what delivers the rest of the gesture to this view; moves
            // and other actions go to the LinearLayout handling.
            if (event.action == MotionEvent.ACTION_DOWN) {
                onTapDown()
                return true
            } else if(event.action == MotionEvent.ACTION_CANCEL) {
                onTapUp()
                return false
            } else if(event.action == MotionEvent.ACTION_UP){
                onTapUp()
                // A finger dragged off the view before lifting still clears the tint but performs
                // no click.
                if(isInside(this, event)) {
                    performClick()
                }
                return false
            }
        }
        return super.onTouchEvent(event)
    }

    private fun onTapDown()
    {
        tintAlphaAnimator?.cancel()
        // The fade-in starts wherever the alpha currently is, so a press during a fade-out does
        // not snap back to zero first.
        tintAlphaAnimator = ValueAnimator.ofInt(tintAlphaCurrent, tintAlpha)
        tintAlphaAnimator?.duration = 150
        tintAlphaAnimator?.interpolator = LinearOutSlowInInterpolator()
        tintAlphaAnimator?.addUpdateListener {
            tintAlphaCurrent = it.animatedValue as Int
            tintColorCurrent = Color
                .argb(tintAlphaCurrent, tintColorR, tintColorG, tintColorB)
            this.invalidate()
        }
        tintAlphaAnimator?.start()
    }

    private fun onTapUp()
    {
        // The alpha is set to its peak before fading, so a tap shorter than the fade-in still
        // shows the full tint on release.
        tintAlphaCurrent = tintAlpha
        tintAlphaAnimator?.cancel()
        tintAlphaAnimator = ValueAnimator.ofInt(tintAlphaCurrent, 0)
        tintAlphaAnimator?.duration = 350
        tintAlphaAnimator?.interpolator = LinearOutSlowInInterpolator()
        tintAlphaAnimator?.addUpdateListener {
            tintAlphaCurrent = it.animatedValue as Int
            tintColorCurrent = Color
                .argb(tintAlphaCurrent, tintColorR, tintColorG, tintColorB)
            this.invalidate()
        }
        tintAlphaAnimator?.start()
    }

    private fun isInside(v: View, e: MotionEvent): Boolean{
        return !(e.x < 0 || e.y < 0
                || e.x > v.width
                || e.y > v.height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        buttonBitmap?.recycle()
        buttonBitmap = null
        buttonCanvas = null
        // A zero width or height leaves no bitmap, and draw() then falls back to super.draw.
        if(w > 0 && h > 0)
        {
            buttonBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            buttonCanvas = Canvas(buttonBitmap!!)
        }
        invalidate()
    }

    override fun onDescendantInvalidated(child: View, target: View) {
        super.onDescendantInvalidated(child, target)
        // A child's invalidation also redraws this view, so the tint rectangle or the tinted
        // bitmap copy picks up the child's new content.
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas?) {
        if(!isRectTint) {
            if (tintAlphaCurrent > 0) {
                // children are drawn tinted through the bitmap in draw()
                invalidate()
            } else {
                super.dispatchDraw(canvas)
            }
        } else {
            if(isTintOverChildren)
            {
                super.dispatchDraw(canvas)
            }
            if(tintAlphaCurrent>0)
            {
                // Zero or a negative radius fills the whole canvas with the tint, and a positive
                // radius draws a rounded rectangle over the full bounds.
                if (rectTintRadius <= 0f) {
                    canvas?.drawColor(tintColorCurrent)
                } else {
                    paint.color = tintColorCurrent
                    canvas?.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), rectTintRadius, rectTintRadius, paint)
                }
            }
            if(!isTintOverChildren)
            {
                super.dispatchDraw(canvas)
            }
        }
    }

    override fun draw(canvas: Canvas?) {
        if(!isRectTint && tintAlphaCurrent>0 && buttonCanvas != null && buttonBitmap != null)
        {
            buttonCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            // The dispatchDraw override skips children while alpha > 0 in this mode, so only the
            // view's own drawing lands in the bitmap.
            super.draw(buttonCanvas!!)
            if(isTintOverChildren)
            {
                super.dispatchDraw(buttonCanvas!!)
            }
            // SRC_ATOP keeps the bitmap's alpha and blends the tint only into pixels that are
            // already drawn.
            buttonCanvas!!.drawColor(tintColorCurrent, PorterDuff.Mode.SRC_ATOP)
            canvas?.drawColor(Color.TRANSPARENT)
            paint.color = Color.WHITE
            canvas?.drawBitmap(buttonBitmap!!, 0f, 0f, paint)
            // Without isTintOverChildren the children are drawn untinted on top of the tinted
            // copy.
            if(!isTintOverChildren)
            {
                super.dispatchDraw(canvas)
            }
        } else {
            super.draw(canvas)
        }
    }
}
