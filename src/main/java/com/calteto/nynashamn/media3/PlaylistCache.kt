/*
 * Keeps a Media3 MediaItem list for each programme in memory and mirrors the whole map to storage
 * through PlaylistCacheStore. init must run first, because it sets the context; until then
 * scheduleSave and flush do nothing. put, update_entry, remove and get schedule a debounced save
 * on the main looper, and flush writes at once. clear changes only memory, so the stored copy
 * keeps the old lists until another call schedules a save.
 */
package com.calteto.nynashamn.media3

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

/**
 * A plain HashMap guarded by its own lock: the bridge thread writes it, while the service's
 * progress updates and the debounced saves use it on the main looper.
 */
object PlaylistCache {

  private val map = HashMap<String, MutableList<MediaItem>>()

  private var appContext: Context? = null
  private var pendingSave: Runnable? = null
  private val main = Handler(Looper.getMainLooper())
  private const val SAVE_DELAY_MS = 400L

  fun init(context: Context) {
    appContext = context.applicationContext

    val restored = PlaylistCacheStore.load(appContext!!)

    // Replaces the contents rather than merging them, so entries held in memory but not yet saved
    // are discarded.
    map.clear()
    restored.forEach { (k, v) ->
      map[k] = v.toMutableList()
    }

    Log.d("CACHE_PERSIST", "loaded programmes=${map.size}")
  }

  // Debounces persistence: only the last change within the delay is written.
  private fun scheduleSave() {
    val ctx = appContext ?: return
    // Cancels the earlier pending write. For example, three puts made 100 ms apart produce one
    // write, 400 ms after the last put.
    pendingSave?.let { main.removeCallbacks(it) }

    val runnable = Runnable {
      try {
        // Copies each list under the lock, so the store serializes lists that no other thread can
        // change during the write.
        val snapshot = synchronized(map) { map.mapValues { (_, list) -> list.toList() } }
        PlaylistCacheStore.save(ctx, snapshot)
        Log.d("CACHE_PERSIST", "saved programmes=${map.size}")
      } catch (e: Exception) {
        Log.e("CACHE_PERSIST", "save failed", e)
      }
    }

    pendingSave = runnable
    main.postDelayed(runnable, SAVE_DELAY_MS)
  }

  /**
   * Writes on the calling thread. A debounced save that is already pending is not cancelled and
   * will write again later.
   */
  fun flush() {
    val ctx = appContext ?: return
    try {
      val snapshot = synchronized(map) { map.mapValues { (_, list) -> list.toList() } }
      PlaylistCacheStore.save(ctx, snapshot)
      Log.d("CACHE_PERSIST", "flush successful")
    } catch (e: Exception) {
      Log.e("CACHE_PERSIST", "flush failed", e)
    }
  }

  fun put(programme: String, items: ReadableArray) {
    Log.d("CACHE", "inserted: $programme");
    // The conversion runs inside the lock because map_to_item reads the map to carry over
    // progress. If any element fails to convert, the existing list for the programme stays
    // unchanged.
    synchronized(map) { map[programme] = map_to_playlist(items) }
    scheduleSave()
  }

  fun update_entry(programme: String, episode: ReadableMap) {
    // Calls the MediaItem overload while already holding the lock; JVM monitors are re-entrant, so
    // this does not deadlock.
    synchronized(map) { update_entry(programme, map_to_item(episode)) }
    scheduleSave()
  }

  /**
   * Matches on mediaId: an existing entry is replaced in place, keeping its position; a new one is
   * appended, to a new list when the programme has none.
   */
  fun update_entry(programme: String, entry: MediaItem): Unit = synchronized(map) {
    val episodes = map.getOrPut(programme) { ArrayList() }

    val idx = episodes.indexOfFirst { it.mediaId == entry.mediaId }

    if (idx < 0) {
      episodes.add(entry)
    } else {
      episodes[idx] = entry
    }
  }

  fun get(programme: String): List<MediaItem> {
    Log.e("CACHE", programme)

    // Schedules a save even though get changes nothing.
    scheduleSave()
    // A copy, so the caller's list doesn't change under it on another thread.
    return synchronized(map) { map[programme]?.toList() ?: emptyList() }
  }

  fun remove(programmeId: String) {
    synchronized(map) { map.remove(programmeId) }
    scheduleSave()
  }

  fun clear() {
    synchronized(map) { map.clear() }
  }

  fun contains(programmeId: String): Boolean {
    return synchronized(map) { map.containsKey(programmeId) }
  }

  private fun map_to_playlist(episodes: ReadableArray): MutableList<MediaItem> {
    val out = ArrayList<MediaItem>(episodes.size())
    for (i in 0 until episodes.size()) {
      // A null element throws NullPointerException, which aborts the whole conversion.
      out.add(map_to_item(episodes.getMap(i)!!))
    }
    return out
  }

  // Builds a MediaItem, carrying over the stored progress of an already cached episode.
  private fun map_to_item(episode: ReadableMap): MediaItem {
    // All five fields are required; a null value throws NullPointerException.
    val id = episode.getString("id")!!
    val url = episode.getString("url")!!
    val title = episode.getString("title")!!
    val cover = episode.getString("cover")!!
    val artist = episode.getString("artist")!!

    var progress = 0L
    // Progress is looked up in the list whose key equals the episode's artist, not a programme
    // name. If "X" holds id "e1" with progress 1200, a new "e1" from artist "X" gets 1200.
    val previous_episodes = map[artist]
    if (previous_episodes != null) {
      val cache_entry = previous_episodes.find { it.mediaId == id }
      if (cache_entry != null) {

        val metadata = cache_entry.mediaMetadata

        progress = metadata.extras?.getLong("progress") ?: 0L
      }
    }
    // This second lookup only feeds the log lines below.
    val position = (map[artist] ?: emptyList()).indexOfFirst { it.mediaId == id }
    Log.d("CACHE_PERSIST", "idx: $position")
    if (position != -1) {
      val item = map[artist]?.get(position)
      Log.d("CACHE_PERSIST", "progress for $title set to $progress")
      Log.d("CACHE_PERSIST", "${item.toString()}")
      Log.d("CACHE_PERSIST", "${item!!.mediaMetadata.extras?.getLong("progress").toString()}")
    }
    // The rebuilt item takes every field from the incoming map; only progress comes from the
    // cache.
    val metadata = MediaMetadata.Builder()
      .setTitle(title)
      .setArtist(artist)
      .setArtworkUri(android.net.Uri.parse(cover))
      .setExtras(android.os.Bundle().apply {
        putLong("progress", progress)
      })
      .setIsPlayable(true)
      .build()

    return MediaItem.Builder()
      .setMediaId(id)
      .setUri(url)
      .setMediaMetadata(metadata)
      .build()
  }
}
