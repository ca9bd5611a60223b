/*
 * Wraps a LibVLC player behind the VideoPlayer interface and draws video and subtitles onto two
 * SurfaceViews. loadUrl resets the track-detection state, then builds a new engine, player and
 * media and starts playback; any previous engine is released first. Engine events arrive through
 * onEvent, which turns them into numeric state codes for the state listener. Buffering and ESAdded
 * events also feed a check that holds back the audio and subtitle track lists until their counts
 * settle. pause may become a delayed stop that saves the position for play to seek back to, and
 * setResizeMode sizes both surfaces and sets the engine's aspect and scale, which getResizeMode
 * reads back.
 */
package ru.weltarel.wolfy.tv.androidstb.player;

import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.Toast;

import lib.common.base.core.android.utils.Logger;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.libvlc.util.AndroidUtil;

import ru.weltarel.wolfy.tv.appcore.video.MediaPlayerControl.AudioTrackInfoListener;
import ru.weltarel.wolfy.tv.appcore.video.MediaPlayerControl.SubtitleTrackInfoListener;

public final class VlcVideoPlayerWrapper implements VideoPlayer, IVLCVout.Callback, MediaPlayer.EventListener, IVLCVout.OnNewVideoLayoutListener {
	private static final String TAG = "VlcVideoPlayerWrapper";
	/**
	 * Static, so the engine and player are shared by all instances; a loadUrl or release on any
	 * instance releases them and sets both fields to null.
	 */
	private static MediaPlayer mediaPlayer;
	private static LibVLC libVlc;
	public static final Companion Companion = new Companion();
	private final SurfaceView videoSurface;
	private final SurfaceView subtitleSurface;
	private VideoPlayer.VideoPlayerStateListener stateListener;
	private AudioTrackInfoListener audioTracksListener;
	private SubtitleTrackInfoListener subtitleTracksListener;
	private SurfaceHolder surfaceHolder;
	private SurfaceHolder surfaceSubs;
	private Media media;
	private Function1<? super String, Unit> errorListener;
	/**
	 * hardwareDecoding, meanEnabled and hwAcceleration are read only while startPlayback builds
	 * the player and media, so setting them affects the next loadUrl, not the current stream.
	 */
	private boolean hardwareDecoding;
	private boolean meanEnabled;
	private int defaultWidth;
	private int defaultHeight;
	private int hwAcceleration;
	private Handler handler;
	/**
	 * Set by the delayed stop in schedulePause and used once by play, which seeks back to
	 * resumePosition and clears the flag.
	 */
	private boolean seekOnResume;
	private float resumePosition;
	private boolean pausable;
	/**
	 * Track-detection state; resetState clears it before each load and onTrackCountsChanged
	 * advances it.
	 */
	private int lastSpuCount;
	private int lastAudioCount;
	private byte stableCount;
	private boolean tracksLoading;
	private MediaPlayer.TrackDescription[] subtitleTracks;

	public VlcVideoPlayerWrapper(SurfaceView videoSurfaceView, SurfaceView subtitleSurfaceView, VideoPlayer.VideoPlayerStateListener stateListener) {
		this.videoSurface = videoSurfaceView;
		this.subtitleSurface = subtitleSurfaceView;
		this.stateListener = stateListener;
		// -1 matches no branch in startPlayback, so the decoder setting of the media is left as
		// the engine sets it.
		this.hwAcceleration = -1;
		// While true, Playing events report no state, so state 4 is only reported from Playing
		// after the track lists have been sent.
		this.tracksLoading = true;
	}

	public final boolean isHardwareDecoding() {
		return hardwareDecoding;
	}

	/**
	 * Stores null rather than an empty array when there are no subtitle tracks;
	 * notifySubtitleTracks checks for that null.
	 */
	private final void updateSpuTracks() {
		subtitleTracks = mediaPlayer.getSpuTracksCount() > 0 ? mediaPlayer.getSpuTracks() : null;
	}

