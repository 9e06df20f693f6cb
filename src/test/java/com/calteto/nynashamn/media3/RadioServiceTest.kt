package com.calteto.nynashamn.media3

import android.os.Looper
import com.calteto.nynashamn.MainActivity
import com.calteto.nynashamn.MainApplication
import com.calteto.nynashamn.R
import com.calteto.nynashamn.stubs.StubReactContext
import org.junit.After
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

    @After fun stopService() { service?.destroy() }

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
}
