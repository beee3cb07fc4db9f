/*
 * A text view that turns each bracketed segment such as "[sign up]" into a clickable, colored link
 * and removes the brackets. updateLinks runs from init and after every text change: it strips the
 * brackets while recording each link's start and end, sets the stripped text, then attaches one
 * ClickableSpan per link that reports its index to onLinkClickAction. The isUpdatingLinks flag
 * keeps its own setText calls from starting it again.
 */
package com.p.inemu.ui

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

class LinkTextView(context: Context, attributeSet: AttributeSet)
    : AppCompatTextView(context, attributeSet) {

    /**
     * Receives the zero-based position of the clicked bracket pair in the text, for example 1 for
     * the second link.
     */
    var onLinkClickAction: ((linkIndex: Int) -> Unit)? = null

    var linkColor: Int = Color.BLUE

    init {
        val ta = context.obtainStyledAttributes(attributeSet, R.styleable.LinkTextView)
        linkColor = ta.getColor(R.styleable.LinkTextView_linkColor, linkColor)
        ta.recycle()

        updateLinks()
    }

    private var isUpdatingLinks = false

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        // Skipped while updateLinks runs, so its setText calls don't re-enter here.
        if (!isUpdatingLinks) {
            super.onTextChanged(text, start, lengthBefore, lengthAfter)
            updateLinks()
        }
    }

    // supports patterns like [sign up] and [log in]
    // like "Don't have an account? [sign up]"
    fun updateLinks() {
        isUpdatingLinks = true
        val linksStartList = mutableListOf<Int>()
        val linksEndList = mutableListOf<Int>()
        var resultText = text
        var i2 = 0
        while (true) {
            // Trace of "a [b] c": "[" is at 2 and "]" at 4; removing "[" shifts "]" to 3, which is
            // removed too, giving "a b c"; i2 becomes 2, the inclusive end of "b", and the next
            // search starts there. A "[" with no later "]" ends the loop and stays in the text.
            var i1 = resultText.indexOf("[", i2)
            if (i1 < 0) break
            i2 = resultText.indexOf("]", i1)
            if (i2 < 0) break
            resultText = resultText.replaceRange(i1, i1+1, "")
            resultText = resultText.replaceRange(i2-1, i2, "")
            linksStartList.add(i1)
            i2 -= 2
            linksEndList.add(i2)
        }

        // LinkMovementMethod is what lets taps on a ClickableSpan reach its onClick.
        movementMethod = LinkMovementMethod.getInstance()
        setText(resultText, TextView.BufferType.SPANNABLE)

        // The text set with BufferType.SPANNABLE reads back as a Spannable, so spans can be
        // attached to it directly.
        val mySpannable = text as Spannable

        for (currentLinkId in 0 until linksStartList.size) {
            val linkSpan = object : ClickableSpan() {
                override fun onClick(view: View) {
                    onLinkClickAction?.invoke(currentLinkId)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // The link keeps the underline from the default drawing and takes linkColor as
                    // its color.
                    ds.color = linkColor
                }
            }

            mySpannable.setSpan(
                linkSpan, linksStartList[currentLinkId],
                linksEndList[currentLinkId] + 1,     //inclusive
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        setText(mySpannable, TextView.BufferType.SPANNABLE)
        isUpdatingLinks = false
    }
}
