/*
 * Covers the eIT_Google installer with the expansion file absent. Launching starts the
 * DownloaderGoogle service and shows the popup with the downloader library's unlicensed status,
 * without initializing the engine. The GoogleAlarmReceiver broadcast starts that service, and
 * after Host.obbFile() is created the same broadcast starts nothing.
 */
package it.ralletix.sbk16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import it.ralletix.sbk16.host.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Google Play installer, expansion file missing: the download service and its alarm.
@RunWith(RobolectricTestRunner.class)
public class ExpansionDownloadTest
{
	@Test
	public void missingObbShowsTheDownloadersUnlicensedState() throws Exception
	{
		System.setProperty("sbk16.installer", "eIT_Google");
		Host.install();
		Host.launch();
		Application app = RuntimeEnvironment.getApplication();
		// Peeking leaves the recorded start in place; it must be the downloader service.
		assertEquals(DownloaderGoogle.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		Host.settle();
		assertTrue(Host.popup().isShowing());
		TextView status = Host.popup().getContentView().findViewById(R.id.status);
		// The status must equal the downloader library's unlicensed-failure string, resolved from
		// the app's resources.
		assertEquals(app.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed), status.getText().toString());
		assertFalse(Host.engineLog().contains("nativeInitGame()"));
	}

	@Test
	public void alarmStartsTheDownloadAgainOnlyWhileTheFileIsMissing() throws Exception
	{
		Host.install();
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(app, GoogleAlarmReceiver.class));
		// Idling the main looper delivers the broadcast before the started service is checked.
		shadowOf(app.getMainLooper()).idle();
		assertEquals(DownloaderGoogle.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		File obb = Host.obbFile();
		// An empty file at that path is enough to stop the next broadcast from starting the
		// service.
		obb.createNewFile();
		app.sendBroadcast(new Intent(app, GoogleAlarmReceiver.class));
		shadowOf(app.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
