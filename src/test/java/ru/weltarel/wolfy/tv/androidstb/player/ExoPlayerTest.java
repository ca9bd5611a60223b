/*
 * Drives ExoVideoPlayerWrapper on a real PlayerView with three local inputs: a generated silent
 * WAV file, a missing file, and an HLS playlist served by an in-process HTTP server. Reported
 * states and errors are collected in lists, and await runs the main looper until the expected
 * entry appears. Track choices are checked through the DefaultTrackSelector's parameters for the
 * renderer of the wanted type.
 */
package ru.weltarel.wolfy.tv.androidstb.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.weltarel.wolfy.tv.androidstb.TestSupport.await;
import static ru.weltarel.wolfy.tv.androidstb.TestSupport.idle;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerTest {

    private final List<Integer> states = Collections.synchronizedList(new ArrayList<>());
    private final List<String> errors = new ArrayList<>();
    private PlayerView playerView;
    private ExoVideoPlayerWrapper player;

    @Before
    public void setUp() {
        playerView = new PlayerView(RuntimeEnvironment.getApplication());
        player = new ExoVideoPlayerWrapper(playerView, states::add, 0, false, visible -> null);
        player.setErrorListener(message -> {
            errors.add(message);
            return null;
        });
    }

    @After
    public void tearDown() {
        player.release();
        idle();
    }

    /** A second of silence as 16-bit mono PCM in a WAV file. */
    private static String wavFile() throws IOException {
        // 8000 samples at 8000 Hz make one second of 16-bit mono, that is 16000 data bytes, left
        // as zeros and so silent. The RIFF size counts what follows its own 8 bytes: 36 + 16000.
        int samples = 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        // The fmt chunk is 16 bytes long and holds format 1 (PCM), 1 channel, 8000 Hz, 16000 bytes
        // per second (8000 × 2), block align 2 and 16 bits per sample.
        wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        File file = File.createTempFile("silence", ".wav");
        file.deleteOnExit();
        Files.write(file.toPath(), wav.array());
        return "file://" + file.getAbsolutePath();
    }

    private DefaultTrackSelector trackSelector() {
        // Assumes the view's player is a SimpleExoPlayer built with a DefaultTrackSelector;
        // otherwise the casts fail.
        return (DefaultTrackSelector) ((SimpleExoPlayer) playerView.getPlayer()).getTrackSelector();
    }

    @Test
    public void localFilePlaysAndListsAudioTracks() throws Exception {
        List<Integer> audioIds = new ArrayList<>();
        player.setOnAudioTrackInfoListener((names, ids, selected) -> audioIds.addAll(ids));
        player.loadUrl(wavFile());
        // Waits for both state 4 and a non-empty audio report. The one-second file has a single
        // audio track, reported with id 0.
        await(() -> states.contains(4) && !audioIds.isEmpty());
        assertTrue(states.indexOf(3) < states.indexOf(4));
        assertEquals(Collections.singletonList(0), audioIds);

        player.selectAudioTrack(0);
        idle();
        MappingTrackSelector.MappedTrackInfo info = trackSelector().getCurrentMappedTrackInfo();
        int audio = rendererOfType(info, C.TRACK_TYPE_AUDIO);
        // Choosing a track is expected to show up as a selection override on the audio renderer's
        // track groups.
        assertTrue(trackSelector().getParameters().hasSelectionOverride(audio, info.getTrackGroups(audio)));
    }

    private static int rendererOfType(MappingTrackSelector.MappedTrackInfo info, int type) {
        // Returns the first renderer of the type. A missing type fails the test instead of
        // returning -1.
        for (int i = 0; i < info.getRendererCount(); i++) {
            if (info.getRendererType(i) == type) {
                return i;
            }
        }
        throw new AssertionError("no renderer of type " + type);
    }

    @Test
    public void subtitleSelectionDisablesOrOverrides() throws Exception {
        player.loadUrl(wavFile());
        await(() -> states.contains(4));
        // -1 switches subtitles off by disabling the text renderer without an override; 0 enables
        // the renderer again with an override.
        player.selectSubtitleTrack(-1);
        idle();
        MappingTrackSelector.MappedTrackInfo info = trackSelector().getCurrentMappedTrackInfo();
        int text = rendererOfType(info, C.TRACK_TYPE_TEXT);
        assertTrue(trackSelector().getParameters().getRendererDisabled(text));
        assertFalse(trackSelector().getParameters().hasSelectionOverride(text, info.getTrackGroups(text)));
        player.selectSubtitleTrack(0);
        idle();
        assertFalse(trackSelector().getParameters().getRendererDisabled(text));
        assertTrue(trackSelector().getParameters().hasSelectionOverride(text, info.getTrackGroups(text)));
    }

    @Test
    public void missingFileReachesErrorListener() throws Exception {
        player.loadUrl("file:///no/such/file.wav");
        await(() -> !errors.isEmpty());
    }

    @Test
    public void hlsUrlGoesThroughHls() throws Exception {
        // The handler runs on the server's own threads, so the list is synchronized for the test
        // thread reading it in await.
        List<String> requested = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            byte[] body = ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\nseg0.ts\n#EXT-X-ENDLIST\n")
                    .getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The playlist names seg0.ts relative to /live/, so a request for /live/seg0.ts shows
            // it was parsed as HLS. The extension is upper case, so that choice must not depend on
            // its case.
            player.loadUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/live/index.M3U8");
            await(() -> requested.contains("/live/seg0.ts"));
        } finally {
            // Stops the server at once, even when await fails.
            server.stop(0);
        }
    }

    @Test
    public void unknownResizeModeFallsBackToFill() {
        // Setting ZOOM first makes the fallback to FILL a real change rather than a leftover
        // default.
        player.setResizeMode("RESIZE_MODE_ZOOM");
        idle();
        assertEquals("RESIZE_MODE_FILL", player.setResizeMode("RESIZE_MODE_SOMETHING"));
        idle();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView.getResizeMode());
        assertEquals("RESIZE_MODE_FILL", player.getResizeMode());
    }

    @Test
    public void seekWhileDurationIsUnknownKeepsThePosition() {
        // Nothing is loaded, so the duration is unknown, yet the position must still become 5000.
        player.seekTo(5000);
        idle();
        assertEquals(5000, playerView.getPlayer().getCurrentPosition());
    }
}
