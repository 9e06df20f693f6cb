/*
 * Bridges a JavaScript promise to a one-off StreamLinkResolver. Each resolve call builds a new
 * view on the main thread, arms a timeout and starts the load. The promise is settled by whichever
 * comes first: a found URL, a WebView error or the timeout. A local finished flag makes sure it is
 * settled only once.
 */
package com.calteto.nynashamn.resolver

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class StreamLinkResolverModule(private val reactCtx: ReactApplicationContext)
    : ReactContextBaseJavaModule(reactCtx) {

    override fun getName() = "StreamLinkResolver"
    private val ui = Handler(Looper.getMainLooper())

    @ReactMethod
    fun resolve(key: String, timeoutMs: Int, promise: Promise) {
        ui.post {
            val view = StreamLinkResolver(reactCtx)

            // All three outcome paths run on the main looper, so this captured flag is read and
            // written from one thread, and whichever path sets it first wins.
            var finished = false
            Log.d("StreamLinkResolver", "Resolving...")
            val timeout = Runnable {
                if (!finished) {
                    Log.d("StreamLinkResolver", "[FAILED]")
                    finished = true
                    // On timeout, the view is torn down as after a result.
                    view.destroySafely()
                    promise.reject("TIMEOUT", "Timed out after $timeoutMs ms")
                }
            }
            // A timeoutMs of 0 queues the timeout to run right after this block, ahead of any
            // later result.
            ui.postDelayed(timeout, timeoutMs.toLong())

            view.setListener(object : StreamLinkResolver.Listener {
                override fun onResolved(m3u8: String) {
                    Log.d("StreamLinkResolver", "[SUCCESS]")
                    if (finished) return
                    finished = true
                    Log.d("StreamLinkResolver", "[RETURNING]")
                    // Cancelling the pending timeout stops it from rejecting the settled promise,
                    // and the view schedules its own teardown after this returns.
                    ui.removeCallbacks(timeout)
                    Log.d("StreamLinkResolver", "MODULE RESOLVING: $m3u8")
                    promise.resolve(m3u8)
                }
                override fun onError(message: String) {
                    if (finished) return
                    finished = true
                    ui.removeCallbacks(timeout)
                    promise.reject("WEBVIEW_ERROR", message)
                }
            })
            view.resolve(key)
        }
    }
}
