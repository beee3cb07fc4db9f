package com.p.inemu.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** An AttributeSet as a layout would give it: attribute id to its XML value. */
fun attrs(vararg values: Pair<Int, String>): AttributeSet =
    Robolectric.buildAttributeSet().apply { values.forEach { addAttribute(it.first, it.second) } }.build()

fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Puts the view in the activity at the given size and lays it out. */
fun <T : View> T.attach(width: Int, height: Int): T {
    (context as Activity).setContentView(this, ViewGroup.LayoutParams(width, height))
    idle(0)
    return this
}

fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun View.drawn(): Bitmap =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

fun View.touch(action: Int, x: Float, y: Float) =
    dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0))
