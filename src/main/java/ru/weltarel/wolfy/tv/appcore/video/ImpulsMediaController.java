package ru.weltarel.wolfy.tv.appcore.video;

import android.content.Context;
import android.widget.MediaController;

/**
 * The platform media controller, with a timed show under its own name.
 */
public class ImpulsMediaController extends MediaController {

    public ImpulsMediaController(Context context) {
        super(context);
    }

    public void showWithTimeout(int timeout) {
        show(timeout);
    }

    public interface MediaControllerListener extends MediaController.MediaPlayerControl {
        void detachController();

        boolean isFullScreen();
    }
}
