/*
 * Declares what a surface-based video player offers to its callers: transport calls, queries of
 * playing state, duration and position, aspect and display-size settings, and audio track choice.
 * It also has setters for the listeners through which the player reports errors, completion, the
 * start of playback, buffering and audio track lists. Each listener is a nested interface with one
 * or two callbacks, so an implementation keeps the listener it was given and calls back into it.
 */
package ru.weltarel.wolfy.tv.appcore.video;

import java.util.List;

/**
 * Playback control of a surface-based player and the listeners it reports to.
 */
public interface MediaPlayerControl {

    void start();

    void pause();

    void stop();

    boolean isPlaying();

    void setVideoPath(String videoURI);

    int getDuration();

    int getCurrentPosition();

    void seekTo(int msec);

    void setVideoViewAspect(int aspect);

    int getVideoViewAspect();

    void setDisplaySize(int width, int height);

    boolean selectAudioTrack(int index);

    void setOnErrorListener(VideoErrorListener listener);

    void setOnCompletionListener(CompletionListener listener);

    void setOnPlayingStartListener(VideoPositionListener listener);

    void setOnBufferingEventListener(BufferingEventListener listener);

    void setOnAudioTrackInfoListener(AudioTrackInfoListener listener);

    interface VideoErrorListener {
        void onError(String message);
    }

    interface CompletionListener {
        void onCompletion();
    }

    interface VideoPositionListener {
        /**
         * @param position the duration of the started media in ms.
         */
        void onPlayingStart(int position);
    }

    interface BufferingEventListener {
        void onBufferingStart();

        void onBufferingEnd();
    }

    interface AudioTrackInfoListener {
        void onAudioTrackInfo(List<String> names, List<Integer> ids, int selected);
    }

    /**
     * Receives the subtitle tracks.
     */
    interface SubtitleTrackInfoListener {
        void onTrackInfo(List<String> names, List<Integer> ids, int selected);
    }
}
