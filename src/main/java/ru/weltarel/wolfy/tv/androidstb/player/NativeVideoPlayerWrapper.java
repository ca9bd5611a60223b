/*
 * Implements the VideoPlayer facade on top of a surface view that is also the MediaPlayerControl
 * doing the actual playback. The constructor empties the given frame layout and fills it with a
 * new surface view, then hooks that view's completion, playing-start and buffering callbacks so
 * each is forwarded to the state listener as an integer state code. Most facade calls delegate
 * directly to the control. Resize modes are strings that setResizeMode and getResizeMode translate
 * to and from the control's numeric aspect codes, and the Companion lists the accepted strings.
 * release reports a final state code, detaches the listener, stops playback if it is running,
 * removes the view and unregisters the callbacks.
 */
package ru.weltarel.wolfy.tv.androidstb.player;

import android.widget.FrameLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import ru.weltarel.wolfy.tv.appcore.model.App;
import ru.weltarel.wolfy.tv.appcore.video.ImpulsSurfaceView;
import ru.weltarel.wolfy.tv.appcore.video.MediaPlayerControl;

public final class NativeVideoPlayerWrapper implements VideoPlayer {

    /**
     * Container frame layout (has surface created inside it).
     */
    private final FrameLayout frameLayout;

    /**
     * May be null. Every callback copies it to a local and null-checks it. Because release sets it
     * to null, events arriving after release are dropped.
     */
    private VideoPlayerStateListener stateListener;

    /**
     * Surface-based video player created inside {@link FrameLayout}.
     */
    private MediaPlayerControl playerControl;

    public NativeVideoPlayerWrapper(
            FrameLayout surfaceFrameLayout,
            VideoPlayerStateListener stateListener)
    {
        this.frameLayout = surfaceFrameLayout;
        this.stateListener = stateListener;

        // Creates video player to display (and control) video. Since it's main part is inside
        // surface view, then create it as view first (as surface-based "container").

        surfaceFrameLayout.removeAllViews();
        // The surface view is created from the application instance and the container layout. It
        // is assigned to playerControl below, so it serves both as the on-screen view and as the
        // playback control.
        ImpulsSurfaceView newSurfaceView
                = new ImpulsSurfaceView(App.getInstance(), surfaceFrameLayout);
        newSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        surfaceFrameLayout.addView(newSurfaceView);
        // With both focus flags off, the surface view cannot take key or touch focus.
        newSurfaceView.setFocusable(false);
        newSurfaceView.setFocusableInTouchMode(false);

        this.playerControl = newSurfaceView;

        // This must run after playerControl is assigned, because setupListeners registers every
        // callback on it.
        setupListeners();
    }

    private void setupListeners() {
        // Completion listener.
        playerControl.setOnCompletionListener(new MediaPlayerControl.CompletionListener() {
            @Override
            public final void onCompletion() {
                // Copying the field to a local means the null check and the call use the same
                // reference.
                VideoPlayerStateListener stateListener = NativeVideoPlayerWrapper.this.stateListener;
                // Completion is reported as state code 5.
                if (stateListener != null) stateListener.onStateChanged(5);
            }
        });

        // "Playing start" (position) listener.
        playerControl.setOnPlayingStartListener(new MediaPlayerControl.VideoPositionListener() {
            @Override
            public final void onPlayingStart(int position) {
                VideoPlayerStateListener stateListener = NativeVideoPlayerWrapper.this.stateListener;
                // The start position is not passed on; only state code 4 is reported.
                if (stateListener != null) stateListener.onStateChanged(4);
            }
        });

        // "Buffering" listener.
        playerControl.setOnBufferingEventListener(new MediaPlayerControl.BufferingEventListener() {
            @Override public void onBufferingStart() {
                VideoPlayerStateListener stateListener = NativeVideoPlayerWrapper.this.stateListener;
                // Buffering start is reported as state code 2.
                if (stateListener != null) stateListener.onStateChanged(2);
            }

            @Override public void onBufferingEnd() {
                VideoPlayerStateListener stateListener = NativeVideoPlayerWrapper.this.stateListener;
                // Buffering end is reported as state code 3.
                if (stateListener != null) stateListener.onStateChanged(3);
            }
        });
    }

    @Override
    public void play() {
        this.playerControl.start();
    }

    @Override
    public void pause() {
        this.playerControl.pause();
    }

    @Override
    public void stop() {
        this.playerControl.stop();
    }

    @Override
    public boolean isPlaying() {
        return this.playerControl.isPlaying();
    }

    @Override
    public void loadUrl(String url) {
        this.playerControl.setVideoPath(url);
    }

