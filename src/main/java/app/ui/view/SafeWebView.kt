/*
 * Wraps one WebView in a layout and tracks each page load as a small state machine with error
 * reporting. Both go and refresh run startLoading, which creates the WebView on demand, cancels
 * any current load, loads the stored url or about:blank, and arms a 30-second timeout. The
 * WebViewClient callbacks then move the state through onLoaded or onError. The state, error fields
 * and timeout runnable are shared between those callbacks and the public methods, and startLoading
 * clears them for every new load.
 */
package app.ui.view

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * FrameLayout that hosts at most one WebView, created on the first load. Each load starts in none
 * and moves to ready on page finish, or to error on a listed error code of the page or the 30 s
 * timeout.
 */
class SafeWebView : FrameLayout {

  /**
   * Null until the first load and again after destroyWebView; startLoading creates a new one
   * whenever it is null.
   */
  private var webView: WebView? = null
    /**
     * Set by go, and overwritten by shouldOverrideUrlLoading on each in-page navigation, so
     * refresh reloads the page last navigated to.
     */
    private var url: String? = null

    /**
     * Read only in recreateWebView, so a change applies once the WebView is next created.
     */
    var customUserAgent: String? = null

    /**
     * When true, entering the error state destroys the WebView, and the next go or refresh builds
     * a new one.
     */
    var destroyOnErrorState: Boolean = false

    var isError: Boolean = false
        private set

    var errorCode: Int? = null
        private set

    var errorCodeHttp: Int? = null
        private set

    /**
     * Returns null only when both code and message are null; otherwise both are printed, and a
     * missing one appears as null.
     */
    fun getErrorMessageString(): String? {
        if (errorCode != null || errorMessage != null) {
            return "code: $errorCode mssage: $errorMessage"
        }
        return null
    }

    /**
     * The last HTTP error is only recorded and never changes the state.
     */
    fun getHttpErrorMessageString(): String? {
        if (errorCodeHttp != null || errorMessageHttp != null) {
            return "code: $errorCodeHttp mssage: $errorMessageHttp"
        }
        return null
    }

    var errorMessage: String? = null
        private set

    var errorMessageHttp: String? = null
        private set

    // -2222 is the code reported by the local load timeout
    var errorStateCodes: List<Int> = listOf(-2222, -2, -4, -12, -15, -10, -3)

  var state = State.none
        private set

  /**
   * Also fires for the reset to none at the start of each load.
   */
  var onStateChanged: ((state: State) -> Unit)?=null
  var onStartLoad: (()->Unit)?=null
  /**
   * Receives false whenever stopLoading runs, including at the start of every load, before
   * onStartLoad fires.
   */
  var onEndLoad: ((isSuccess: Boolean)->Unit)?=null
  var onError: ((code:Int?, message: String?)->Unit)?=null
  var onHttpError: ((code:Int?, message: String?)->Unit)?=null

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Returns false when there is no WebView or no history, so the caller can handle back itself.
     */
    fun back(): Boolean {
        if (webView?.canGoBack() == true) {
            webView?.goBack()
            return true
        }
        return false
    }


    /**
     * Destroying first keeps at most one WebView in the layout.
     */
    private fun recreateWebView() {
        destroyWebView()
        webView = WebView(context)
        webView?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(webView)

        webView?.webViewClient = webViewClient
        webView?.webChromeClient = WebChromeClient()
        webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView?.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
        webView?.copyBackForwardList()
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.userAgentString = customUserAgent ?: defaultUserAgent
        webView?.settings?.domStorageEnabled = true
        webView?.settings?.allowFileAccess = true
        webView?.settings?.useWideViewPort = true
        webView?.settings?.loadWithOverviewMode = true
        webView?.settings?.mediaPlaybackRequiresUserGesture = false
    }

    /**
     * After removal the field is cleared, so the next startLoading recreates the WebView.
     */
    private fun destroyWebView() {
        val current = webView
        if (current != null) {
            current.stopLoading()
            current.destroy()
            removeView(current)
        }
        webView = null
    }

    /**
     * With createNewWebView the old WebView is dropped, so the load runs in a fresh one built with
     * the current settings.
     */
    fun go(url: String?, createNewWebView: Boolean = false) {
        if (createNewWebView) {
            destroyWebView()
        }
        this.url = url
        startLoading()
    }

    fun refresh() {
        startLoading()
    }

  private val webViewClient: WebViewClient =
    object : WebViewClient() {
      // Returns the superclass result so the WebView loads the link itself; state and timeout are
      // left as they are.
      override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        Log.e("webView", "shouldOverrideUrlLoading url ${request?.url}")

        webView?.copyBackForwardList()?.apply {

          val sb = StringBuilder()
          for (i in 0 until this.size) {
            getItemAtIndex(i)?.originalUrl?.apply {
              sb.appendLine(this)
            }
          }
          Log.e("webView", "backstack ${sb}")
        }

