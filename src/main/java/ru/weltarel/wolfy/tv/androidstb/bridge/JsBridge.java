/*
 * Exposes a player object to page JavaScript through WebView @JavascriptInterface methods. A
 * generic CallSub call becomes a reflective call on the player: the JavaScript name is lowercased
 * and given an underscore prefix, then the public method of that name that takes only String
 * arguments is found. That method runs either in a background AsyncTask or on the activity's UI
 * thread. A few methods pass straight through to the player. The statistic methods report events
 * and keep the id from the last play start so that the stop event can refer to it.
 */
package ru.weltarel.wolfy.tv.androidstb.bridge;

import android.app.Activity;
import android.os.AsyncTask;
import android.webkit.JavascriptInterface;

import lib.common.base.core.android.utils.Logger;
import app.stats.client.core.api.StatisticsReporter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

import ru.uilim.adrenaline.tv.R;
import ru.weltarel.wolfy.tv.appcore.model.App;

public class JsBridge {
    private Activity activity;
    private PlayerHost player;
    /**
     * Parameter type arrays for getMethod. The one-element arrays are filled in the constructor,
     * so the String array matches a call with exactly one argument.
     */
    private Class<?>[] noArgTypes = new Class[0];
    private Class<?>[] stringArgTypes = new Class[1];
    private Class<?>[] intArgTypes = new Class[1];

    /**
     * Id returned by the latest statisticPlayChannel start event. It stays 0 until a play starts.
     */
    private long lastPlayStatistic;
    /**
     * Runtime class of the player, resolved in the constructor. It is left null if the name lookup
     * fails.
     */
    private final Class bridgeClass;
    /**
     * Static, so the value is shared by every bridge instance. 1 means the previous dispatched
     * call was videoStop.
     */
    private static int videoStopGuard = 0;

    public JsBridge(Activity activity, PlayerHost player) {
        this.activity = activity;
        this.player = player;
        Class<?> playerClass = null;
        try {
            // Looks the class up by the player's own runtime name, so getMethod searches the
            // concrete class rather than PlayerHost.
            playerClass = Class.forName(player.getClass().getName());
        } catch (ClassNotFoundException e) {
            Logger.logException(e, Logger.Level.ERROR);
        }
        bridgeClass = playerClass;
        stringArgTypes[0] = String.class;
        intArgTypes[0] = Integer.TYPE;
    }

    private void invokeMethod(String jsMethod, String... params) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method method;

