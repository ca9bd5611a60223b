/*
 * Lists activities answering MAIN with LAUNCHER and sorts them by label with the locale's
 * Collator. It loads afresh whenever loading starts and cancels when loading stops.
 */
package ch.arnab.simplelauncher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.loader.content.AsyncTaskLoader;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Replacement for the apps list sample code that can't be had: loads the launchable apps from the
 * package manager in the background, sorted by label.
 */
public class AppListLoader extends AsyncTaskLoader<ArrayList<AppEntry>> {

    public AppListLoader(Context context) {
        super(context);
    }

    @Override
    public ArrayList<AppEntry> loadInBackground() {
        PackageManager packageManager = getContext().getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ArrayList<AppEntry> entries = new ArrayList<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(launcherIntent, 0)) {
            entries.add(new AppEntry(String.valueOf(info.loadLabel(packageManager)),
                    info.loadIcon(packageManager), info.activityInfo.packageName));
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(entries, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry first, AppEntry second) {
                return collator.compare(first.getLabel(), second.getLabel());
            }
        });
        return entries;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
