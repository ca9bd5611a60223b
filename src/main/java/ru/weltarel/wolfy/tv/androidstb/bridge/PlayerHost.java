package ru.weltarel.wolfy.tv.androidstb.bridge;

/**
 * What the page reaches through JsBridge besides the '_'-methods that CallSub dispatches.
 */
public interface PlayerHost {

    long getCurrentTimeMillis();

    String getVideoPlayerModifiers();

    String setVideoPlayerModifier(String mode);

    boolean volumeLower(boolean showUi);

    boolean volumeRaise(boolean showUi);

    boolean openExternalDeepLink(String link);
}
