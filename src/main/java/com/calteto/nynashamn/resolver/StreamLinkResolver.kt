/*
 * Finds a stream playlist URL by loading a widget page for a key in a hidden WebView and checking
 * every request the page makes. The checks run in shouldInterceptRequest, which WebView calls off
 * the main thread. The first match sets resolved and posts the listener callback to the main
 * looper, with teardown scheduled 150 ms after it. The caller sets a listener and then calls
 * resolve. Because the view destroys itself after a result or a main-frame error, each lookup
 * needs a new instance.
 */
package com.calteto.nynashamn.resolver

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Hidden WebView that loads a widget page for a key and reports the first request URL matching the
 * playlist pattern. After reporting it, or a main-frame error, it schedules its own teardown.
 */
class StreamLinkResolver @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    interface Listener {
        fun onResolved(m3u8: String)
        fun onError(message: String)
    }

    /**
     * This is optional: with no listener set, results and errors are dropped, but teardown is
     * still scheduled.
     */
    private var listener: Listener? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set on the first matching request so that later matches and main-frame errors are ignored,
     * and cleared by resolve before each load.
     */
    private var resolved = false

    fun setListener(l: Listener) { listener = l }

    init {
        setVisibility(GONE)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.userAgentString =
            "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"

        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are accepted for this view, so resources the widget page loads from
        // other domains can keep their cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) { }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only main-frame failures count, and none once a URL has been found, so errors
                // during the teardown after a success are not reported.
                if (request.isForMainFrame && !resolved) {
                    Log.e("StreamLinkResolver","ERR: ${error.description}")
                    listener?.onError("WebView error: ${error.description}")
                    main.postDelayed({ destroySafely() }, 150)
                }
            }

            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                val url = request?.url?.toString().orEmpty()
                // Matches only https URLs on that host whose path ends in /index.m3u8, optionally
                // followed by a query string. For example, a URL ending in index.m3u8?token=x
                // matches, while one ending in index.m3u8#x or in a .ts segment does not.
                val re = Regex("^https://audio\\.mixcloud\\.stream/.*/index\\.m3u8(?:\\?.*)?$")
                if (re.matches(url)) Log.d("StreamLinkResolver", "REQ: $url")
                if (!resolved && re.matches(url)) {
                    Log.d("StreamLinkResolver", "\nSUCCESS: $url\n")
                    resolved = true
                    // The listener runs on the main thread, and the finally block means teardown
                    // is still scheduled if the listener throws.
                    main.post {
                        try {
                            Log.d("StreamLinkResolver", "[RESOLVING]")
                            listener?.onResolved(url)
                        } finally {
                            Log.d("StreamLinkResolver", "[DESTROYING]")
                            main.postDelayed({ destroySafely() }, 150)
                        }
                    }
                }
                // The request is never altered, and returning the default lets the page keep
                // loading normally until teardown.
                return super.shouldInterceptRequest(view, request)
            }
        }
    }

    fun resolve(key: String) {
        resolved = false
        loadUrl("https://player-widget.mixcloud.com/widget/iframe/?hide_cover=1&light=1&feed=$key")
    }

    /**
     * Blanking the page and clearing history before destroy halts further loading. Any Throwable
     * from these calls, such as one raised on an already destroyed view, is caught and discarded.
     */
    internal fun destroySafely() {
        try {
            this.stopLoading()
            this.loadUrl("about:blank")
            this.clearHistory()
            this.removeAllViews()
            this.destroy()
        } catch (_: Throwable) { }
    }
}
