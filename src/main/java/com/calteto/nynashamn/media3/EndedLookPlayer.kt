/*
 * Wraps an ExoPlayer as a Media3 Player that passes nearly every call straight through, but while
 * isRadio is set it reports a fixed 24-hour duration, pins position and buffered position to that
 * same value, hides the in-item seek commands and ignores seeks within the current item. Every
 * overridden getter reads isRadio on each call, so setMode can switch behaviour at any time
 * without rebuilding the wrapper. In radio mode, play() first moves the wrapped player to its real
 * buffered edge. Next and previous move only between media items. Listeners, playlist edits and
 * setters go straight to the wrapped player, which holds all real playback state.
 */
package com.calteto.nynashamn.media3

import android.os.Build
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView

import androidx.media3.common.AudioAttributes
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.Size
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer

@OptIn(UnstableApi::class)
internal class EndedLookPlayer(private val inner: ExoPlayer) : Player {

    /**
     * Starts true, so the faked values apply from construction until setMode is first called. It
     * is volatile so that a change made on one thread is seen by getters running on another.
     */
    @Volatile var isRadio: Boolean = true
    /**
     * Radio mode needs both conditions: mode must be RADIO, and the lowercased Build.BRAND must
     * contain at least one entry of stock_like. Any other mode, or a brand matching no entry,
     * turns the fakes off; for example, mode RADIO on an unmatched brand gives isRadio = false.
     */
    fun setMode(mode: PlaybackMode) { isRadio = mode == PlaybackMode.RADIO && stock_like.any { Build.BRAND.lowercase().contains(it) } }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private val fakeDurationMs = 24L * 60L * 60L * 1000L // 24h

    // ---- Core timeline/length based calls we override ----
    override fun getDuration(): Long = if (isRadio) fakeDurationMs else inner.duration
    /**
     * Position equals duration in radio mode, so a progress bar that computes position / duration
     * reads 86,400,000 / 86,400,000 = 1, whatever is actually playing.
     */
    override fun getCurrentPosition(): Long = if (isRadio) fakeDurationMs else inner.currentPosition
    override fun getBufferedPosition(): Long = if (isRadio) fakeDurationMs else inner.bufferedPosition
    /**
     * Radio mode reports the item as not seekable and not live but dynamic, in line with the seek
     * commands that getAvailableCommands removes.
     */
    override fun isCurrentMediaItemSeekable(): Boolean = if (isRadio) false else inner.isCurrentMediaItemSeekable
    override fun isCurrentMediaItemLive(): Boolean = if (isRadio) false else inner.isCurrentMediaItemLive
    override fun isCurrentMediaItemDynamic(): Boolean = if (isRadio) true else inner.isCurrentMediaItemDynamic

    /**
     * In radio mode, builds a new set from the wrapped player's commands minus
     * COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, COMMAND_SEEK_BACK and COMMAND_SEEK_FORWARD, keeping
     * commands such as moving to the next item. Example: {PLAY_PAUSE, SEEK_IN_CURRENT_MEDIA_ITEM,
     * SEEK_TO_NEXT} becomes {PLAY_PAUSE, SEEK_TO_NEXT}.
     */
    override fun getAvailableCommands(): Player.Commands {
        if (!isRadio) return inner.availableCommands
        val base = inner.availableCommands
        val b = Player.Commands.Builder()
        // The set is rebuilt on every call, so it tracks both the wrapped player's current
        // commands and the current flag.
        for (i in 0 until base.size()) {
            val cmd = base[i]
            if (cmd != Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM &&
                cmd != Player.COMMAND_SEEK_BACK &&
                cmd != Player.COMMAND_SEEK_FORWARD) {
                b.add(cmd)
            }
        }
        return b.build()

    }

    /**
     * Dropped in radio mode. Otherwise the position goes to RadioService.seekTo rather than to the
     * wrapped player.
     */
    override fun seekTo(positionMs: Long) { if (isRadio) return ; RadioService.seekTo(positionMs) }
    /**
     * Moves only between media items, never back to the start of the current one. With no previous
     * item, it does nothing.
     */
    override fun seekToPrevious() { if(!inner.hasPreviousMediaItem()) return ; inner.seekToPreviousMediaItem() }
    /**
     * With no next item the call is a no-op; it never seeks within the current item.
     */
    override fun seekToNext() { if(!inner.hasNextMediaItem()) return ; inner.seekToNextMediaItem() }
    /**
     * In radio mode, seeks the wrapped player to its real buffered position before setting
     * playWhenReady, so playback resumes at the furthest buffered point instead of where it was
     * paused. Otherwise it is a plain play().
     */
    override fun play() { if(isRadio) { inner.seekTo(inner.bufferedPosition); inner.playWhenReady = true } else inner.play() }
    /**
     * Listeners are attached directly to the wrapped player; this class does not intercept or
     * change the events they receive.
     */
    override fun addListener(listener: Player.Listener) {
        inner.addListener(listener)
    }

