package it.ralletix.sbk16;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import it.ralletix.sbk16.assetsDownloader.AssetsDownloadPackage;
import it.ralletix.sbk16.assetsDownloader.AssetsDownloader;
import it.ralletix.sbk16.assetsDownloader.DownloadTask;
import it.ralletix.sbk16.host.Host;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The data inside the APK (the test adds an asset path holding downloaded.txt.awb to the app, as an
 * APK built with it would have), then AssetsDownloader on a launched Launcher, with packs served on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetsDownloaderTest
{
	private static File apk;
	private File folder;
	private final List<String> figures = new ArrayList<>();

	/** A zip of the entries (name, content, ...), stored as AssetManager.openFd needs, padded by its comment to size bytes. */
	private static byte[] zip(int size, String... entries) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (String comment = "";; comment = "-".repeat(size - bytes.size()))
		{
			bytes.reset();
			try (ZipOutputStream zip = new ZipOutputStream(bytes))
			{
				zip.setMethod(ZipOutputStream.STORED);
				zip.setComment(comment);
				for (int i = 0; i < entries.length; i += 2)
				{
					byte[] data = entries[i + 1].getBytes(StandardCharsets.ISO_8859_1);
					ZipEntry entry = new ZipEntry(entries[i]);
					CRC32 crc = new CRC32();
					crc.update(data);
					entry.setSize(data.length);
					entry.setCrc(crc.getValue());
					zip.putNextEntry(entry);
					zip.write(data);
				}
			}
			if (bytes.size() >= size)
			{
				return bytes.toByteArray();
			}
		}
	}

	@Before
	public void start() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		if (apk == null)
		{
			String data = new String(zip(0, "data/", "", "data/over.txt", "new"), StandardCharsets.ISO_8859_1);
			apk = Files.write(Files.createTempFile("sbk16", ".apk"), zip(0, "assets/downloaded.txt.awb", "", "assets/track.awb", "engine data", "assets/DataFiles.mp3", data)).toFile();
			apk.deleteOnExit();
		}
		app.getAssets().addAssetPath(apk.getPath());
		Host.install();
		File packs = new File(Host.serverRoot(), "packs");
		packs.mkdirs();
		Files.write(new File(packs, "one.zip").toPath(), zip(800, "data/", "", "data/a.txt", "a".repeat(400), "../outside.txt", "x"));
		Files.write(new File(packs, "two.zip").toPath(), zip(1200, "b.txt", "b".repeat(600)));
		folder = new File(app.getFilesDir(), "install");
		folder.mkdirs();
		Host.launch();
		Host.settle();
	}

	/** Runs the downloader as its task would, keeping the task's progress figures (phase and percentage). */
	private AssetsDownloader run(AssetsDownloader downloader, boolean overwrite)
	{
		figures.clear();
		DownloadTask task = new DownloadTask()
		{
			@Override
			public void updateDownloadStatus()
			{
				figures.add(downloader.GetCurrentPhase() + " " + downloader.GetProgress());
			}
		};
		downloader.SetOwner(task);
		if (overwrite)
		{
			downloader.OverwriteDataFiles(task);
		}
		else
		{
			downloader.DownloadAndUnzipAssets(task);
		}
		return downloader;
	}

	private AssetsDownloader download(AssetsDownloadPackage packs, String... names)
	{
		for (String name : names)
		{
			packs.addDownloadAssetInfo(name, Host.serverUrl() + "/packs/" + name);
		}
		return run(new AssetsDownloader(folder.getPath(), packs, Launcher.EDT_AssetsGraphicType.DT_LOW_RES), false);
	}

	@Test
	public void dataInsideTheApk() throws Exception
	{
		// Launched with downloaded.txt.awb in the APK: no pack is chosen, the game starts on the APK's data.
		List<String> log = Host.engineLog();
		assertTrue(log.contains("nativeInitGame()"));
		assertFalse(log.contains("nativeGetGameName()"));
		assertEquals("", Launcher.GetDataPath());
		assertTrue(Launcher.readFile("track", 0, 0, 0));
		log = Host.engineLog();
		assertTrue(log.get(log.size() - 1), log.get(log.size() - 1).matches("nativeRead\\(fd=\\d+, offset=[1-9]\\d*, length=11, .*\\) read 11 bytes"));
	}

	@Test
	public void severalPacks() throws Exception
	{
		assertEquals(AssetsDownloader.EDT_Result.DT_OK, download(new AssetsDownloadPackage(), "one.zip", "two.zip").GetResult());
		// Download figures count over both packs (800 + 1200 bytes). Unzip figures count the entries' data
		// (400, 600) against the zips' whole sizes, so they end at 50.
		assertEquals(Arrays.asList("DT_DOWNLOAD 40", "DT_DOWNLOAD 100", "DT_UNZIP 0", "DT_UNZIP 20", "DT_UNZIP 50"), figures);
		String[] names = folder.list();
		Arrays.sort(names);
		assertEquals("[b.txt, data, downloaded.txt]", Arrays.toString(names));
		assertEquals("a".repeat(400), new String(Files.readAllBytes(new File(folder, "data/a.txt").toPath())));
		assertFalse(new File(folder.getParentFile(), "outside.txt").exists());
		try (DataInputStream check = new DataInputStream(new FileInputStream(new File(folder, Launcher.CHECK_FILENAME))))
		{
			check.skipBytes(16);
			assertEquals("d0c38af3", check.readUTF());
		}
	}

	@Test
	public void errors() throws Exception
	{
		// A pack that is not on the server.
		AssetsDownloadPackage packs = new AssetsDownloadPackage();
		AssetsDownloader downloader = download(packs, "one.zip", "none.zip");
		assertEquals(AssetsDownloader.EDT_Result.DT_NETWORK_ERROR, downloader.GetResult());
		assertEquals(AssetsDownloader.EDT_Phase.DT_NONE, downloader.GetCurrentPhase());
		assertEquals(0, packs.getTotalBytes());
		assertEquals(Arrays.asList(), figures);

		// A folder where a pack's file goes: the installation path is emptied.
		new File(folder, "b.txt").mkdir();
		Files.write(new File(folder, "old.txt").toPath(), new byte[1]);
		downloader = download(new AssetsDownloadPackage(), "one.zip", "two.zip");
		assertEquals(AssetsDownloader.EDT_Result.DT_STORAGE_ERROR, downloader.GetResult());
		assertEquals(0, downloader.GetProgress());
		assertArrayEquals(new String[0], folder.list());
	}

	@Test
	public void overwriteDataFiles() throws Exception
	{
		new File(folder, "data").mkdir();
		Files.write(new File(folder, "data/over.txt").toPath(), "old".getBytes());
		assertEquals(AssetsDownloader.EDT_Result.DT_OK, run(new AssetsDownloader(folder.getPath()), true).GetResult());
		assertEquals("new", new String(Files.readAllBytes(new File(folder, "data/over.txt").toPath())));
		assertFalse(new File(folder, Launcher.CHECK_FILENAME).exists());
	}

	@Test
	public void productionUrlInterleavesTheCode()
	{
		// A character in turn of eafb1563 (CRC32 of the next two), d0c38af3 (the device id) and fda422ba (CRC32 of SBK16).
		assertEquals("http://games.studio.example/gamespack/SBK16/download.php?code=edfa0dfcab341825a26fb33a&ver=1.00&mk_ver=1.0",
				Launcher.composeProductionUrl("SBK16", "download"));
	}
}
