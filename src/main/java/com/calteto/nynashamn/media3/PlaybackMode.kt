/*
 * Enumerates the two playback modes, RADIO and PROGRAMME.
 */
package com.calteto.nynashamn.media3

enum class PlaybackMode {
    RADIO,
    PROGRAMME
}
