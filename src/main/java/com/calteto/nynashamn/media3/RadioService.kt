/*
 * Runs a background audio service that plays either one live radio stream or a list of programme
 * items, and exposes that playback to a media session and a player notification. onCreate must
 * build the ExoPlayer first, then the session around the wrapping player, then the notification
 * manager, which needs the session token. Companion functions forward app commands to the single
 * live instance and do nothing when none exists, except play, which starts the service. In
 * programme mode each item's position is stored in its metadata extras under "progress" and in
 * PlaylistCache, and read back to resume. In radio mode ICY stream titles rewrite the current
 * item's artist, title and artwork, and state changes are reported through EventEmitter.
 */
package com.calteto.nynashamn.media3

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.common.util.Log
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.ui.PlayerNotificationManager
import com.calteto.nynashamn.MainActivity
import com.calteto.nynashamn.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@UnstableApi
class RadioService : MediaSessionService() {

    internal var notificationManager: PlayerNotificationManager? = null
    private var mediaSession: MediaSession? = null
    private var mediaPlayer: ExoPlayer? = null
    /**
     * The player handed to the session and the notification: the EndedLookPlayer wrapper around
     * mediaPlayer, not the ExoPlayer itself.
     */
    private var notifPlayer: Player? = null
    private var spoofPlayer: EndedLookPlayer? = null
    /**
     * Runs artwork and cover work; it is cancelled in onDestroy, which also stops in-flight
     * lookups.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private val main = Handler(Looper.getMainLooper())
    private var progressRunnable: Runnable? = null
    /**
     * Milliseconds between progress ticks while a programme is playing.
     */
    private var progressInterval = 1000L
    /**
     * Reassigned only by load_playlist, which decides it from the list it loads.
     */
    private var mode = PlaybackMode.RADIO

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so companion calls reach this service as soon as it exists.
        instance = this
        createPlayer()
        createSession()
        createNotification()
        notificationManager?.setPlayer(notifPlayer)
        // Starts whatever createPlayer loaded, which at startup is the radio stream.
        mediaPlayer?.prepare()
        mediaPlayer?.setPlayWhenReady(true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Asks the system to recreate the service if its process is killed.
        return START_STICKY
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = mediaSession
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // PlaylistCache is flushed here and in onDestroy, the two points where the service may go
        // away.
        PlaylistCache.flush()
    }

    override fun onDestroy() {
        // Ticks and coroutines stop before the player is released, and the notification is
        // detached before the session and player go; clearing instance makes every companion
        // command a no-op.
        stopProgressUpdates()
        scope.cancel()
        notificationManager?.setPlayer(null)
        notificationManager = null
        mediaSession?.release()
        mediaSession = null
        mediaPlayer?.release()
        mediaPlayer = null
        notifPlayer = null
        instance = null
        PlaylistCache.flush()
        super.onDestroy()
    }

    private fun play() {
        // In radio mode, resuming means returning to the live edge rather than to the paused
        // position.
        if (mode == PlaybackMode.RADIO) jumpToLive()
        else setPlaying(true)
    }

    private fun jumpToLive() {
        mediaPlayer?.run {
            // bufferedPosition is the furthest point loaded, so after a pause the listener hears
            // the newest audio and not where they stopped.
            seekTo(bufferedPosition)
            setPlayWhenReady(true)
        }
    }

    private fun setPlaying(playing: Boolean) {
        mediaPlayer?.setPlayWhenReady(playing)
    }

    private fun seekTo(positionMs: Long) {
        mediaPlayer?.run {
            // Radio and non-seekable items ignore seeks. Inside run, seekTo resolves to the
            // player's method, the innermost receiver, not this one.
            if (mode == PlaybackMode.RADIO || !isCurrentMediaItemSeekable) return
            // With a known duration the target is clamped, e.g. 90000 on a 60000 ms item becomes
            // 60000; with an unknown duration only negatives are raised to 0.
            seekTo(
                if (duration > 0) positionMs.coerceIn(0, duration)
                else positionMs.coerceAtLeast(0)
            )
            // Stores the new position at once instead of waiting for the next tick.
            updateProgress()
        }
    }

    private fun skipToPrevious() {
        mediaPlayer?.run {
            if (hasPreviousMediaItem()) {
                // Saves the position of the item being left before the move.
                updateProgress()
                seekToPreviousMediaItem()
                setPlayWhenReady(true)
            }
        }
    }

