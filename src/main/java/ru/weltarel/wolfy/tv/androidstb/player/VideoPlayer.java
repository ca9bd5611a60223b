package ru.weltarel.wolfy.tv.androidstb.player;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import ru.weltarel.wolfy.tv.appcore.video.MediaPlayerControl;

/**
 * Video player facade.
 */
public interface VideoPlayer {

    /**
     * @param url to play.
     */
    void loadUrl(String url);

    /**
     * Requests duration.
     */
    void requestDuration(Function1<? super Long, Unit> listener);

    /**
     * Requests current position.
     */
    long getCurrentPosition();

    /**
     * Seeks to position.
     */
    void seekTo(long position);

    /**
     * Sets error listener.
     */
    void setErrorListener(Function1<? super String, Unit> listener);

    /**
     * Sets audio track info listener.
     */
    void setOnAudioTrackInfoListener(MediaPlayerControl.AudioTrackInfoListener listener);

    /**
     * Sets subtitle track info listener.
     */
    void setSubtitleTrackInfoListener(MediaPlayerControl.SubtitleTrackInfoListener listener);

    /**
     * Selects audio track.
     */
    void selectAudioTrack(int trackNum);

    /**
     * Selects subtitle track.
     */
    void selectSubtitleTrack(int trackNum);
    /**
     * Starts or resumes playing video.
     */
    void play();

    /**
     * Pauses playing video.
     */
    void pause();

    /**
     * Stops video playing.
     */
    void stop();

    /**
     * @return true if video is playing.
     */
    boolean isPlaying();

    /**
     * Releases player (stops video playing and releases resources).
     */
    void release();

    /**
     * Listener of playback state changes.
     */
    interface VideoPlayerStateListener {
        /**
         * @param state playback state code.
         */
        void onStateChanged(int state);
    }

    /**
     * The returned string is not proof that the mode took effect. NativeVideoPlayerWrapper returns
     * its argument even for modes it does not recognize.
     */
    String setResizeMode(String resizeMode);

    /**
     * Returns one of the RESIZE_MODE_ strings, falling back to fill for unmapped states.
     */
    String getResizeMode();
}