    override fun addMediaItem(index: Int, mediaItem: MediaItem) {
        inner.addMediaItem(index, mediaItem)
    }

    override fun addMediaItem(mediaItem: MediaItem) {
        inner.addMediaItem(mediaItem)
    }

    override fun addMediaItems(index: Int, mediaItems: List<MediaItem>) {
        inner.addMediaItems(index, mediaItems)
    }

    override fun addMediaItems(mediaItems: List<MediaItem>) {
        inner.addMediaItems(mediaItems)
    }

    override fun canAdvertiseSession(): Boolean {
        return inner.canAdvertiseSession()
    }

    override fun clearMediaItems() {
        inner.clearMediaItems()
    }

    override fun clearVideoSurface() {
        inner.clearVideoSurface()
    }

    override fun clearVideoSurface(surface: Surface?) {
        inner.clearVideoSurface(surface)
    }

    override fun clearVideoSurfaceHolder(surfaceHolder: SurfaceHolder?) {
        inner.clearVideoSurfaceHolder(surfaceHolder)
    }

    override fun clearVideoSurfaceView(surfaceView: SurfaceView?) {
        inner.clearVideoSurfaceView(surfaceView)
    }

    override fun clearVideoTextureView(textureView: TextureView?) {
        inner.clearVideoTextureView(textureView)
    }

    @Deprecated("Deprecated in Java")
    override fun decreaseDeviceVolume() {
        inner.decreaseDeviceVolume()
    }

    override fun decreaseDeviceVolume(flags: Int) {
        inner.decreaseDeviceVolume(flags)
    }

    override fun getApplicationLooper(): Looper {
        return inner.applicationLooper
    }

    override fun getAudioAttributes(): AudioAttributes {
        return inner.audioAttributes
    }

    /**
     * Taken from the wrapped player in both modes, so in radio mode it need not agree with the
     * faked getBufferedPosition.
     */
    override fun getBufferedPercentage(): Int {
        return inner.bufferedPercentage
    }

    override fun getContentBufferedPosition(): Long {
        return inner.contentBufferedPosition
    }

    /**
     * Content duration and content position are not faked, so in radio mode they can differ from
     * getDuration and getCurrentPosition.
     */
    override fun getContentDuration(): Long {
        return inner.contentDuration
    }

    override fun getContentPosition(): Long {
        return inner.contentPosition
    }

    override fun getCurrentAdGroupIndex(): Int {
        return inner.currentAdGroupIndex
    }

    override fun getCurrentAdIndexInAdGroup(): Int {
        return inner.currentAdIndexInAdGroup
    }

    override fun getCurrentCues(): CueGroup {
        return inner.currentCues
    }

    override fun getCurrentLiveOffset(): Long {
        return inner.currentLiveOffset
    }

    override fun getCurrentManifest(): Any? {
        return inner.currentManifest
    }

    override fun getCurrentMediaItem(): MediaItem? {
        return inner.currentMediaItem
    }

    override fun getCurrentMediaItemIndex(): Int {
        return inner.currentMediaItemIndex
    }

    override fun getCurrentPeriodIndex(): Int {
        return inner.currentPeriodIndex
    }

    override fun getCurrentTimeline(): Timeline {
        return inner.currentTimeline
    }

    override fun getCurrentTracks(): Tracks {
        return inner.currentTracks
    }

    @Deprecated("Deprecated in Java")
    override fun getCurrentWindowIndex(): Int {
        return inner.currentWindowIndex
    }

    override fun getDeviceInfo(): DeviceInfo {
        return inner.deviceInfo
    }

    override fun getDeviceVolume(): Int {
        return inner.deviceVolume
    }

    override fun getMaxSeekToPreviousPosition(): Long {
        return inner.maxSeekToPreviousPosition
    }

    override fun getMediaItemAt(index: Int): MediaItem {
        return inner.getMediaItemAt(index)
    }

    override fun getMediaItemCount(): Int {
        return inner.mediaItemCount
    }

    override fun getMediaMetadata(): MediaMetadata {
        return inner.mediaMetadata
    }

