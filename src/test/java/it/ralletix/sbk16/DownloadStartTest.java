package it.ralletix.sbk16;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import it.ralletix.sbk16.host.Host;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The first start, installer eIT_CustomFTP, fetching the studio's pack from a data
 * server on 127.0.0.1 that sends the first part of the pack and holds the rest until the test lets it go.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadStartTest
{
	/**
	 * Filled once with i % 251, so byte 251 is 0 and byte 252 is 1, and the downloaded file is
	 * compared byte for byte.
	 */
	private static final byte[] PACK = new byte[60000];
	private static HttpServer server;
	/**
	 * Read by the server's executor threads and written by the test thread, hence volatile; both
	 * latches are replaced for every test.
	 */
	private static volatile boolean missing;
	private static volatile CountDownLatch connect;
	private static volatile CountDownLatch hold;

	@Before
	public void install() throws Exception
	{
		// The server outlives each test through the static field; port 0 lets the system choose a
		// free port, which is read back for the property.
		if (server == null)
		{
			for (int i = 0; i < PACK.length; i++)
			{
				PACK[i] = (byte) (i % 251);
			}
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.setExecutor(Executors.newCachedThreadPool());
			server.createContext("/SBK16/Assets_LowRes.zip", exchange -> {
				// A 404 with length -1 sends no body, while a 200 announces the full pack length
				// up front.
				exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : PACK.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					if (!missing)
					{
						await(connect);
						out.write(PACK, 0, 25000);
						// Flushing pushes the first part to the client, so progress shows while
						// the rest is held back.
						out.flush();
						await(hold);
						out.write(PACK, 25000, PACK.length - 25000);
					}
				}
			});
			server.start();
			System.setProperty("sbk16.localHost", "http://127.0.0.1:" + server.getAddress().getPort());
		}
		connect = new CountDownLatch(1);
		hold = new CountDownLatch(1);
		missing = false;
		Host.install();
	}

	private static void await(CountDownLatch latch)
	{
		// HttpHandler may only throw IOException, so an interruption is rethrown unchecked.
		try { latch.await(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
	}

	private static boolean shows(String regex)
	{
		// (?s) lets . match newlines, so a pattern can span the multi-line screen dump; the call
		// gives false if nothing matches within 10000 ms.
		return Host.settleUntil(() -> Host.screen().matches("(?s)" + regex), 10000);
	}

	@Test
	public void firstStartDownloadsThePack() throws Exception
	{
		ActivityController<Launcher> controller = Host.launch();
		// Nothing has been sent before connect is released, so the bar stands at 0.
		assertTrue(Host.screen(), shows("popup: gamelayout status='Connecting to the server…' progressBar=0 percentage='0%'\n"));
		connect.countDown();
		// The backreference requires the bar value to equal the percentage, and [1-9]\d accepts 10
		// to 99. The first 25000 of 60000 bytes (about 41%) fits, while 100 does not.
		assertTrue(Host.screen(), shows("popup: gamelayout status='Connecting to the server…' progressBar=([1-9]\\d) percentage='\\1%'\n"));
		// The user leaves the game for a while during the download, and comes back to the popup.
		controller.pause();
		// The condition is never true, so this just settles for 500 ms.
		Host.settleUntil(() -> false, 500);
		controller.resume();
		assertTrue(Host.screen(), shows("popup: gamelayout status='Connecting to the server…' progressBar=([1-9]\\d) percentage='\\1%'\n"));
		hold.countDown();
		assertTrue(Host.settleUntil(() -> Host.engineLog().contains("nativeInitGame()"), 10000));
		File folder = new File(Launcher.GetDataPath());
		assertArrayEquals(PACK, Files.readAllBytes(new File(folder, "data.zip").toPath()));
		try (DataInputStream check = new DataInputStream(new FileInputStream(new File(folder, Launcher.CHECK_FILENAME))))
		{
			// The check file holds 16 leading bytes, then the device id in writeUTF form.
			check.skipBytes(16);
			assertEquals(Launcher.getDeviceId_2(), check.readUTF());
		}
	}

	@Test
	public void missingPackOffersRetry() throws Exception
	{
		missing = true;
		Host.launch();
		assertTrue(Host.screen(), shows(".*dialog: message='The game data could not be downloaded.*' \\[Retry\\] \\[Close\\]\n"));
		// Both latches are released before Retry, so the second request gets the whole pack
		// without waiting.
		missing = false;
		connect.countDown();
		hold.countDown();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.settleUntil(() -> Host.engineLog().contains("nativeInitGame()"), 10000));
		assertEquals(PACK.length, new File(Launcher.GetDataPath(), "data.zip").length());
	}

	@Test
	public void storageFailureOffersClose() throws Exception
	{
		connect.countDown();
		Host.launch();
		assertTrue(Host.screen(), shows("popup: .* percentage='[1-9]\\d%'\n"));
		// The process may write no file beyond the pack's part on disk (what a full disk does to it).
		String pid = "" + ProcessHandle.current().pid();
		long written = new File(Launcher.GetDataPath(), "data.zip").length();
		// prlimit caps this process's soft file-size limit at the length already written and
		// leaves the hard limit unchanged. Exit status 0 is required, so the test fails if the
		// limit could not be set.
		assertEquals(0, new ProcessBuilder("prlimit", "--pid", pid, "--fsize=" + written + ":").inheritIO().start().waitFor());
		try
		{
			hold.countDown();
			assertTrue(Host.screen(), shows(".*dialog: message='There is not enough storage space.*' \\[Close\\]\n"));
		}
		finally
		{
			// The soft limit is restored even when an assertion fails, so later tests in the
			// process can write again.
			new ProcessBuilder("prlimit", "--pid", pid, "--fsize=unlimited:").inheritIO().start().waitFor();
		}
		// The pack file keeps exactly the length it had when the limit was set.
		assertEquals(written, new File(Launcher.GetDataPath(), "data.zip").length());
	}
}
