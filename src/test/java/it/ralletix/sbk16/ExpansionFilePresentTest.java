/*
 * With installer eIT_Google and an expansion file created before launch, the engine must receive
 * the file's path through nativeSetObbFileName before nativeInitGame, and the data path must
 * become the file's folder.
 */
package it.ralletix.sbk16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import it.ralletix.sbk16.host.Host;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Start with the Google Play installer, the expansion file in place.
@RunWith(RobolectricTestRunner.class)
public class ExpansionFilePresentTest
{
	@Test
	public void obbPathReachesTheEngineAndTheGameStarts() throws Exception
	{
		System.setProperty("sbk16.installer", "eIT_Google");
		Host.install();
		File obb = Host.obbFile();
		obb.createNewFile();
		Host.launch();
		Host.settle();
		List<String> log = Host.engineLog();
		int obbCall = log.indexOf("nativeSetObbFileName(" + obb.getPath() + ")");
		// indexOf gives -1 for a missing entry, so both calls must be present and in this order;
		// the log is shown on failure.
		assertTrue(log.toString(), obbCall >= 0 && log.indexOf("nativeInitGame()") > obbCall);
		assertEquals(obb.getParent(), Launcher.GetDataPath());
	}
}
