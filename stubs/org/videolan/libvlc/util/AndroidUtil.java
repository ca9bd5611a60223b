package org.videolan.libvlc.util;

import android.net.Uri;
import android.os.Build;

import java.io.File;

/**
 * Stand-in for LibVLC's Android helpers (see org.videolan.libvlc.LibVLC).
 */
public final class AndroidUtil {

    public static final boolean isLolliPopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    private AndroidUtil() {
    }

    /**
     * A location with a scheme is parsed as it is; a bare path becomes a file URI.
     */
    public static Uri LocationToUri(String location) {
        Uri uri = Uri.parse(location);
        return uri.getScheme() != null ? uri : Uri.fromFile(new File(location));
    }
}
