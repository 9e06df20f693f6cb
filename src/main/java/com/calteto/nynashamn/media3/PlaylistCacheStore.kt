/*
 * Stores the whole programme-to-episodes map as one JSON string in a private SharedPreferences
 * entry and rebuilds it on load. Each MediaItem passes through EpisodeDTO in both directions, so
 * only id, url, title, artist, cover and progress survive a round trip.
 */
package com.calteto.nynashamn.media3

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import org.json.JSONArray
import org.json.JSONObject

object PlaylistCacheStore {
  private const val SP_NAME = "playlist_cache_store"
  private const val KEY_CACHE = "cache_json"

  /**
   * Rewrites the whole map every time, and apply() writes to disk asynchronously. An item without
   * a uri, title, artist or artwork makes toDTO throw, and then nothing is written.
   */
  fun save(ctx: Context, data: Map<String, List<MediaItem>>) {
    val json = mapToJson(data)
    ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_CACHE, json)
      .apply()
  }

  fun load(ctx: Context): Map<String, List<MediaItem>> {
    val raw = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
      .getString(KEY_CACHE, null) ?: return emptyMap()
    // Catching any Throwable means one malformed entry discards the entire stored cache, not just
    // that programme.
    return try {
      jsonToMap(raw)
    } catch (_: Throwable) {
      emptyMap()
    }
  }

  fun clear(ctx: Context) {
    ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
      .edit()
      .remove(KEY_CACHE)
      .apply()
  }
}

private fun MediaItem.toDTO(): EpisodeDTO {
  val md = mediaMetadata
  val id = mediaId
  val url = localConfiguration!!.uri.toString()
  val title = md.title!!.toString()
  val artist = md.artist!!.toString()
  val cover = md.artworkUri!!.toString()
  // Missing extras or a missing key read as 0.
  val progress = md.extras?.getLong("progress", 0L) ?: 0L
  return EpisodeDTO(id, url, title, artist, cover, progress)
}

private fun EpisodeDTO.toMediaItem(): MediaItem {
  val metadata = MediaMetadata.Builder()
    .setTitle(title)
    .setArtist(artist)
    .setArtworkUri(android.net.Uri.parse(cover))
    .setExtras(android.os.Bundle().apply { putLong("progress", progress) })
    .setIsPlayable(true)
    .build()

  return MediaItem.Builder()
    .setMediaId(id)
    .setUri(url)
    .setMediaMetadata(metadata)
    .build()
}

private fun EpisodeDTO.toJson(): JSONObject =
  JSONObject().apply {
    put("id", id)
    put("url", url)
    put("title", title)
    put("artist", artist)
    put("cover", cover)
    put("progress", progress)
  }

/**
 * id and url are required, and getString throws JSONException when either is absent. The other
 * fields default to an empty string or 0.
 */
private fun JSONObject.toDTO(): EpisodeDTO =
  EpisodeDTO(
    id = getString("id"),
    url = getString("url"),
    title = optString("title", ""),
    artist = optString("artist", ""),
    cover = optString("cover", ""),
    progress = optLong("progress", 0L)
  )

private fun mapToJson(data: Map<String, List<MediaItem>>): String {
  val root = JSONObject()
  for ((programId, episodes) in data) {
    val arr = JSONArray()
    for (item in episodes) arr.put(item.toDTO().toJson())
    root.put(programId, arr)
  }
  return root.toString()
}

/**
 * Keys go into a HashMap, so programme order is not kept; the episode order within each array is
 * kept.
 */
private fun jsonToMap(json: String): Map<String, List<MediaItem>> {
  val root = JSONObject(json)
  val out = HashMap<String, List<MediaItem>>()

  val keys = root.keys()
  while (keys.hasNext()) {
    val programId = keys.next()
    val arr = root.getJSONArray(programId)

    val episodes = ArrayList<MediaItem>(arr.length())
    for (i in 0 until arr.length()) {
      episodes.add(arr.getJSONObject(i).toDTO().toMediaItem())
    }

    out[programId] = episodes
  }

  return out
}
