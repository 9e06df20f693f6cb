/*
 * Tests RadioModule's JavaScript-facing calls against PlaylistCache and Android settings. Playlist
 * updates are written to the "playlist_cache_store" preferences and read back by
 * PlaylistCache.init. Saved progress follows episode ids when a playlist is replaced, an
 * unreadable store leaves the programme out, and isNavOnScreen follows the secure navigation-mode
 * setting. Every call goes through the module taken from the app's React context, so it shares the
 * app's cache.
 */
package com.calteto.nynashamn.media3

import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.media3.common.MediaItem
import com.calteto.nynashamn.MainApplication
import com.calteto.nynashamn.stubs.StubPromise
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RadioModuleTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val radio = app.reactHost.currentReactContext!!.getNativeModule("RadioModule") as RadioModule
    private val store = app.getSharedPreferences("playlist_cache_store", Context.MODE_PRIVATE)

    /**
     * Builds the map JavaScript sends for one episode; the default title lets the tests tell
     * renamed entries from untouched ones.
     */
    private fun episode(id: String, title: String = "Title $id") = JavaOnlyMap.of(
        "id", id, "url", "https://audio.mixcloud.stream/ep/5s/$id.mp3", "title", title,
        "artist", "Show", "cover", "https://covers.example/uploads/cover_b_1024.png")

    private fun <T> cached(of: (MediaItem) -> T) = PlaylistCache.get("Show").map(of)

    /** The cache that JS fills is saved and comes back when the app starts again. */
    @Test
    fun programmeCacheIsPersistedAndRestoredWhenTheAppStarts() {
        radio.updatePlaylist("Show", JavaOnlyArray.of(episode("s-1"), episode("s-2")))
        // updateEntry replaces the entry with the same id in place and appends an unknown id,
        // creating the programme if needed. So s-1 keeps first place under its new title, s-3 goes
        // last, and "New" gets a single entry.
        radio.updateEntry("Show", episode("s-1", "Renamed"))
        radio.updateEntry("Show", episode("s-3"))
        radio.updateEntry("New", episode("n-1"))
        // The main looper runs for 500 ms so any queued save reaches the store before clear() and
        // init() rebuild the cache from it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        PlaylistCache.clear()
        PlaylistCache.init(app)
        assertEquals(listOf("s-1", "s-2", "s-3"), cached { it.mediaId })
        assertEquals(listOf("Renamed", "Title s-2", "Title s-3"), cached { "${it.mediaMetadata.title}" })
        assertEquals(listOf("n-1"), PlaylistCache.get("New").map { it.mediaId })
    }

    @Test
    fun progressIsCarriedOverByEpisodeIdAndACorruptStoreGivesAnEmptyCache() {
        store.edit().putString("cache_json", """{"Show":[{"id":"s-1","url":"https://a.example/1.mp3","progress":7000}]}""").commit()
        PlaylistCache.init(app)
        // Progress 7000 belongs to s-1 by id, so it follows s-1 into second place, while the new
        // s-2 starts at 0.
        radio.updatePlaylist("Show", JavaOnlyArray.of(episode("s-2"), episode("s-1")))
        assertEquals(listOf(0L, 7000L), cached { it.mediaMetadata.extras!!.getLong("progress") })

        // Stored JSON with an entry that lacks an id counts as corrupt, and init keeps nothing of
        // it.
        store.edit().putString("cache_json", """{"Show":[{"url":"https://a.example/1.mp3"}]}""").commit()
        PlaylistCache.init(app)
        assertFalse(PlaylistCache.contains("Show"))
    }

    /** Only gesture navigation (mode 2) has no buttons on screen. */
    @Test
    fun isNavOnScreenIsFalseOnlyForGestureNavigation() {
        fun navOnScreen(mode: Int): Any? {
            Settings.Secure.putInt(app.contentResolver, "navigation_mode", mode)
            return StubPromise().also { radio.isNavOnScreen(it) }.value
        }
        assertEquals(false, navOnScreen(2))
        assertEquals(true, navOnScreen(0))
    }
}
