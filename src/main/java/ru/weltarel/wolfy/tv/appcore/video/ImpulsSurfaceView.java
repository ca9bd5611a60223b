/*
 * Shows a video stream on a SurfaceView by driving one android MediaPlayer, forwarding its events
 * to optional listeners and a media controller, and sizing the view and an optional container
 * frame to an aspect mode. A path set through setVideoPath is opened only once both the URI and a
 * surface holder exist, so surfaceCreated can open it later. Preparation runs asynchronously, and
 * start or seekTo calls made before it finishes are held in startOnPrepared and seekWhenPrepared.
 * The held requests are applied in onPrepared or surfaceChanged, whichever sees the video size
 * match the surface size. Completion, errors and surface loss all release the player and null the
 * field, so every public method checks for a live, prepared player first.
 */
package ru.weltarel.wolfy.tv.appcore.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;

import lib.common.base.core.android.utils.DeviceInfo;
import lib.common.base.core.android.utils.Logger;

public class ImpulsSurfaceView extends SurfaceView implements ImpulsMediaController.MediaControllerListener, MediaPlayerControl {
    /**
     * Mode 3 has no case in applyAspectRatio, so by default the view takes the full display size.
     */
    private int aspectMode = 3; //init by default dimentions
    /**
     * Static, so one setDisplaySize call sets the display size for every instance of this view.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Optional frame that gets the same computed size and is centred; it is null when the
     * AttributeSet constructor is used.
     */
    private FrameLayout container;
    private Context context;
    /**
     * Zero until the player reports a size; a zero here makes applyAspectRatio return without
     * changing the layout.
     */
    protected int videoWidth;
    protected int videoHeight;

    private MediaPlayerControl.CompletionListener completionListener = null;
    private MediaPlayer.OnPreparedListener preparedListener = null;
    private MediaPlayerControl.VideoErrorListener errorListener = null;
    private MediaPlayerControl.BufferingEventListener bufferingEventListener = null;
    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = null;
    private MediaPlayerControl.VideoPositionListener playingStartListener = null;
    private MediaPlayerControl.AudioTrackInfoListener audioTrackListener = null;

    private Uri videoUri;
    protected ImpulsMediaController mediaController;

    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;

    private int surfaceWidth;
    private int surfaceHeight;
    private String logTag = "VideoView";
    /**
     * Set when a start was requested before the player could play; onPrepared consumes it, and
     * pause clears it.
     */
    private boolean startOnPrepared;
    /**
     * Counts retryable errors; only the first one triggers a reopen, and the count wraps to zero
     * at five.
     */
    private int errorRetryCount = 0;

    private int bufferPercent;

    /**
     * Pending seek in milliseconds, applied once prepared; zero means no pending seek, so a queued
     * seekTo(0) is dropped.
     */
    private int seekWhenPrepared;
    /**
     * True only between onPrepared and the next release, error or completion; the player must not
     * be queried outside that window.
     */
    private boolean prepared = false;

    /**
     * Duration cache: -1 means unknown, and only a positive value is returned from the cache.
     */
    private int cachedDuration;

    public ImpulsSurfaceView(Context context, FrameLayout container) {
        super(context);
        mediaPlayer = null;
        surfaceHolder = null;
        this.container = container;
        initVideoView(context);
    }

