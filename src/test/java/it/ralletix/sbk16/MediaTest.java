/*
 * Drives Launcher's music and video calls through ShadowMediaPlayer. A shared info provider gives
 * every source 10000 ms of media with no preparation delay. A create listener records each player,
 * sets its video size from videoSize, and makes invalid-state calls fail. player() returns the
 * newest player, so assertions follow whichever player the Launcher made last. Video tests start
 * VideoPlayer from the intent the Launcher requested, hand it a surface, and count
 * onCompletionNative reports in the engine log.
 */
package it.ralletix.sbk16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Surface;
import android.view.ViewGroup;

import it.ralletix.sbk16.host.Host;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Music and the intro video on a 640x360 screen, as the engine calls them, then the rules they rest
 * on. Every asset plays as 10 s of media; videos have the size set in videoSize.
 */
@RunWith(RobolectricTestRunner.class)
// The music's saved state is static, kept for the process: the test of its defaults comes first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaTest
{
	private static final String MUSIC = "music/placeholder.ogg";

	/**
	 * Every MediaPlayer created during the current test, in creation order.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	/**
	 * Width and height applied to each new player; a test can replace it so that later players get
	 * another size.
	 */
	private int[] videoSize = {640, 480};
	private ActivityController<Launcher> controller;

	@Before
	public void start() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", videoSize[0]);
			ReflectionHelpers.setField(shadow, "videoHeight", videoSize[1]);
			// a player used in a state that it can't be used in fails as a device's does
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(player);
		});
		// The screen is set to 640x360 dp before launch, so the layout uses it.
		RuntimeEnvironment.setQualifiers("w640dp-h360dp");
		Host.install();
		Host.serve(new File("stubs/server"));
		controller = Host.launch();
		Host.settle();
	}

	private MediaPlayer player()
	{
		return players.get(players.size() - 1);
	}

	/**
	 * Under NAME_ASCENDING this name sorts before introVideo, music and the video tests, so it
	 * runs first. A release followed by a restart plays at gain 1 when no gain was ever set.
	 */
	@Test
	public void fullVolumeRestoredAfterReleaseWhenNoGainWasSet()
	{
		Launcher.MusicPlayerPlay(MUSIC);
		Launcher.MusicPlayerRelease();
		controller.pause().resume();
		Host.settle();
		Launcher.MusicPlayerPlay(MUSIC);
		assertTrue(Launcher.MusicPlayerIsPlaying());
		assertEquals(1f, shadowOf(player()).getLeftVolume(), 0);
	}

	@Test
	public void music()
	{
		Launcher.MusicPlayerPlay(MUSIC);
		assertTrue(Launcher.MusicPlayerIsPlaying());
		Launcher.MusicPlayerSetGain(0.5f);
		Launcher.MusicPlayerSetLoop(true);
		assertEquals(0.5f, shadowOf(player()).getLeftVolume(), 0);
		assertTrue(player().isLooping());
		Launcher.MusicPlayerPause();
		assertFalse(Launcher.MusicPlayerIsPlaying());
		Launcher.MusicPlayerResume();
		assertTrue(Launcher.MusicPlayerIsPlaying());
		Launcher.MusicPlayerStop();
		assertFalse(player().isPlaying());
		Launcher.MusicPlayerRelease();
		// After release the player is in the END state, and MusicPlayerIsPlaying still answers
		// false.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
		assertFalse(Launcher.MusicPlayerIsPlaying());
	}

	@Test
	public void musicStoppedOrFailedPlaysAgainOnResumeAndAPausedTrackGivesWayToTheNext()
	{
		Launcher.MusicPlayerPlay(MUSIC);
		Launcher.MusicPlayerStop();
		Launcher.MusicPlayerResume();
		// Resume after stop plays again once the main looper has run the queued work.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Launcher.MusicPlayerIsPlaying());
		// A simulated I/O error is followed by a resume that plays again.
		shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		Launcher.MusicPlayerResume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Launcher.MusicPlayerIsPlaying());

		// A track that was paused and then stopped does not block a new play.
		Launcher.MusicPlayerPause();
		Launcher.MusicPlayerStop();
		Launcher.MusicPlayerPlay(MUSIC);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Launcher.MusicPlayerIsPlaying());
	}

	/**
	 * Sends a screen broadcast and idles so that ScreenReceiver has seen it before the next step.
	 */
	private void lock(String action)
	{
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void musicFollowsTheActivityButNotWhileLockedAndResumesWhereReleased()
	{
		Launcher.MusicPlayerPlay(MUSIC);
		Launcher.MusicPlayerSetGain(0.25f);
		Launcher.MusicPlayerSetLoop(true);
		controller.pause();
		assertFalse(Launcher.MusicPlayerIsPlaying());
		controller.resume();
		assertTrue(Launcher.MusicPlayerIsPlaying());
		// While the screen is locked, the activity's resume does not restart music; after
		// user-present it does.
		lock(Intent.ACTION_SCREEN_OFF);
		controller.pause().resume();
		assertFalse(Launcher.MusicPlayerIsPlaying());
		lock(Intent.ACTION_USER_PRESENT);
		controller.pause().resume();
		assertTrue(Launcher.MusicPlayerIsPlaying());

		// Advancing the clock by 3 s moves playback at least 3000 ms into the 10000 ms track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		Launcher.MusicPlayerPause();
		int position = player().getCurrentPosition();
		assertTrue(position >= 3000);
		Launcher.MusicPlayerRelease();
		// The next start of the game (initGame) makes a new player.
		controller.pause().resume();
		Host.settle();
		Launcher.MusicPlayerPlay(MUSIC);
		shadowOf(Looper.getMainLooper()).idle();
		// The new player resumes at the saved position, with the gain and loop set before release.
		assertEquals(position, player().getCurrentPosition());
		assertEquals(0.25f, shadowOf(player()).getLeftVolume(), 0);
		assertTrue(player().isLooping());
	}

	/**
	 * Requests a video and builds VideoPlayer from the intent that was started. It puts a holder
	 * returning a real Surface into the SurfaceView's shadow and calls surfaceCreated as the
	 * system would. Idling then lets playback begin.
	 */
	private VideoPlayer video(String file, boolean skippable)
	{
		Launcher.VideoPlayerPlay(file, skippable);
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		VideoPlayer video = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
		// The system creates the video's surface.
		Surface surface = new Surface(new SurfaceTexture(0));
		ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder()
		{
			public Surface getSurface()
			{
				return surface;
			}
		};
		ReflectionHelpers.setField(shadowOf(video.surfaceView), "fakeSurfaceHolder", holder);
		video.surfaceCreated(holder);
		shadowOf(Looper.getMainLooper()).idle();
		return video;
	}

	/**
	 * Counts exact matches of one report in the engine log.
	 */
	private static int reports(String report)
	{
		return Collections.frequency(Host.engineLog(), report);
	}

	@Test
	public void introVideo()
	{
		VideoPlayer video = video("video/placeholder.3gp", true);
		assertTrue(player().isPlaying());
		video.findViewById(R.id.skipButton).performClick();
		// Skipping a skippable video reports true once and finishes the activity.
		assertEquals(1, reports("onCompletionNative(true)"));
		assertTrue(video.isFinishing());
	}

	@Test
	public void videoFitsTheScreenAndEndsOnce()
	{
		VideoPlayer video = video("video/placeholder.3gp", false);
		ViewGroup.LayoutParams size = video.surfaceView.getLayoutParams();
		// A 640x480 video on a 640x360 screen is limited by height: the scale is 360/480 = 0.75,
		// giving a width of 640 × 0.75 = 480 and a height of 360.
		assertEquals(480, size.width);
		assertEquals(360, size.height);
		// The skip button does nothing on an unskippable video; it only finishes after its 10 s.
		video.findViewById(R.id.skipButton).performClick();
		assertFalse(video.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertTrue(video.isFinishing());
		// Stopping after the natural end adds no second report.
		Launcher.VideoPlayerStop();
		assertEquals(1, reports("onCompletionNative(false)"));

		videoSize = new int[] {720, 240};
		video = video("video/placeholder.3gp", true);
		size = video.surfaceView.getLayoutParams();
		// A 720x240 video is limited by width: 240 × 640 / 720 = 213.33, truncated to 213.
		assertEquals(640, size.width);
		assertEquals(213, size.height);
		// On the second video, an error and then skip add one false report and no true report; the
		// count of 2 includes the first video's.
		shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		video.findViewById(R.id.skipButton).performClick();
		assertTrue(video.isFinishing());
		assertEquals(2, reports("onCompletionNative(false)"));
		assertEquals(0, reports("onCompletionNative(true)"));
	}

	@Test
	public void videoThatCannotBeOpenedEndsAtOnceUnplayed()
	{
		VideoPlayer video = video("video/missing.3gp", false);
		// A source that cannot be opened finishes the activity at once with a single false report.
		assertTrue(video.isFinishing());
		assertEquals(1, reports("onCompletionNative(false)"));
		// Neither laid out nor started.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.surfaceView.getLayoutParams().width);
	}
}
