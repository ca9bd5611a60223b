package org.videolan.libvlc;

import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Stand-in for LibVLC's player (see LibVLC): it keeps what the app sets, plays after play() and
 * not after pause() or stop(). play() on a media sends its listener what the engine sends as a
 * stream opens: Opening, Buffering at 0, ESAdded for a video and an audio stream, Buffering at
 * 100 and Playing; a file: media that does not exist gets EncounteredError instead. play() after
 * pause() sends Playing, and pause() sends Paused. It decodes nothing, so it has no tracks and a
 * length of 0, as a live stream has.
 */
public class MediaPlayer {

    public static class Event {
        public static final int Opening = 1;
        public static final int Buffering = 2;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int EndReached = 6;
        public static final int EncounteredError = 7;
        public static final int Vout = 8;
        public static final int ESAdded = 9;
        public static final int PausableChanged = 10;

        public final int type;
        private final float buffering;
        private final boolean pausable;

        public Event(int type, float buffering, boolean pausable) {
            this.type = type;
            this.buffering = buffering;
            this.pausable = pausable;
        }

        public float getBuffering() {
            return buffering;
        }

        public boolean getPausable() {
            return pausable;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public int id;
        public String name;
    }

    private final Vout vout = new Vout();
    private EventListener eventListener;
    private Media media;
    private boolean opened;
    private boolean playing;
    private boolean paused;
    private String aspectRatio;
    private float scale;
    private long time;
    private float position;
    private int audioTrack = -1;
    private int spuTrack = -1;

    public MediaPlayer(LibVLC libVlc, String deinterlaceFilter) {
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    /**
     * Opens the media once until stop(); while it is open, only a paused stream plays on.
     */
    public void play() {
        if (paused) {
            paused = false;
            playing = true;
            send(Event.Playing, 0f);
            return;
        }
        if (opened || media == null) {
            return;
        }
        opened = true;
        Uri uri = media.getUri();
        if ("file".equals(uri.getScheme()) && !new File(uri.getPath()).exists()) {
            send(Event.EncounteredError, 0f);
            return;
        }
        send(Event.Opening, 0f);
        send(Event.Buffering, 0f);
        send(Event.ESAdded, 0f);
        send(Event.ESAdded, 0f);
        send(Event.Buffering, 100f);
        playing = true;
        send(Event.Playing, 0f);
    }

    public void pause() {
        if (playing) {
            playing = false;
            paused = true;
            send(Event.Paused, 0f);
        }
    }

    public void stop() {
        opened = false;
        playing = false;
        paused = false;
    }

    public void release() {
        stop();
    }

    public boolean isPlaying() {
        return playing;
    }

    private void send(int type, float buffering) {
        if (eventListener != null) {
            eventListener.onEvent(new Event(type, buffering, false));
        }
    }

    public long getLength() {
        return 0;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public float getPosition() {
        return position;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public IMedia.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    public int getAudioTracksCount() {
        return 0;
    }

    public TrackDescription[] getAudioTracks() {
        return null;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public boolean setAudioTrack(int index) {
        audioTrack = index;
        return true;
    }

    public int getSpuTracksCount() {
        return 0;
    }

    public TrackDescription[] getSpuTracks() {
        return null;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setSpuTrack(int index) {
        spuTrack = index;
        return true;
    }

    /**
     * Keeps whether the views are attached, and takes the surfaces, callbacks and window size.
     */
    public static class Vout implements IVLCVout {
        private boolean viewsAttached;

        @Override
        public boolean areViewsAttached() {
            return viewsAttached;
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener listener) {
            viewsAttached = true;
        }

        @Override
        public void detachViews() {
            viewsAttached = false;
        }

        @Override
        public void setVideoSurface(Surface surface, SurfaceHolder surfaceHolder) {
        }

        @Override
        public void setSubtitlesSurface(Surface surface, SurfaceHolder surfaceHolder) {
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
