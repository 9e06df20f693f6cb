/*
 * Drives RadioService end to end under Robolectric. RadioModule calls ask Android to start the
 * service, createService builds it from that request, and StubServer plus an installed MP3 decoder
 * supply the radio stream, ICY titles, artwork searches and episode files at their usual URLs.
 * Tests advance time by stepping the main looper with short real sleeps so the player's threads
 * can progress. They judge outcomes by the events the module emits to JavaScript, as recorded by
 * StubReactContext. The service's player and media session are read by field name, and the @After
 * hook destroys whichever service a test built.
 */
package com.calteto.nynashamn.media3

import android.content.Context
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import com.calteto.nynashamn.MainActivity
import com.calteto.nynashamn.MainApplication
import com.calteto.nynashamn.R
import com.calteto.nynashamn.stubs.StubReactContext
import com.calteto.nynashamn.stubs.StubServer
import com.calteto.nynashamn.stubs.installMp3Decoder
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class RadioServiceTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val js = app.reactHost.currentReactContext as StubReactContext
    /**
     * Looked up by class, which StubReactContext matches only among the modules it builds at once;
     * MainPackage is a plain ReactPackage, so RadioModule is among them.
     */
    private val radio = js.getNativeModule(RadioModule::class.java)!!
    private var service: ServiceController<RadioService>? = null

    /**
     * StubServer.start returns at once when already listening, so calling it before every test is
     * harmless.
     */
    @Before fun stubs() { StubServer.start(); installMp3Decoder() }

    @After fun stopService() { service?.destroy() }

    /** Android creates the service that RadioModule.start() or play() asked for. */
    private fun createService(): RadioService {
        // Takes the intent the module's start request queued. Building from it runs onCreate and
        // one onStartCommand, as Android would.
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(RadioService::class.java, intent).create().startCommand(0, 1)
            .also { service = it }.get()
    }

    private fun runFor(ms: Long) {
        // Each 100 ms of looper time is followed by a 5 ms real sleep so background threads and
        // the server can catch up. The remainder is dropped, so 250 ms runs two steps.
        repeat((ms / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(5) }
    }

    private fun runUntil(done: () -> Boolean) {
        // Gives up after 30 s of wall-clock time and then fails with "timed out" unless the
        // condition has become true.
        val end = System.currentTimeMillis() + 30000
        while (!done() && System.currentTimeMillis() < end) runFor(100)
        assertTrue("timed out", done())
    }

    private fun events(name: String) = js.eventsNamed(name).map { it as ReadableMap }
    /**
     * Each playbackState event becomes "SOURCE state", for example "RADIO playing" or "PROGRAMME
     * playing".
     */
    private fun states() = events("playbackState").map { it.getString("source") + " " + it.getString("state") }

    /**
     * The number of seconds in the URL sets the length of the MP3 that StubServer serves; 5 gives
     * a 5-second episode.
     */
    private fun episode(id: String, seconds: Int) = JavaOnlyMap.of(
        "id", id, "url", "https://audio.mixcloud.stream/ep/${seconds}s/$id.mp3", "title", "Title $id",
        "artist", "Show", "cover", "https://covers.example/uploads/cover_b_1024.png")

    @Suppress("UNCHECKED_CAST")
    private fun <T> RadioService.field(name: String) =
        RadioService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    @Test
    fun startRunsThePlayerInTheForegroundAndDismissingOrStopEndsIt() {
        radio.start()
        val svc = createService()
        runUntil { "RADIO playing" in states() }
        // The foreground notification must carry the app's small icon and open MainActivity when
        // tapped.
        val notification = shadowOf(svc).lastForegroundNotification
        assertEquals(R.drawable.ic_radionyn_nt, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // Firing the delete intent, as dismissing the notification does, makes the service stop
        // itself.
        notification.deleteIntent.send()
        runFor(100)
        assertTrue(shadowOf(svc).isStoppedBySelf)

        // A programme is cached before stopping so the test can check that stopping and destroying
        // the service leaves it written to the store.
        radio.updatePlaylist("Show", JavaOnlyArray.of(episode("s-1", 5)))
        radio.stop()
        assertEquals(RadioService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service!!.destroy(); service = null
        val stored = app.getSharedPreferences("playlist_cache_store", Context.MODE_PRIVATE).getString("cache_json", "")
        assertTrue(stored!!.contains("s-1"))
    }

    /** Play starts the service when it isn't running; on the radio it jumps to live. */
    @Test
    fun pauseAndPlay() {
        radio.play()
        val player = createService().field<Player>("mediaPlayer")
        runUntil { "RADIO playing" in states() }
        radio.pause()
        runFor(3000)
        assertEquals("RADIO paused", states().last())
        // On the live stream bufferedPosition marks the live edge. After 3 s paused the play
        // position lags it, and play() jumps there before any looper step.
        val live = player.bufferedPosition
        assertTrue(player.currentPosition < live)
        radio.play()
        assertEquals(live, player.currentPosition)
        runUntil { states().last() == "RADIO playing" }
    }

    /** ICY titles become coverUpdate events with the found artwork, or the station cover, and its luminance. */
    @Test
    fun icyTitlesBecomeCoverUpdatesWithArtworkAndLuminance() {
        radio.start()
        createService()
        // Only updates that carry luminance keys count; an update for the same artist without them
        // is skipped.
        fun update(artist: String) = events("coverUpdate").firstOrNull { it.getString("artist") == artist && it.hasKey("_lumaMid") }
        runUntil { update("Band One") != null && update("Nobody Known") != null }
        val found = update("Band One")!!
        assertEquals("First Song", found.getString("title"))
        // The artwork is requested at 500x500bb in place of the 100x100bb size the search result
        // gives.
        assertEquals("https://covers.example/art/500x500bb/art_dark.png", found.getString("cover"))
        // (20, 60, 20) weighs to 43.48.
        assertEquals(listOf(43.0, 43.0, 43.0), listOf("_lumaTop", "_lumaMid", "_lumaBot").map(found::getDouble))
        val fallback = update("Nobody Known")!!
        // With no search match for this title, the station's own cover is used.
        assertEquals("https://covers.example/uploads/cover_a_1024.png", fallback.getString("cover"))
        assertEquals(233.0, fallback.getDouble("_lumaMid"), 0.0)
    }

    /** Saved progress is resumed, finished episodes reset to 0, and the radio returns after the last. */
    @Test
    fun programmePlaysFromSavedProgressAndReturnsToTheRadio() {
        radio.updatePlaylist("Show", JavaOnlyArray.of(episode("s-1", 4), episode("s-2", 2)))
        radio.start()
        val player = createService().field<Player>("mediaPlayer")
        // Loaded while the first radio title's artwork is looked up: the programme keeps its items.
        runUntil { player.currentMediaItem?.mediaMetadata?.title == "First Song" }
        radio.loadPlaylist("Show", 0)
        // Pairs each progressUpdate's episode id with its position, which is sent as a string of
        // milliseconds.
        fun progress() = events("progressUpdate").map { it.getString("id") to it.getString("position")!!.toLong() }
        runUntil { progress().any { it.second >= 1500 } }
        assertEquals("s-1", player.getMediaItemAt(0).mediaId)
        // The position reached while playing is saved into the cached entry's progress extra.
        val saved = PlaylistCache.get("Show")[0].mediaMetadata.extras!!.getLong("progress")
        assertTrue(saved >= 1500)
        js.events.clear()
        // Loading from index 0 again resumes s-1 at its saved position rather than at 0.
        radio.loadPlaylist("Show", 0)
        runUntil { progress().isNotEmpty() }
        assertTrue(progress().first().second >= saved)
        // The 4-second s-1 and the 2-second s-2 play out. After the last one the service returns
        // to the radio, and both finished episodes have their progress reset to 0.
        runUntil { progress().any { it.first == "s-2" } && states().lastOrNull() == "RADIO playing" }
        assertEquals(listOf(0L, 0L), PlaylistCache.get("Show").map { it.mediaMetadata.extras!!.getLong("progress") })
    }

    /** Start index and seeks clamped on a programme, seeks ignored on the radio. */
    @Test
    fun navigateAProgramme() {
        radio.updatePlaylist("Show", JavaOnlyArray.of(episode("s-1", 60), episode("s-2", 60)))
        radio.start()
        val player = createService().field<Player>("mediaPlayer")
        radio.seekTo(5000.0)
        assertTrue(events("progressUpdate").isEmpty())

        // With two items, start index 5 clamps to the last index, 1, and -1 clamps to 0.
        radio.loadPlaylist("Show", 5)
        assertEquals(1, player.currentMediaItemIndex)
        radio.loadPlaylist("Show", -1)
        assertEquals(0, player.currentMediaItemIndex)
        runUntil { "PROGRAMME playing" in states() }
        radio.seekTo(5000.0)
        assertEquals(5000L, player.currentPosition)
        // 1e9 ms is past the 60-second episode, so the position clamps to its duration, and -5
        // clamps to 0. Each seek sends one progressUpdate carrying the clamped value.
        radio.seekTo(1e9)
        assertEquals(player.duration, player.currentPosition)
        radio.seekTo(-5.0)
        assertEquals(0L, player.currentPosition)
        assertEquals(listOf("5000", "${player.duration}", "0"),
            events("progressUpdate").takeLast(3).map { it.getString("position") })

        // prev_track on the first item stays there and next_track moves on. toggle_track switches
        // between the two items, here from 1 to 0 and back.
        radio.prev_track()
        assertEquals(0, player.currentMediaItemIndex)
        radio.next_track()
        assertEquals(1, player.currentMediaItemIndex)
        radio.toggle_track()
        assertEquals(0, player.currentMediaItemIndex)
        radio.toggle_track()
        assertEquals(1, player.currentMediaItemIndex)
        runFor(500)
        // After the switch, the programme's latest coverUpdate names s-2, the episode now current.
        assertEquals("Title s-2", events("coverUpdate").last { it.getString("artist") == "Show" }.getString("title"))
    }

    /** What system controls see of the radio, on a stock-like brand and on another. */
    @Test
    fun radioLooksEndlessToSystemControlsOnAStockLikeBrand() {
        // On the "Google" brand, system controls see the radio as a 24-hour item (86,400,000 ms)
        // with the position at its end, dynamic and not seekable, with play/pause but no in-item
        // seek.
        ShadowBuild.setBrand("Google")
        radio.start()
        val svc = createService()
        runUntil { "RADIO playing" in states() }
        val controls = svc.field<MediaSession>("mediaSession").player
        assertEquals(86_400_000L, controls.duration)
        assertEquals(86_400_000L, controls.currentPosition)
        assertFalse(controls.isCurrentMediaItemSeekable)
        assertTrue(controls.isCurrentMediaItemDynamic)
        assertFalse(controls.availableCommands.contains(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM))
        assertTrue(controls.availableCommands.contains(Player.COMMAND_PLAY_PAUSE))
        // Seeking back or forward from system controls leaves the radio where it is.
        val player = svc.field<Player>("mediaPlayer")
        val position = player.currentPosition
        controls.seekBack()
        controls.seekForward()
        assertEquals(position, player.currentPosition)
        // The wrapper drops the in-item seek commands even where the wrapped player has them.
        val episodePlayer = ExoPlayer.Builder(app).build()
        episodePlayer.setMediaItem(MediaItem.fromUri("https://audio.mixcloud.stream/ep/60s/e.mp3"))
        episodePlayer.prepare()
        // Waits until the plain ExoPlayer has loaded enough to offer in-item seeking, so the
        // wrapper's answer can be compared against it.
        runUntil { episodePlayer.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM) }
        assertFalse(EndedLookPlayer(episodePlayer).isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM))
        episodePlayer.release()

        // After the brand change and a loadPlaylist for "none", the same controls report an unset
        // duration and a position other than the 24-hour mark.
        ShadowBuild.setBrand("samsung")
        radio.loadPlaylist("none", 0)
        assertEquals(C.TIME_UNSET, controls.duration)
        assertNotEquals(86_400_000L, controls.currentPosition)
    }
}