    private fun skipToNext() {
        mediaPlayer?.run {
            if (hasNextMediaItem()) {
                // Same ordering as skipToPrevious: the current item's progress is saved before
                // leaving it.
                updateProgress()
                seekToNextMediaItem()
                setPlayWhenReady(true)
            }
        }
    }

    /**
     * With two items this flips between them; with three at index 2 it goes to 1, then back to 2,
     * so at the end it swings between the last two.
     */
    private fun toggle_track() {
        mediaPlayer?.run {
            if (hasNextMediaItem()) skipToNext()
            else skipToPrevious()
        }
    }

    private fun createPlayer() {
        mediaPlayer = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this))
            .build()
            .apply {
                // Passing true lets the player handle audio focus itself.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(),
                    true
                )
                // Exact seeking makes a resume land on the saved millisecond rather than the
                // nearest sync point.
                setSeekParameters(SeekParameters.EXACT)
            }
        mediaPlayer?.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                val state = when (player.playbackState) {
                    Player.STATE_IDLE -> "idle"
                    Player.STATE_BUFFERING -> "buffering"
                    // A ready player counts as playing or paused by playWhenReady; isPlaying is
                    // reported separately as "active".
                    Player.STATE_READY -> if (player.playWhenReady) "playing" else "paused"
                    Player.STATE_ENDED -> "ended"
                    else -> "unknown"
                }
                // Emits only when the string changes; last_state lives in the companion, so it
                // outlives a single service instance.
                if (state != last_state) {
                    last_state = state
                    EventEmitter.emit(
                        this@RadioService, "playbackState",
                        mapOf(
                            "active" to player.isPlaying,
                            "state" to state,
                            "source" to mode,
                            "index" to player.currentMediaItemIndex,
                            "count" to player.mediaItemCount
                        )
                    )
                }
                // Ending in programme mode means the whole list finished: the last item's progress
                // is reset to 0, then the radio stream is reloaded.
                if (player.playbackState == Player.STATE_ENDED) {
                    if (mode == PlaybackMode.PROGRAMME) {
                        player.currentMediaItem?.let {
                            updateProgress(it,
                                player.currentMediaItemIndex, 0)
                        }
                        load_playlist(null, 0)
                    }
                }
                // onEvents fires for every change, so these calls must be repeatable;
                // startProgressUpdates returns early when a loop already runs.
                if (player.isPlaying && mode == PlaybackMode.PROGRAMME) startProgressUpdates()
                else stopProgressUpdates()
            }
        })
        mediaPlayer?.addAnalyticsListener(icyMetadata)
        mediaPlayer?.addListener(mediaChange)
        // The wrapper is what the session and notification see; load_playlist keeps its mode in
        // step.
        spoofPlayer = EndedLookPlayer(mediaPlayer!!)
        notifPlayer = spoofPlayer
        // A null list loads the radio stream, so the service starts in radio mode.
        load_playlist(null)
    }

    /**
     * A null or empty list means radio. Mode is set before items are replaced, so listener
     * callbacks fired by the replacement already see it.
     */
    private fun load_playlist(playlist: List<MediaItem>?, start_idx: Int = 0) {
        mediaPlayer?.run {
            val playlist = if (playlist.isNullOrEmpty()) radioPlaylist else playlist
            // Mode is chosen by identity with the lazy radio list, so a caller's list with the
            // same content still counts as a programme.
            mode = if (playlist === radioPlaylist) PlaybackMode.RADIO else PlaybackMode.PROGRAMME
            Log.d("LoadPlaylist", "$mode")
            Log.d("LoadPlaylist", "$start_idx")
            spoofPlayer?.setMode(mode)
            // Out-of-range starts are clamped: 5 with three items becomes 2, and -1 becomes 0.
            val idx = if (start_idx < 0) 0
            else if (start_idx >= playlist.size) playlist.lastIndex
            else start_idx
            // getLong gives 0 when the key is missing; 0 or less becomes C.TIME_UNSET, which
            // starts the item at its default position.
            val seek = (playlist.getOrNull(idx)?.mediaMetadata?.extras?.getLong("progress") ?: 0L)
                .let { if (it <= 0) C.TIME_UNSET else it }
            clearMediaItems()
            setMediaItems(playlist, idx, seek)
            prepare()
            setPlayWhenReady(true)
        }
    }

    private fun createSession() {
        // Needs notifPlayer from createPlayer; the empty callback keeps the session's default
        // command handling.
        mediaSession = MediaSession.Builder(this, notifPlayer!!).setCallback(object : MediaSession.Callback {
        }).build()
    }

    private fun createNotification() {
        val builder =
            PlayerNotificationManager.Builder(this, NOTIFICATION_ID, CHANNEL_ID).run {
                setSmallIconResourceId(R.drawable.ic_radionyn_nt)
                setMediaDescriptionAdapter(object :
                    PlayerNotificationManager.MediaDescriptionAdapter {
                    override fun getCurrentContentTitle(player: Player): CharSequence {
                        // A missing title shows as empty text.
                        return player.mediaMetadata.title ?: ""
                    }

                    override fun createCurrentContentIntent(player: Player): PendingIntent? {
                        val activityIntent = Intent(this@RadioService, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        return PendingIntent.getActivity(
                            this@RadioService,
                            0,
                            activityIntent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    }

                    override fun getCurrentContentText(player: Player): CharSequence {
                        return player.mediaMetadata.artist ?: ""
                    }

                    override fun getCurrentLargeIcon(
                        player: Player,
                        callback: PlayerNotificationManager.BitmapCallback
                    ): Bitmap? {
                        // Returns null at once and hands the bitmap over later from an IO thread;
                        // any failure, including a null artworkUri turned into the string "null",
                        // is caught and leaves no large icon.
                        val art = player.mediaMetadata.artworkUri
                        scope.launch(Dispatchers.IO) {
                            runCatching {
                                java.net.URL("$art").openStream()?.use {
                                    BitmapFactory.decodeStream(it)
                                }
                            }.onSuccess { bmp ->
                                callback.onBitmap(bmp)
                            }
                        }
                        return null
                    }
                })
                setNotificationListener(object : PlayerNotificationManager.NotificationListener {
                    override fun onNotificationPosted(
                        notificationId: Int,
                        notification: Notification,
                        ongoing: Boolean
                    ) {
                        // Marks the notification ongoing whatever the ongoing argument says, then
                        // promotes the service to the foreground with it.
                        notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT
                        try {
                            startForeground(notificationId, notification)
                        } catch (e: Exception) {
                            // From Android 12 a background start can throw
                            // ForegroundServiceStartNotAllowedException, which is logged; other
                            // exceptions are swallowed without a log.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                                e is ForegroundServiceStartNotAllowedException
                            ) {
                                Log.e("RadioService", "startForeground not allowed", e)
                            }
                        }
                    }

                    override fun onNotificationCancelled(
                        notificationId: Int,
                        dismissedByUser: Boolean
                    ) {
                        // Removing the notification ends the service.
                        stopSelf()
                    }
                })
                build()
            }
        builder.run {
            // Needs the session from createSession, which is why onCreate creates it first.
            setMediaSessionToken(mediaSession!!.platformToken)
            setUsePreviousAction(true)
            setUseNextActionInCompactView(true)
            setUsePreviousActionInCompactView(true)
            setUseNextAction(true)
            setUseFastForwardAction(false)
            setUseRewindAction(false)
            setUsePlayPauseActions(true)
            setUseChronometer(false)
            // A MediaSessionService setting, not a notification one: the notification stays up
            // even when the player is idle.
            this@RadioService.setShowNotificationForIdlePlayer(
                MediaSessionService.SHOW_NOTIFICATION_FOR_IDLE_PLAYER_ALWAYS
            )
        }
        notificationManager = builder
    }

    /**
     * An ICY title is split on the first " - ": "Band - Song - Live" gives artist "Band" and title
     * "Song - Live"; "Jingle" gives a null artist and title "Jingle".
     */
    private fun updateMetadata(streamTitle: String?) {
        // A radio title delivered after a programme was loaded leaves the programme's item alone.
        if (streamTitle.isNullOrBlank() || mode != PlaybackMode.RADIO) return
        val parts = streamTitle.split(" - ", limit = 2)
        val (artist, title) = if (parts.size == 2) parts[0].trim() to parts[1].trim()
        else null to streamTitle.trim()
        val player = mediaPlayer ?: return
        val idx = player.currentMediaItemIndex
        val item = player.currentMediaItem ?: return
        val source = item.localConfiguration?.uri?.toString()
        // Repeated titles only re-emit the existing cover; nothing is replaced or fetched.
        if (item.mediaMetadata.artist == artist && item.mediaMetadata.title == title) {
            // Skip update if artist and title match - no need to create a new MediaItem
            EventEmitter.emit(
                this@RadioService, "coverUpdate",
                mapOf(
                    "artist" to artist,
                    "title" to title,
                    "cover" to item.mediaMetadata.artworkUri
                )
            )
            return
        }
        // This first copy, applied below, shows the new text at once with the old artwork until
        // the lookup finishes.
        var new_mdta = item.mediaMetadata.buildUpon()
            .setArtist(artist)
            .setTitle(title)
            .build()
        var new_item = item
            .buildUpon()
            .setMediaMetadata(new_mdta)
            .build()
        // Works on IO; a failed or blank lookup falls back to a station cover.
        scope.launch (Dispatchers.IO) {
            val fnd = runCatching {
                ArtworkFetcher.fetch(artist, title)
            }.getOrNull()
            // Fall back to the station cover of the current stream
            COVER_URL = fnd?.takeIf { it.isNotBlank() }
                ?: if (source == STREAM_URL_RN || source != STREAM_URL_SR) COVER_URL_RN
                else COVER_URL_SR
            // Rebuilt from the captured original item, so it carries only the new artist, title
            // and artwork.
            new_mdta = item.mediaMetadata.buildUpon()
                .setArtist(artist)
                .setTitle(title)
                .setArtworkUri(Uri.parse(COVER_URL))
                .build()
            new_item = item
                .buildUpon()
                .setMediaMetadata(new_mdta)
                .build()
            // ExoPlayer must be used from its application thread, which here is the main looper.
            // A programme loaded during the lookup keeps its items.
            Handler(Looper.getMainLooper()).post {
                // mode is read when the post runs, not when the lookup started.
                if (mode == PlaybackMode.RADIO) player.replaceMediaItem(idx, new_item)
                notificationManager?.invalidate()
            }
            // A null artist is sent as an empty string.
            val payload = mutableMapOf<String, Any?>(
                "artist" to (artist ?: ""),
                "title" to title,
                "cover" to COVER_URL
            )
            // Fetch and compute luminance (best-effort, one-off)
            val bmp = runCatching {
                java.net.URL("$COVER_URL").openStream()?.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()

            bmp?.let {
                val luminanceAnalysis = BMPLuminanceAnalysis(it)
                payload["_lumaTop"] = luminanceAnalysis.lumaTop
                payload["_lumaMid"] = luminanceAnalysis.lumaMid
                payload["_lumaBot"] = luminanceAnalysis.lumaBot
                it.recycle()
            }
            // Emitted from the IO thread after the replacement has been posted, not necessarily
            // after it has run.
            EventEmitter.emit(
                this@RadioService, "coverUpdate", payload
            )
        }
        player.replaceMediaItem(idx, new_item)
        notificationManager?.invalidate()
    }

    /**
     * Idempotent. The runnable reposts itself every progressInterval, writes progress only while
     * playing, and ends only through stopProgressUpdates.
     */
    private fun startProgressUpdates() {
        if (progressRunnable != null) return
        val r = object : Runnable {
            override fun run() {
                if (mediaPlayer?.isPlaying == true) updateProgress()
                main.postDelayed(this, progressInterval)
            }
        }
        progressRunnable = r
        main.post(r)
    }

    private fun stopProgressUpdates() {
        progressRunnable?.let {
            main.removeCallbacks(it)
        }
        progressRunnable = null
    }

    /**
     * Only programme items are tracked; duration may be C.TIME_UNSET when unknown.
     */
    private fun updateProgress() {
        mediaPlayer?.run {
            if (mode != PlaybackMode.PROGRAMME) return
            val item = currentMediaItem ?: return
            val pos = currentPosition.coerceAtLeast(0)
            updateProgress(
                item,
                currentMediaItemIndex,
                pos)
            EventEmitter.emit(
                this@RadioService,
                "progressUpdate",
                mapOf("id" to item.mediaId, "position" to pos, "duration" to duration)
            )
        }
    }

    private fun updateProgress(itm: MediaItem, idx: Int, pos: Long) {
        mediaPlayer?.run {
            if (mode != PlaybackMode.PROGRAMME || idx < 0) return
            val md = itm.mediaMetadata
            // Copies the extras so the original item's Bundle is not changed before the item is
            // replaced.
            val extras = Bundle(md.extras ?: Bundle())
            extras.putLong("progress", pos)
            val new_md = md.buildUpon().setExtras(extras).build()
            val new_item = itm.buildUpon().setMediaMetadata(new_md).build()
            replaceMediaItem(idx, new_item)
            // Keyed by the artist text, which becomes "null" when the item has no artist.
            PlaylistCache.update_entry("${itm.mediaMetadata.artist}", new_item)
        }
    }

    /**
     * One item; load_playlist compares lists by identity with this one to detect radio mode.
     */
    private val radioPlaylist by lazy {
        listOf(
            MediaItem.Builder()
                .setUri(STREAM_URL_RN)
                .setMediaMetadata(
                    MediaMetadata.Builder().run {
                        setTitle("Loading...")
                        setArtist("")
                        setIsPlayable(true)
                        setArtworkUri(Uri.parse(COVER_URL_RN))
                        build()
                    }
                ).build()
        )
    }

    private val mediaChange = object : Player.Listener {
        // In radio mode the return leaves the whole callback. Otherwise the seek is posted so it
        // runs after this callback returns.
        override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
            item?.mediaMetadata?.let {
                if (mode == PlaybackMode.RADIO) return
                main.post {
                    // Skips only when extras is null; extras without the key seek to 0.
                    mediaPlayer?.seekTo(it.extras?.getLong("progress") ?: return@post)
                    updateProgress()
                }
                if (mediaPlayer?.isPlaying == true) startProgressUpdates()
                EventEmitter.emit(
                    this@RadioService, "coverUpdate", mapOf(
                        "artist" to it.artist,
                        "title" to it.title,
                        "cover" to it.artworkUri?.toString()
                    )
                )
            }
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            // Only programme items keep progress.
            if (mode != PlaybackMode.PROGRAMME) return
            // A finished item is reset to the start once playback moves on
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                val player = mediaPlayer ?: return
                // An automatic move past an item resets its saved progress to 0, so replaying it
                // starts from the beginning.
                updateProgress(player.getMediaItemAt(oldPosition.mediaItemIndex), oldPosition.mediaItemIndex, 0)
            }
        }
    }

    private val icyMetadata = object : AnalyticsListener {
        override fun onMetadata(eventTime: AnalyticsListener.EventTime, metadata: Metadata) {
            for (i in 0 until metadata.length()) {
                val entry = metadata[i]
                // Each IcyInfo entry in the block drives updateMetadata; other metadata types are
                // ignored.
                if (entry is IcyInfo) updateMetadata(entry.title)
            }
        }
    }

    companion object {

        /**
         * Set in onCreate and cleared in onDestroy; companion calls read it from any thread.
         */
        @Volatile
        private var instance: RadioService? = null

        @Volatile
        private var last_state: String? = null

        private const val STREAM_URL_RN = "https://cast.example/proxy/channel-one/stream"
        private const val STREAM_URL_SR = "https://cast.example/proxy/channel-two/stream"

        /**
         * The last chosen cover, written from the IO coroutine and read elsewhere.
         */
        @Volatile
        internal var COVER_URL: String? = null
        private const val COVER_URL_RN = "https://covers.example/uploads/cover_a_1024.png"
        private const val COVER_URL_SR = "https://covers.example/uploads/cover_b_1024.png"
        const val CHANNEL_ID = "radio_channel"
        /**
         * The same id is passed to startForeground through the notification listener.
         */
        const val NOTIFICATION_ID = 42

        fun start(context: Context) {
            // The channel must exist before the foreground service posts its notification.
            RadioService.ensureChannel(context)
            val intent = Intent(context, RadioService::class.java)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RadioService::class.java))
        }

        fun play(context: Context) {
            // When no service is running, starting one begins radio playback from onCreate.
            instance?.play() ?: start(context)
        }

        fun pause() {
            instance?.setPlaying(false)
        }

        fun seekTo(positionMs: Long) {
            instance?.seekTo(positionMs)
        }

        fun prev_track() {
            instance?.skipToPrevious()
        }

        fun next_track() {
            instance?.skipToNext()
        }

        fun toggle_track() {
            instance?.toggle_track()
        }

        @UnstableApi
        fun load_playlist(playlist: List<MediaItem>?, start_idx: Int = 0) {
            instance?.load_playlist(playlist, start_idx)
        }

        private fun ensureChannel(context: Context) {
            val mgr = context.getSystemService(NotificationManager::class.java)
            // Re-creating an existing channel id does not reset its settings; low importance posts
            // without sound.
            val ch = NotificationChannel(
                CHANNEL_ID,
                "radio",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                // Full notification content is shown on the lock screen.
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setBypassDnd(false)
            }
            mgr.createNotificationChannel(ch)
        }
    }
}
