package org.videolan.libvlc.interfaces;

/**
 * Stand-in for LibVLC's media interface (see org.videolan.libvlc.LibVLC): its video track size.
 */
public interface IMedia {

    class VideoTrack {
        public int width;
        public int height;
    }
}
