/*
 * Checks that an installed kit's record outlives a framework restart, once with the kit manager's
 * DB in the platform storage and once in the bundle's data folder. In each round the kit is
 * installed, the framework restarted, the kit's status read back, and the kit uninstalled.
 */
package com.zalnoren.mbs.impl.services.kitmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.server.PlatformServer;

import java.io.File;

import org.junit.Test;

public class RestartTest extends KitmanTestBase {

	@Test
	public void kitRecordsSurviveARestartInThePlatformsDBOrInTheBundlesDataFolder() throws Exception {
		// With "false", DBManager.getCustomDB puts a KITMAN file in storage. With "true", no such
		// file is expected there.
		String[] storeDBinDataRootDir = {"false", "true"};
		for (int i = 0; i < storeDBinDataRootDir.length; i++) {
			System.setProperty("mbs.kitman.storeDBinDataRootDir", storeDBinDataRootDir[i]);
			// Each round gets fresh storage, so the second round starts without the first round's
			// bundles or KITMAN file.
			storage = tmp.newFolder();
			start();
			run("kitman.i \"Demo kit\"");
			restart();
			assertEquals(i == 0, new File(storage, "KITMAN").exists());
			String printed = run("kitman.info \"Demo kit\"");
			// "(?s)" lets ".*" span the lines of the info output.
			assertTrue(printed, printed.matches("(?s).*Demo kit +installed.*"));
			run("kitman.un \"Demo kit\"");
			assertNull(bundle("acme.api"));
			assertNull(bundle("acme.impl"));
			PlatformServer.stop(fw);
		}
		// The framework is already stopped, so tearDown must not stop it again.
		fw = null;
	}
}
