/*
 * Dialog fragment that shows app entries from an AppListLoader in a five-column grid and launches
 * the one clicked. onCreateDialog builds the whole view tree in code, switches to the progress
 * spinner and asks the LoaderManager for loader 0. onCreateLoader supplies the AppListLoader, and
 * onLoadFinished hands the list to the adapter and swaps the spinner for the grid. Dismissing the
 * dialog posts a HideUiEvent on the default EventBus.
 */
package ru.weltarel.wolfy.tv.androidstb.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;

import ch.arnab.simplelauncher.AppEntry;
import ch.arnab.simplelauncher.AppListAdapter;
import ch.arnab.simplelauncher.AppListLoader;
import ru.weltarel.wolfy.tv.androidstb.util.EventBusHelper;
import ru.weltarel.wolfy.tv.androidstb.util.events.HideUiEvent;
import ru.uilim.adrenaline.tv.R;

/**
 * DialogFragment to show the list of all the apps available on the device.
 */
public class AppsDialogFragment extends androidx.fragment.app.DialogFragment implements LoaderManager.LoaderCallbacks<ArrayList<AppEntry>> {

    GridView appsGrid;
    AppListAdapter appsAdapter;
    /**
     * Created in onCreateDialog; while it is still null, setContentShown throws, so show or hide
     * calls must come after the dialog has been built.
     */
    LinearLayout progressContainer;
    // Track the Grid shown state.
    private boolean gridShown = true;

    /**
     * Shows or hides the grid and progress
     *
     * @param shown Whether to show the grid or not
     * @param animate Whether to have a fade in/out animation or not
     */
    private void setContentShown(boolean shown, boolean animate) {
        if (progressContainer == null)
            throw new IllegalStateException("Can't be used with a custom content view");
        //If visibility is same just return
        if (gridShown == shown)
            return;

        // Because gridShown starts as true, the first call from onCreateDialog with false is not
        // skipped by the early return and really swaps in the spinner.
        gridShown = shown;
        if (shown) {
            if (animate) {
                // Cross-fade: the spinner fades out while the grid fades in; the visibility
                // changes below take effect at once and the animations only soften the switch.
                progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
                appsGrid.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
            } else {
                // Without animation, any fade still running is cleared so it does not keep playing
                // over the new visibility.
                progressContainer.clearAnimation();
                appsGrid.clearAnimation();
            }
            progressContainer.setVisibility(View.GONE);
            appsGrid.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
                appsGrid.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
            } else {
                progressContainer.clearAnimation();
                appsGrid.clearAnimation();
            }
            progressContainer.setVisibility(View.VISIBLE);
            appsGrid.setVisibility(View.GONE);
        }
        //Initialize focus
        appsGrid.requestFocus();
    }

    /**
     * Shows or hides the grid and progress with animation
     *
     * @param shown Whether to show the grid or not
     */
    public void setContentShownAnimated(boolean shown) {
        setContentShown(shown, true);
    }

    /**
     * Shows or hides the grid and progress
     *
     * @param shown Whether to show the grid or not
     */
    public void setContentShownInstant(boolean shown) {
        setContentShown(shown, false);
    }

    @Override
    public Loader<ArrayList<AppEntry>> onCreateLoader(int loaderId,
                                                      Bundle bundle) {
        /* Starting loading of apps list in the background (when a loader initialization request is made)*/
        return new AppListLoader(getActivity());
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<AppEntry>> loader) {
        // Called when the loader's data is being dropped; clearing the adapter stops the grid from
        // keeping the old list.
        appsAdapter.setData(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before onCreateDialog runs, for the dialog to be built
        // with it.
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);

    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Passes 100 to the HideUiEvent on every dismissal, however the dialog was closed.
        EventBusHelper.post(new HideUiEvent(100));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Activity activity = getActivity();

        FrameLayout rootFrame = new FrameLayout(activity);
        progressContainer = new LinearLayout(activity);
        progressContainer.setOrientation(LinearLayout.VERTICAL);
        // Starts GONE to match gridShown being true; setContentShownAnimated(false) further down
        // then makes it visible.
        progressContainer.setVisibility(View.GONE);
        progressContainer.setGravity(Gravity.CENTER);

        final ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
        progressContainer.addView(progressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        rootFrame.addView(progressContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        appsGrid = new GridView(activity);

        appsGrid.setNumColumns(5);

        appsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // The adapter is read back from the parent and cast, which depends on the grid's
                // adapter being the AppListAdapter set below.
                AppEntry appEntry =
                        ((AppListAdapter) parent.getAdapter()).getItem(position);

                // getLaunchIntentForPackage returns null for a package with no launchable
                // activity, so a click on such an entry does nothing.
                Intent intent = null;
                if (appEntry != null)
                    intent = getActivity().getPackageManager().getLaunchIntentForPackage(appEntry.getPackageName());
                if (intent != null)
                    startActivity(intent);

            }
        });

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // setMargins takes raw pixels, so this 10-pixel inset does not scale with screen density.
        layoutParams.setMargins(10, 10, 10, 10);

        rootFrame.addView(appsGrid, layoutParams);
        rootFrame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // setup the adapter
        appsAdapter = new AppListAdapter(getActivity());
        appsGrid.setAdapter(appsAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(rootFrame);

        builder.setTitle(activity.getString(R.string.appsListDialogTitle));

        // Hides the grid and shows the spinner before the load starts, so the user sees progress
        // instead of an empty grid.
        setContentShownAnimated(false);
        // initLoader with id 0 reuses an existing loader if there is one, and then onLoadFinished
        // can be delivered again with its cached list.
        LoaderManager.getInstance(this).initLoader(0, null, this);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Callback for when data is loaded for listing of apps
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<AppEntry>> loader, ArrayList<AppEntry> data) {

        appsAdapter.setData(data);
        // When the fragment is not resumed yet, for example when data arrives during startup, the
        // grid is shown without a fade.
        if (isResumed()) {
            // The list should now be shown.
            setContentShownAnimated(true);
        } else {
            setContentShownInstant(true);
        }
    }

}