    public ImpulsSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mediaPlayer = null;
        surfaceHolder = null;
        initVideoView(context);
    }

    private void initVideoView(Context context) {
        this.context = context;
        setupSurface();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void applyAspectRatio() {
        // Both values come from the static display size, which must be set through setDisplaySize
        // before any mode can work.
        double displayWidth = screenWidth, displayHeight = screenHeight;

        if (displayWidth * displayHeight == 0 || videoWidth * videoHeight == 0) {
            Logger.debug("Display width or VideoWidth not defined");
            Log.e(logTag, "Invalid surface size");
            return;
        }

        // Example used below: a 640x480 video gives a ratio of about 1.333 on a 1920x1080 display
        // with a ratio of about 1.778.
        double aspectRatio = videoWidth / (double) videoHeight;

        Logger.debug("Size: \t" + videoWidth + "x" + videoHeight);

        FrameLayout container = this.container;
        double aspectHeight, displayAspectRatio = displayWidth / displayHeight;
        switch (aspectMode) {
            case 0:
                // fit inside the display keeping the video ratio
                if (displayAspectRatio < aspectRatio) {
                    // Example: display 1920x1080 is wider than the video, so the else branch runs
                    // and gives height 1080 and width 1080*1.333 = 1440.
                    aspectHeight = displayWidth / aspectRatio;
                } else {
                    aspectHeight = displayHeight;
                    displayWidth = displayHeight * aspectRatio;
                }
                displayHeight = aspectHeight;
                break;

            // Mode 12 behaves exactly like mode 1; with the example sizes the result is 1920x1440,
            // taller than the display.
            case 1:
            case 12:
                // fill the display width
                displayHeight = displayWidth / aspectRatio;
                break;

            case 2:
                // fill the display height
                displayWidth = displayHeight * aspectRatio;
                break;

            case 4:
                // Fits a forced 16:9 frame whatever the stream reports; on 1920x1080 the ratios
                // are equal, so the else branch keeps 1920x1080.
                aspectRatio = 16.0D / 9.0D;
                if (displayAspectRatio < aspectRatio){
                    aspectHeight = displayWidth / aspectRatio;
                } else {
                    aspectHeight = displayHeight;
                    displayWidth = displayHeight * aspectRatio;
                }
                displayHeight = aspectHeight;
                break;

            case 5:
                // Fits a forced 4:3 frame; on 1920x1080 this yields 1440x1080.
                aspectRatio = 4.0D / 3.0D;
                if (displayAspectRatio < aspectRatio) {
                    aspectHeight = displayWidth / aspectRatio;
                } else {
                    aspectHeight = displayHeight;
                    displayWidth = displayHeight * aspectRatio;
                }
                displayHeight = aspectHeight;
                break;

            case 6:
                // native video size
                displayHeight = videoHeight;
                displayWidth = videoWidth;
                break;

            case 8:
                // Only the height changes here and the width stays the display width; with the
                // example sizes the height becomes 1080*1.333 = 1440.
                if (displayAspectRatio > aspectRatio){
                    displayHeight = displayHeight * aspectRatio;
                } else {
                    displayHeight = displayWidth / aspectRatio;
                }
                break;

            case 9:
                if (displayAspectRatio < aspectRatio) {
                    aspectHeight = displayWidth / aspectRatio;
                } else {
                    aspectHeight = displayHeight;
                    displayWidth = displayHeight * aspectRatio;
                }
                // Doubles the fitted size, so the example becomes 2880x2160 and overflows the
                // display.
                displayHeight = aspectHeight * 2;
                displayWidth = displayWidth * 2;
                break;

            case 10:
                // fitted size enlarged by 12%
                if (displayAspectRatio < aspectRatio) {
                    displayHeight = displayWidth / aspectRatio * 1.12D;
                    displayWidth = displayWidth * 1.12D;
                } else {
                    // Example: the display is not narrower than the video, so width =
                    // 1080*1.333*1.12 ≈ 1612.8 and height = 1080*1.12 = 1209.6.
                    displayWidth = displayHeight * aspectRatio * 1.12D;
                    displayHeight = displayHeight * 1.12D;
                }
                break;

            case 11:
                // Example: the display is wider, so aspectHeight = 1080*1.333 = 1440, and after
                // scaling by 1.12 the size is about 2150.4x1612.8.
                if (displayAspectRatio > aspectRatio) {
                    aspectHeight = displayHeight * aspectRatio;
                } else {
                    aspectHeight = displayWidth / aspectRatio;
                }
                displayHeight = aspectHeight * 1.12D;
                displayWidth = displayWidth * 1.12D;
                break;
        }
        // lp has the static type ViewGroup.LayoutParams, so setLayoutParams below resolves to the
        // View method, not this class's FrameLayout overload.
        ViewGroup.LayoutParams lp = getLayoutParams();
        // The view is rounded up and the container rounded down, so 1612.8x1209.6 gives a
        // 1613x1210 view in a 1612x1209 frame.
        lp.width = (int)Math.ceil(displayWidth);
        lp.height =  (int) Math.ceil(displayHeight);
        setLayoutParams(lp);
        if (container != null){
            // The container must sit in a FrameLayout, because the cast throws if its params are
            // of another type.
            FrameLayout.LayoutParams containerLp = (FrameLayout.LayoutParams) container.getLayoutParams();
            containerLp.gravity = Gravity.CENTER;
            containerLp.width = (int) Math.floor(displayWidth);
            containerLp.height = (int) Math.floor(displayHeight);
            container.setLayoutParams(containerLp);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void dispatchTrackInfo(MediaPlayer mediaPlayer) {
        MediaPlayer.TrackInfo[] trackInfoRes = null;
        // -2 is sent to the listener when the selected audio track could not be read, for example
        // below API 21 or after a failure.
        int audioTrackSelected = -2;
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                trackInfoRes = mediaPlayer.getTrackInfo();
                if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
                    audioTrackSelected = mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
                }
            } catch (RuntimeException ignored) {
            } catch (Exception ex) {
                Logger.logExceptionMessage(ex, Logger.Level.WARNING, "Exception on getTrackInfo() call");
            }
        }

        final ArrayList<String> audioTracks = new ArrayList<>();
        final ArrayList<Integer> audioIds = new ArrayList<>();
        if (trackInfoRes != null) {
            for (int i = 0, trackInfoResLength = trackInfoRes.length; i < trackInfoResLength; i++) {
                MediaPlayer.TrackInfo entry = trackInfoRes[i];
                // The ids are positions in the full track list, which selectAudioTrack expects.
                // Example: tracks [video, audio, audio] give audioIds [1, 2].
                final int trackType = entry.getTrackType();
                if (trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    audioTracks.add(entry.getLanguage());
                    audioIds.add(i);
                }
            }
        }
        // Called while prepared is already true, so this reads the real duration and fills
        // cachedDuration.
        int duration = getDuration();
        if(audioTrackListener != null) {
            audioTrackListener.onAudioTrackInfo(audioTracks, audioIds, audioTrackSelected);
        }
        if (playingStartListener != null) {
            playingStartListener.onPlayingStart(duration);
        }
    }

    private void setupSurface() {
        videoHeight = 0;
        videoWidth = 0;
        // The player is not opened until this callback's surfaceCreated supplies a holder.
        getHolder().addCallback(surfaceCallback);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    private MediaPlayer.OnVideoSizeChangedListener mediaVideoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            if (videoWidth != 0 && videoHeight != 0) {
                // Resizing the surface buffer to the video makes surfaceChanged fire with the
                // video size, which is where deferred playback can start.
                getHolder().setFixedSize(videoWidth, videoHeight);
            }
        }
    };

    private MediaPlayer.OnPreparedListener mediaPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set first, because getDuration and isPlaying inside dispatchTrackInfo return
            // defaults while it is false.
            prepared = true;
            dispatchTrackInfo(mediaPlayer);
            if (preparedListener != null) {
                preparedListener.onPrepared(mediaPlayer);
            }
            if (mediaController != null) {
                mediaController.setEnabled(true);
            }

            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();

            if (videoWidth != 0 && videoHeight != 0) {
                getHolder().setFixedSize(videoWidth, videoHeight);
                // Playback starts here only if the surface already has the video size; otherwise
                // surfaceChanged starts it once setFixedSize takes effect.
                if (surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
                    if (seekWhenPrepared != 0) {
                        mediaPlayer.seekTo(seekWhenPrepared);
                        seekWhenPrepared = 0;
                    }
                    if (startOnPrepared) {
                        mediaPlayer.start();
                        startOnPrepared = false;
                        if (mediaController != null) {
                            mediaController.show();
                        }
                    } else {
                        // A paused, positioned video keeps the controller on screen; a timeout of
                        // 0 is passed to the controller to show it.
                        if (!isPlaying() && (seekWhenPrepared != 0 || getCurrentPosition() > 0)) {
                            if (mediaController != null) {
                                mediaController.showWithTimeout(0);
                            }
                        }
                    }
                }
            } else {
                // Audio-only or size-less streams have no surface resize to wait for, so pending
                // seek and start are applied immediately.
                if (seekWhenPrepared != 0) {
                    mediaPlayer.seekTo(seekWhenPrepared);
                    seekWhenPrepared = 0;
                }
                if (startOnPrepared) {
                    mediaPlayer.start();
                    startOnPrepared = false;
                }
            }
        }
    };

    private MediaPlayer.OnCompletionListener mediaCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != null) {
                // The player is released on completion, so the same video needs setVideoPath again
                // to replay.
                mp.setDisplay(null);
                mp.release();
                mediaPlayer = null;
                prepared = false;
            }
            if (mediaController != null) {
                mediaController.hide();
            }
            if (completionListener != null) {
                completionListener.onCompletion();
            }
        }
    };

    private MediaPlayer.OnErrorListener mediaErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp != null) {
                // The failed player is released and dropped here, so recoverPlayback's openVideo
                // and later calls do not reach it.
                mp.release();
                mediaPlayer = null;
                prepared = false;
            }
            logPlayerError(what, extra);
            // Only a server-died error with extra 0, or any IO error, counts as retryable; other
            // errors go straight to the error listener.
            if ((MediaPlayer.MEDIA_ERROR_SERVER_DIED == what && extra == 0) || (MediaPlayer.MEDIA_ERROR_IO == what)) {
                errorRetryCount++;
                // Errors two to four are reported normally, and the fifth wraps the count to 0 so
                // the next retryable error reopens again.
                if (errorRetryCount == 1) {
                    recoverPlayback();
                    // Returning true from onError also stops MediaPlayer from calling the
                    // completion listener.
                    return true; //don't show error if recoverPlayback was called
                } else if (errorRetryCount >= 5) {
                    errorRetryCount = 0;
                }
            }
            Logger.debug("Error: " + what + "," + extra);
            if (mediaController != null) {
                mediaController.hide();
            }
            if (errorListener != null) {
                // The listener gets a null message here, unlike the message passed from
                // surfaceChanged.
                errorListener.onError(null);
            }
            return true;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener mediaBufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Kept so getBufferPercentage can answer without querying the player.
            bufferPercent = percent;
            if (bufferingUpdateListener != null) {
                bufferingUpdateListener.onBufferingUpdate(mediaPlayer, percent);
            }
        }
    };

    private MediaPlayer.OnInfoListener mediaInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            Logger.debug("MediaPlayer event: what " + what + " extra " + extra);
            if (bufferingEventListener != null) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    bufferingEventListener.onBufferingStart();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    bufferingEventListener.onBufferingEnd();
                }
            }
            // Returning true marks every info event as handled; only buffering start and end are
            // forwarded.
            return true;
        }
    };

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            surfaceWidth = width;
            surfaceHeight = height;
            // Runs on every surface resize, and starts playback whenever the player is prepared
            // and the sizes match; startOnPrepared is not consulted.
            if (mediaPlayer != null && prepared && videoWidth == width && videoHeight == height) {
                if (seekWhenPrepared != 0) {
                    mediaPlayer.seekTo(seekWhenPrepared);
                    seekWhenPrepared = 0;
                }
                try {
                    mediaPlayer.start();
                } catch (IllegalStateException e) {
                    if (errorListener != null) {
                        errorListener.onError("Error initializing player");
                    }
                }
                if (mediaController != null) {
                    mediaController.show();
                }
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Stored before openVideo, which returns early without a holder.
            surfaceHolder = holder;
            openVideo();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Cleared so a later openVideo waits for the next surfaceCreated, which reopens the
            // same URI from the beginning unless a seek is queued.
            surfaceHolder = null;
            if (mediaController != null) {
                mediaController.hide();
            }
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                } catch (Exception ex) {
                    Logger.logException(ex, Logger.Level.DEBUG);
                }
                mediaPlayer = null;
            }
        }
    };

    private void openVideo() {
        // Both the surface and the URI must be present; whichever arrives last triggers the actual
        // open.
        if (surfaceHolder == null) {
            return;
        }
        if (videoUri == null) {
            return;
        }

        // ask music players to pause
        Intent stopMusicIntent = new Intent("com.android.music.musicservicecommand");
        stopMusicIntent.putExtra("command", "pause");
        context.sendBroadcast(stopMusicIntent);

        // Any earlier player is torn down first, so at most one player is held by this view.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
            } catch (Exception ignore) {
            }
            mediaPlayer = null;
        }

        try {
            Logger.debug("URL: " + videoUri);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(mediaPreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(mediaVideoSizeListener);
            // Cleared before prepareAsync so that nothing treats the new player as ready until
            // onPrepared.
            prepared = false;

            //reset caching duration
            Logger.debug("reset duration to -1 in openVideo");
            // Drops the previous stream's cached duration so getDuration queries the new player.
            cachedDuration = -1;

            mediaPlayer.setOnCompletionListener(mediaCompletionListener);
            mediaPlayer.setOnErrorListener(mediaErrorListener);
            mediaPlayer.setOnBufferingUpdateListener(mediaBufferingListener);
            mediaPlayer.setOnInfoListener(mediaInfoListener);
            mediaPlayer.setOnPreparedListener(mediaPreparedListener);
            bufferPercent = 0;
            mediaPlayer.setDataSource(videoUri.toString());
            // The display must be set before preparation so video frames have a target.
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            try {
                // Returns at once; the result comes back through mediaPreparedListener or
                // mediaErrorListener.
                mediaPlayer.prepareAsync();
            } catch (Exception ex) { //IllegalStateException
                Logger.report(ex);
            }
            // Called right after the new player exists so the controller is bound to this view.
            attachMediaController();
        } catch (IOException | IllegalArgumentException | SecurityException ex) {
            // On these failures the new player stays assigned but is never prepared, so prepared
            // stays false and calls are ignored.
            Logger.log(logTag + " " + "Unable to open content: " + videoUri + " " + ex.getMessage(), Logger.Level.WARNING);
        } catch (Exception ex) {
            Logger.logExceptionMessage(ex, Logger.Level.ERROR, "On mMediaPlayer init (openVideo)");
        }
    }

    private void logPlayerError(int what, int extra) {
        String whatMessage, extraMessage;
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                whatMessage = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                whatMessage = "MEDIA_ERROR_SERVER_DIED";
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                whatMessage = "MEDIA_ERROR_UNKNOWN";
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                whatMessage = "MEDIA_ERROR_IO";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                whatMessage = "MEDIA_ERROR_MALFORMED";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                whatMessage = "MEDIA_ERROR_UNSUPPORTED";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                whatMessage = "MEDIA_ERROR_TIMED_OUT";
                break;
            default:
                // Unknown codes are not logged at all.
                whatMessage = null;
                break;
        }
        if (whatMessage != null) {
            Log.d("Streaming Media", whatMessage);
        }
        // The extra code is matched against info constants; a value that matches none ends the
        // method without logging.
        switch (extra) {
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                extraMessage = "MEDIA_INFO_UNKNOWN";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                extraMessage = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                extraMessage = "MEDIA_INFO_VIDEO_RENDERING_START";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                extraMessage = "MEDIA_INFO_BUFFERING_END";
                break;
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                extraMessage = "MEDIA_INFO_BAD_INTERLEAVING";
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                extraMessage = "MEDIA_INFO_NOT_SEEKABLE";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                extraMessage = "MEDIA_INFO_BUFFERING_START";
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                extraMessage = "MEDIA_INFO_METADATA_UPDATE";
                break;
            default:
                return;
        }
        Log.d("Streaming Media", extraMessage);
    }

    private void recoverPlayback() {
        try {
            // Reopens the stored URI with a fresh player, because the failed one was released.
            setVideoURI(videoUri);
            // The new player is not prepared yet, so this only records the start request for
            // onPrepared.
            start();
        } catch (Exception e) {
            Logger.report(e);
        }
    }

    private void toggleController() {
        // Callers must check mediaController for null first, because it is dereferenced here.
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, volume, menu and call keys never touch playback or the controller and go straight
        // to the default handling.
        boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK &&
                keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
                keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
                keyCode != KeyEvent.KEYCODE_MENU &&
                keyCode != KeyEvent.KEYCODE_CALL &&
                keyCode != KeyEvent.KEYCODE_ENDCALL;
        if (prepared && isKeyCodeSupported && mediaPlayer != null && mediaController != null) {
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                } else {
                    start();
                    mediaController.hide();
                }
                // Only play/pause and headset-hook presses are consumed; stop and other keys still
                // reach the default handling below.
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP && mediaPlayer.isPlaying()) {
                pause();
                mediaController.show();
            } else {
                // Any other supported key shows or hides the controller and is still passed on.
                toggleController();
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (prepared && mediaPlayer != null && mediaController != null) {
            toggleController();
        }
        // Returning false leaves the gesture unconsumed, so later events of the same touch are not
        // delivered here and the controller toggles once per touch.
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        if (prepared && mediaPlayer != null && mediaController != null) {
            toggleController();
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an unspecified spec the video size is used; with an exact or at-most spec the size
        // from the parent wins.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    protected void attachMediaController() {
        if (mediaPlayer != null && mediaController != null) {
            // Posted so that the anchor lookup runs after the current layout work; by then the
            // player may have prepared.
            mediaController.post(new Runnable() {
                public void run() {
                    mediaController.setMediaPlayer(ImpulsSurfaceView.this);
                    ViewGroup anchorView = null;
                    // The direct parent is used as the anchor, or the grandparent when the parent
                    // is not a ViewGroup; otherwise no anchor is set.
                    if (getParent() instanceof ViewGroup) {
                        anchorView = (ViewGroup) getParent();
                    } else if (getParent() != null && getParent().getParent() instanceof ViewGroup) {
                        anchorView = (ViewGroup) getParent().getParent();
                    } else {
                        Logger.report(new Exception("parent of ImpulsSurfaceView is not instanceof ViewGroup"));
                        return;
                    }
                    mediaController.setAnchorView(anchorView);
                    // Reads prepared at run time, so the controller is enabled only if preparation
                    // finished before this ran.
                    mediaController.setEnabled(prepared);
                }
            });
        }
    }

    @Override
    public void detachController() {
    }

    public void releasePlayer() {
        // A player still preparing is released too, and hears no more of its preparation, so it
        // cannot start afterwards.
        if (mediaPlayer != null) {
            prepared = false;
            // Pausing on the calling thread stops playback at once, while the slower reset and
            // release run on a background thread.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            final MediaPlayer toRelease = mediaPlayer;
            toRelease.setOnPreparedListener(null);
            new Thread() {
                @Override
                public void run() {
                    try {
                        toRelease.reset();
                        toRelease.release();
                    } catch (Exception ex) {
                        Logger.logException(ex, Logger.Level.WARNING);
                    }
                }
            }.start();
            // Nulled at once, so calls made after this see no player while the old one is still
            // being released.
            mediaPlayer = null;
        }
    }

    @Override
    public void stop() {
        releasePlayer();
    }

    @Override
    public void setOnErrorListener(MediaPlayerControl.VideoErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayerControl.CompletionListener listener) {
        completionListener = listener;
    }

    @Deprecated
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        this.preparedListener = l;
    }

    @Override
    public void setOnBufferingEventListener(MediaPlayerControl.BufferingEventListener listener) {
        bufferingEventListener = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingUpdateListener = listener;
    }

    @Override
    public void setOnPlayingStartListener(MediaPlayerControl.VideoPositionListener listener) {
        playingStartListener = listener;
    }

    @Override
    public void setOnAudioTrackInfoListener(MediaPlayerControl.AudioTrackInfoListener listener) {
        audioTrackListener = listener;
    }

    public void setOnSpuTrackInfoListener(MediaPlayerControl.SubtitleTrackInfoListener listener) {

    }

    private void setVideoURI(Uri uri) {
        // Stores a copy of the URI, then marks the new video to start as soon as it is prepared.
        videoUri = Uri.parse(uri.toString());
        startOnPrepared = true;
        // Any seek queued for the previous video is discarded.
        seekWhenPrepared = 0;
        openVideo();
        // Re-measures the view, because onMeasure depends on the video size.
        requestLayout();
        invalidate();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean selectAudioTrack(int index) {
        if (mediaPlayer != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and above the track is switched only if it differs from the current
                // one.
                if (mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) != index)
                    mediaPlayer.selectTrack(index);
            } else {
                mediaPlayer.selectTrack(index);
            }
        }
        // Returns true even without a player or a change of track.
        return true;
    }


    @Override
    public void setVideoPath(String videoURI) {
        // The address is played as given, percent escapes included.
        setVideoURI(Uri.parse(videoURI));
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public void setDisplaySize(int width, int height) {
        // Does not reapply the layout; call setVideoViewAspect afterwards, for example with -1, to
        // resize.
        screenWidth = width;
        screenHeight = height;
    }

    @Override
    public void start() {
        // Before preparation this only records the request; onPrepared or surfaceChanged performs
        // the start.
        if (mediaPlayer != null && prepared) {
            try {
                mediaPlayer.start();
                startOnPrepared = false;
            } catch (Exception ignore) {
            }
        } else {
            startOnPrepared = true;
        }
    }

    @Override
    public void pause() {
        try {
            if (mediaPlayer != null && prepared) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            }
        } catch (IllegalStateException ignored) {
        }
        // Cleared even without a player, so a pause before preparation cancels a pending start.
        startOnPrepared = false;

    }

    @Override
    public int getDuration() {
        int duration = -1;
        if (mediaPlayer != null && prepared) {
            // Only positive values are served from the cache; 0 or a negative result is queried
            // again on the next call.
            if(cachedDuration > 0) {
                return cachedDuration;
            }
            duration = mediaPlayer.getDuration();
        }
        // Without a prepared player the cache is set to -1, so the next prepared call reads the
        // player again.
        cachedDuration = duration;
        return duration;
    }

    @Override
    public int getBufferPercentage() {
        if (mediaPlayer != null) {
            // Last value from the buffering callback, reset to 0 in openVideo.
            return bufferPercent;
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        boolean retValue = false;
        if (mediaPlayer != null && prepared) {
            try {
                retValue = mediaPlayer.isPlaying();
            } catch (Exception ex) {
                Logger.logException(ex, Logger.Level.WARNING);
            }
        }
        return retValue;
    }

    @Override
    public void seekTo(int msec) {
        // Before preparation the position is kept for later, so only the latest pending seek
        // survives.
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(msec);
        } else {
            seekWhenPrepared = msec;
        }
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void setWillNotCacheDrawing(boolean willNotCacheDrawing) {
    }

    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getVideoViewAspect() {
        return aspectMode;
    }

    /**
     * Chosen only when the argument's static type is FrameLayout.LayoutParams; the same object is
     * then applied to the container too.
     */
    public void setLayoutParams(FrameLayout.LayoutParams params) {
        if (container != null) {
            container.setLayoutParams(params);
        }
        super.setLayoutParams(params);
    }

    @Override
    public void setVideoViewAspect(int aspect) {
        // A negative value keeps the current mode but still recomputes the layout, which is useful
        // after setDisplaySize or a new video size.
        if (aspect >= 0) {
            aspectMode = aspect;
        }
        applyAspectRatio();
    }

}