	/**
	 * Removing every callback and message also drops the delayed stop posted by schedulePause, and
	 * clearing seekOnResume keeps a later play from seeking.
	 */
	private final void cancelPendingPause() {
		seekOnResume = false;
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Because of the short-circuit, stableCount only grows on events whose counts match the
	 * previous ones, and it is not cleared when they change. Starting at 0, the fourth matching
	 * event raises it to 4, which passes the check. That event clears tracksLoading, so later
	 * events no longer call this method.
	 */
	private final void onTrackCountsChanged() {
		int spuCount = mediaPlayer.getSpuTracksCount();
		int audioCount = mediaPlayer.getAudioTracksCount();
		// the track lists are reported once the counts have stayed the same for several events
		if (lastSpuCount == spuCount && lastAudioCount == audioCount && ++stableCount > 3) {
			tracksLoading = false;
			notifySubtitleTracks();
			notifyAudioTracks();
		}
		lastSpuCount = spuCount;
		lastAudioCount = audioCount;
	}

	/**
	 * Any exception during setup is caught, shown as a toast and logged, so a failed load can
	 * leave the engine or player half built.
	 */
	private final void startPlayback(String url) {
		if (mediaPlayer != null && libVlc != null) {
			releasePlayer();
		}
		cancelPendingPause();
		try {
			ArrayList<String> options = new ArrayList<>();
			options.add("--http-reconnect");
			options.add("--no-drop-late-frames");
			options.add("--no-skip-frames");
			options.add("--no-hdtv-fix");
			options.add("--vout=android_display");
			options.add("--deinterlace-mode=blend");
			options.add("--swscale-mode=0");
			options.add("--play-and-stop");
			// The option name and its value are passed as two separate list entries.
			options.add("--subsdec-encoding");
			options.add("UTF-8");
			libVlc = new LibVLC(videoSurface.getContext(), options);
			surfaceHolder = videoSurface.getHolder();
			surfaceHolder.setFormat(PixelFormat.RGBA_8888);
			surfaceHolder.setKeepScreenOn(true);
			mediaPlayer = new MediaPlayer(libVlc, meanEnabled ? "mean" : null);
			mediaPlayer.setEventListener(this);
			IVLCVout vlcVout = mediaPlayer.getVLCVout();
			// Views still attached are detached before the new surfaces are set.
			if (vlcVout.areViewsAttached()) {
				vlcVout.detachViews();
			}
			vlcVout.setVideoSurface(surfaceHolder.getSurface(), surfaceHolder);
			// The subtitle surface is placed above the video surface and is translucent, so the
			// video shows through.
			subtitleSurface.setZOrderMediaOverlay(true);
			surfaceSubs = subtitleSurface.getHolder();
			surfaceSubs.setFormat(PixelFormat.TRANSLUCENT);
			vlcVout.setSubtitlesSurface(surfaceSubs.getSurface(), surfaceSubs);
			vlcVout.addCallback(this);
			try {
				vlcVout.attachViews(this);
			} catch (Exception ignored) {
				// a failure to attach the views is ignored
			}
			media = new Media(libVlc, AndroidUtil.LocationToUri(url));
			media.addOption(":network-caching=1500");
			// With hardware decoding on Lollipop or later the option becomes
			// ":codec=mediacodec_ndk,all"; without it, ":codec=all".
			String mediaCodec = hardwareDecoding
					? (AndroidUtil.isLolliPopOrLater ? "mediacodec_ndk" : "mediacodec_jni") + ","
					: "";
			media.addOption(":codec=" + mediaCodec + "all");
			media.addOption(":video-paused");
			media.addOption(":clock-jitter=0");
			media.addOption(":clock-synchro=0");
			// 0 follows hardwareDecoding without forcing it; 1 and 2 force the hardware decoder
			// on, and 1 also adds the two "dr" options; any other value changes nothing.
			if (hwAcceleration == 0) {
				media.setHWDecoderEnabled(hardwareDecoding, false);
			} else if (hwAcceleration == 2 || hwAcceleration == 1) {
				media.setHWDecoderEnabled(true, true);
				if (hwAcceleration == 1) {
					media.addOption(":no-mediacodec-dr");
					media.addOption(":no-omxil-dr");
				}
			}
			mediaPlayer.setMedia(media);
			mediaPlayer.play();
		} catch (Exception e) {
			Toast.makeText(videoSurface.getContext(), "Error in creating player!", Toast.LENGTH_LONG).show();
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * If the Paused event arrives within 300 ms, onEvent cancels this check, so the stream is only
	 * stopped when the pause has not taken effect by then.
	 */
	private final void schedulePause() {
		cancelPendingPause();
		handler = new Handler(Looper.getMainLooper());
		// stops the stream if it is still playing shortly after the pause, remembering the position
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					resumePosition = mediaPlayer.getPosition();
					videoSurface.setSaveEnabled(true);
					videoSurface.setEnabled(false);
					mediaPlayer.stop();
					seekOnResume = true;
				}
				// Cleared after running so that cancelPendingPause has nothing left to remove.
				handler = null;
			}
		}, 300L);
	}

	/**
	 * Names and ids go out in the same order, with the current audio track id. With no tracks the
	 * lists are empty, not null, unlike the subtitle report.
	 */
	private final void notifyAudioTracks() {
		MediaPlayer.TrackDescription[] descriptions = getAudioTrackDescriptions();
		int audioTrack = mediaPlayer.getAudioTrack();
		ArrayList<String> names = new ArrayList<>();
		ArrayList<Integer> ids = new ArrayList<>();
		if (descriptions != null) {
			for (MediaPlayer.TrackDescription description : descriptions) {
				names.add(description.name);
				ids.add(description.id);
			}
		}
		if (audioTracksListener != null) {
			audioTracksListener.onAudioTrackInfo(names, ids, audioTrack);
		}
	}

	/**
	 * The log line shows the list as it was before updateSpuTracks refreshes it.
	 */
	private final void notifySubtitleTracks() {
		Logger.debug("extractSubtitles, mSubtitleTracksList is null =" + (subtitleTracks == null));
		updateSpuTracks();
		int spuTrack = mediaPlayer.getSpuTrack();
		if (subtitleTracks == null) {
			if (subtitleTracksListener != null) {
				subtitleTracksListener.onTrackInfo(null, null, spuTrack);
			}
			return;
		}
		ArrayList<String> names = new ArrayList<>();
		ArrayList<Integer> ids = new ArrayList<>();
		for (MediaPlayer.TrackDescription description : subtitleTracks) {
			names.add(description.name);
			ids.add(description.id);
		}
		if (subtitleTracksListener != null) {
			subtitleTracksListener.onTrackInfo(names, ids, spuTrack);
		}
	}

	private final MediaPlayer.TrackDescription[] getAudioTrackDescriptions() {
		return mediaPlayer.getAudioTracksCount() > 0 ? mediaPlayer.getAudioTracks() : null;
	}

	/**
	 * Does nothing unless an engine exists. The player is stopped and the media released, state 1
	 * is reported, the vout callback and views are removed, and then the player is released. The
	 * engine is released last, because the player and the media were created from it.
	 */
	private final void releasePlayer() {
		if (libVlc == null) {
			return;
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		if (media != null) {
			media.release();
		}
		if (stateListener != null) {
			stateListener.onStateChanged(1);
		}
		IVLCVout vlcVout = mediaPlayer != null ? mediaPlayer.getVLCVout() : null;
		if (vlcVout != null) {
			vlcVout.removeCallback(this);
			vlcVout.detachViews();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = null;
		resetSurfaceFormat(surfaceHolder);
		surfaceHolder = null;
		surfaceSubs = null;
		if (libVlc != null) {
			libVlc.release();
		}
		libVlc = null;
	}

	/**
	 * A null holder is ignored; otherwise the holder ends in OPAQUE format.
	 */
	private final void resetSurfaceFormat(SurfaceHolder holder) {
		if (holder != null) {
			holder.setFormat(PixelFormat.TRANSPARENT);
			holder.setFormat(PixelFormat.OPAQUE);
		}
	}

	/**
	 * Run before each load so that track detection starts over.
	 */
	private final void resetState() {
		lastSpuCount = 0;
		lastAudioCount = 0;
		stableCount = 0;
		tracksLoading = true;
		subtitleTracks = null;
	}

	public final void setHwAcceleration(int hwAcceleration) {
		this.hwAcceleration = hwAcceleration;
	}

	public final void setMeanEnabled(boolean enabled) {
		this.meanEnabled = enabled;
	}

	public final void setHardwareDecoding(boolean hardwareDecoding) {
		this.hardwareDecoding = hardwareDecoding;
	}

	/**
	 * Used by setResizeMode as the layout box, and as the video size when the player reports no
	 * video track size.
	 */
	public final void setDefaultSize(int width, int height) {
		this.defaultWidth = width;
		this.defaultHeight = height;
	}

	@Override
	public void setSubtitleTrackInfoListener(SubtitleTrackInfoListener subtitleTracksListener) {
		this.subtitleTracksListener = subtitleTracksListener;
	}

	/**
	 * Example with a 1920x1080 video and default size 1280x720, so ratio is 1.777: FIXED_4_3 gives
	 * 960x720; 16_9, FIT and FILL give 1280x720; ZOOM gives 2560x1440 with scale 4. The layout is
	 * applied even without a player. Known modes are returned unchanged; any other falls back to
	 * FILL settings and returns "RESIZE_MODE_FILL".
	 */
	@Override
	public String setResizeMode(String mode) {
		IMedia.VideoTrack videoTrack = mediaPlayer != null ? mediaPlayer.getCurrentVideoTrack() : null;
		double videoWidth = videoTrack != null ? videoTrack.width : 0;
		double videoHeight = videoTrack != null ? videoTrack.height : 0;
		double ratio = 1.0;
		if (videoWidth <= 0 || videoHeight <= 0) {
			videoWidth = defaultWidth;
			videoHeight = defaultHeight;
		}
		if (videoWidth > 0 && videoHeight > 0) {
			ratio = videoWidth / videoHeight;
		}
		double width = defaultWidth;
		double height = defaultHeight;
		switch (mode) {
			case "RESIZE_MODE_FIXED_4_3":
				if (mediaPlayer != null) {
					mediaPlayer.setAspectRatio("4:3");
					mediaPlayer.setScale(0.0F);
				}
				width = 4.0 / 3.0 * height;
				break;
			case "RESIZE_MODE_16_9":
				if (mediaPlayer != null) {
					mediaPlayer.setAspectRatio("16:9");
					mediaPlayer.setScale(0.0F);
				}
				width = 16.0 / 9.0 * height;
				break;
			case "RESIZE_MODE_FILL":
				if (mediaPlayer != null) {
					mediaPlayer.setAspectRatio(null);
					mediaPlayer.setScale(0.0F);
				}
				break;
			case "RESIZE_MODE_ZOOM":
				if (mediaPlayer != null) {
					mediaPlayer.setAspectRatio(null);
					mediaPlayer.setScale(4.0F);
				}
				double scaledWidth = ratio * height;
				height *= 2;
				width = 2 * scaledWidth;
				break;
			case "RESIZE_MODE_FIT":
				int fitWidth = (int) (videoSurface.getHeight() * ratio);
				if (mediaPlayer != null) {
					// The aspect string uses the view's current pixel height; a view 720 high
					// showing a 16:9 video gives "1280:720".
					mediaPlayer.setAspectRatio(fitWidth + ":" + videoSurface.getHeight());
					mediaPlayer.setScale(0.0F);
				}
				width = height * ratio;
				break;
			default:
				if (mediaPlayer != null) {
					mediaPlayer.setAspectRatio(null);
					mediaPlayer.setScale(0.0F);
				}
				mode = "RESIZE_MODE_FILL";
				break;
		}
		// Casting drops the fraction, so 4/3 of 1000 becomes 1333.
		int layoutWidth = (int) width;
		int layoutHeight = (int) height;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
		params.leftMargin = 0;
		params.topMargin = 0;
		params.gravity = Gravity.CENTER;
		videoSurface.setLayoutParams(params);
		// Both surfaces get the same parameters so the subtitles stay lined up over the video.
		subtitleSurface.setLayoutParams(params);
		if (mediaPlayer != null) {
			IVLCVout vlcVout = mediaPlayer.getVLCVout();
			if (vlcVout != null) {
				vlcVout.setWindowSize(layoutWidth, layoutHeight);
			}
		}
		return mode;
	}

	@Override
	public String getResizeMode() {
		// This mirrors setResizeMode: a non-zero scale means ZOOM, and any aspect string other
		// than the two fixed ones means FIT. Without a player it reads as FILL.
		if (mediaPlayer == null || mediaPlayer.getScale() == 0.0F) {
			String aspectRatio = mediaPlayer != null ? mediaPlayer.getAspectRatio() : null;
			if (aspectRatio == null) {
				return "RESIZE_MODE_FILL";
			}
			if (aspectRatio.equals("16:9")) {
				return "RESIZE_MODE_16_9";
			}
			if (aspectRatio.equals("4:3")) {
				return "RESIZE_MODE_FIXED_4_3";
			}
			return "RESIZE_MODE_FIT";
		}
		return "RESIZE_MODE_ZOOM";
	}

	/**
	 * Resumes playback first, then seeks to the fraction saved by the delayed stop if one
	 * happened.
	 */
	@Override
	public void play() {
		if (mediaPlayer != null) {
			mediaPlayer.play();
		}
		if (seekOnResume) {
			if (mediaPlayer != null) {
				mediaPlayer.setPosition(resumePosition);
			}
			seekOnResume = false;
		}
	}

	/**
	 * Ids below -1 are ignored; -1 itself is passed on.
	 */
	@Override
	public void selectAudioTrack(int trackId) {
		if (trackId < -1) {
			return;
		}
		if (mediaPlayer != null) {
			mediaPlayer.setAudioTrack(trackId);
		}
	}

	/**
	 * Example: with length 60000, pos 90000 becomes 60000 and pos -500 becomes 0; with length 0,
	 * any pos of 0 or above is used as is.
	 */
	@Override
	public void seekTo(long pos) {
		// The position is first capped at the length, once the engine knows it (above 0), and then
		// raised to at least 0.
		if (mediaPlayer != null) {
			long length = mediaPlayer.getLength();
			mediaPlayer.setTime(Math.max(length > 0L ? Math.min(pos, length) : pos, 0L));
		}
	}

	@Override
	public void loadUrl(String url) {
		resetState();
		startPlayback(url);
	}

	@Override
	public long getCurrentPosition() {
		// Without a player this is -1, as the engine reports for a player with no media.
		return mediaPlayer != null ? mediaPlayer.getTime() : -1L;
	}

	/**
	 * The listener is called at once, on the calling thread, with -1 when there is no player.
	 */
	@Override
	public void requestDuration(Function1<? super Long, Unit> listener) {
		listener.invoke(mediaPlayer != null ? mediaPlayer.getLength() : -1L);
	}

	@Override
	public void setErrorListener(Function1<? super String, Unit> listener) {
		this.errorListener = listener;
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	@Override
	public void selectSubtitleTrack(int trackId) {
		if (trackId < -1) {
			return;
		}
		if (mediaPlayer != null) {
			mediaPlayer.setSpuTrack(trackId);
		}
	}

	/**
	 * Layout changes from the engine are ignored; sizing is done only by setResizeMode.
	 */
	@Override
	public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
	}

	/**
	 * A view with zero width or height is logged and skipped. Otherwise the window matches the
	 * view and the aspect is set to 16:9 at scale 0, which getResizeMode reports as
	 * RESIZE_MODE_16_9.
	 */
	@Override
	public void onSurfacesCreated(IVLCVout vlcVout) {
		int width = videoSurface.getWidth();
		int height = videoSurface.getHeight();
		if (width * height == 0) {
			Log.e(TAG, "Invalid surface size");
			return;
		}
		mediaPlayer.getVLCVout().setWindowSize(width, height);
		mediaPlayer.setAspectRatio("16:9");
		mediaPlayer.setScale(0.0F);
	}

	/**
	 * Losing the surfaces releases the whole player, so playback must be started again with
	 * loadUrl.
	 */
	@Override
	public void onSurfacesDestroyed(IVLCVout vlcVout) {
		releasePlayer();
	}

	/**
	 * Only acts while playing. When the length is known (above 0) it pauses and schedules the
	 * delayed stop; otherwise it stops at once and saves no position.
	 */
	@Override
	public void pause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			if (mediaPlayer.getLength() > 0L) {
				mediaPlayer.pause();
				schedulePause();
			} else {
				mediaPlayer.stop();
			}
		}
	}

	/**
	 * The holder is kept before releasePlayer sets it to null, so keep-screen-on can still be
	 * turned off. The listeners are cleared after the release, so its state 1 report still reaches
	 * the listener.
	 */
	@Override
	public void release() {
		SurfaceHolder holder = surfaceHolder;
		releasePlayer();
		stateListener = null;
		errorListener = null;
		if (holder != null) {
			holder.setKeepScreenOn(false);
		}
	}

	@Override
	public void setOnAudioTrackInfoListener(AudioTrackInfoListener listener) {
		this.audioTracksListener = listener;
	}

	/**
	 * Stops playback and releases the media but keeps the player and engine, and drops any saved
	 * resume position.
	 */
	@Override
	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		if (media != null) {
			media.release();
		}
		seekOnResume = false;
	}

	/**
	 * EndReached and EncounteredError report 5, and an error also calls the error listener with
	 * null. Buffering at 0 reports 2, and at 100 reports 3 then 4. Paused cancels the delayed stop
	 * and reports 3.
	 */
	@Override
	public void onEvent(MediaPlayer.Event event) {
		if (event == null) {
			return;
		}
		switch (event.type) {
			case MediaPlayer.Event.EndReached:
				if (stateListener != null) {
					stateListener.onStateChanged(5);
				}
				break;
			case MediaPlayer.Event.Opening:
				break;
			case MediaPlayer.Event.Playing:
				if (!tracksLoading && stateListener != null) {
					stateListener.onStateChanged(4);
				}
				break;
			case MediaPlayer.Event.Buffering:
				if (event.getBuffering() <= 0.0F) {
					if (stateListener != null) {
						stateListener.onStateChanged(2);
					}
				} else if (event.getBuffering() >= 100.0F) {
					if (stateListener != null) {
						stateListener.onStateChanged(3);
					}
					if (stateListener != null) {
						stateListener.onStateChanged(4);
					}
				}
				if (tracksLoading) {
					onTrackCountsChanged();
				}
				break;
			case MediaPlayer.Event.Vout:
				break;
			case MediaPlayer.Event.ESAdded:
				if (tracksLoading) {
					onTrackCountsChanged();
				}
				break;
			case MediaPlayer.Event.Paused:
				cancelPendingPause();
				if (stateListener != null) {
					stateListener.onStateChanged(3);
				}
				break;
			case MediaPlayer.Event.EncounteredError:
				Log.i(TAG, "EncounteredError");
				if (stateListener != null) {
					stateListener.onStateChanged(5);
				}
				if (errorListener != null) {
					errorListener.invoke(null);
				}
				break;
			case MediaPlayer.Event.PausableChanged:
				pausable = event.getPausable();
				break;
			default:
				break;
		}
	}

	/**
	 * Lists the five mode names that setResizeMode accepts without falling back.
	 */
	public static final class Companion {

		private Companion() {
		}

		public static String[] getResizeModes() {
			return new String[]{"RESIZE_MODE_FIT", "RESIZE_MODE_ZOOM", "RESIZE_MODE_FILL", "RESIZE_MODE_16_9",
					"RESIZE_MODE_FIXED_4_3"};
		}
	}
}
