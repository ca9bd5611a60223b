/*
 * Drives one of three video backends through a common VideoPlayer interface, choosing it by a type
 * string and showing only the views that backend draws on: surfaceFrame for native, exoPlayerView
 * for ExoPlayer, and the two SurfaceViews for VLC. setPlayerType must run first, since every
 * playback call is a no-op while player is null. Playback, seeking and track calls are forwarded
 * to the current player, and backend state changes pass through internalStateListener before
 * reaching stateListener. For the native backend, loads are debounced and each one rebuilds the
 * player through recreatePlayer and setPlayerType.
 */
package ru.weltarel.wolfy.tv.androidstb.player

import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import lib.common.base.core.android.utils.Logger
import com.google.android.exoplayer2.ui.PlayerView
import org.json.JSONArray
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.LinkedBlockingDeque
import ru.weltarel.wolfy.tv.appcore.model.App
import ru.weltarel.wolfy.tv.appcore.video.MediaPlayerControl
import ru.uilim.adrenaline.tv.R

class VideoPlayerController (
    private val surfaceFrame: FrameLayout,
    private val exoPlayerView: PlayerView,
    private val surfaceView: SurfaceView,
    private val subtitleSurfaceView: SurfaceView,
    private val stateListener: VideoPlayer.VideoPlayerStateListener,
    private val shutterListener: (hasShutter: Boolean) -> Unit ) {

    companion object {
        private val SCHEDULE_DELAY = 500L
    }

    /**
     * Timer of the debounced load in flight; reset to null once its load has run.
     */
    private var pendingTimer: Timer? = null
    private var positionListener: MediaPlayerControl.VideoPositionListener? = null
    private var errorListener: MediaPlayerControl.VideoErrorListener? = null
    private var audioTrackListener: MediaPlayerControl.AudioTrackInfoListener? = null
    private var subtitleTrackListener: MediaPlayerControl.SubtitleTrackInfoListener? = null
    private var player: VideoPlayer? = null
    /**
     * URIs queued by scheduleLoad; only the last one is used and the deque is cleared when the
     * timer fires.
     */
    private val pendingUris: LinkedBlockingDeque<String> = LinkedBlockingDeque()
    /**
     * Last mode accepted by setAspectRatioMode, applied by updateVideoSize when both frame
     * dimensions are negative.
     */
    private var resizeMode: String = "RESIZE_MODE_FILL"

    private fun isExoMultiCodecAllowed(): Boolean =
        App.getInstance().resources.getBoolean(R.bool.isExoMultiCodecVideoAdaptivenessAllowed)

    private fun isVlcDeinterlacingEnabled(): Boolean =
        App.getInstance().resources.getBoolean(R.bool.isVlcDeinterlacingEnabled)

    // Debounces loads: only the last uri queued within the delay is played, on a freshly created player.
    private fun scheduleLoad(uriString: String) {
        pendingTimer?.let {
            it.cancel()
            pendingTimer?.purge()
        }
        // State 2 goes through internalStateListener, so stateListener sees it too before the load
        // begins.
        internalStateListener.onStateChanged(2)
        pendingUris.addLast(uriString)

        // Each call creates a new Timer; the previous one was cancelled above, so its task never
        // runs. Example: playUri("a") then playUri("b") 200 ms later leaves [a, b] queued and
        // plays only b, 500 ms after the second call.
        pendingTimer = Timer()

        pendingTimer?.schedule(object : TimerTask() {
            override fun run() {

                // The timer fires on its own thread; the load is posted to the main looper so the
                // player is driven from the main thread.
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        var uri: String? = null
                        if (pendingUris.size > 0) {
                            // An exception while reading the deque is reported and leaves uri
                            // null, so nothing is loaded.
                            try {
                                uri = pendingUris.last
                                pendingUris.clear()
                            } catch (e: Exception) {
                                Logger.report(e)
                            }

                        }
                        uri?.let {
                            recreatePlayer()
                            player?.loadUrl(it)
                            startPlayback()
                        }
                        pendingTimer = null
                    }
                })

            }
        }, SCHEDULE_DELAY)
    }

    fun setSubtitleTrackInfoListener(subtitleTrackListener: MediaPlayerControl.SubtitleTrackInfoListener?) {
        this.subtitleTrackListener = subtitleTrackListener
    }

    /**
     * An existing native player is released and replaced on every call, while an ExoPlayer or VLC
     * player is kept when the requested type matches it. An unknown type changes no views and
     * keeps the current player. Listeners are attached at the end to whichever player results.
     */
    fun setPlayerType(playerType: String) {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance())
        when (playerType) {
            "native" -> {
                player?.let {
                    it.release()
                    player = null
                }
                surfaceFrame.visibility = View.VISIBLE
                exoPlayerView.visibility = View.INVISIBLE
                surfaceView.visibility = View.INVISIBLE
                subtitleSurfaceView.visibility = View.INVISIBLE
                if (player == null) {
                    player = NativeVideoPlayerWrapper(surfaceFrame, internalStateListener)
                }

            }
            "exoplayer" -> {

                player?.let{
                if (it !is ExoVideoPlayerWrapper) {
                    it.release()
                    player = null
                }}
                surfaceFrame.visibility = View.INVISIBLE
                exoPlayerView.visibility = View.VISIBLE
                surfaceView.visibility = View.INVISIBLE
                subtitleSurfaceView.visibility = View.INVISIBLE
                if (player == null) {
                    val renderersMode = getExoExtensionRendererMode(sharedPrefs)
                    val enableMultiCodecAdaptiveness = isExoMultiCodecAllowed()
                    val p = ExoVideoPlayerWrapper(
                        exoPlayerView,
                        internalStateListener,
                        renderersMode,
                        enableMultiCodecAdaptiveness,
                        shutterListener
                    )
                    // A source that can't be built is reported to the error listener as
                    // "media not supported".
                    p.setMediaNotSupportedCallback {
                        errorListener?.onError("media not supported")
                    }
                    player = p
                }
            }
            "libvlc", "libvlc_mediacodec" -> {

                player?.let {
                    if (!(it is VlcVideoPlayerWrapper)) {
                        it.release()
                        player = null
                    }
                }
                surfaceFrame.visibility = View.INVISIBLE
                exoPlayerView.visibility = View.INVISIBLE
                surfaceView.visibility = View.VISIBLE
                subtitleSurfaceView.visibility = View.VISIBLE
                // Video goes to an RGBA surface and subtitles to a separate surface with a
                // transparent format.
                surfaceView.holder.setFormat(PixelFormat.RGBA_8888)
                subtitleSurfaceView.holder.setFormat(PixelFormat.TRANSPARENT)

                if (player == null) {
                    val p =
                        VlcVideoPlayerWrapper(surfaceView, subtitleSurfaceView, internalStateListener)
                    p.setSubtitleTrackInfoListener(subtitleTrackListener)
                    player = p
                }
                // The cast holds because the block above either kept a VlcVideoPlayerWrapper or
                // created one; decoding options are reapplied even to a kept player.
                val vlcPlayer = player as VlcVideoPlayerWrapper
                vlcPlayer.setHardwareDecoding(playerType == "libvlc_mediacodec")
                vlcPlayer.setHwAcceleration(getHardwareAccelerationMode(sharedPrefs))
                vlcPlayer.setMeanEnabled(isVlcDeinterlacingEnabled())
            }
        }
        // The error callback reads errorListener when it fires, so a later setErrorListener takes
        // effect, whereas the audio and subtitle listeners are passed as values and a later change
        // reaches the player only on the next setPlayerType.
        player?.setErrorListener { errorMessage ->
            errorListener?.onError(errorMessage)
        }
        player?.setOnAudioTrackInfoListener(audioTrackListener)
        player?.setSubtitleTrackInfoListener(subtitleTrackListener)
    }

    /**
     * Native players get the video size as display size and VLC players as default size; ExoPlayer
     * gets only the resize mode. The mode is RESIZE_MODE_FILL unless both frame dimensions are
     * negative: (-1, -1) applies the stored resizeMode, (1920, -1) still fills.
     */
    fun updateVideoSize(
        frameWidth: Int,
        frameHeight: Int,
        videoWidth: Int,
        videoHeight: Int
    ) {
        if (player is NativeVideoPlayerWrapper) {
            (player as NativeVideoPlayerWrapper).setDisplaySize(videoWidth, videoHeight)
        }
        if (player is VlcVideoPlayerWrapper) {
            (player as VlcVideoPlayerWrapper).setDefaultSize(videoWidth, videoHeight)
        }
        player?.let {
            var mode = "RESIZE_MODE_FILL"
            if (frameHeight < 0 && frameWidth < 0) {
                mode = resizeMode
            }
            it.setResizeMode(mode)
        }
    }

    /**
     * Only the native backend is debounced; other backends load and start at once.
     */
    fun playUri(uriString: String) {
        if (player is NativeVideoPlayerWrapper) {
            scheduleLoad(uriString)
        } else {
            player?.loadUrl(uriString)
            startPlayback()
        }
    }

    fun setAspectRatioMode(mode: String) {
        // resizeMode is updated only when the player returns a non-null mode.
        player?.setResizeMode(mode)?.let { resizeMode = it }
    }

    fun startPlayback() {
        player?.play()
    }

    fun stopPlayback() {
        player?.stop()
    }

    fun onCreate() {

    }

    fun getCurrentPosition(): Long {
        return player?.currentPosition ?: 0
    }

    fun getExoExtensionRendererMode(sharedPrefs: SharedPreferences): Int {
        // Passed unchanged to ExoVideoPlayerWrapper; 2 when the preference is unset.
        return sharedPrefs.getInt("exo_extension_renderer_mode", 2)
    }

    /**
     * An unknown type yields an empty JSONArray.
     */
    fun getResizeModes(playerType: String): JSONArray {
        val jsonArray = JSONArray()
        var list: Array<String>
        when (playerType) {
            "native" -> {
                list = NativeVideoPlayerWrapper.companion.getResizeModes()
                for (item in list) {
                    jsonArray.put(item)
                }
            }
            "exoplayer" -> {
                list = ExoVideoPlayerWrapper.getResizeModes()
                for (item in list) {
                    jsonArray.put(item)
                }
            }
            "libvlc", "libvlc_mediacodec" -> {
                list = VlcVideoPlayerWrapper.Companion.getResizeModes()
                for (item in list) {
                    jsonArray.put(item)
                }
            }
        }
        return jsonArray
    }

    fun getHardwareAccelerationMode(sharedPrefs: SharedPreferences): Int {
        return sharedPrefs.getInt("hardware_acceleration", -1)
    }

    fun getResizeMode(): String {
        return player?.getResizeMode() ?: "RESIZE_MODE_FILL"
    }

    fun isPlaying(): Boolean {
        return player?.isPlaying ?: false
    }

    fun pause() {
        player?.pause()
    }

    fun release() {
        // A pending debounced load is dropped, so nothing reaches the released player.
        pendingTimer?.cancel()
        // Clearing the deque also covers a load already posted to the main looper: it finds no URI
        // and does nothing.
        pendingUris.clear()
        player?.release()
        player = null
    }

    fun recreatePlayer() {
        player?.let {
            // The type string is rebuilt from the current instance so setPlayerType creates the
            // same backend afresh and reattaches listeners; without a player nothing happens.
            var playerType: String = if (it is NativeVideoPlayerWrapper) {
                "native"
            } else if (it is VlcVideoPlayerWrapper) {
                if (it.isHardwareDecoding) {
                    "libvlc_mediacodec"
                } else {
                    "libvlc"
                }
            } else {
                "exoplayer"
            }
            it.release()
            player = null
            setPlayerType(playerType)
        }

    }

    fun seekTo(positionMs: Long) {
        player?.seekTo(positionMs)
    }

    fun setAudioTrack(trackId: Int) {
        player?.selectAudioTrack(trackId)
    }

    fun setSubtitleTrack(trackId: Int) {
        player?.selectSubtitleTrack(trackId)
    }

    fun setAudioTrackInfoListener(audioTrackInfoListener: MediaPlayerControl.AudioTrackInfoListener?) {
        this.audioTrackListener = audioTrackInfoListener
    }

    fun setErrorListener(l: MediaPlayerControl.VideoErrorListener?) {
        errorListener = l
    }

    fun setPositionListener(positionListener: MediaPlayerControl.VideoPositionListener?) {
        this.positionListener = positionListener
    }

    // Toggles the shutter by state and, on state 4, passes the reported duration to the position listener.
    private val internalStateListener = object : VideoPlayer.VideoPlayerStateListener {

        override fun onStateChanged(state: Int) {
            when (state) {
                1 -> {
                    shutterListener(true)
                }
                4 -> {
                    shutterListener(false)
                    player?.requestDuration { duration ->
                        positionListener?.onPlayingStart(duration.toInt())
                    }

                }
            }
            // Every state, including 1 and 4, is then forwarded to stateListener.
            stateListener.onStateChanged(state)
        }
    }

}
