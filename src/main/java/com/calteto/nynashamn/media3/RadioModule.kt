/*
 * Exposes playback and playlist commands to JavaScript as a native module named RadioModule. Each
 * playback call is forwarded to RadioService on the main thread. It runs inline when the caller is
 * already on that thread and is posted to the main looper otherwise. Playlists move in two steps:
 * updatePlaylist stores episodes in PlaylistCache under a programme key, and loadPlaylist later
 * reads that key and hands the result to the service. Loading therefore uses whatever was last
 * stored for that programme.
 */
package com.calteto.nynashamn.media3

import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

class RadioModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun getName() = "RadioModule"

    /**
     * Comparing loopers picks between a direct call and a post, so a call made on the main thread
     * runs before the method returns rather than after the current message.
     */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post { block() }
    }

    @ReactMethod
    fun start() {
        if (Looper.myLooper() == Looper.getMainLooper()) RadioService.start(reactContext)
        else mainHandler.post { RadioService.start(reactContext) }
    }

    @ReactMethod
    fun stop() {
        if (Looper.myLooper() == Looper.getMainLooper()) RadioService.stop(reactContext)
        else mainHandler.post { RadioService.stop(reactContext) }
    }
    
    @ReactMethod fun play() { onMain { RadioService.play(reactContext) } }

    @ReactMethod fun pause() { onMain { RadioService.pause() } }

    /**
     * JavaScript numbers arrive as Double, and toLong truncates the fraction, so 1500.9 becomes
     * 1500 ms.
     */
    @ReactMethod fun seekTo(positionMs: Double) { onMain { RadioService.seekTo(positionMs.toLong()) } }

    @ReactMethod fun prev_track() { onMain { RadioService.prev_track() } }

    @ReactMethod fun next_track() { onMain { RadioService.next_track() } }

    @ReactMethod fun toggle_track() { onMain { RadioService.toggle_track() } }

    @ReactMethod
    fun loadPlaylist(programme: String, start_idx: Int) {
        // The cache lookup happens on the calling bridge thread at call time, and only the
        // hand-off to the service is moved to the main thread.
        val playlist = PlaylistCache.get(programme)
        onMain { RadioService.load_playlist(playlist, start_idx) }
    }

    @ReactMethod
    fun updatePlaylist(programme: String, episodes: ReadableArray) {
        Log.d("CACHE", "programme='$programme' episodes=${episodes.size()}")
        PlaylistCache.put(programme, episodes)
    }

    @ReactMethod
    fun updateEntry(programme: String, episode: ReadableMap) {
        PlaylistCache.update_entry(programme, episode)
    }

    @ReactMethod
    fun isNavOnScreen(promise: Promise) {
        try {
            val navBarMode = Settings.Secure.getInt(
                reactContext.contentResolver,
                "navigation_mode",
                -1
            )
            promise.resolve(navBarMode != 2)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    // Event emitter hooks; nothing to do here
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}
}
