/*
 * The start command's example (README): it does the JavaScript host's part and no more.
 * Robolectric brings up MainApplication; this takes the modules from the app's React host
 * stand-in, calls them as the JavaScript would, lets Android create the service that
 * RadioModule.start() asks for, runs the main looper for a while and prints each event and promise
 * result. Its programme is read from -Dprogramme=URL, by default stubs/programme.json as the stub
 * server serves it.
 */
package com.calteto.nynashamn.stubs

import android.os.Looper
import com.calteto.nynashamn.MainApplication
import com.calteto.nynashamn.components.DisplayCutout
import com.calteto.nynashamn.media3.RadioModule
import com.calteto.nynashamn.media3.RadioService
import com.calteto.nynashamn.resolver.StreamLinkResolverModule
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    StubServer.start()
    installMp3Decoder()
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val js = app.reactHost.currentReactContext!!
    val radio = js.getNativeModule("RadioModule") as RadioModule
    fun runFor(seconds: Int) = repeat(seconds * 10) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(5)
    }

    println("== start")
    radio.start()
    val service = Robolectric.buildService(RadioService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    runFor(3)

    val json = JSONObject(URL(System.getProperty("programme", "https://covers.example/programme.json")).readText())
    val name = json.getString("programme")
    val episodes = json.getJSONArray("episodes").let { list ->
      JavaOnlyArray.from((0 until list.length()).map { i ->
        list.getJSONObject(i).let { e -> JavaOnlyMap().apply { e.keys().forEach { putString(it, e.getString(it)) } } }
      })
    }
    println("== programme $name: ${episodes.size()} episodes, from the first")
    radio.updatePlaylist(name, episodes)
    radio.loadPlaylist(name, 0)
    runFor(2)
    println("== pause")
    radio.pause()
    runFor(1)
    println("== play")
    radio.play()
    runFor(2)
    println("== next")
    radio.next_track()
    runFor(4)

    radio.isNavOnScreen(StubPromise("isNavOnScreen"))
    (js.getNativeModule("DisplayCutout") as DisplayCutout).getRects(StubPromise("getRects"))
    val link = StubPromise("resolve ${json.optString("resolve")}")
    (js.getNativeModule("StreamLinkResolver") as StreamLinkResolverModule).resolve(json.optString("resolve"), 5000, link)
    repeat(60) { if (link.value == null && link.errorCode == null) runFor(1) }

    println("== stop")
    radio.stop()
    service.destroy()
  }
}
