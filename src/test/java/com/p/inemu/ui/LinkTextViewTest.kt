/*
 * Checks that LinkTextView turns each bracketed phrase into a clickable span and strips the
 * brackets, both for the XML text attribute and for later setText calls. Each link reports its
 * zero-based position among the links to onLinkClickAction and draws in linkColor.
 */
package com.p.inemu.ui

import android.graphics.Color
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkTextViewTest {

    private fun linkTextView(text: String) = LinkTextView(activity(),
        attrs(android.R.attr.text to text, R.attr.linkColor to "#00FF00"))

    /** The link spans, in order of appearance. */
    private fun LinkTextView.spans(): List<ClickableSpan> = (text as Spanned).let { spanned ->
        spanned.getSpans(0, spanned.length, ClickableSpan::class.java).sortedBy { spanned.getSpanStart(it) }
    }

    /** The words each link covers, in order. */
    private fun LinkTextView.links(): List<String> = (text as Spanned).let { spanned ->
        spans().map { spanned.subSequence(spanned.getSpanStart(it), spanned.getSpanEnd(it)).toString() }
    }

    @Test fun xmlTextGetsLinksThatReportTheirIndex() {
        val view = linkTextView("Don't have an account? [sign up] or [log in]")
        assertEquals("Don't have an account? sign up or log in", view.text.toString())
        assertEquals(listOf("sign up", "log in"), view.links())

        var clicked: Int? = null
        view.onLinkClickAction = { clicked = it }
        // "log in" is the second bracketed phrase, so clicking its span reports index 1.
        val logIn = view.spans()[1]
        logIn.onClick(view)
        assertEquals(1, clicked)
        val paint = TextPaint()
        logIn.updateDrawState(paint)
        // linkColor #00FF00 is Color.GREEN, and the span applies it to the paint it is given.
        assertEquals(Color.GREEN, paint.color)
    }

    @Test fun laterTextGetsLinksAndAnUnmatchedBracketStays() {
        val view = linkTextView("plain")
        view.setText("Already registered? [log in]")
        assertEquals("Already registered? log in", view.text.toString())
        assertEquals(listOf("log in"), view.links())

        // The unmatched "[c" keeps its bracket and gets no span, while the matched "[b]" still
        // becomes a link.
        view.setText("a [b] and [c")
        assertEquals("a b and [c", view.text.toString())
        assertEquals(listOf("b"), view.links())
    }
}