    @Override
    public void requestDuration(Function1<? super Long, Unit> listener) {
        // The listener is invoked synchronously with the control's duration, before this method
        // returns.
        listener.invoke((long) this.playerControl.getDuration());
    }

    @Override
    public long getCurrentPosition() {
        return this.playerControl.getCurrentPosition();
    }

    @Override
    public void seekTo(long position) {
        // The position is narrowed to int, so values outside the int range wrap around; for
        // example, 2147483648 becomes -2147483648.
        this.playerControl.seekTo((int) position);
    }

    @Override
    public void setErrorListener(Function1<? super String, Unit> listener) {
        // Each call wraps the function in a new adapter, replacing whatever error listener the
        // control held before.
        this.playerControl.setOnErrorListener(new ErrorListenerAdapter(listener));
    }

    @Override
    public void setOnAudioTrackInfoListener(MediaPlayerControl.AudioTrackInfoListener listener) {
        this.playerControl.setOnAudioTrackInfoListener(listener);
    }

    @Override
    public void setSubtitleTrackInfoListener(MediaPlayerControl.SubtitleTrackInfoListener listener) {
    }

    @Override
    public void selectAudioTrack(int trackNum) {
        this.playerControl.selectAudioTrack(trackNum);
    }
    @Override
    public void selectSubtitleTrack(int trackNum) {
    }



    /**
     * The mode string is returned exactly as passed, whether or not it was mapped. A null mode
     * throws NullPointerException, because switching on a String dereferences it.
     */
    @Override
    public String setResizeMode(String mode) {
        // Maps the resize mode to the player's aspect code; unknown modes are left unapplied.
        switch (mode) {
            case "RESIZE_MODE_FIT":
                this.playerControl.setVideoViewAspect(8);
                break;
            case "RESIZE_MODE_ZOOM":
                this.playerControl.setVideoViewAspect(9);
                break;
            case "RESIZE_MODE_FILL":
                this.playerControl.setVideoViewAspect(3);
                break;
            case "RESIZE_MODE_16_9":
                this.playerControl.setVideoViewAspect(4);
                break;
            case "RESIZE_MODE_FIXED_4_3":
                this.playerControl.setVideoViewAspect(5);
                break;
        }
        return mode;
    }

    /**
     * This method is not part of VideoPlayer, so callers need the concrete type to reach it.
     */
    public final void setDisplaySize(int width, int height) {
        this.playerControl.setDisplaySize(width, height);
    }

    @Override
    public String getResizeMode() {
        // Any aspect code outside the five mapped below is reported as fill. The codes must match
        // those in setResizeMode.
        String mode = "RESIZE_MODE_FILL";
        // Example: after setResizeMode("RESIZE_MODE_ZOOM") stores aspect 9, the switch reads 9 and
        // returns "RESIZE_MODE_ZOOM".
        switch (this.playerControl.getVideoViewAspect()) {
            case 3:
                mode = "RESIZE_MODE_FILL";
                break;
            case 4:
                mode = "RESIZE_MODE_16_9";
                break;
            case 5:
                mode = "RESIZE_MODE_FIXED_4_3";
                break;
            case 8:
                mode = "RESIZE_MODE_FIT";
                break;
            case 9:
                mode = "RESIZE_MODE_ZOOM";
                break;
        }
        return mode;
    }

    @Override
    public void release() {
        VideoPlayerStateListener stateListener = this.stateListener;
        // Code 1 is sent before the field is cleared, so it is the last state this listener
        // receives.
        if (stateListener != null) stateListener.onStateChanged(1);

        this.stateListener = null;

        // Playback is stopped only when the control reports that it is playing.
        if (this.playerControl.isPlaying()) {
            this.playerControl.stop();
        }

        // This removes the surface view added in the constructor.
        this.frameLayout.removeAllViews();

        // All four callbacks registered on the control, including the error listener, are detached
        // here.
        this.playerControl.setOnCompletionListener(null);
        this.playerControl.setOnPlayingStartListener(null);
        this.playerControl.setOnBufferingEventListener(null);
        this.playerControl.setOnErrorListener(null);
    }

    /**
     * Because the Companion constructor is private, this static field holds its only instance.
     */
    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * Returns the supported resize modes.
         */
        public final String[] getResizeModes() {
            // Keep this list in step with the cases in setResizeMode and getResizeMode.
            return new String[]{"RESIZE_MODE_FIT", "RESIZE_MODE_ZOOM", "RESIZE_MODE_FILL", "RESIZE_MODE_16_9", "RESIZE_MODE_FIXED_4_3"};
        }
    }
}
