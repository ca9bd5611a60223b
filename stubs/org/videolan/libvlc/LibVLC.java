package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for LibVLC, a native media engine whose Android libraries can't load here: it keeps
 * the options it is created with and decodes nothing.
 */
public class LibVLC {

    private final List<String> options;
    private boolean released;

    public LibVLC(Context context, ArrayList<String> options) {
        this.options = new ArrayList<>(options);
    }



    public void release() {
        released = true;
    }
}
