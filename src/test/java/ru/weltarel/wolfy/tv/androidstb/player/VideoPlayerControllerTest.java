/*
 * Exercises VideoPlayerController, which switches among three players, each with its own view. The
 * native player lives inside the frame, ExoPlayer uses the PlayerView, and libVLC uses a video and
 * a subtitle SurfaceView. The tests check which views are visible for each type, that quick native
 * loads collapse into one, and that release drops a pending load. They also check that recreating
 * keeps the type and listeners, and how video size and resize modes are applied. All four views
 * share one parent, which gives them the layout params read in the size test.
 */
package ru.weltarel.wolfy.tv.androidstb.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static ru.weltarel.wolfy.tv.androidstb.TestSupport.await;
import static ru.weltarel.wolfy.tv.androidstb.TestSupport.createSurface;
import static ru.weltarel.wolfy.tv.androidstb.TestSupport.idle;
import static ru.weltarel.wolfy.tv.androidstb.TestSupport.media;
import static ru.weltarel.wolfy.tv.androidstb.TestSupport.platformPlayers;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import ru.weltarel.wolfy.tv.appcore.video.ImpulsSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerControllerTest {

    private final List<Integer> states = new ArrayList<>();
    private FrameLayout frame;
    private PlayerView exoView;
    private SurfaceView vlcView;
    private SurfaceView subtitleView;
    private VideoPlayerController controller;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout screen = new FrameLayout(context);
        frame = new FrameLayout(context);
        exoView = new PlayerView(context);
        vlcView = new SurfaceView(context);
        subtitleView = new SurfaceView(context);
        for (View view : new View[] {frame, exoView, vlcView, subtitleView}) {
            screen.addView(view);
        }
        controller = new VideoPlayerController(frame, exoView, vlcView, subtitleView, states::add, shutter -> null);
    }

    @After
    public void tearDown() {
        controller.release();
        idle();
    }

    private List<Integer> visibilities() {
        return Arrays.asList(frame.getVisibility(), exoView.getVisibility(), vlcView.getVisibility(), subtitleView.getVisibility());
    }

    @Test
    public void eachPlayerTypeShowsOnlyItsView() {
        controller.setPlayerType("exoplayer");
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE), visibilities());
        controller.setPlayerType("libvlc");
        // libVLC shows both its video and its subtitle view.
        assertEquals(Arrays.asList(View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE), visibilities());
        controller.setPlayerType("native");
        assertEquals(Arrays.asList(View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE), visibilities());
    }

    @Test
    public void nativeLoadsAreDebounced() throws InterruptedException {
        controller.setPlayerType("native");
        View first = frame.getChildAt(0);
        List<ShadowMediaPlayer> platform = platformPlayers();
        // The first URL has no registered media; only the second may ever reach a platform player.
        controller.playUri("http://127.0.0.1/first.ts");
        controller.playUri(media("http://127.0.0.1/second.ts", 60000));
        // The controller swaps in a new surface view for the load later, so the looper is run
        // until the frame's first child changes.
        await(() -> frame.getChildAt(0) != first);
        createSurface((ImpulsSurfaceView) frame.getChildAt(0));
        idle();
        assertEquals(1, platform.size());
        assertEquals(DataSource.toDataSource("http://127.0.0.1/second.ts"), platform.get(0).getDataSource());
        assertTrue(controller.isPlaying());
        assertEquals(Arrays.asList(2, 2, 1, 4), states);
    }

    @Test
    public void releaseDropsPendingNativeLoad() throws InterruptedException {
        controller.setPlayerType("native");
        controller.playUri("http://127.0.0.1/a.ts");
        controller.release();
        // A real second passes and the looper runs, so a delayed load would have had time to add
        // its view; none may.
        Thread.sleep(1000);
        idle();
        assertEquals(0, frame.getChildCount());
    }

    @Test
    public void recreatePlayerKeepsTypeAndListeners() {
        List<String> errors = new ArrayList<>();
        controller.setErrorListener(errors::add);
        controller.setPlayerType("libvlc_mediacodec");
        // Reads the private field named player by reflection, so renaming that field breaks the
        // test.
        Object before = ReflectionHelpers.getField(controller, "player");
        controller.recreatePlayer();
        VlcVideoPlayerWrapper player = ReflectionHelpers.getField(controller, "player");
        assertNotSame(before, player);
        // The "libvlc_mediacodec" type survives the recreation as hardware decoding.
        assertTrue(player.isHardwareDecoding());
        controller.playUri("file:///no/such.ts");
        // The error listener set before recreation still receives the failure, with a null
        // message.
        assertEquals(Arrays.asList((String) null), errors);
    }

    @Test
    public void videoSizeUsesStoredModeOnlyForNegativeFrames() {
        controller.setPlayerType("libvlc");
        controller.setAspectRatioMode("RESIZE_MODE_ZOOM");
        // Negative frame sizes make the controller size the view by the stored ZOOM mode, so a
        // width of 1280 doubles to 2560.
        controller.updateVideoSize(-1, -1, 1280, 720);
        assertEquals(2560, vlcView.getLayoutParams().width);
        // With a real frame size the stored mode is not applied and the width stays 1280.
        controller.updateVideoSize(1280, 720, 1280, 720);
        assertEquals(1280, vlcView.getLayoutParams().width);
    }

    @Test
    public void withoutPlayerGettersReturnDefaults() {
        // No player type was set, so every getter falls back to its default.
        controller.playUri("http://127.0.0.1/x.ts");
        assertEquals(0, controller.getCurrentPosition());
        assertFalse(controller.isPlaying());
        assertEquals("RESIZE_MODE_FILL", controller.getResizeMode());
        assertEquals(0, controller.getResizeModes("unknown").length());
    }
}
