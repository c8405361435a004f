/*
 * Covers a start where data.zip and the check file already sit in the app's assets directory. Each
 * test writes a check file of 16 zero bytes followed by a device id, launches, then reads back the
 * check file and data.zip from the data path. A matching id keeps the pre-written data.zip, while
 * another id causes the stub server's pack to be fetched again. In both cases the check file ends
 * up holding this device's id.
 */
package it.ralletix.sbk16;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import it.ralletix.sbk16.host.Host;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A later start, the pack already installed (data.zip and downloaded.txt in the assets folder). */
@RunWith(RobolectricTestRunner.class)
public class InstalledStartTest
{
	private static final String DEVICE = "d0c38af3"; // CRC32 hex of the IMEI below

	private File folder;

	@Before
	public void install() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		Host.install();
		Host.serve(new File("stubs/server"));
		// Context.getDir creates the private directory if it is absent.
		folder = app.getDir("assets", 0);
		Files.write(new File(folder, "data.zip").toPath(), "installed".getBytes());
	}

	/**
	 * writeUTF writes a 2-byte length and then the bytes, so an 8-character id takes 10 bytes
	 * after the 16 leading ones.
	 */
	private byte[] startInstalledOn(String device) throws Exception
	{
		try (DataOutputStream check = new DataOutputStream(new FileOutputStream(new File(folder, Launcher.CHECK_FILENAME))))
		{
			check.write(new byte[16]);
			check.writeUTF(device);
		}
		Host.launch();
		Host.settle();
		assertTrue(Host.engineLog().contains("nativeInitGame()"));
		try (DataInputStream check = new DataInputStream(new FileInputStream(new File(Launcher.GetDataPath(), Launcher.CHECK_FILENAME))))
		{
			check.skipBytes(16);
			assertEquals(DEVICE, check.readUTF());
		}
		return Files.readAllBytes(new File(Launcher.GetDataPath(), "data.zip").toPath());
	}

	@Test
	public void installedPackStartsTheGame() throws Exception
	{
		assertArrayEquals("installed".getBytes(), startInstalledOn(DEVICE));
	}

	@Test
	public void packFromAnotherDeviceIsDownloadedAgain() throws Exception
	{
		// A check file naming another device makes the Launcher replace data.zip with the stub
		// server's pack.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/SBK16/Assets_LowRes.zip")), startInstalledOn("0badc0de"));
	}
}
