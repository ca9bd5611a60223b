package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Stand-in for LibVLC's player (see LibVLC): it keeps what the app sets, plays after play() and
 * not after pause() or stop(), and tells its listener Playing and Paused. It decodes nothing, so
 * it has no tracks and a length of 0, as a live stream has.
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

        public Event(int type) {
            this(type, 0f, false);
        }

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

    private final String deinterlaceFilter;
    private final Vout vout = new Vout();
    private EventListener eventListener;
    private Media media;
    private boolean playing;
    private boolean released;
    private String aspectRatio;
    private float scale;
    private long time;
    private float position;
    private int audioTrack = -1;
    private int spuTrack = -1;

    public MediaPlayer(LibVLC libVlc, String deinterlaceFilter) {
        this.deinterlaceFilter = deinterlaceFilter;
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

    public void play() {
        playing = true;
        send(Event.Playing);
    }

    public void pause() {
        playing = false;
        send(Event.Paused);
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        playing = false;
        released = true;
    }

    public boolean isPlaying() {
        return playing;
    }

    private void send(int type) {
        if (eventListener != null) {
            eventListener.onEvent(new Event(type));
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
     * Keeps the surfaces, views, callbacks and window size.
     */
    public static class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private Surface videoSurface;
        private Surface subtitlesSurface;
        private boolean viewsAttached;
        private int windowWidth;
        private int windowHeight;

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
            videoSurface = surface;
        }

        @Override
        public void setSubtitlesSurface(Surface surface, SurfaceHolder surfaceHolder) {
            subtitlesSurface = surface;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void setWindowSize(int width, int height) {
            windowWidth = width;
            windowHeight = height;
        }



    }
}
