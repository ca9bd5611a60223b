/*
 * Runs a web portal page in a WebView laid over the video views and lets that page drive native
 * playback through a VideoPlayerController. The page calls in through the JsBridge object, which
 * reaches the PlayerHost methods and the '_'-methods. Player reports come back as JavaScript calls
 * to page functions, built by callPage on the UI thread. EventBus events and the network receiver
 * connect only between onStart and onStop. playerType is set by _setplayertype and read by
 * getVideoPlayerModifiers.
 */
package ru.weltarel.wolfy.tv.androidstb.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

import java.util.Arrays;

import kotlin.Unit;
import ru.uilim.adrenaline.tv.R;
import ru.weltarel.wolfy.tv.androidstb.bridge.JsBridge;
import ru.weltarel.wolfy.tv.androidstb.bridge.PlayerHost;
import ru.weltarel.wolfy.tv.androidstb.player.VideoPlayerController;
import ru.weltarel.wolfy.tv.androidstb.util.ActionBarController;
import ru.weltarel.wolfy.tv.androidstb.util.EventBusHelper;
import ru.weltarel.wolfy.tv.androidstb.util.NetworkChangeReceiver;
import ru.weltarel.wolfy.tv.androidstb.util.events.HideUiEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.NetworkStatusChangedEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.SetVideoAspectEvent;

/**
 * The portal page in a WebView over the video views. The page drives the player through JsBridge,
 * which calls the '_'-methods below, and hears back through the page functions named here.
 */
public class MainActivity extends AppCompatActivity implements PlayerHost {

    /**
     * Name of the global object through which page scripts reach the bridge, for example
     * stb._videoplay(url).
     */
    public static final String JS_INTERFACE_NAME = "stb";

    // Page functions that receive what the player reports.
    static final String PAGE_ON_STATE = "onPlayerStateChanged";
    static final String PAGE_ON_ERROR = "onPlayerError";
    static final String PAGE_ON_DURATION = "onPlayerDuration";
    static final String PAGE_ON_AUDIO_TRACKS = "onAudioTracks";
    static final String PAGE_ON_SUBTITLE_TRACKS = "onSubtitleTracks";
    static final String PAGE_ON_NETWORK = "onNetworkStatusChanged";

    private WebView webView;
    private LogoSurfaceView logoView;
    private VideoPlayerController playerController;
    private ActionBarController actionBarController;
    private final NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
    /**
     * Holds the last type given to the controller, so getVideoPlayerModifiers asks for the modes
     * of that same type.
     */
    private String playerType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        actionBarController = new ActionBarController(this);
        webView = findViewById(R.id.portal);
        logoView = findViewById(R.id.logo);

        playerController = new VideoPlayerController(findViewById(R.id.nativePlayerFrame),
                findViewById(R.id.exoPlayerView), findViewById(R.id.vlcSurface),
                findViewById(R.id.vlcSubtitleSurface),
                state -> callPage(PAGE_ON_STATE, state),
                hasShutter -> {
                    // The view change is moved onto the UI thread because this callback may arrive
                    // on another thread.
                    runOnUiThread(() -> logoView.setVisibility(hasShutter ? View.VISIBLE : View.GONE));
                    return Unit.INSTANCE;
                });
        playerController.setErrorListener(message -> callPage(PAGE_ON_ERROR, message));
        playerController.setPositionListener(duration -> callPage(PAGE_ON_DURATION, duration));
        playerController.setAudioTrackInfoListener((names, ids, selected) ->
                callPage(PAGE_ON_AUDIO_TRACKS, names, ids, selected));
        playerController.setSubtitleTrackInfoListener((names, ids, selected) ->
                callPage(PAGE_ON_SUBTITLE_TRACKS, names, ids, selected));
        // Runs before the page is loaded, so playerType is set before any page call can read it.
        _setplayertype(getString(R.string.default_player_type));

        // Scripts must be enabled before the page loads, or neither the page nor its bridge calls
        // would run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(this, this), JS_INTERFACE_NAME);
        webView.loadUrl(getString(R.string.portal_url));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so events and connectivity broadcasts reach
        // the activity only while it is started.
        EventBus.getDefault().register(this);
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStop() {
        // Unregistering a receiver that was not registered throws, so this relies on onStart
        // having run first.
        unregisterReceiver(networkChangeReceiver);
        EventBusHelper.unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The player is released before the activity is torn down.
        playerController.release();
        super.onDestroy();
    }

