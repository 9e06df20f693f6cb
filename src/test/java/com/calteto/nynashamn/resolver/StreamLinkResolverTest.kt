/*
 * Tests StreamLinkResolverModule.resolve, which loads a feed's widget page in a hidden view and
 * resolves with the stream link found there, against StubServer's widget and stream hosts. The
 * helper polls the promise on the main looper and then checks that the page view has been
 * destroyed, whatever the outcome.
 */
package com.calteto.nynashamn.resolver

import android.os.Looper
import com.calteto.nynashamn.MainApplication
import com.calteto.nynashamn.stubs.StubPromise
import com.calteto.nynashamn.stubs.StubServer
import com.calteto.nynashamn.stubs.lastPageView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StreamLinkResolverTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val module = app.reactHost.currentReactContext!!.getNativeModule("StreamLinkResolver") as StreamLinkResolverModule

    private fun resolve(key: String, timeoutMs: Int): StubPromise {
        StubServer.start()
        val promise = StubPromise()
        module.resolve(key, timeoutMs, promise)
        // Loops until the promise settles, with no limit of its own, so resolve's timeout has to
        // end it.
        while (promise.value == null && promise.errorCode == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        // Whatever the outcome, the hidden view is torn down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(shadowOf(lastPageView).wasDestroyCalled())
        return promise
    }

    /** The widget page of a feed leads to its stream's playlist. */
    @Test
    fun resolvesTheStreamLinkThatTheWidgetPageLeadsTo() {
        val promise = resolve("/nynashamn/morgon-1/", 10000)
        assertEquals(null, promise.errorCode)
        assertEquals("https://audio.mixcloud.stream/hls/3s/nynashamn/morgon-1/index.m3u8", promise.value)
    }

    @Test
    fun rejectsAnUnknownFeedAndAPageWithoutStream() {
        // An unknown feed gets a 404 page and a WEBVIEW_ERROR rejection. "exclusive" is served a
        // page without a stream script, so nothing is found and the 2000 ms limit ends in TIMEOUT.
        assertEquals("WEBVIEW_ERROR", resolve("/nobody/nothing/", 10000).errorCode)
        assertEquals("TIMEOUT", resolve("/nynashamn/exclusive/", 2000).errorCode)
    }
}
