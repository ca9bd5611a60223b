/*
 * Bridges a Kotlin one-argument function to the player's VideoErrorListener, passing the URL from
 * each error straight to the function and discarding its result.
 */
package ru.weltarel.wolfy.tv.androidstb.player;

import kotlin.jvm.functions.Function1;

import ru.weltarel.wolfy.tv.appcore.video.MediaPlayerControl;

// Adapter for VideoErrorListener.
final class ErrorListenerAdapter implements MediaPlayerControl.VideoErrorListener {
    final Function1 listener;

    ErrorListenerAdapter(Function1 listener) {
        this.listener = listener;
    }

    @Override
    public final void onError(String url) {
        this.listener.invoke(url);
    }
}
