package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for LibVLC, a native media engine whose Android libraries can't load here: it takes
 * the options it is created with and decodes nothing.
 */
public class LibVLC {

    public LibVLC(Context context, ArrayList<String> options) {
    }

    public void release() {
    }
}