    /**
     * Calls a page function with the arguments as JSON values, on the UI thread.
     */
    private void callPage(String function, Object... args) {
        // Each argument becomes a JSON value and the outer brackets are cut off. For example,
        // ("onAudioTracks", ["en","de"], [1,2], 1) gives the JSON [["en","de"],[1,2],1] and the
        // script onAudioTracks(["en","de"],[1,2],1).
        String json = new JSONArray(Arrays.asList(args)).toString();
        String script = function + "(" + json.substring(1, json.length() - 1) + ")";
        // evaluateJavascript has to run on the UI thread, and player callbacks may come from other
        // threads.
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetVideoAspect(SetVideoAspectEvent event) {
        playerController.setAspectRatioMode(event.getVideoViewAspectId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHideUi(HideUiEvent event) {
        // Each event posts its own delayed hide. A later event does not cancel an earlier one, so
        // a delay of 3000 hides the bar 3 seconds after that event.
        new Handler(Looper.getMainLooper()).postDelayed(actionBarController::hide, event.getDelayMs());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkStatusChanged(NetworkStatusChangedEvent event) {
        callPage(PAGE_ON_NETWORK, event.isConnected());
    }

    // PlayerHost

    @Override
    public long getCurrentTimeMillis() {
        return playerController.getCurrentPosition();
    }

    @Override
    public String getVideoPlayerModifiers() {
        return playerController.getResizeModes(playerType).toString();
    }

    @Override
    public String setVideoPlayerModifier(String mode) {
        // The requested mode is returned unchanged. onSetVideoAspect applies it later on the main
        // thread, and the result is not reported back.
        EventBusHelper.post(new SetVideoAspectEvent(mode));
        return mode;
    }

    @Override
    public boolean volumeLower(boolean showUi) {
        return adjustVolume(AudioManager.ADJUST_LOWER, showUi);
    }

    @Override
    public boolean volumeRaise(boolean showUi) {
        return adjustVolume(AudioManager.ADJUST_RAISE, showUi);
    }

    private boolean adjustVolume(int direction, boolean showUi) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Without the audio service the page gets false and the volume is left as it is.
        if (audioManager == null) {
            return false;
        }
        // With showUi, FLAG_SHOW_UI shows the system volume panel. Otherwise the volume changes
        // silently.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, showUi ? AudioManager.FLAG_SHOW_UI : 0);
        return true;
    }

    @Override
    public boolean openExternalDeepLink(String link) {
        // A null or empty link returns false without starting anything.
        if (TextUtils.isEmpty(link)) {
            return false;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            return true;
        } catch (ActivityNotFoundException e) {
            // No app handles the link's URI, so the page gets false.
            return false;
        }
    }

    // The methods JsBridge.CallSub reaches: '_' and the page's method name in lower case.

    public void _videoplay(String url) {
        playerController.playUri(url);
    }

    public void _videostop() {
        playerController.stopPlayback();
    }

    public void _videopause() {
        playerController.pause();
    }

    public void _videoresume() {
        playerController.startPlayback();
    }

    public void _videoseek(String positionMs) {
        // A non-numeric string throws NumberFormatException out of this method, and the controller
        // is not called.
        playerController.seekTo(Long.parseLong(positionMs));
    }

    public void _setplayertype(String type) {
        playerType = type;
        playerController.setPlayerType(type);
    }

    public void _setaudiotrack(String trackId) {
        playerController.setAudioTrack(Integer.parseInt(trackId));
    }

    public void _setsubtitletrack(String trackId) {
        playerController.setSubtitleTrack(Integer.parseInt(trackId));
    }

    public void _setvideosize(String frameWidth, String frameHeight, String videoWidth, String videoHeight) {
        // All four strings must be decimal integers. For example, "1920","1080","1280","720" pass
        // a 1920x1080 frame and a 1280x720 video.
        playerController.updateVideoSize(Integer.parseInt(frameWidth), Integer.parseInt(frameHeight),
                Integer.parseInt(videoWidth), Integer.parseInt(videoHeight));
    }

    public void _showapps() {
        // The action bar is shown before the apps dialog opens.
        actionBarController.show();
        new AppsDialogFragment().show(getSupportFragmentManager(), "apps");
    }
}
