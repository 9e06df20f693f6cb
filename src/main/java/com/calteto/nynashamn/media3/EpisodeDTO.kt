/*
 * Immutable holder for one episode's id, url, title, artist, cover and progress.
 */
package com.calteto.nynashamn.media3

internal data class EpisodeDTO(
    val id: String,
    val url: String,
    val title: String,
    val artist: String,
    val cover: String,
    val progress: Long
)
