/*
 * Each test starts a Launcher through Host with an empty expansion file in place. It then drives
 * ads, Play Games and analytics through Launcher's static methods and checks the FatCat log tag,
 * the engine call log and the activities started for results. GPGManager's private singleton is
 * read by reflection, so tests can inspect its GoogleApiClient and its queued-achievement flag.
 */
package it.ralletix.sbk16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import it.ralletix.sbk16.host.Host;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Interstitials, video ads, Play Games and analytics through Launcher's static entry points on a
 * Launcher started with its expansion file present, then the Play Games rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsGamesAnalyticsTest
{
	private Launcher launcher;

	@Before
	public void start() throws Exception
	{
		// Set before Host.install and the launch, so both see it.
		System.setProperty("sbk16.installer", "eIT_Google");
		Host.install();
		File obb = Host.obbFile();
		// An empty file is enough for the launch the tests rely on.
		obb.createNewFile();
		// get() yields the launched activity; settle then runs the work the launch queued.
		launcher = Host.launch().get();
		Host.settle();
	}

	@After
	public void stop()
	{
		// The next test's Launcher gets its own Play Games manager.
		GPGManager.release();
	}

	/**
	 * Reads the private static instance, so the tests see the manager the Launcher uses rather
	 * than a new one.
	 */
	private static GPGManager gpg() throws Exception
	{
		Field instance = GPGManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		return (GPGManager) instance.get(null);
	}

	/**
	 * At launch an interstitial is ready, so the first show runs through shown, dismissed and a
	 * reload. Two shows back to back then log a single show attempt that finds no ad; the engine
	 * is told once, and a reload follows.
	 */
	@Test
	public void interstitialShownWhenReadyElseEngineToldAndReloadedAndConsentDialogShown()
	{
		ShadowLog.clear();
		Launcher.ShowInterstitial();
		Host.settle();
		assertEquals(List.of("Java: SHOW INTERSTITIAL AD", "Java: INTERSTITIAL SHOWN", "Java: INTERSTITIAL DISMISSED",
				"Java: INTERSTITIAL AD READY"), Host.log("FatCat"));

		ShadowLog.clear();
		Launcher.ShowInterstitial();
		Launcher.ShowInterstitial();
		Host.settle();
		assertEquals(List.of("notifyAdLoadFailed()"), Host.engineLog());
		assertEquals(List.of("Java: SHOW INTERSTITIAL AD", "Java: INTERSTITIAL AD NOT READY", "Java: AD MANAGER RELOAD",
				"Java: INTERSTITIAL AD READY"), Host.log("FatCat"));

		Launcher.ShowConsentDialog();
		Host.settle();
		// The screen text is the assertion's message, so a failure prints what was shown.
		assertTrue(Host.screen(), Host.screen().contains("dialog: message='Allow personalised ads?' [Yes] [No]"));
	}

	/**
	 * With fine location denied, init and release still leave the manager inactive. After a new
	 * init, the first interstitial is not ready: the engine gets notifyAdLoadFailed and a reload
	 * follows.
	 */
	@Test
	public void withoutLocationPermissionNoInterstitialIsReadyAndReleaseStillEnds()
	{
		AdManager.release();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		AdManager.init(launcher);
		Host.settle();
		AdManager.release();
		assertFalse(AdManager.isActive());

		AdManager.init(launcher);
		Host.settle();
		ShadowLog.clear();
		Launcher.ShowInterstitial();
		Host.settle();
		assertEquals(List.of("notifyAdLoadFailed()"), Host.engineLog());
		assertEquals(List.of("Java: INTERSTITIAL AD NOT READY", "Java: AD MANAGER RELOAD", "Java: INTERSTITIAL AD READY"), Host.log("FatCat"));
	}

	@Test
	public void videoAdCompletesAndReloads()
	{
		ShadowLog.clear();
		Launcher.ShowVideoAd();
		Host.settle();
		// A shown video tells the engine it completed and then that the next one is ready; a
		// reload only reports ready.
		assertEquals(List.of("setVideoAdvCompleted()", "setVideoAdvReady()"), Host.engineLog());

		ShadowLog.clear();
		Launcher.ReloadVideoAd();
		Host.settle();
		assertEquals(List.of("setVideoAdvReady()"), Host.engineLog());
	}

	@Test
	public void signInThenAchievementsAndLeaderboards() throws Exception
	{
		// Not connected after launch; ConnectToGooglePlayGames(true) connects once the looper
		// settles.
		assertFalse(Launcher.IsGooglePlayGamesConnected());
		Launcher.ConnectToGooglePlayGames(true);
		Host.settle();
		assertTrue(Launcher.IsGooglePlayGamesConnected());

		Launcher.UnlockAchievement("first_win");
		Launcher.SubmitValueToLeaderboard("best_lap", 8123);
		Launcher.ShowAchievements();
		Launcher.ShowLeaderboard("best_lap");
		GoogleApiClient client = gpg().googleApiClient;
		assertEquals(List.of("first_win"), client.unlockedAchievements);
		// The score 8123 is stored as a long, hence 8123L.
		assertEquals(Map.of("best_lap", 8123L), client.submittedScores);
		// The two started requests are 9002, carrying the leaderboard id as its leaderboardId
		// extra, and then 9003.
		ShadowActivity.IntentForResult board = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(9002, board.requestCode);
		assertEquals("best_lap", board.intent.getStringExtra("leaderboardId"));
		assertEquals(9003, shadowOf(launcher).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void eventsReachFlurry()
	{
		Launcher.logEvent("race_won");
		Launcher.logEvent("race_end", Map.of("track", "Imola"));
		// The first line is the agent's init at launch, before the two events.
		assertEquals(List.of("init(YOUR_FLURRY_INTERNAL_API_KEY)", "logEvent(race_won)", "logEvent(race_end, {track=Imola})"),
				Host.log("FlurryAgent"));
	}

	/**
	 * The test makes no connect call. The id is only queued at first, and after settling it is
	 * unlocked and the flag cleared.
	 */
	@Test
	public void achievementQueuedWhileDisconnectedIsUnlockedOnConnect() throws Exception
	{
		GPGManager gpg = gpg();
		Launcher.UnlockAchievement("first_win");
		assertTrue(gpg.pendingAchievement);
		assertTrue(gpg.googleApiClient.unlockedAchievements.isEmpty());
		Host.settle();
		assertEquals(List.of("first_win"), gpg.googleApiClient.unlockedAchievements);
		assertFalse(gpg.pendingAchievement);
	}

	/**
	 * The client fails both connects with the same resolution intent. Across both attempts only
	 * one activity for result, with code 9001, is started, and the client stays disconnected.
	 * Returning RESULT_OK for that intent then connects it.
	 */
	@Test
	public void connectionFailureStartsOneResolutionAndSignInResultReconnects() throws Exception
	{
		GoogleApiClient client = gpg().googleApiClient;
		Intent signIn = new Intent("sign-in");
		client.nextConnectFailure = new ConnectionResult(4, signIn);
		Launcher.ConnectToGooglePlayGames(false);
		Host.settle();
		client.nextConnectFailure = new ConnectionResult(4, signIn);
		Launcher.ConnectToGooglePlayGames(true);
		Host.settle();
		assertEquals(9001, shadowOf(launcher).getNextStartedActivityForResult().requestCode);
		assertNull(shadowOf(launcher).getNextStartedActivityForResult());
		assertFalse(Launcher.IsGooglePlayGamesConnected());

		shadowOf(launcher).receiveResult(signIn, Activity.RESULT_OK, null);
		Host.settle();
		assertTrue(Launcher.IsGooglePlayGamesConnected());
	}
}
