/*
 * Wraps an ExoPlayer instance bound to a PlayerView behind the VideoPlayer interface: it turns
 * URLs into HLS or progressive media sources and reports playback state, errors and track lists to
 * listeners. The init block builds the player on the main looper and attaches a PlayerListener.
 * That listener maps ExoPlayer states to small integers and, when playback starts, collects audio
 * and subtitle tracks through sendTrackInfo. Most commands read playerView.player and post their
 * work to its application looper, so they return before the work runs; getCurrentPosition and
 * isPlaying instead block on the main dispatcher. The view's player reference is the shared state:
 * once release clears it, later calls skip their work.
 */
package ru.weltarel.wolfy.tv.androidstb.player

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Assertions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import ru.weltarel.wolfy.tv.appcore.model.App
import ru.weltarel.wolfy.tv.appcore.video.MediaPlayerControl
import kotlin.math.max
import kotlin.math.min

/**
 * rendererMode goes straight to DefaultRenderersFactory.setExtensionRendererMode, and
 * allowMixedMimeTypeAdaptiveness goes to the track selector. shutterVisibilityListener is called
 * with true when the player goes idle and with false when the first frame renders.
 */
class ExoVideoPlayerWrapper(
    private val playerView: PlayerView,
    private val videoPlayerStateListener: VideoPlayer.VideoPlayerStateListener,
    private val rendererMode: Int,
    private val allowMixedMimeTypeAdaptiveness: Boolean,
    private val shutterVisibilityListener: (visible: Boolean) -> Unit,
) : VideoPlayer {

    /**
     * loadUrl seeks to this window and to positionMs before preparing. Nothing shown assigns
     * either after this, so each load starts at window 0, position 0 ms.
     */
    private var windowIndex = 0
    private var positionMs = 0L
    /**
     * Receives the ExoPlaybackException message, which may be null; release clears it.
     */
    private var errorListener: ((String?) -> Unit)? = null

    /**
     * Translates ExoPlayer callbacks into the integer codes the state listener expects: 0 unknown,
     * 1 idle, 2 buffering, 3 ready or paused, 4 playing, 5 ended.
     */
    private inner class PlayerListener : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            val stateValue = when (playbackState) {
                Player.STATE_IDLE -> 1
                Player.STATE_BUFFERING -> 2
                Player.STATE_READY -> 3
                Player.STATE_ENDED -> 5
                else -> 0
            }
            // The shutter is shown on idle (value 1). It is hidden again in onRenderedFirstFrame().
            if (stateValue == 1) {
                shutterVisibilityListener(true)
            }

            videoPlayerStateListener.onStateChanged(stateValue)
        }

        /**
         * Stopping reports 3 whatever the cause, so a listener may see 3 alongside the buffering
         * or ended code that onPlaybackStateChanged sends.
         */
        override fun onIsPlayingChanged(playing: Boolean) {
            if (playing) {
                videoPlayerStateListener.onStateChanged(4)
                // sendTrackInfo posts its work, so track lists reach the listeners after this
                // callback returns, and again each time playback resumes.
                sendTrackInfo()
            } else {
                videoPlayerStateListener.onStateChanged(3)
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            errorListener?.invoke(error.message)
        }

        override fun onRenderedFirstFrame() {
            super.onRenderedFirstFrame()
            shutterVisibilityListener(false)
        }
    }

    private var audioTrackInfoListener: MediaPlayerControl.AudioTrackInfoListener? = null
    private var subtitleTrackInfoListener: MediaPlayerControl.SubtitleTrackInfoListener? = null
    /**
     * Passed to setPlayWhenReady on each load; true means playback starts as soon as the player is
     * ready.
     */
    private var playWhenReady = true

    /**
     * Invoked from loadUrl when building the media source throws.
     */
    private var mediaNotSupportedCallback: (() -> Unit)? = null

    fun setMediaNotSupportedCallback(mediaNotSupportedCallback: () -> Unit) {
        this.mediaNotSupportedCallback = mediaNotSupportedCallback
    }

    /**
     * Held as one instance so release can remove the same listener that init added.
     */
    private val playerListener = PlayerListener()

    init {

        val context = App.getInstance()
        // Track selection prefers English audio and text and allows tracks beyond the reported
        // renderer capabilities. It allows at most one adaptive multi-track selection, permits
        // non-seamless video switches, and lets the constructor decide whether video may adapt
        // across MIME types.
        val trackSelector = DefaultTrackSelector(context, AdaptiveTrackSelection.Factory())
        trackSelector.setParameters(
            trackSelector.buildUponParameters()
                .setPreferredAudioLanguage("en").setPreferredTextLanguage("en")
                .setExceedRendererCapabilitiesIfNecessary(true).setAllowMultipleAdaptiveSelections(false).setAllowVideoNonSeamlessAdaptiveness(true)
                .setAllowVideoMixedMimeTypeAdaptiveness(allowMixedMimeTypeAdaptiveness).build()
        )

        val renderersFactory = DefaultRenderersFactory(context)
        renderersFactory.setExtensionRendererMode(rendererMode)
        // With decoder fallback, a decoder that fails to initialize is replaced by a
        // lower-priority one for the same format instead of failing playback.
        renderersFactory.setEnableDecoderFallback(true)

        // The player is bound to the main looper, so its application looper is the main one; both
        // the Handler posts and the Dispatchers.Main reads in this class act on that thread. The
        // bandwidth meter is the process-wide singleton, shared with any other user of it.
        val p = SimpleExoPlayer.Builder(context, renderersFactory)
            .setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            .setTrackSelector(trackSelector)
            .setLoadControl(DefaultLoadControl())
            .setBandwidthMeter(DefaultBandwidthMeter.getSingletonInstance(App.getInstance()))
            .setLooper(Looper.getMainLooper())
            .build()
        playerView.player = p

        playerView.player?.addListener(playerListener)
    }

    private fun sendTrackInfo() {
        val w = playerView.player ?: return
        // The track lists are read inside a post to a handler on w.applicationLooper, not on the calling thread.
        Handler(w.applicationLooper).post {
            // The casts require the SimpleExoPlayer and DefaultTrackSelector built in init, and
            // checkNotNull requires tracks to have been mapped already.
            val trackSelector = (w as SimpleExoPlayer).trackSelector as DefaultTrackSelector
            val trackInfo = Assertions.checkNotNull(trackSelector.currentMappedTrackInfo)
            val parameters = trackSelector.parameters
            val audioNames = mutableListOf<String>()
            val audioTracks = mutableListOf<Int>()
            var selectedAudioTrackPosition = 0
            for (i in 0 until trackInfo.rendererCount) {
                if (trackInfo.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                    val trackGroups = trackInfo.getTrackGroups(i)
                    val override = parameters.getSelectionOverride(i, trackGroups)
                    for (group in 0 until trackGroups.length) {
                        for (tracks in 0 until trackGroups.get(group).length) {
                            val format = trackGroups.get(group).getFormat(tracks)
                            // A new DefaultTrackNameProvider is built for each track and derives a
                            // display name from the format's fields.
                            val name = DefaultTrackNameProvider(App.getInstance().resources).getTrackName(format)
                            val status =
                                trackInfo.getTrackSupport(i, group, tracks)
                            // Only handled tracks are listed. The name and its group
                            // index are added together, so position k in audioNames matches
                            // position k in audioTracks. A group appears once for each listed
                            // track it holds.
                            if (status == C.FORMAT_HANDLED) {
                                audioNames.add(name)
                                audioTracks.add(group)
                            }
                        }
                    }
                    // selectedAudioTrackPosition holds the overridden group index, not a position
                    // in audioNames. With no override it stays 0, and if several audio renderers
                    // have overrides the last one wins. Example: group 0 with two handled tracks
                    // and group 1 with one give audioTracks [0, 0, 1]; an override on group 1
                    // reports 1, which matches the third name.
                    if (override != null)
                        selectedAudioTrackPosition = override.groupIndex
                }
                if (trackInfo.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                    val subtitleNames = mutableListOf<String>()
                    val subtitleTracks = mutableListOf<Int>()
                    val trackGroups = trackInfo.getTrackGroups(i)
                    val override = parameters.getSelectionOverride(i, trackGroups)
                    for (group in 0 until trackGroups.length) {
                        for (tracks in 0 until trackGroups.get(group).length) {
                            val format = trackGroups.get(group).getFormat(tracks)
                            val name = DefaultTrackNameProvider(App.getInstance().resources).getTrackName(format)
                            val status =
                                trackInfo.getTrackSupport(i, group, tracks)
                            if (status == C.FORMAT_HANDLED) {
                                subtitleNames.add(name)
                                subtitleTracks.add(group)
                            }
                        }
                    }
                    // As with audio, this is a group index. It is 0 when there is no override,
                    // including after selectSubtitleTrack with a negative index, which clears the
                    // overrides.
                    val selectedTrackPosition = override?.groupIndex ?: 0
                    subtitleTrackInfoListener?.onTrackInfo(
                        subtitleNames,
                        subtitleTracks,
                        selectedTrackPosition
                    )
                }
            }
            // The audio listener is called once, after all renderers, with the audio tracks of
            // every audio renderer merged. The subtitle listener is instead called once for each
            // text renderer.
            audioTrackInfoListener?.onAudioTrackInfo(
                audioNames,
                audioTracks,
                selectedAudioTrackPosition
            )
        }
    }

    override fun setOnAudioTrackInfoListener(listener: MediaPlayerControl.AudioTrackInfoListener?) {
        this.audioTrackInfoListener = listener
    }

    override fun setSubtitleTrackInfoListener(listener: MediaPlayerControl.SubtitleTrackInfoListener?) {
        this.subtitleTrackInfoListener = listener
    }

    /**
     * trackIndex is a group index, as listed in audioTracks, and SelectionOverride(trackIndex, 0)
     * picks the first track of that group. The same group index is forced on every audio renderer
     * that has any groups, replacing earlier overrides and re-enabling the renderer.
     */
    override fun selectAudioTrack(trackIndex: Int) {
        val w = playerView.player ?: return
        Handler(w.applicationLooper).post {
            val trackSelector = (w as SimpleExoPlayer).trackSelector as DefaultTrackSelector
            val trackInfo = Assertions.checkNotNull(trackSelector.currentMappedTrackInfo)
            val parameters = trackSelector.parameters

            val parametersBuilder = parameters.buildUpon()
            for (i in 0 until trackInfo.rendererCount) {
                if (trackInfo.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                    val trackGroups = trackInfo.getTrackGroups(i)
                    if (trackGroups.length > 0) {
                        parametersBuilder.clearSelectionOverrides(i).setRendererDisabled(i, false)
                        parametersBuilder.setSelectionOverride(
                            i,
                            trackInfo.getTrackGroups(i),
                            DefaultTrackSelector.SelectionOverride(trackIndex, 0)
                        )
                    }
                }
            }
            // Setting new parameters makes the selector run track selection again with the
            // override applied.
            trackSelector.setParameters(parametersBuilder)
        }
    }

    /**
     * A non-negative trackIndex is a group index from the subtitleTracks list and selects that
     * group's first track on every text renderer.
     */
    override fun selectSubtitleTrack(trackIndex: Int) {
        val w = playerView.player ?: return
        Handler(w.applicationLooper).post {
            val trackSelector = (w as SimpleExoPlayer).trackSelector as DefaultTrackSelector
            val trackInfo = Assertions.checkNotNull(trackSelector.currentMappedTrackInfo)
            val parameters = trackSelector.parameters

            val parametersBuilder = parameters.buildUpon()
            for (i in 0 until trackInfo.rendererCount) {
                if (trackInfo.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                    parametersBuilder.clearSelectionOverrides(i)
                    // A negative index takes the setRendererDisabled(i, true) branch and sets no override on any
                    // text renderer.
                    if (trackIndex < 0) {
                        parametersBuilder.setRendererDisabled(i, true)
                    } else {
                        parametersBuilder.setRendererDisabled(i, false)
                        parametersBuilder.setSelectionOverride(
                            i,
                            trackInfo.getTrackGroups(i),
                            DefaultTrackSelector.SelectionOverride(trackIndex, 0)
                        )
                    }
                }
            }
            trackSelector.setParameters(parametersBuilder)
        }
    }

    /**
     * Returns the mode name actually applied, so an unknown name such as "STRETCH" gets
     * "RESIZE_MODE_FILL" back. The view is updated in a post and only when a player is attached;
     * without one the name is still returned but the view keeps its mode.
     */
    override fun setResizeMode(mode: String): String {
        val w = playerView.player
        var resizeMode = mode
        val modeValue = when (mode) {
            "RESIZE_MODE_FIT" -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            "RESIZE_MODE_FILL" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            "RESIZE_MODE_ZOOM" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            "RESIZE_MODE_FIXED_WIDTH" -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            "RESIZE_MODE_FIXED_HEIGHT" -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
            else -> {
                // Unknown modes fall back to fill and report it
                resizeMode = "RESIZE_MODE_FILL"
                AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
        }
        if (w != null) {
            Handler(w.applicationLooper).post {
                playerView.resizeMode = modeValue
            }
        }
        return resizeMode
    }

    /**
     * Reads playerView.resizeMode on the calling thread, so a mode just posted by setResizeMode
     * may not show here until that post has run.
     */
    override fun getResizeMode(): String {
        val mode = playerView.resizeMode
        // Any value outside the five known modes reads back as fill, matching the fallback in
        // setResizeMode.
        val modeValue = when (mode) {
            AspectRatioFrameLayout.RESIZE_MODE_FIT -> "RESIZE_MODE_FIT"
            AspectRatioFrameLayout.RESIZE_MODE_FILL -> "RESIZE_MODE_FILL"
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> "RESIZE_MODE_ZOOM"
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH -> "RESIZE_MODE_FIXED_WIDTH"
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT -> "RESIZE_MODE_FIXED_HEIGHT"
            else -> "RESIZE_MODE_FILL"
        }
        return modeValue
    }

    companion object {
        /**
         * Lists the names setResizeMode accepts. The order differs from the when branches there,
         * but every entry is matched.
         */
        fun getResizeModes(): Array<String> {
            return arrayOf(
                "RESIZE_MODE_FIT",
                "RESIZE_MODE_ZOOM",
                "RESIZE_MODE_FILL",
                "RESIZE_MODE_FIXED_HEIGHT",
                "RESIZE_MODE_FIXED_WIDTH"
            )
        }
    }


    override fun loadUrl(url: String) {
        val w = playerView.player
        if (w != null) {
            Handler(w.applicationLooper).post {
                val mediaItem = MediaItem.Builder().setUri(Uri.parse(url))
                val player = playerView.player as SimpleExoPlayer
                player.stop()
                player.clearMediaItems()

                if (url.startsWith("file:///")) {
                    val dataSourceFactory = DefaultDataSourceFactory(App.getInstance())
                    val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem.build())
                    // resetPosition is true here, but the seekTo below sets the start position
                    // anyway.
                    player.setMediaSource(mediaSource, true)
                } else {
                    try {
                        val mediaSource = when {
                            url.endsWith(".m3u8", ignoreCase = true) -> {
                                val hlsMediaItem =
                                    mediaItem.setMimeType(MimeTypes.APPLICATION_M3U8).build()
                                val factory = DefaultHlsDataSourceFactory(
                                    DefaultDataSourceFactory(App.getInstance())
                                )
                                // Chunkless preparation lets the HLS source prepare from playlist
                                // data without first loading media segments, when the playlist
                                // declares enough format information.
                                HlsMediaSource.Factory(factory).setAllowChunklessPreparation(true)
                                    .createMediaSource(hlsMediaItem)
                            }

                            else -> {
                                val dataSourceFactory = DefaultHttpDataSource.Factory()
                                // The TS flags let the extractor treat non-IDR keyframes as sync
                                // points and split H.264 streams into access units from slice
                                // headers, for streams without access unit delimiters.
                                val factory = ProgressiveMediaSource.Factory(
                                    dataSourceFactory,
                                    DefaultExtractorsFactory()
                                        .setTsExtractorFlags(
                                            DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                                                DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
                                        )
                                )
                                factory.createMediaSource(mediaItem.build())
                            }
                        }

                        player.setMediaSource(mediaSource)
                    } catch (e: Exception) {
                        // If building the source throws, mediaNotSupportedCallback is invoked in
                        // its place, and the start steps below still run.
                        mediaNotSupportedCallback?.invoke()
                    }
                }

                // With playWhenReady true, prepare starts playback once the player is ready; the
                // seek to windowIndex and positionMs sets where it begins.
                player.setPlayWhenReady(playWhenReady)
                player.seekTo(windowIndex, positionMs)
                player.prepare()
            }
        }
    }

    override fun setErrorListener(listener: (String?) -> Unit) {
        errorListener = listener
    }

    // Player state is read on the main thread, blocking the caller until it is available
    override fun getCurrentPosition(): Long {
        // Main.immediate runs the block at once when already on the main thread; from any other
        // thread the caller waits until the main thread runs it. Returns -1 when no player is
        // attached.
        return runBlocking(Dispatchers.Main.immediate) {
            playerView.player?.currentPosition ?: -1L
        }
    }

    /**
     * The listener runs on the main looper. It gets C.TIME_UNSET when the duration is unknown or
     * the view lost its player before the post ran, and it is never called if there is no player
     * at call time.
     */
    override fun requestDuration(listener: (Long) -> Unit) {
        val w = playerView.player
        if (w != null) {
            Handler(w.applicationLooper).post {
                val duration = playerView.player?.duration ?: C.TIME_UNSET
                listener(duration)
            }
        }
    }

    override fun isPlaying(): Boolean {
        // Reports false when no player is attached, blocking like getCurrentPosition.
        return runBlocking(Dispatchers.Main.immediate) {
            val w = playerView.player
            w?.isPlaying ?: false
        }
    }

    override fun play() {
        val w = playerView.player
        if (w != null) {
            Handler(w.applicationLooper).post {
                w.play()
            }
        }
    }

    override fun seekTo(positionMs: Long) {
        val w = playerView.player
        if (w != null) {
            Handler(w.applicationLooper).post {
                val durationMs = w.duration
                // The requested position is clamped into 0..duration. For example, with a duration
                // of 60000, a request for 90000 seeks to 60000 and a request for -500 seeks to 0.
                // While the duration is unknown, as on a live stream, only the lower bound applies.
                val seekPositionMs = max(if (durationMs == C.TIME_UNSET) positionMs else min(positionMs, durationMs), 0L)
                // The seek stays in the current window, and only the position changes.
                w.seekTo(w.currentWindowIndex, seekPositionMs)
            }
        }
    }

    override fun pause() {
        val w = playerView.player
        if (w != null) {
            Handler(w.applicationLooper).post {
                w.pause()
            }
        }
    }

    override fun stop() {
        val w = playerView.player
        if (w != null) {
            Handler(w.applicationLooper).post {
                w.stop()
            }
        }
    }

    /**
     * stop and release are posted in that order to the same looper, so stop runs first. Both
     * lambdas capture w, so they still reach the player after the view's reference is cleared. The
     * listener is removed before either posted call runs. Clearing playerView.player makes later
     * calls that check it skip their work.
     */
    override fun release() {
        stop()
        playerView.player?.removeListener(playerListener)
        val w = playerView.player
        if (w != null) {
            Handler(w.applicationLooper).post {
                w.release()
            }
        }
        playerView.player = null
        errorListener = null
    }
}
