package lib.common.base.core.android.utils;

import android.util.Log;

/**
 * Stand-in for the maker's logging utility, which no registry serves: writes each message, with the
 * stack trace of a given throwable, to android.util.Log at the given level.
 */
public final class Logger {

    private static final String TAG = "Stb";

    public enum Level {
        DEBUG(Log.DEBUG), INFO(Log.INFO), WARNING(Log.WARN), ERROR(Log.ERROR);

        private final int priority;

        Level(int priority) {
            this.priority = priority;
        }
    }

    private Logger() {
    }

    public static void debug(String message) {
        log(message, Level.DEBUG);
    }

    public static void log(String message, Level level) {
        Log.println(level.priority, TAG, String.valueOf(message));
    }

    public static void logException(Throwable throwable, Level level) {
        log(Log.getStackTraceString(throwable), level);
    }

    public static void logExceptionMessage(Throwable throwable, Level level, String message) {
        log(message + '\n' + Log.getStackTraceString(throwable), level);
    }

    public static void report(Throwable throwable) {
        logException(throwable, Level.ERROR);
    }
}
