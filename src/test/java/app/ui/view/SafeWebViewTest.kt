/*
 * Checks SafeWebView under Robolectric by calling the WebViewClient of its child WebView by hand,
 * as the framework would on page events, and then reading back the view's state, its error fields
 * and the order of its callbacks. Every test builds a fresh view whose five callbacks append a
 * line to the events list, so assertions can compare the exact sequence. The shadow WebView
 * records loaded URLs, goBack calls and destroy calls, which the tests read in place of real
 * navigation.
 */
package app.ui.view

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.p.inemu.ui.activity
import com.p.inemu.ui.attach
import com.p.inemu.ui.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SafeWebViewTest {

    /**
     * JUnit makes a new test object for each test method, so this list starts empty in every test
     * and no events carry over.
     */
    private val events = mutableListOf<String>()

    /**
     * Each callback writes its own prefix ("state", "start", "end", "error", "http"), so one list
     * records both the kind of event and its arguments.
     */
    private fun safeWebView() = SafeWebView(activity()).attach(300, 300).apply {
        onStateChanged = { events += "state $it" }
        onStartLoad = { events += "start" }
        onEndLoad = { events += "end $it" }
        onError = { code, message -> events += "error $code $message" }
        onHttpError = { code, message -> events += "http $code $message" }
    }

    /**
     * The WebView is read afresh as child 0 on each access, so reading it again after a go with
     * createNewWebView shows whether it was replaced.
     */
    private val SafeWebView.webView get() = getChildAt(0) as WebView

    /**
     * The client comes from the shadow so that tests can fire its page and error callbacks
     * directly.
     */
    private val SafeWebView.client get() = shadowOf(webView).webViewClient

    /**
     * Passing mainFrame as false models a subresource such as an image, whose errors are reported
     * but leave the state alone.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The anonymous subclass supplies only the code and description that onReceivedError reads.
     */
    private fun error(code: Int, description: String) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = description
    }

    @Test fun loadsFollowsLinksAndRefreshes() {
        val view = safeWebView()
        view.customUserAgent = "agent/1"
        view.go("https://example.org/a")
        val webView = view.webView
        assertEquals("https://example.org/a", shadowOf(webView).lastLoadedUrl)
        assertEquals("agent/1", webView.settings.userAgentString)
        // go reports end false, then start, then state none, in that order, before any page has
        // finished.
        assertEquals(listOf("end false", "start", "state none"), events)

        // Finishing the page first moves the state to ready and only then reports end true.
        view.client.onPageFinished(webView, "https://example.org/a")
        assertEquals(SafeWebView.State.ready, view.state)
        assertEquals(listOf("state ready", "end true"), events.takeLast(2))

        // A followed link becomes the URL that refresh reloads, and go(null) falls back to
        // defaultUrl.
        view.client.shouldOverrideUrlLoading(webView, request("https://example.org/b"))
        view.refresh()
        assertEquals("https://example.org/b", shadowOf(webView).lastLoadedUrl)
        view.go(null)
        assertEquals(SafeWebView.defaultUrl, shadowOf(webView).lastLoadedUrl)

        shadowOf(webView).setCanGoBack(true)
        assertTrue(view.back())
        assertEquals(1, shadowOf(webView).goBackInvocations)

        // With createNewWebView the old WebView is destroyed and replaced, so there is still
        // exactly one child; clearing customUserAgent leaves the new one on defaultUserAgent.
        view.customUserAgent = null
        view.go("https://example.org/c", createNewWebView = true)
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertNotSame(webView, view.webView)
        assertEquals(1, view.childCount)
        assertEquals(SafeWebView.defaultUserAgent, view.webView.settings.userAgentString)
    }

    @Test fun errorsAreStoredReportedAndListedCodesEndInTheErrorState() {
        val view = safeWebView()
        view.destroyOnErrorState = true
        view.go("https://example.org/a")
        val webView = view.webView
        val client = view.client

        // A main-frame error stores its code and is reported, yet code -1 leaves the state at
        // none, while code -2 further down moves it to error.
        client.onReceivedError(webView, request("https://example.org/a"), error(-1, "unknown"))
        assertEquals(SafeWebView.State.none, view.state)
        assertEquals(-1, view.errorCode)
        assertEquals("error -1 unknown", events.last())

        client.onReceivedHttpError(webView, request("https://example.org/a"),
            WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        assertEquals(404, view.errorCodeHttp)
        assertEquals("http 404 Not Found", events.last())
        assertTrue(view.getHttpErrorMessageString()!!.let { "404" in it && "Not Found" in it })

        // Code -2 from a request that is not for the main frame is reported but leaves the state
        // at none.
        client.onReceivedError(webView, request("https://example.org/a.png", false), error(-2, "host lookup"))
        assertEquals(SafeWebView.State.none, view.state)
        assertEquals("error -2 host lookup", events.last())

        // Because destroyOnErrorState is true, entering the error state removes the WebView, and a
        // late onPageFinished then reports end false.
        client.onReceivedError(webView, request("https://example.org/a"), error(-2, "host lookup"))
        assertEquals(SafeWebView.State.error, view.state)
        assertTrue(view.isError)
        assertEquals(0, view.childCount)
        client.onPageFinished(webView, "https://example.org/a")
        assertEquals("end false", events.last())

        // A new go resets the state to none; when no page finishes within 30000 ms, the view
        // enters error with code -2222 and the message "timed out".
        view.go("https://example.org/a")
        assertEquals(SafeWebView.State.none, view.state)
        idle(30_000)
        assertEquals(SafeWebView.State.error, view.state)
        assertEquals(-2222, view.errorCode)
        assertEquals("timed out", view.errorMessage)
        assertTrue(view.getErrorMessageString()!!.let { "-2222" in it && "timed out" in it })
    }
}
