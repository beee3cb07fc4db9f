/*
 * Checks that three clickable view groups share one touch behaviour: a press fades in a tint over
 * the view, and a release inside fades it out and gives one click. Native graphics mode lets the
 * tests read real pixels from drawn bitmaps, and idle advances the main looper so that the tint
 * animations can run. The makers list lets each looped check run against all three types.
 */
package com.p.inemu.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClickableViewsTest {

    private val makers: List<(Context, AttributeSet) -> ViewGroup> =
        listOf(::ClickableView, ::ClickableConstraintView, ::ClickableLinearView)

    /** Presses in the middle, checks the tint at its peak, releases and checks it is gone and one click came. */
    private fun pressTintsAndClicks(make: (Context, AttributeSet) -> ViewGroup) {
        // The assertions show that after 150 ms the red tint at alpha 200 is fully drawn at the
        // centre, and that 350 ms after release it is gone.
        val view = make(activity(), attrs(R.attr.tintAlpha to "200", R.attr.tintColor to "#FF0000",
            R.attr.rectTintRadius to "0dp")).attach(200, 100)
        var clicks = 0
        view.setOnClickListener { clicks++ }

        view.touch(MotionEvent.ACTION_DOWN, 100f, 50f)
        idle(150)
        assertEquals(Color.argb(200, 255, 0, 0), view.drawn().getPixel(100, 50))
        view.touch(MotionEvent.ACTION_UP, 100f, 50f)
        idle(350)
        assertEquals(Color.TRANSPARENT, view.drawn().getPixel(100, 50))
        assertEquals(1, clicks)
    }

    @Test fun clickableViewTintsAndClicks() = pressTintsAndClicks(::ClickableView)

    @Test fun clickableConstraintViewTintsAndClicks() = pressTintsAndClicks(::ClickableConstraintView)

    @Test fun clickableLinearViewTintsAndClicks() = pressTintsAndClicks(::ClickableLinearView)

    /**
     * Each maker gets a fresh 200 by 100 view with default attributes.
     */
    @Test fun releaseOutsideOrCancelGivesNoClick() = makers.forEach { make ->
        val view = make(activity(), attrs()).attach(200, 100)
        var clicks = 0
        view.setOnClickListener { clicks++ }
        view.touch(MotionEvent.ACTION_DOWN, 100f, 50f)
        // x 201 is one pixel past the 200-pixel width, so this release counts as outside; a cancel
        // also ends the press with no click.
        view.touch(MotionEvent.ACTION_UP, 201f, 50f)
        view.touch(MotionEvent.ACTION_DOWN, 100f, 50f)
        view.touch(MotionEvent.ACTION_CANCEL, 100f, 50f)
        assertEquals(0, clicks)
    }

    /**
     * With no tintColor set, the tint at alpha 255 comes out black; a radius of 0 fills corner (0,
     * 0), while 50dp rounds it so that the corner stays transparent.
     */
    @Test fun rectTintFillsOrRoundsItsCorners() = makers.forEach { make ->
        for ((radius, corner) in listOf("0dp" to Color.BLACK, "50dp" to Color.TRANSPARENT)) {
            val view = make(activity(), attrs(R.attr.tintAlpha to "255", R.attr.rectTintRadius to radius))
                .attach(200, 100)
            view.touch(MotionEvent.ACTION_DOWN, 100f, 50f)
            idle(150)
            val bitmap = view.drawn()
            assertEquals(Color.BLACK, bitmap.getPixel(100, 50))
            assertEquals(corner, bitmap.getPixel(0, 0))
        }
    }

    /**
     * isRectTint false limits the tint to what the view draws, and isTintOverChildren chooses
     * whether it goes under or over the 100-pixel child on the left half.
     */
    @Test fun maskedTintCoversOnlyWhatTheViewDraws() = makers.forEach { make ->
        for (over in listOf(false, true)) {
            val view = make(activity(), attrs(R.attr.isRectTint to "false", R.attr.tintAlpha to "255",
                R.attr.tintColor to "#0000FF", R.attr.isTintOverChildren to over.toString()))
            // The red background is set only in the under case, so the right half has something to
            // tint there and nothing in the over case.
            if (!over) view.setBackgroundColor(Color.RED)
            view.addView(View(view.context).apply { setBackgroundColor(Color.GREEN) }, ViewGroup.LayoutParams(100, 100))
            view.attach(200, 100)
            // The press lands on the right half, outside the child, yet the tint still covers the
            // child when over, so its extent does not depend on where the touch falls.
            view.touch(MotionEvent.ACTION_DOWN, 150f, 50f)
            idle(150)
            val bitmap = view.drawn()
            // Under the children the background is tinted and the child keeps its colour; over them
            // the child is tinted and the undrawn half stays clear.
            assertEquals(if (over) Color.BLUE else Color.GREEN, bitmap.getPixel(50, 50))
            assertEquals(if (over) Color.TRANSPARENT else Color.BLUE, bitmap.getPixel(150, 50))
        }
    }
}
