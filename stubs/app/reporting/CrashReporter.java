package app.reporting;

import android.content.Context;

import lib.common.base.core.android.utils.Logger;

/**
 * Stand-in for the crash-reporting service client, which is not rebuilt: a crash is logged with the
 * build revision and handed on to the handler that was there before. Nothing is sent.
 */
public final class CrashReporter {

    private static boolean debug;

    private CrashReporter() {
    }

    public static void init(Context context, final String revision) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Logger.logExceptionMessage(throwable, Logger.Level.ERROR,
                        "Crash in " + thread.getName() + ", revision " + revision + (debug ? " (debug)" : ""));
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    public static void setDebug(boolean debug) {
        CrashReporter.debug = debug;
    }
}