        // Exceptions from the no-argument branch are not caught here; they propagate to the
        // dispatcher's catch, which logs them.
        if (params.length <= 0) {
            method = bridgeClass.getMethod(jsMethod, noArgTypes);
            method.invoke(player);
        } else {
            // A call with another count gets its own array, as async and UI-thread calls may run
            // at once.
            Class<?>[] argTypes = stringArgTypes;
            // Example: with two params a new array {String, String} is built, so getMethod looks
            // for name(String, String).
            if (argTypes.length != params.length) {
                argTypes = new Class[params.length];
                for (int i = 0; i < params.length; i++) {
                    argTypes[i] = String.class;
                }
            }
            // getMethod only finds public methods, inherited ones included. NoSuchMethodException
            // propagates to the dispatcher.
            method = bridgeClass.getMethod(jsMethod, argTypes);
            try {
                // When arguments are given, failures from invoke are logged here with the method
                // name and params and are not rethrown.
                method.invoke(player, (Object[]) params);
            } catch (Exception e) {
                Logger.logExceptionMessage(e, Logger.Level.ERROR, jsMethod + "(" + Arrays.toString(params) + ")");
            }
        }
    }

    // JS method names map to '_'-prefixed lowercase methods on the player;
    // of two consecutive videoStop calls the second one is skipped.
    private String dispatchCall(final String jsMethod, final boolean isAsync, final String... params) {
        // Locale.ENGLISH keeps the lowercasing independent of the device locale, so "VideoStop"
        // always becomes "_videostop".
        final String javaMethod = '_' + jsMethod.toLowerCase(Locale.ENGLISH);

        // Trace: videoStop, videoStop, videoStop runs, then skips, then runs. Any other call in
        // between resets the guard, so the next videoStop runs.
        if ("_videostop".equals(javaMethod)) {
            if (videoStopGuard > 0) {
                videoStopGuard = 0;
                return null;
            }
            videoStopGuard = 1;
        } else {
            videoStopGuard = 0;
        }

        Logger.log("method " + javaMethod, Logger.Level.INFO);

        if (isAsync) {
            // Async calls return null at once, so the outcome and any error reach only the log.
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... ps) {
                    try {
                        invokeMethod(javaMethod, ps);
                    } catch (Exception e) {
                        Logger.logExceptionMessage(e, Logger.Level.ERROR, e.getMessage() + " function " + javaMethod + " Async:true Params: " + Arrays.toString(ps));

                    }
                    return null;
                }
            }.execute(params);
            return null;
        }

        // The UI-thread call is posted and null is returned without waiting for it to run. With no
        // activity, nothing runs and a localized message naming jsMethod is returned instead, or
        // "" if the resource lookup throws.
        Activity currentActivity = activity;
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        invokeMethod(javaMethod, params);
                    } catch (Exception e) {
                        Logger.logExceptionMessage(e, Logger.Level.ERROR, e.getMessage() + " function " + javaMethod + " Async: false Params: " + Arrays.toString(params));
                    }
                }
            });
            return null;
        }

        try {
            return App.getInstance().getString(R.string.javascriptInterfaceMethodDoesNotExist, jsMethod);
        } catch (Exception e) {
            return "";
        }
    }

    @JavascriptInterface
    public long getCurrentTime() {
        // Integer division by 1000 drops the remainder, so 90500 ms gives 90 seconds.
        return player.getCurrentTimeMillis() / 1000;
    }


    @JavascriptInterface
    public String CallSub(String jsMethod, boolean async) {
        return dispatchCall(jsMethod, async);
    }

    @JavascriptInterface
    public String CallSub(String jsMethod, boolean async, String param0) {
        return dispatchCall(jsMethod, async, param0);
    }

    @JavascriptInterface
    public String CallSub(String jsMethod, boolean async, String param0, String param1) {
        return dispatchCall(jsMethod, async, param0, param1);
    }

    @JavascriptInterface
    public String CallSub(String jsMethod, boolean async, String param0, String param1, String param2) {
        return dispatchCall(jsMethod, async, param0, param1, param2);
    }


    @JavascriptInterface
    public String CallSub(String jsMethod, boolean async, String param0, String param1, String param2, String param3) {
        return dispatchCall(jsMethod, async, param0, param1, param2, param3);
    }

    @JavascriptInterface
    public String getVideoPlayerModifiers() {
        return player.getVideoPlayerModifiers();
    }

    @JavascriptInterface
    public String setVideoPlayerModifier(String s) {
        return player.setVideoPlayerModifier(s);
    }

    @JavascriptInterface
    public boolean volumeLower(boolean b) {
        return player.volumeLower(b);
    }

    @JavascriptInterface
    public boolean volumeRaise(boolean b) {
        return player.volumeRaise(b);
    }

    @JavascriptInterface
    public boolean openExternalDeepLink(String s) {
        return player.openExternalDeepLink(s);

    }

    // statistic

    @JavascriptInterface
    public void statisticStopChannel() {
        // Uses the id from the latest statisticPlayChannel call, which is 0 if no play has
        // started.
        StatisticsReporter.stopEvent(activity, lastPlayStatistic);
    }

    @JavascriptInterface
    public long statisticPlayChannel(String channelId, String channelTitle) {
        // The id is stored so that a later statisticStopChannel refers to this start event.
        this.lastPlayStatistic = StatisticsReporter.startEvent(this.activity, "PLAY_MI_CHANNEL", channelId, channelTitle, "im.micro.dimm.tv.stb.plustv", 2010000);
        return this.lastPlayStatistic;
    }

    @JavascriptInterface
    public void statisticSearchQuery(String query) {
        // Sent as a single event with no start/stop pairing, and null fills the second value slot.
        StatisticsReporter.sendEvent(activity, "SEARCH_MI_QUERY", query, null, "im.micro.dimm.tv.stb.plustv", 2010000);
    }

    @JavascriptInterface
    public void statisticPayTv(String paymentProduct) {
        StatisticsReporter.sendEvent(activity, "PAY_MI_TV", paymentProduct, null, "im.micro.dimm.tv.stb.plustv", 2010000);
    }
}