    override fun getNextMediaItemIndex(): Int {
        return inner.nextMediaItemIndex
    }

    @Deprecated("Deprecated in Java")
    override fun getNextWindowIndex(): Int {
        return inner.nextWindowIndex
    }

    override fun getPlayWhenReady(): Boolean {
        return inner.playWhenReady
    }

    override fun getPlaybackParameters(): PlaybackParameters {
        return inner.playbackParameters
    }

    override fun getPlaybackState(): Int {
        return inner.playbackState
    }

    override fun getPlaybackSuppressionReason(): Int {
        return inner.playbackSuppressionReason
    }

    override fun getPlayerError(): PlaybackException? {
        return inner.playerError
    }

    override fun getPlaylistMetadata(): MediaMetadata {
        return inner.playlistMetadata
    }

    override fun getPreviousMediaItemIndex(): Int {
        return inner.previousMediaItemIndex
    }

    @Deprecated("Deprecated in Java")
    override fun getPreviousWindowIndex(): Int {
        return inner.previousWindowIndex
    }

    override fun getRepeatMode(): Int {
        return inner.repeatMode
    }

    override fun getSeekBackIncrement(): Long {
        return inner.seekBackIncrement
    }

    override fun getSeekForwardIncrement(): Long {
        return inner.seekForwardIncrement
    }

    override fun getShuffleModeEnabled(): Boolean {
        return inner.shuffleModeEnabled
    }

    override fun getSurfaceSize(): Size {
        return inner.surfaceSize
    }

    override fun getTotalBufferedDuration(): Long {
        return inner.totalBufferedDuration
    }

    override fun getTrackSelectionParameters(): TrackSelectionParameters {
        return inner.trackSelectionParameters
    }

    override fun getVideoSize(): VideoSize {
        return inner.videoSize
    }

    override fun getVolume(): Float {
        return inner.volume
    }

    override fun hasNextMediaItem(): Boolean {
        return inner.hasNextMediaItem()
    }

    override fun hasPreviousMediaItem(): Boolean {
        return inner.hasPreviousMediaItem()
    }

    @Deprecated("Deprecated in Java")
    override fun increaseDeviceVolume() {
        inner.increaseDeviceVolume()
    }

    override fun increaseDeviceVolume(flags: Int) {
        inner.increaseDeviceVolume(flags)
    }

    /**
     * Answered from getAvailableCommands, so radio mode leaves out the same seek commands.
     */
    override fun isCommandAvailable(command: Int): Boolean {
        return availableCommands.contains(command)
    }

    /**
     * These deprecated window queries pass through unfaked, so in radio mode they can differ from
     * the isCurrentMediaItem variants above.
     */
    @Deprecated("Deprecated in Java")
    override fun isCurrentWindowDynamic(): Boolean {
        return inner.isCurrentWindowDynamic()
    }

    @Deprecated("Deprecated in Java")
    override fun isCurrentWindowLive(): Boolean {
        return inner.isCurrentWindowLive()
    }

    @Deprecated("Deprecated in Java")
    override fun isCurrentWindowSeekable(): Boolean {
        return inner.isCurrentWindowSeekable()
    }

    override fun isDeviceMuted(): Boolean {
        return inner.isDeviceMuted
    }

    override fun isLoading(): Boolean {
        return inner.isLoading
    }

    override fun isPlaying(): Boolean {
        return inner.isPlaying
    }

    override fun isPlayingAd(): Boolean {
        return inner.isPlayingAd
    }

    override fun moveMediaItem(currentIndex: Int, newIndex: Int) {
        inner.moveMediaItem(currentIndex, newIndex)
    }

    override fun moveMediaItems(fromIndex: Int, toIndex: Int, newIndex: Int) {
        inner.moveMediaItems(fromIndex, toIndex, newIndex)
    }

    /**
     * Pauses the wrapped player only. A later radio-mode play() jumps to the buffered edge rather
     * than resuming here.
     */
    override fun pause() {
        inner.pause()
    }

    override fun prepare() {
        inner.prepare()
    }

    /**
     * Releases the wrapped player; the wrapper holds no other resource of its own.
     */
    override fun release() {
        inner.release()
    }

    override fun removeListener(listener: Player.Listener) {
        inner.removeListener(listener)
    }

    override fun removeMediaItem(index: Int) {
        inner.removeMediaItem(index)
    }

    override fun removeMediaItems(fromIndex: Int, toIndex: Int) {
        inner.removeMediaItems(fromIndex, toIndex)
    }

