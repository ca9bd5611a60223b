package org.videolan.libvlc;

import android.net.Uri;

/**
 * Stand-in for LibVLC's media (see LibVLC): keeps its location, and takes its options and decoder
 * choice.
 */
public class Media {

    private final Uri uri;

    public Media(LibVLC libVlc, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public void addOption(String option) {
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void release() {
    }
}
