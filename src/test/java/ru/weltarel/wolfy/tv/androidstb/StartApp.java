/*
 * Launches the main activity under Robolectric for reading rather than asserting. setup drives it
 * through its start-up, the main looper is drained, and then a recursive walk prints one line per
 * view. The portal web view's last loaded URL and its JavaScript bridge object are printed last.
 */
package ru.weltarel.wolfy.tv.androidstb;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import ru.weltarel.wolfy.tv.androidstb.view.MainActivity;

/**
 * The app's start in its host here: `mvn -B test -Dtest=StartApp` launches MainActivity through
 * StbAppContext under Robolectric and prints its view tree and the page it loads.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tasks posted during start-up only run when the paused main looper is idled, so the
        // printed tree and URL include their effects.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView(), "");
        ShadowWebView webView = shadowOf((android.webkit.WebView) activity.findViewById(ru.uilim.adrenaline.tv.R.id.portal));
        System.out.println("portal: " + webView.getLastLoadedUrl() + ", bridge: " + webView.getJavascriptInterface(MainActivity.JS_INTERFACE_NAME));
    }

    private static void print(View view, String indent) {
        // A view with an id shows its resource entry name after "#". A visible view gets no
        // suffix; any other gets " gone" or " invisible".
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String visibility = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " gone" : " invisible";
        System.out.println(indent + view.getClass().getSimpleName() + id + visibility);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of nesting adds two spaces of indent.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
