/*
 * startEvent hands out ids from 1 and keeps each start time. stopEvent removes it to log the
 * elapsed milliseconds, or "(not started)" for unknown ids.
 */
package app.stats.client.core.api;

import android.content.Context;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lib.common.base.core.android.utils.Logger;

/**
 * Stand-in for the statistics service client, which is not rebuilt: each event is logged, and
 * nothing is sent over the network.
 */
public final class StatisticsReporter {

    private static final AtomicLong lastEventId = new AtomicLong();
    private static final Map<Long, Long> startTimes = new ConcurrentHashMap<>();

    private StatisticsReporter() {
    }

    public static long startEvent(Context context, String type, String id, String title, String packageName, int version) {
        long eventId = lastEventId.incrementAndGet();
        startTimes.put(eventId, SystemClock.elapsedRealtime());
        Logger.log("statistics start #" + eventId + " " + type + " " + id + " " + title + " " + packageName + " " + version, Logger.Level.INFO);
        return eventId;
    }

    public static void stopEvent(Context context, long eventId) {
        Long start = startTimes.remove(eventId);
        Logger.log("statistics stop #" + eventId + (start == null ? " (not started)"
                : " after " + (SystemClock.elapsedRealtime() - start) + " ms"), Logger.Level.INFO);
    }

    public static void sendEvent(Context context, String type, String value, String extra, String packageName, int version) {
        Logger.log("statistics event " + type + " " + value + " " + extra + " " + packageName + " " + version, Logger.Level.INFO);
    }
}
