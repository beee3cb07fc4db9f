/*
 * Checks that RectProgressBar fills the left fraction of a 200 by 20 bar, given by progress, with
 * colorFg (red) over colorBg (blue). Pixels sampled on either side of the expected edge locate it;
 * at 0.25 the edge is at x 50.
 */
package com.p.inemu.ui

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RectProgressBarTest {

    private fun bar(vararg values: Pair<Int, String>) = RectProgressBar(activity(), attrs(
        R.attr.colorBg to "#0000FF", R.attr.colorFg to "#FF0000", *values)).attach(200, 20)

    @Test fun smoothProgressAnimatesAndImmediateJumps() {
        val bar = bar(R.attr.progressPercent to "0.25", R.attr.isSmooth to "true", R.attr.smoothDuration to "500")
        assertEquals(Color.RED, bar.drawn().getPixel(40, 10))
        assertEquals(Color.BLUE, bar.drawn().getPixel(100, 10))

        // With smoothing on, x 100 is still blue just after the change, and after the 500 ms
        // smoothDuration the fill reaches past x 140, short of the edge at 150.
        bar.progress = 0.75f
        assertEquals(Color.BLUE, bar.drawn().getPixel(100, 10))
        idle(500)
        assertEquals(Color.RED, bar.drawn().getPixel(140, 10))

        bar.progress = 0.9f
        // The immediate value takes effect at once (edge at x 20), and the earlier smooth move to
        // 0.9 does not carry on afterwards.
        bar.setProgressImmediate(0.1f)
        assertEquals(Color.BLUE, bar.drawn().getPixel(40, 10))
        idle(500)
        assertEquals(Color.BLUE, bar.drawn().getPixel(40, 10))
    }

    /**
     * Without isSmooth, progress 0.5 draws at once up to x 100, so x 98 is red even on the top
     * row.
     */
    @Test fun plainProgressShowsAtOnceAndRoundedCapsTheBar() {
        val bar = bar(R.attr.progressPercent to "0.25")
        bar.progress = 0.5f
        assertEquals(Color.RED, bar.drawn().getPixel(98, 0))

        // Once rounded, x 98 stays red in the middle row but turns blue on the top row, because
        // the rounded end cuts the corner.
        bar.isRounded = true
        val bitmap = bar.drawn()
        assertEquals(Color.RED, bitmap.getPixel(98, 10))
        assertEquals(Color.BLUE, bitmap.getPixel(98, 0))
    }
}
