/*
 * Robolectric tests that drive MainActivity through its JavaScript bridge the way the portal page
 * would, then check the player, volume, deep links, statistics, apps dialog, logo, network reports
 * and action bar. setUp builds and starts the activity, then takes the shadow of its portal
 * WebView and the bridge object registered in it. Each test calls bridge methods and then runs
 * idle, or polls with await, before asserting. The calls without results come in through CallSub
 * with a method name, a boolean and the arguments. tearDown takes the activity down after every
 * test.
 */
package ru.weltarel.wolfy.tv.androidstb.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.weltarel.wolfy.tv.androidstb.TestSupport.await;
import static ru.weltarel.wolfy.tv.androidstb.TestSupport.countLogs;
import static ru.weltarel.wolfy.tv.androidstb.TestSupport.createSurface;
import static ru.weltarel.wolfy.tv.androidstb.TestSupport.idle;
import static ru.weltarel.wolfy.tv.androidstb.TestSupport.media;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import ru.uilim.adrenaline.tv.R;
import ru.weltarel.wolfy.tv.androidstb.bridge.JsBridge;
import ru.weltarel.wolfy.tv.androidstb.model.StbAppContext;
import ru.weltarel.wolfy.tv.androidstb.util.ActionBarController;
import ru.weltarel.wolfy.tv.appcore.model.App;
import ru.weltarel.wolfy.tv.appcore.video.ImpulsSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Shadow of the portal WebView. Tests read the last loaded url and the last evaluated script
     * from it.
     */
    private ShadowWebView page;
    private JsBridge bridge;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = shadowOf((WebView) activity.findViewById(R.id.portal));
        // The object registered under JS_INTERFACE_NAME, so the tests call the same bridge the
        // page would see.
        bridge = (JsBridge) page.getJavascriptInterface(MainActivity.JS_INTERFACE_NAME);
        idle();
    }

    @After
    public void tearDown() {
        // Runs the activity through pause, stop and destroy in lifecycle order after every test.
        controller.pause().stop().destroy();
    }

    /** Plays the url on the native back end as the page asks for it, up to its start. */
    private ImpulsSurfaceView playNative(String url) throws InterruptedException {
        FrameLayout frame = activity.findViewById(R.id.nativePlayerFrame);
        View before = frame.getChildAt(0);
        // The second argument is false here. The async test passes true and must then poll with
        // await instead of idling.
        bridge.CallSub("videoPlay", false, media(url, 60000));
        await(() -> frame.getChildAt(0) != before);
        ImpulsSurfaceView view = (ImpulsSurfaceView) frame.getChildAt(0);
        createSurface(view);
        idle();
        return view;
    }

    @Test
    public void appStartInitialisesReporting() {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof StbAppContext);
        assertSame(application, App.getInstance());
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        assertTrue(countLogs("revision " + application.getString(R.string.build_revision)) > 0);
    }

    @Test
    public void mainScreenCarriesBridgeAndPortal() {
        assertTrue(page.getJavascriptInterface(MainActivity.JS_INTERFACE_NAME) instanceof JsBridge);
        assertEquals(activity.getString(R.string.portal_url), page.getLastLoadedUrl());
        assertTrue(((WebView) activity.findViewById(R.id.portal)).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void pageDrivesPlayer() throws InterruptedException {
        ImpulsSurfaceView view = playNative("http://127.0.0.1/one.ts");
        assertTrue(view.isPlaying());
        // Playback must have reached the page as its last script before the stop calls below.
        assertEquals("onPlayerStateChanged(4)", page.getLastEvaluatedJavascript());

        // Two stops in a row, but only one _videostop log line is allowed, so the second stop must
        // not log again.
        bridge.CallSub("videoStop", false);
        bridge.CallSub("videoStop", false);
        idle();
        assertFalse(view.isPlaying());
        assertEquals(1, countLogs("method _videostop"));

        // An unknown name neither throws out of CallSub nor fails silently: it logs once as a
        // function, under its lower-cased name with a leading underscore.
        bridge.CallSub("noSuchMethod", false);
        idle();
        assertEquals(1, countLogs("function _nosuchmethod"));
    }

    @Test
    public void currentTimeIsInSeconds() throws InterruptedException {
        playNative("http://127.0.0.1/two.ts");
        // A seek given as the string 5000 makes getCurrentTime report 5. The seek argument is in
        // milliseconds and the getter in whole seconds.
        bridge.CallSub("videoSeek", false, "5000");
        idle();
        assertEquals(5, bridge.getCurrentTime());
    }

    @Test
    public void modifiersFollowTheBackEnd() throws InterruptedException {
        // Before any setPlayerType call the native back end is active, and its list includes
        // RESIZE_MODE_FIXED_4_3. Switching to exoplayer gives a different list, one with
        // RESIZE_MODE_FIXED_WIDTH.
        String nativeModes = bridge.getVideoPlayerModifiers();
        assertTrue(nativeModes.contains("RESIZE_MODE_FIXED_4_3"));
        bridge.CallSub("setPlayerType", false, "exoplayer");
        idle();
        assertNotEquals(nativeModes, bridge.getVideoPlayerModifiers());
        assertTrue(bridge.getVideoPlayerModifiers().contains("RESIZE_MODE_FIXED_WIDTH"));

        PlayerView playerView = activity.findViewById(R.id.exoPlayerView);
        // The modifier is set from a separate thread, as WebView does with interface calls. The
        // zoom mode must still reach the PlayerView once the thread is joined and the looper
        // idles.
        Thread pageThread = new Thread(() -> bridge.setVideoPlayerModifier("RESIZE_MODE_ZOOM"));
        pageThread.start();
        pageThread.join();
        idle();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView.getResizeMode());
    }

    @Test
    public void volumeMovesOneStep() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Music volume starts at 5. A raise gives 6 and a lower gives 5 again, so each call moves
        // one step, with either boolean argument.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(bridge.volumeRaise(false));
        assertEquals(6, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(bridge.volumeLower(true));
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void deepLinkStartsViewIntent() {
        // An empty link returns false and starts nothing. A non-empty one starts an ACTION_VIEW
        // intent carrying the link unchanged as its data.
        assertFalse(bridge.openExternalDeepLink(""));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(bridge.openExternalDeepLink("tvapp://channel/7"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tvapp://channel/7", started.getDataString());
    }

    @Test
    public void statisticsReachReporter() {
        // statisticStopChannel takes no id, so the bridge must keep the id returned here. The stop
        // log line carries that same id.
        long eventId = bridge.statisticPlayChannel("7", "News");
        bridge.statisticStopChannel();
        bridge.statisticSearchQuery("football");
        bridge.statisticPayTv("premium");
        assertEquals(1, countLogs("statistics start #" + eventId + " PLAY_MI_CHANNEL 7 News"));
        assertEquals(1, countLogs("statistics stop #" + eventId + " after"));
        assertEquals(1, countLogs("SEARCH_MI_QUERY football"));
        assertEquals(1, countLogs("PAY_MI_TV premium"));
    }

    @Test
    public void bridgeRunsAsyncCallsOffTheUiThread() throws InterruptedException {
        playNative("http://127.0.0.1/three.ts");
        // With true, the seek runs off the calling thread, so the test polls until the time
        // reaches 2 seconds.
        bridge.CallSub("videoSeek", true, "2000");
        await(() -> bridge.getCurrentTime() >= 2);
        // A value that is not a number must log the lower-cased method name with its arguments
        // exactly once.
        bridge.CallSub("videoSeek", true, "soon");
        await(() -> countLogs("_videoseek([soon])") == 1);
    }

    @Test
    public void appsDialogListsAndLaunchesApps() throws InterruptedException {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // Registered with org.zeta first, so com.alpha coming first in the listing shows that the
        // loader sorted the entries.
        for (String name : new String[] {"org.zeta", "com.alpha"}) {
            ComponentName component = new ComponentName(name, name + ".Main");
            packages.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(component, filter);
        }
        // Opening the dialog must also show the action bar. The dialog is then found by its
        // fragment tag apps.
        bridge.CallSub("showApps", false);
        idle();
        assertTrue(activity.getSupportActionBar().isShowing());
        AppsDialogFragment dialog = (AppsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("apps");
        // The adapter fills from a background loader, so the test waits for more than the two
        // added apps. The app's own launcher entry must be among them.
        await(() -> dialog.appsAdapter.getCount() > 2);
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < dialog.appsAdapter.getCount(); i++) {
            listed.add(dialog.appsAdapter.getItem(i).getPackageName());
        }
        assertTrue(listed.indexOf("com.alpha") < listed.indexOf("org.zeta"));
        assertTrue(listed.contains(activity.getPackageName()));
        assertEquals(View.VISIBLE, dialog.appsGrid.getVisibility());

        int position = listed.indexOf("org.zeta");
        // A click at org.zeta's position must start an activity in that package.
        dialog.appsGrid.performItemClick(null, position, position);
        assertEquals("org.zeta", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        dialog.dismiss();
        // The action bar is checked only after 100 ms of looper time have passed since the
        // dismiss.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void greetingsShowTheModel() {
        GreetingsDialog greetings = Robolectric.setupActivity(GreetingsDialog.class);
        assertEquals(Build.MODEL, ((TextView) greetings.findViewById(R.id.deviceName)).getText().toString());
    }

    @Test
    public void logoShowsWhileShutterIsUp() throws InterruptedException {
        LogoSurfaceView logo = activity.findViewById(R.id.logo);
        // The view is laid out and drawn by hand into a bitmap. Before it has a surface, the
        // top-left pixel stays 0. After createSurface, that pixel is green with alpha 128.
        logo.layout(0, 0, 1280, 720);
        Bitmap screen = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        logo.draw(new Canvas(screen));
        assertEquals(0, screen.getPixel(0, 0));
        createSurface(logo);
        logo.draw(new Canvas(screen));
        assertEquals(Color.argb(128, 0, 255, 0), screen.getPixel(0, 0));
        assertEquals(View.VISIBLE, logo.getVisibility());
        // Native playback must hide the logo.
        playNative("http://127.0.0.1/four.ts");
        assertEquals(View.GONE, logo.getVisibility());
    }

    @Test
    @Config(shadows = HeardPage.class)
    public void vlcBackEndTellsThePage() {
        // Under libvlc, the stub player sends its whole open sequence within play. The page must
        // hear every state, duration and track script in exactly this order, including the
        // repeated duration and state pair at the end.
        bridge.CallSub("setPlayerType", false, "libvlc");
        // Clears scripts left from setup and the player switch, so only those caused by the play
        // call are compared.
        HeardPage.scripts.clear();
        bridge.CallSub("videoPlay", false, "udp://@127.0.0.1:1234");
        idle();
        assertEquals(Arrays.asList("onPlayerStateChanged(2)", "onPlayerStateChanged(3)", "onPlayerDuration(0)",
                "onPlayerStateChanged(4)", "onSubtitleTracks(null,null,-1)", "onAudioTracks([],[],-1)",
                "onPlayerDuration(0)", "onPlayerStateChanged(4)"), HeardPage.scripts);
        assertEquals(View.GONE, activity.findViewById(R.id.logo).getVisibility());

        HeardPage.scripts.clear();
        // A file url that does not exist makes the player report an error. The page must hear
        // exactly these three scripts and no others.
        bridge.CallSub("videoPlay", false, "file:///no/such.ts");
        idle();
        assertEquals(Arrays.asList("onPlayerStateChanged(1)", "onPlayerStateChanged(5)", "onPlayerError(null)"), HeardPage.scripts);
    }

    /** The page as the tests hear it: every script the app evaluates in it, in order. */
    @Implements(WebView.class)
    public static class HeardPage extends ShadowWebView {
        /**
         * Static, so it is shared by every shadow instance and kept across tests. Each check
         * clears it first.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Records the script before delegating, so ShadowWebView still keeps the last
            // evaluated script as well.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Test
    public void networkChangesReachThePage() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Ethernet network must reach the page as true after the broadcast. With no
        // active network, it must reach the page as false.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        // Sent by hand so the activity's connectivity receiver runs its check during idle.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("onNetworkStatusChanged(true)", page.getLastEvaluatedJavascript());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("onNetworkStatusChanged(false)", page.getLastEvaluatedJavascript());
    }

    @Test
    public void actionBarControllerHidesAndShows() {
        // A fresh controller on the activity. Its hide and show must change the support action bar
        // once the looper idles.
        ActionBarController actionBar = new ActionBarController(activity);
        actionBar.hide();
        idle();
        assertFalse(activity.getSupportActionBar().isShowing());
        actionBar.show();
        idle();
        assertTrue(activity.getSupportActionBar().isShowing());
    }
}
