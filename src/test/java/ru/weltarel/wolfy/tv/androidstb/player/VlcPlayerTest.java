/*
 * Drives VlcVideoPlayerWrapper on a video and a subtitle SurfaceView, feeding it libVLC
 * MediaPlayer events through onEvent. Reported states and track-list reports are collected. Each
 * track report records the states seen so far, which shows where it falls relative to them.
 */
package ru.weltarel.wolfy.tv.androidstb.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.MediaPlayer.Event;

@RunWith(RobolectricTestRunner.class)
public class VlcPlayerTest {

    private final List<Integer> states = new ArrayList<>();
    private final List<String> trackReports = new ArrayList<>();
    private SurfaceView video;
    private VlcVideoPlayerWrapper player;

    @Before
    public void setUp() {
        FrameLayout screen = new FrameLayout(RuntimeEnvironment.getApplication());
        video = new SurfaceView(screen.getContext());
        SurfaceView subtitles = new SurfaceView(screen.getContext());
        screen.addView(video);
        screen.addView(subtitles);
        player = new VlcVideoPlayerWrapper(video, subtitles, states::add);
        player.setOnAudioTrackInfoListener((names, ids, selected) -> trackReports.add("audio " + names + ids + " after " + states));
        player.setSubtitleTrackInfoListener((names, ids, selected) -> trackReports.add("subtitles " + names + ids + " after " + states));
    }

    @After
    public void tearDown() {
        player.release();
    }

    private void send(int type, float buffering) {
        // Builds an engine event of the given type and buffering value and hands it straight to
        // the wrapper's onEvent.
        player.onEvent(new Event(type, buffering, false));
    }

    @Test
    public void playsAndMapsEngineEvents() {
        player.loadUrl("udp://@239.0.0.1:1234");
        assertTrue(player.isPlaying());
        send(Event.Paused, 0);
        send(Event.EndReached, 0);
        player.loadUrl("file:///no/such.ts");
        assertFalse(player.isPlaying());
        player.release();
        // Covers the first load, Paused, EndReached, the failed second load and release.
        assertEquals(Arrays.asList(2, 3, 4, 4, 3, 5, 1, 5, 1), states);
    }

    @Test
    public void trackListsAreReportedOnceSettled() {
        player.loadUrl("http://127.0.0.1/live");
        // Right after the load both lists are reported once, after states 2, 3 and 4: subtitles
        // with null lists, audio with empty ones.
        assertEquals(Arrays.asList("subtitles nullnull after [2, 3, 4]", "audio [][] after [2, 3, 4]"), trackReports);
        for (int i = 0; i < 4; i++) {
            send(Event.ESAdded, 0);
        }
        // Later ESAdded events trigger no further reports.
        assertEquals(2, trackReports.size());

        player.loadUrl("file:///no/such.ts");
        states.clear();
        send(Event.Playing, 0);
        // After the failed load, a Playing event must not report state 4.
        assertFalse(states.contains(4));
    }

    @Test
    public void seekAndQueriesWithoutEnginePlayerOrKnownLength() {
        player.seekTo(1000);
        // Before any load there is no engine player, so the seek is dropped and both the position
        // and the duration are -1.
        assertEquals(-1, player.getCurrentPosition());
        long[] duration = {0};
        player.requestDuration(value -> {
            duration[0] = value;
            return null;
        });
        assertEquals(-1, duration[0]);
        player.loadUrl("http://127.0.0.1/live");
        player.seekTo(5000);
        // Once loaded, a seek sets the position even though the stream's length is not known.
        assertEquals(5000, player.getCurrentPosition());
    }

    @Test
    public void pauseStopsLiveStream() {
        player.loadUrl("http://127.0.0.1/live");
        states.clear();
        // On a live stream, pause stops playback and reports no state.
        player.pause();
        assertFalse(player.isPlaying());
        assertTrue(states.isEmpty());
    }

    @Test
    public void resizeModesSizeTheSurfaces() {
        player.setDefaultSize(1920, 1080);
        assertEquals("RESIZE_MODE_16_9", player.setResizeMode("RESIZE_MODE_16_9"));
        // 16:9 on a 1920 × 1080 default size keeps the full width.
        assertEquals(1920, video.getLayoutParams().width);
        player.setResizeMode("RESIZE_MODE_ZOOM");
        // ZOOM doubles both sides, giving 3840 × 2160.
        assertEquals(3840, video.getLayoutParams().width);
        assertEquals(2160, video.getLayoutParams().height);
        player.loadUrl("http://127.0.0.1/live");
        // After a load, SQUEEZE is not accepted and the mode falls back to FILL.
        assertEquals("RESIZE_MODE_FILL", player.setResizeMode("RESIZE_MODE_SQUEEZE"));
        assertEquals("RESIZE_MODE_FILL", player.getResizeMode());
    }
}
