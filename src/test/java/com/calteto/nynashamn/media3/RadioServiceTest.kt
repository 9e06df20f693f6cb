package com.calteto.nynashamn.media3

import android.os.Looper
import com.calteto.nynashamn.MainActivity
import com.calteto.nynashamn.MainApplication
import com.calteto.nynashamn.R
import com.calteto.nynashamn.stubs.StubReactContext
import org.junit.After
import org.junit.Before
import com.facebook.react.bridge.ReadableMap
import com.calteto.nynashamn.stubs.StubServer
import com.calteto.nynashamn.stubs.installMp3Decoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RadioServiceTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val js = app.reactHost.currentReactContext as StubReactContext
    private val radio = js.getNativeModule(RadioModule::class.java)!!
    private var service: ServiceController<RadioService>? = null

    /** Android creates the service that RadioModule.start() asked for. */
    private fun startService(): RadioService {
        radio.start()
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(RadioService::class.java, intent).create().startCommand(0, 1)
            .also { service = it }.get()
    }

    private fun runFor(ms: Long) {
        repeat((ms / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(5) }
    }

    @Before fun stubs() { StubServer.start(); installMp3Decoder() }

    @After fun stopService() { service?.destroy() }

    private fun runUntil(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) runFor(100)
    }

    private fun covers() = js.eventsNamed("coverUpdate").map { it as ReadableMap }

    /** Job 1. */
    @Test
    fun startRunsThePlayerInTheForegroundWithItsNotification() {
        val svc = startService()
        runFor(2000)
        val notification = shadowOf(svc).lastForegroundNotification
        assertEquals(R.drawable.ic_radionyn_nt, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
        println(js.events)
        assertTrue(js.eventsNamed("playbackState").isNotEmpty())
    }

    /** Job 3: ICY titles become coverUpdate events with the found artwork, or the station cover, and its luminance. */
    @Test
    fun icyTitlesBecomeCoverUpdatesWithArtworkAndLuminance() {
        startService()
        fun update(artist: String) = covers().firstOrNull { it.getString("artist") == artist && it.hasKey("_lumaMid") }
        runUntil(30000) { update("Band One") != null && update("Nobody Known") != null }
        println(js.events)
        val found = update("Band One")!!
        assertEquals("First Song", found.getString("title"))
        assertEquals("https://covers.example/art/500x500bb/art_dark.png", found.getString("cover"))
        // (20, 60, 20) weighs to 43.48.
        assertEquals(listOf(43.0, 43.0, 43.0), listOf("_lumaTop", "_lumaMid", "_lumaBot").map(found::getDouble))
        val fallback = update("Nobody Known")!!
        assertEquals("https://covers.example/uploads/cover_a_1024.png", fallback.getString("cover"))
        assertEquals(233.0, fallback.getDouble("_lumaMid"), 0.0)
    }
}
