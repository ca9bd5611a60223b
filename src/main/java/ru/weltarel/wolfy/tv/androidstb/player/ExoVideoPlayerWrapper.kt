package ru.weltarel.wolfy.tv.androidstb.player

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.a1
import com.google.android.exoplayer2.j2
import com.google.android.exoplayer2.l1
import com.google.android.exoplayer2.w1
import com.google.android.exoplayer2.x0
import com.google.android.exoplayer2.z0
import com.google.android.exoplayer2.s2.h
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.f_2
import com.google.android.exoplayer2.source.k0
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.d_2
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.f0
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.v2.s
import com.google.android.exoplayer2.v2.u
import com.google.android.exoplayer2.v2.v
import com.google.android.exoplayer2.w2.g
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import ru.weltarel.wolfy.tv.appcore.model.App
import ru.weltarel.wolfy.tv.appcore.video.MediaPlayerControl
import kotlin.math.max
import kotlin.math.min

class ExoVideoPlayerWrapper(
    private val playerView: PlayerView,
    private val videoPlayerStateListener: VideoPlayer.VideoPlayerStateListener,
    private val rendererMode: Int,
    private val preferTunneling: Boolean,
    private val shutterVisibilityListener: (visible: Boolean) -> Unit,
) : VideoPlayer {

    private var windowIndex = 0
    private var positionMs = 0L
    private var errorListener: ((String?) -> Unit)? = null

    private inner class PlayerListener : w1.e_2 {
        override fun Q(playbackState: Int) {
            val stateValue = when (playbackState) {
                w1.STATE_IDLE -> 1
                w1.STATE_BUFFERING -> 2
                w1.STATE_READY -> 3
                w1.STATE_ENDED -> 5
                else -> 0
            }
            // The shutter is shown on idle (value 1). It is hidden again in z().
            if (stateValue == 1) {
                shutterVisibilityListener(true)
            }

            // States are passed on as 1 idle, 2 buffering, 3 ready and 5 ended. Any other state is
            // passed on as 0.
            videoPlayerStateListener.a(stateValue)
        }

        override fun m0(playing: Boolean) {
            if (playing) {
                // Playing reports 4. Stopping playback reports 3, the same value as ready, not a
                // separate paused value.
                videoPlayerStateListener.a(4)
                // Track lists are refreshed each time playback starts, so listeners see the tracks
                // of the current media.
                sendTrackInfo()
            } else {
                videoPlayerStateListener.a(3)
            }
        }

        override fun u(error: a1) {
            errorListener?.invoke(error.message)
            error.cause
        }

        override fun z() {
            super.z()
            shutterVisibilityListener(false)
        }
    }

    private var audioTrackInfoListener: MediaPlayerControl.AudioTrackInfoListener? = null
    private var subtitleTrackInfoListener: MediaPlayerControl.PlaybackConfig? = null
    private var playWhenReady = true

    private var readyCallback: (() -> Unit)? = null

    fun setReadyCallback(readyCallback: () -> Unit) {
        this.readyCallback = readyCallback
    }

    private val playerListener = PlayerListener()

    init {

        val context = App.a()
        val trackSelector = DefaultTrackSelector(context, d_2.b_2())
        trackSelector.K(
            trackSelector.m()
                .p("en").r("en")
                .n(true).k(false).m(true)
                .l(preferTunneling).a()
        )

        val renderersFactory = z0(context)
        renderersFactory.j(rendererMode)
        renderersFactory.i(true)

        val p = j2.b_2(context, renderersFactory)
            .C(1)
            .B(trackSelector)
            .z(x0())
            .y(s.l(App.a()))
            .A(Looper.getMainLooper())
            .x()
        playerView.player = p

        // The listener is registered once, here. It is removed only in release().
        playerView.player?.m(playerListener)
    }

    private fun sendTrackInfo() {
        val w = playerView.player ?: return
        // The track lists are read inside a post to a handler on w.N(), not on the calling thread.
        Handler(w.N()).post {
            val trackSelector = (w as j2).a() as DefaultTrackSelector
            val trackInfo = g.e(trackSelector.g())
            val parameters = trackSelector.t()
            val audioNames = mutableListOf<String>()
            val audioTracks = mutableListOf<Int>()
            var selectedAudioTrackPosition = 0
            for (i in 0 until trackInfo.c()) {
                if (trackInfo.d(i) == C.TRACK_TYPE_AUDIO) {
                    val trackGroups = trackInfo.e(i)
                    val override = parameters.q(i, trackGroups)
                    for (group in 0 until trackGroups.g) {
                        for (tracks in 0 until trackGroups.i(group).f) {
                            val format = trackGroups.i(group).i(tracks)
                            val name = f0(App.a().resources).a(format)
                            val status =
                                trackInfo.f(i, group, tracks)
                            // Only tracks whose status is 4 are listed. The name and its group
                            // index are added together, so position k in audioNames matches
                            // position k in audioTracks. A group appears once for each listed
                            // track it holds.
                            if (status == 4) {
                                audioNames.add(name)
                                audioTracks.add(group)
                            }
                        }
                    }
                    // selectedAudioTrackPosition stays 0 when no renderer has an override. When
                    // several do, the last one wins.
                    if (override != null)
                        selectedAudioTrackPosition = override.f
                }
                if (trackInfo.d(i) == 3) {
                    val subtitleNames = mutableListOf<String>()
                    val subtitleTracks = mutableListOf<Int>()
                    val trackGroups = trackInfo.e(i)
                    val override = parameters.q(i, trackGroups)
                    for (group in 0 until trackGroups.g) {
                        for (tracks in 0 until trackGroups.i(group).f) {
                            val format = trackGroups.i(group).i(tracks)
                            val name = f0(App.a().resources).a(format)
                            val status =
                                trackInfo.f(i, group, tracks)
                            if (status == 4) {
                                subtitleNames.add(name)
                                subtitleTracks.add(group)
                            }
                        }
                    }
                    // Without an override, position 0 is reported, the same as when the first
                    // entry is selected.
                    val selectedTrackPosition = override?.f ?: 0
                    subtitleTrackInfoListener?.a(
                        subtitleNames,
                        subtitleTracks,
                        selectedTrackPosition
                    )
                }
            }
            // The audio listener is called once, after all renderers, with the audio tracks of
            // every type-1 renderer merged. The subtitle listener is instead called once for each
            // type-3 renderer.
            audioTrackInfoListener?.a(
                audioNames,
                audioTracks,
                selectedAudioTrackPosition
            )
        }
    }

    override fun setOnAudioTrackInfoListener(listener: MediaPlayerControl.AudioTrackInfoListener?) {
        this.audioTrackInfoListener = listener
    }

    override fun setSubtitleTrackInfoListener(listener: MediaPlayerControl.PlaybackConfig?) {
        this.subtitleTrackInfoListener = listener
    }

    override fun selectAudioTrack(trackIndex: Int) {
        val w = playerView.player ?: return
        Handler(w.N()).post {
            val trackSelector = (w as j2).a() as DefaultTrackSelector
            val trackInfo = g.e(trackSelector.g())
            val parameters = trackSelector.t()

            val parametersBuilder = parameters.n()
            for (i in 0 until trackInfo.c()) {
                if (trackInfo.d(i) == 1) {
                    val trackGroups = trackInfo.e(i)
                    // Renderers with no track groups get no override.
                    if (trackGroups.g > 0) {
                        parametersBuilder.i(i).u(i, false)
                        parametersBuilder.v(
                            i,
                            trackInfo.e(i),
                            DefaultTrackSelector.SelectionOverride(trackIndex, *intArrayOf(0))
                        )
                    }
                }
            }
            trackSelector.L(parametersBuilder)
        }
    }

    override fun selectSubtitleTrack(trackIndex: Int) {
        val w = playerView.player ?: return
        Handler(w.N()).post {
            val trackSelector = (w as j2).a() as DefaultTrackSelector
            val trackInfo = g.e(trackSelector.g())
            val parameters = trackSelector.t()

            val parametersBuilder = parameters.n()
            for (i in 0 until trackInfo.c()) {
                if (trackInfo.d(i) == 3) {
                    parametersBuilder.i(i)
                    // A negative index takes the u(i, true) branch and sets no override on any
                    // type-3 renderer.
                    if (trackIndex < 0) {
                        parametersBuilder.u(i, true)
                    } else {
                        parametersBuilder.u(i, false)
                        parametersBuilder.v(
                            i,
                            trackInfo.e(i),
                            DefaultTrackSelector.SelectionOverride(trackIndex, *intArrayOf(0))
                        )
                    }
                }
            }
            trackSelector.L(parametersBuilder)
        }
    }

    override fun setResizeMode2(mode: String): String {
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
        // Without a player, the view is left unchanged, yet the resolved name is still returned.
        if (w != null) {
            Handler(w.N()).post {
                playerView.resizeMode = modeValue
            }
        }
        // This returns the mode actually chosen. An unknown input reports "RESIZE_MODE_FILL", and
        // callers can compare it with what they asked for.
        return resizeMode
    }

    override fun getResizeMode(): String {
        val mode = playerView.resizeMode
        // Any value outside the five known modes reads back as fill, matching the fallback in
        // setResizeMode2.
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
            Handler(w.N()).post {
                val mediaItem = l1.c_2().h(Uri.parse(url))
                val player = playerView.player as j2
                // The previous media is stopped before a new source is set.
                player.stop()
                player.b()

                if (url.startsWith("file:///")) {
                    val dataSourceFactory = u(App.a())
                    val mediaSource = k0.b_2(dataSourceFactory).a(mediaItem.a())
                    player.Z0(mediaSource, true)
                } else {
                    try {
                        val mediaSource = when {
                            // The extension check ignores case, so ".M3U8" also goes through the
                            // HLS factory.
                            url.endsWith(".m3u8", ignoreCase = true) -> {
                                val newUri =
                                    mediaItem.e(MimeTypes.APPLICATION_M3U8).a()
                                val factory = f_2(
                                    u(App.a())
                                )
                                HlsMediaSource.Factory(factory).b(true)
                                    .a(newUri)
                            }

                            else -> {
                                val extractorsFactory = v.b_2()
                                val factory = k0.b_2(
                                    extractorsFactory,
                                    h()
                                        .d(9)
                                )
                                factory.a(mediaItem.a())
                            }
                        }

                        player.Y0(mediaSource)
                    } catch (e: Exception) {
                        // If building the source throws, readyCallback is invoked in its place,
                        // and the start steps below still run.
                        readyCallback?.invoke()
                    }
                }

                // Every load starts at windowIndex and positionMs and applies playWhenReady, which
                // defaults to true.
                player.j(playWhenReady)
                player.o(windowIndex, positionMs)
                player.g()
            }
        }
    }

    override fun setErrorListener(listener: (String?) -> Unit) {
        errorListener = listener
    }

    // Player state is read on the main thread, blocking the caller until it is available
    override fun getCurrentPosition(): Long {
        // Called on the main thread, this runs inline. With no player, it returns -1.
        return runBlocking(Dispatchers.Main.immediate) {
            playerView.player?.currentPosition ?: -1L
        }
    }

    override fun requestDuration(listener: (Long) -> Unit) {
        val w = playerView.player
        if (w != null) {
            // The listener is never called if there is no player at call time. If the player is
            // gone by the time the post runs, it receives C.TIME_UNSET.
            Handler(w.N()).post {
                val duration = playerView.player?.duration ?: C.TIME_UNSET
                listener(duration)
            }
        }
    }

    override fun isPlaying(): kotlin.Boolean {
        return runBlocking(Dispatchers.Main.immediate) {
            val w = playerView.player
            w?.isPlaying ?: false
        }
    }

    override fun play() {
        val w = playerView.player
        if (w != null) {
            Handler(w.N()).post {
                w.h()
            }
        }
    }

    override fun seekTo(positionMs: kotlin.Long) {
        val w = playerView.player
        if (w != null) {
            Handler(w.N()).post {
                val durationMs = w.duration
                // The requested position is clamped into 0..duration. For example, with a duration
                // of 60000, a request for 90000 seeks to 60000 and a request for -500 seeks to 0.
                val seekPositionMs = max(min(positionMs, durationMs), 0L)
                w.o(w.S(), seekPositionMs)
            }
        }
    }

    override fun pause() {
        val w = playerView.player
        if (w != null) {
            Handler(w.N()).post {
                w.pause()
            }
        }
    }

    override fun stop() {
        val w = playerView.player
        if (w != null) {
            Handler(w.N()).post {
                w.stop()
            }
        }
    }

    override fun release() {
        stop()
        // This undoes the registration made in init, so this wrapper's callbacks are detached from
        // the player.
        playerView.player?.A(playerListener)
        // w is captured before the view's player is cleared, so the posted release still acts on
        // this instance. The view is cleared at once, before that post runs.
        val w = playerView.player
        if (w != null) {
            Handler(w.N()).post {
                w.release()
            }
        }
        playerView.player = null
        errorListener = null
    }
}