        url = request?.url?.toString() ?: webView?.url
        onStartLoad?.invoke()
        return super.shouldOverrideUrlLoading(view, request)
      }

      // onLoaded acts only in none, so a finish after an error or a second finish leaves the state
      // unchanged.
      override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Log.e("webView", "onPageFinished")
        onLoaded()
        // A finish after an error (the WebView's error page) is no success.
        onEndLoad?.invoke(state == State.ready)
      }

      override fun onReceivedError(
          view: WebView?,
          request: WebResourceRequest?,
          error: WebResourceError?
      ) {
        // Below API 23 both stay null, and null is not in errorStateCodes, so such errors are
        // stored and reported but never set the error state.
        val errorCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) error?.errorCode else null
        val errorMessage =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) error?.description?.toString()
            else null
        Log.e("webView", "onReceivedError code: ${errorCode} message: ${errorMessage}")
        // A null request is treated as the main frame.
        this@SafeWebView.onError(errorCode, errorMessage, request?.isForMainFrame != false)
        super.onReceivedError(view, request, error)
      }

      override fun onReceivedHttpError(
          view: WebView?,
          request: WebResourceRequest?,
          errorResponse: WebResourceResponse?
      ) {
        val errorCode = errorResponse?.statusCode
        val errorMessage = errorResponse?.reasonPhrase
        Log.e("webView", "onReceivedHttpError code: ${errorCode} message: ${errorMessage}")
        this@SafeWebView.onHttpError(errorCode, errorMessage)
        super.onReceivedHttpError(view, request, errorResponse)
      }
    }

  /**
   * Runs 30000 ms after the last startLoading unless onLoaded or setErrorState removed it; it
   * leads to the error state only while -2222 remains in errorStateCodes.
   */
  private val timeoutErrorRunnable = Runnable {
        if (state == State.none) {
            onError(-2222, "timed out")
        }
    }

    private fun stopLoading() {
        webView?.stopLoading()
        onEndLoad?.invoke(false)
    }

  private fun startLoading() {
      if(webView == null)
        recreateWebView()

        stopLoading()
        Log.e("webView", "loadUrl ${url ?: defaultUrl}")
        webView?.loadUrl(url ?: defaultUrl)
        onStartLoad?.invoke()

        // Removing before posting leaves a single pending timeout, measured from this load.
        this.removeCallbacks(this.timeoutErrorRunnable)
        this.postDelayed(this.timeoutErrorRunnable, 30000)

        // Resetting after loadUrl returns the state to none even after an earlier error, and clears
        // both errors of the last load.
        state = State.none
        isError = false
        errorCode = null
        errorMessage = null
        errorCodeHttp = null
        errorMessageHttp = null
        onStateChanged?.invoke(state)

    }

  private fun onLoaded() {
        if (state == State.none) {
          state = State.ready
          onStateChanged?.invoke(state)
          this.removeCallbacks(this.timeoutErrorRunnable)
        }
    }

    /**
     * Public so callers can force an error. The guard makes repeated calls no-ops, so
     * onEndLoad(false) and onStateChanged fire once per failed load; only startLoading resets the
     * state to none.
     */
    fun setErrorState() {
        if (state == State.error) return

        if (destroyOnErrorState) {
            destroyWebView()
        }

        stopLoading()
        state = State.error
        isError = true
        onStateChanged?.invoke(state)
        this.removeCallbacks(this.timeoutErrorRunnable)
    }


  /**
   * isForMainFrame defaults to true so the timeout counts. With the default list, code -2 on the
   * main frame sets error, while -2 from a subframe is only stored and reported.
   */
  private fun onError(errorCode: Int?, errorMessage: String?, isForMainFrame: Boolean = true) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage

        // The error is stored and onError is invoked for every code. Only listed codes of the page
        // itself change the state; a failed image or script does not.
        if (isForMainFrame && errorStateCodes.contains(errorCode)) {
            setErrorState()
        }

        onError?.invoke(errorCode, errorMessage)

    }

    /**
     * Overwrites the previous HTTP error; startLoading clears it.
     */
    private fun onHttpError(errorCode: Int?, errorMessage: String?) {
        this.errorCodeHttp = errorCode
        this.errorMessageHttp = errorMessage

        onHttpError?.invoke(errorCode, errorMessage)
    }

    /**
     * none while loading, ready after the first page finish, and error until the next load.
     */
    enum class State {
        none,
        ready,
        error
    }

    companion object {
        /**
         * Loaded when go received a null url.
         */
        const val defaultUrl = "about:blank"
        const val defaultUserAgent =
            "Mozilla/5.0 (Linux; Android 8.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/98.0.4758.109 Mobile Safari/537.36"
    }
}
