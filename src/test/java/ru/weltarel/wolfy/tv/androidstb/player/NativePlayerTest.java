/*
 * Drives NativeVideoPlayerWrapper, which puts an ImpulsSurfaceView into the frame, against
 * Robolectric's ShadowMediaPlayer. setUp collects the platform players and raises the view's
 * surface. Each test then loads a registered 90-second source, idles so preparation completes, and
 * fires info, error or completion callbacks on the shadow. It checks the reported states, error
 * reports, retries and layout that result.
 */
package ru.weltarel.wolfy.tv.androidstb.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.weltarel.wolfy.tv.androidstb.TestSupport.createSurface;
import static ru.weltarel.wolfy.tv.androidstb.TestSupport.idle;
import static ru.weltarel.wolfy.tv.androidstb.TestSupport.media;
import static ru.weltarel.wolfy.tv.androidstb.TestSupport.platformPlayers;

import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import ru.weltarel.wolfy.tv.appcore.video.ImpulsSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerTest {

    private final List<Integer> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private List<ShadowMediaPlayer> platform;
    private FrameLayout frame;
    private NativeVideoPlayerWrapper player;

    @Before
    public void setUp() {
        FrameLayout screen = new FrameLayout(RuntimeEnvironment.getApplication());
        frame = new FrameLayout(screen.getContext());
        // Adding the frame to a parent gives it layout params, whose height the aspect test reads.
        screen.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        player = new NativeVideoPlayerWrapper(frame, states::add);
        player.setErrorListener(message -> {
            errors.add(String.valueOf(message));
            return null;
        });
        // Registered before any load, so every platform player the wrapper creates lands in the
        // list.
        platform = platformPlayers();
        createSurface((ImpulsSurfaceView) frame.getChildAt(0));
    }

    private ShadowMediaPlayer load(String name) {
        player.loadUrl(media("http://127.0.0.1/" + name, 90000));
        idle();
        // The newest platform player belongs to this load; a retry adds another.
        return platform.get(platform.size() - 1);
    }

    @Test
    public void playsAndReportsStates() {
        ShadowMediaPlayer shadow = load("a.ts");
        player.play();
        assertTrue(player.isPlaying());
        long[] duration = new long[1];
        player.requestDuration(value -> {
            duration[0] = value;
            return null;
        });
        assertEquals(90000, duration[0]);
        shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        // Switches the shadow to emulate a real player's handling of calls made in a wrong state.
        shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        shadow.invokeCompletionListener();
        assertEquals(0, player.getCurrentPosition());
        player.release();
        assertEquals(Arrays.asList(4, 2, 3, 5, 1), states);
        assertEquals(0, frame.getChildCount());
    }

    @Test
    public void aspectModeLaysOutTheView() {
        platformPlayerWithVideo(640, 480);
        ImpulsSurfaceView view = (ImpulsSurfaceView) frame.getChildAt(0);
        player.setDisplaySize(1920, 1080);
        assertEquals("RESIZE_MODE_FIXED_4_3", player.setResizeMode("RESIZE_MODE_FIXED_4_3"));
        assertEquals("RESIZE_MODE_FIXED_4_3", player.getResizeMode());
        // A 4:3 picture fitted to a height of 1080 is 1080 × 4 / 3 = 1440 wide.
        assertEquals(1440, view.getLayoutParams().width);
        assertEquals(1080, frame.getLayoutParams().height);
    }

    private ShadowMediaPlayer platformPlayerWithVideo(int width, int height) {
        // The shadow keeps a single create listener, so this one replaces the listener from setUp
        // and must add to platform itself. The video size is written into the shadow's fields by
        // reflection.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", width);
            ReflectionHelpers.setField(shadow, "videoHeight", height);
            platform.add(shadow);
        });
        return load("b.ts");
    }

    @Test
    public void ioErrorRetriesOnceThenReports() {
        ShadowMediaPlayer first = load("c.ts");
        // An IO error is retried with a new platform player instead of being reported.
        first.invokeErrorListener(MediaPlayer.MEDIA_ERROR_IO, 0);
        idle();
        assertEquals(0, errors.size());
        assertEquals(2, platform.size());
        platform.get(1).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // A second IO error, on the retried player, is reported. Its message is null, which
        // String.valueOf turns into "null".
        platform.get(1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_IO, 0);
        assertEquals(Arrays.asList("null"), errors);
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void errorCountRestartsAfterFive() {
        ShadowMediaPlayer shadow = load("d.ts");
        // SERVER_DIED is reported at once: error 1.
        shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 1);
        assertEquals(1, errors.size());
        shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_IO, 0);
        idle();
        ShadowMediaPlayer retried = platform.get(platform.size() - 1);
        // Errors 2 to 5, all on the retried player.
        for (int count = 2; count <= 5; count++) {
            retried.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        }
        assertEquals(5, errors.size());
        int created = platform.size();
        // After five reported errors an IO error is again retried rather than reported, so the
        // count has started over and a new platform player is created.
        retried.invokeErrorListener(MediaPlayer.MEDIA_ERROR_IO, 0);
        assertEquals(5, errors.size());
        assertEquals(created + 1, platform.size());
    }

    @Test
    public void stopWhilePreparingKeepsItStopped() {
        player.loadUrl(media("http://127.0.0.1/f.ts", 90000));
        player.play();
        // Stopping before idle lets preparation finish, so the prepared player must not start and
        // no state may be reported.
        player.stop();
        idle();
        assertFalse(player.isPlaying());
        assertEquals(Arrays.asList(), states);
    }

    @Test
    public void seekBeforePrepareWaitsForPreparation() {
        player.loadUrl(media("http://127.0.0.1/e.ts", 90000));
        // The seek is held until preparation: the position stays 0 until the looper runs.
        player.seekTo(30000);
        assertEquals(0, player.getCurrentPosition());
        idle();
        assertEquals(30000, player.getCurrentPosition());
    }
}
