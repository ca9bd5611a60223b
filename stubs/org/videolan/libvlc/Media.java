package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for LibVLC's media (see LibVLC): keeps its location, options and decoder choice.
 */
public class Media {

    private final Uri uri;
    private final List<String> options = new ArrayList<>();
    private boolean released;

    public Media(LibVLC libVlc, Uri uri) {
        this.uri = uri;
    }




    public void addOption(String option) {
        options.add(option);
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        options.add(":hw-decoder=" + enabled + (force ? ",force" : ""));
    }

    public void release() {
        released = true;
    }
}
