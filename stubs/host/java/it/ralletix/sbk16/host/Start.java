/*
 * Host part (Robolectric), not the app's code: the start. It runs the app in Robolectric as a device
 * would: the app installed (Host.install), the studio's data server on 127.0.0.1 serving stubs/server,
 * the MAIN/LAUNCHER intent launched and the app run until it settles; then it prints what the screen
 * shows and what the engine stand-in was told. Settings (-D on the mvn command line):
 * sbk16.installer = eIT_CustomFTP (default) | eIT_Google | eIT_Invalid, and sbk16.localHost = the data
 * server's address (default: the start's own server), sbk16.obb = a file put in place as the Google Play
 * expansion file (main.<versionCode>.<package>.obb in the external storage's Android/obb/<package>).
 */
package it.ralletix.sbk16.host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.ralletix.sbk16.Launcher;

@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Host.install();
		Host.serve(new File("stubs/server"));
		if (System.getProperty("sbk16.obb") != null)
		{
			Files.copy(new File(System.getProperty("sbk16.obb")).toPath(), Host.obbFile().toPath());
		}
		System.out.println("SBK16: installer " + System.getProperty("sbk16.installer", "eIT_CustomFTP")
				+ ", data server " + System.getProperty("sbk16.localHost"));
		Host.launch();
		String[] shown = {Host.screen()};
		System.out.print("SBK16: the screen shows\n" + shown[0]);
		Host.settle(() -> {
			String screen = Host.screen();
			if (!screen.equals(shown[0]))
			{
				shown[0] = screen;
				System.out.print("SBK16: the screen shows\n" + shown[0]);
			}
			return false;
		});
		if (shown[0].isEmpty())
		{
			System.out.println("  (no popup or dialog: the engine's own view)");
		}
		File[] data = new File(Launcher.GetDataPath()).listFiles();
		if (data != null)
		{
			System.out.println("SBK16: the data folder " + Launcher.GetDataPath() + " holds");
			for (File file : data)
			{
				System.out.println("  " + file.getName() + " (" + file.length() + " bytes)");
			}
		}
		System.out.println("SBK16: the engine was told");
		for (String line : Host.engineLog())
		{
			System.out.println("  " + line);
		}
	}
}
