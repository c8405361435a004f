/*
 * Checks Launcher's static file and device queries. Setup gives the telephony shadow a device id,
 * rotates the default display to 90 degrees, serves the stub pack, and launches. File reads are
 * verified through the last engine log entry, which records each nativeRead's descriptor, offset,
 * length and byte count. Device facts are read after changing shadowed memory info, the active
 * network and the input devices partway through the test.
 */
package it.ralletix.sbk16;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.Surface;

import it.ralletix.sbk16.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

/**
 * Files and device facts through Launcher's static entry points, as the engine calls them, on
 * a Launcher that installed the studio's data pack (installer eIT_CustomFTP).
 */
@RunWith(RobolectricTestRunner.class)
public class FilesAndDeviceTest
{
	private static final String IMEI = "356938035643809";

	private Application app;
	private Launcher launcher;

	@Before
	public void start() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		Host.install();
		Host.serve(new File("stubs/server"));
		launcher = Host.launch().get();
		Host.settle();
	}

	/**
	 * Throws if the engine log is empty; every caller reads it after a call that logs.
	 */
	private static String lastEngineCall()
	{
		List<String> log = Host.engineLog();
		return log.get(log.size() - 1);
	}

	@Test
	public void files() throws Exception
	{
		File folder = new File(app.getCacheDir(), "tracks");
		folder.mkdirs();
		File track = new File(folder, "track.bin");
		Files.write(track.toPath(), new byte[4321]);
		Files.write(new File(folder, "track2.bin").toPath(), new byte[1]);
		// An absolute path is read whole: offset 0 and a length equal to the file's 4321 bytes.
		assertTrue(Launcher.readFile(track.getAbsolutePath(), 0, 0, 0));
		assertTrue(lastEngineCall(), lastEngineCall().matches("nativeRead\\(fd=\\d+, offset=0, length=4321, .*\\) read 4321 bytes"));

		// Relative names are read from the downloaded pack's folder, the data path.
		File installed = new File(Launcher.GetDataPath());
		assertTrue(new File(installed, Launcher.CHECK_FILENAME).isFile());
		long size = new File(installed, "data.zip").length();
		assertTrue(Launcher.readFile("data.zip", 0, 0, 0));
		// The zero arguments passed in are echoed back as buffer=0, size=0, at=0, and the whole
		// installed pack is read.
		assertTrue(lastEngineCall(), lastEngineCall().endsWith("length=" + size + ", buffer=0, size=0, at=0) read " + size + " bytes"));

		// A file that is not there reaches no engine call.
		int calls = Host.engineLog().size();
		// A missing file gives false and adds no entry to the engine log.
		assertFalse(Launcher.readFile(track.getAbsolutePath() + ".missing", 0, 0, 0));
		assertEquals(calls, Host.engineLog().size());

		assertEquals(app.getFilesDir().getAbsolutePath(), Launcher.GetInternalPath());
		Launcher.DeleteAllFiles(folder.getAbsolutePath());
		// The folder itself remains but is emptied, so list() returns an empty array rather than
		// null.
		assertArrayEquals(new String[0], folder.list());
	}

	@Test
	public void deviceFacts() throws Exception
	{
		// The expected id is the CRC32 of the IMEI bytes as eight zero-padded lowercase hex
		// digits; for example, a CRC of 0x1a2b would give "00001a2b".
		CRC32 crc = new CRC32();
		crc.update(IMEI.getBytes());
		String id = String.format("%08x", crc.getValue());
		assertEquals(id, Launcher.getDeviceId_2());
		// The same id was also handed to the engine during startup.
		assertTrue(Host.engineLog().contains("nativeSetDeviceIDCRC(" + id + ")"));
		assertEquals(Surface.ROTATION_90, Launcher.GetDeviceOrientation());
		assertEquals("1.0", Launcher.GetVersionName());
		assertFalse(Launcher.isShowingSplashScreen());

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 3 << 30 is 3221225472 bytes; GetTotalRam must return the availMem set on the shadow.
		memory.availMem = 3L << 30;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals(3L << 30, Launcher.GetTotalRam());

		assertTrue(Launcher.isReachable());
		// With no active network, the Launcher reports itself unreachable.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(Launcher.isReachable());

		assertFalse(Launcher.isControllerConnected());
		// An input device with the gamepad source counts as a connected controller.
		shadowOf(app.getSystemService(InputManager.class)).addInputDevice(
				new InputDevice.Builder().setId(7).setName("pad").setSources(InputDevice.SOURCE_GAMEPAD).build());
		assertTrue(Launcher.isControllerConnected());

		Launcher.resumeMainActivity();
		Intent front = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Launcher.class.getName(), front.getComponent().getClassName());
		// The flags must be exactly REORDER_TO_FRONT, with no other flag set.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, front.getFlags());
	}
}
