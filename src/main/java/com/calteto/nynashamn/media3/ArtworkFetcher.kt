/*
 * Looks up cover art for a track through a public music search web service. fetch builds a search
 * term from artist and title, runs one HTTP GET on the IO dispatcher, and passes the response body
 * to parseArtworkFromJson. That function takes the first result's artwork link and raises its
 * size. Every failure, from empty input to a bad status, body or JSON, ends as null.
 */
package com.calteto.nynashamn.media3

import android.net.Uri
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object ArtworkFetcher {

  private val client = OkHttpClient()

  suspend fun fetch(artist: String?, title: String?): String? {
    Log.d("[ArtworkFetcher]", "Fetching artwork...")

    // Trim inputs, treating null as empty.
    val a = artist?.trim()   ?: ""
    val t = title?.trim() ?: ""
    Log.d("[ArtworkFetcher]", "artist: $artist , title: $title")

    if (a.isEmpty() && t.isEmpty()) return null

    // Search term in the form "Artist+Song", each part URL-encoded.
    val encodedTerm: String = withContext(Dispatchers.IO) {
      // Blank parts are dropped and the rest joined with a plus sign; artist "Foo Bar" and title "
      // Song " give Foo%20Bar+Song.
      listOf(a, t)
        .filter { it.isNotBlank() }
        .joinToString(separator = "+") { Uri.encode(it) }
    }
    val url = "https://itunes.apple.com/search" +
            "?term=$encodedTerm&media=music&limit=1"
    Log.d("[ArtworkFetcher]", "term: $encodedTerm")

    return withContext(Dispatchers.IO) {
      try {
        val req = Request.Builder()
          .url(url)
          .get()
          .build()

        client.newCall(req).execute().use { res ->
          if (!res.isSuccessful) return@withContext null

          val body = res.body?.string()
          if (body.isNullOrEmpty()) return@withContext null

          return@withContext parseArtworkFromJson(body)
        }
      } catch (_: Throwable) {
        null
      }
    }
  }

  private fun parseArtworkFromJson(json: String): String? {
    val root = JSONObject(json)
    val count = root.optInt("resultCount", 0)
    if (count <= 0) return null

    val results: JSONArray = root.getJSONArray("results")
    if (results.length() == 0) return null

    val first = results.getJSONObject(0)
    var url = first.optString("artworkUrl100", "")
    Log.d("[ArtworkFetcher]", "url: $url")
    if (url.isBlank()) return null

    // Upgrade resolution from 100x100 to 500x500
    url = url.replace(Regex("/\\d+x\\d+bb"), "/500x500bb")

    return url
  }
}
