package ch.arnab.simplelauncher;

import android.graphics.drawable.Drawable;

/**
 * Replacement for the apps list sample code that can't be had: one launchable app.
 */
public class AppEntry {

    private final String label;
    private final Drawable icon;
    private final String packageName;

    public AppEntry(String label, Drawable icon, String packageName) {
        this.label = label;
        this.icon = icon;
        this.packageName = packageName;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getPackageName() {
        return packageName;
    }
}
