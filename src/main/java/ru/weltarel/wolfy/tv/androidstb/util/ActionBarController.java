package ru.weltarel.wolfy.tv.androidstb.util;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import f.a.a.a.a.f.f_2;

import java.lang.ref.WeakReference;

public class ActionBarController extends f_2 {

    /**
     * Held weakly so this controller does not keep a finished activity from being collected.
     */
    private WeakReference<AppCompatActivity> activityRef;

    public ActionBarController(AppCompatActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    // Hides the action bar of the activity, if it is still alive
    @Override
    protected void f() {
        // Both f() and h() do nothing once the activity is gone or it has no action bar.
        AppCompatActivity activity = activityRef.get();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) actionBar.hide();
        }
    }

    // Shows the action bar of the activity, if it is still alive
    @Override
    protected void h() {
        AppCompatActivity activity = activityRef.get();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) actionBar.show();
        }
    }

}
