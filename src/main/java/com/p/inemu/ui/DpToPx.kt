package com.p.inemu.ui

import android.util.TypedValue
import android.view.View

/**
 * Converts dp to px with this view's display metrics.
 */
fun View.getDpToPx(dp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
