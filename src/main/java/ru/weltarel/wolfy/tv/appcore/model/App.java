package ru.weltarel.wolfy.tv.appcore.model;

import android.app.Application;

/**
 * Base application: keeps the running instance and starts reporting when it is created.
 */
public abstract class App extends Application {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initReporting();
    }

    public abstract void initReporting();
}
