package ru.weltarel.wolfy.tv.androidstb.util;

/**
 * Static entry points; every call goes through EventBus.c(), so callers never keep a bus reference
 * themselves.
 */
public class EventBusHelper {
    public static void post(Object event) {
        org.greenrobot.eventbus.EventBus.c().i(event);
    }
    public static void postSticky(Object event) {
        org.greenrobot.eventbus.EventBus.c().m(event);
    }
    public static void unregister(Object subscriber) {
        org.greenrobot.eventbus.EventBus.c().o(subscriber);
    }
}
