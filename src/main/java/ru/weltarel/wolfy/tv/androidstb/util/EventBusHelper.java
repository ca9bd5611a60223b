package ru.weltarel.wolfy.tv.androidstb.util;

/**
 * Static entry points; every call goes through EventBus.getDefault(), so callers never keep a bus reference
 * themselves.
 */
public class EventBusHelper {
    public static void post(Object event) {
        org.greenrobot.eventbus.EventBus.getDefault().post(event);
    }
    public static void postSticky(Object event) {
        org.greenrobot.eventbus.EventBus.getDefault().postSticky(event);
    }
    public static void unregister(Object subscriber) {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(subscriber);
    }
}