    override fun replaceMediaItem(index: Int, mediaItem: MediaItem) {
        inner.replaceMediaItem(index, mediaItem)
    }

    override fun replaceMediaItems(fromIndex: Int, toIndex: Int, mediaItems: List<MediaItem>) {
        inner.replaceMediaItems(fromIndex, toIndex, mediaItems)
    }

    /**
     * A no-op in radio mode, matching the removal of COMMAND_SEEK_BACK from the available
     * commands.
     */
    override fun seekBack() {
        if (isRadio) return
        inner.seekBack()
    }

    override fun seekForward() {
        if (isRadio) return
        inner.seekForward()
    }

    /**
     * This overload does not check isRadio and always reaches the wrapped player.
     */
    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        inner.seekTo(mediaItemIndex, positionMs)
    }

    override fun seekToDefaultPosition() {
        inner.seekToDefaultPosition()
    }

    override fun seekToDefaultPosition(mediaItemIndex: Int) {
        inner.seekToDefaultPosition(mediaItemIndex)
    }

    /**
     * Unlike seekToNext, this call does not check hasNextMediaItem first.
     */
    override fun seekToNextMediaItem() {
        inner.seekToNextMediaItem()
    }

    override fun seekToPreviousMediaItem() {
        inner.seekToPreviousMediaItem()
    }

    override fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) {
        inner.setAudioAttributes(audioAttributes, handleAudioFocus)
    }

    @Deprecated("Deprecated in Java")
    override fun setDeviceMuted(muted: Boolean) {
        inner.setDeviceMuted(muted)
    }

    override fun setDeviceMuted(muted: Boolean, flags: Int) {
        inner.setDeviceMuted(muted, flags)
    }

    @Deprecated("Deprecated in Java")
    override fun setDeviceVolume(volume: Int) {
        inner.setDeviceVolume(volume)
    }

    override fun setDeviceVolume(volume: Int, flags: Int) {
        inner.setDeviceVolume(volume, flags)
    }

    override fun setMediaItem(mediaItem: MediaItem) {
        inner.setMediaItem(mediaItem)
    }

    override fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) {
        inner.setMediaItem(mediaItem, startPositionMs)
    }

    override fun setMediaItem(mediaItem: MediaItem, resetPosition: Boolean) {
        inner.setMediaItem(mediaItem, resetPosition)
    }

    override fun setMediaItems(mediaItems: List<MediaItem>) {
        inner.setMediaItems(mediaItems)
    }

    override fun setMediaItems(
        mediaItems: List<MediaItem>,
        startMediaItemIndex: Int,
        startPositionMs: Long
    ) {
        inner.setMediaItems(mediaItems, startMediaItemIndex, startPositionMs)
    }

    override fun setMediaItems(mediaItems: List<MediaItem>, resetPosition: Boolean) {
        inner.setMediaItems(mediaItems, resetPosition)
    }

    override fun setPlaybackSpeed(speed: Float) {
        inner.setPlaybackSpeed(speed)
    }

    override fun setVideoSurface(surface: Surface?) {
        inner.setVideoSurface(surface)
    }

    override fun setVideoSurfaceHolder(surfaceHolder: SurfaceHolder?) {
        inner.setVideoSurfaceHolder(surfaceHolder)
    }

    override fun setVideoSurfaceView(surfaceView: SurfaceView?) {
        inner.setVideoSurfaceView(surfaceView)
    }

    override fun setVideoTextureView(textureView: TextureView?) {
        inner.setVideoTextureView(textureView)
    }

    override fun stop() {
        inner.stop()
    }

    /**
     * These setters write the wrapped player's properties directly and behave the same in both
     * modes.
     */
    override fun setPlayWhenReady(playWhenReady: Boolean) { inner.playWhenReady = playWhenReady }
    override fun setPlaybackParameters(playbackParameters: PlaybackParameters) { inner.playbackParameters = playbackParameters }
    override fun setRepeatMode(repeatMode: Int) { inner.repeatMode = repeatMode }
    override fun setShuffleModeEnabled(shuffleModeEnabled: Boolean) { inner.shuffleModeEnabled = shuffleModeEnabled }
    override fun setTrackSelectionParameters(parameters: TrackSelectionParameters) { inner.trackSelectionParameters = parameters }
    override fun setVolume(volume: Float) { inner.volume = volume }
    override fun setPlaylistMetadata(playlistMetadata: MediaMetadata) { inner.playlistMetadata = playlistMetadata }

}
