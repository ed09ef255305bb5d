/*
 * Checks the kit script rules that "kitman.i" follows. Each test writes bundle jars and scripts
 * under the base of KitmanTestBase, installs kits through the console, then checks the framework's
 * bundles or the printed text. The scripts use "#Kit-Name" headers, "i" lines with options, and
 * header blocks placed before an "i" line.
 */
package com.zalnoren.mbs.impl.services.kitmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The rules of the kit scripts that kitman.install follows.
 */
public class InstallRulesTest extends KitmanTestBase {

	@Test
	public void installOptionsStartLazilyOrInstallFromTheFile() throws Exception {
		// A lazy activation policy lets "-l" leave the bundle waiting in STARTING rather than
		// ACTIVE.
		bundle("lib/lazy.jar", "acme.lazy", "1.0.0", "Bundle-ActivationPolicy", "lazy");
		// There are three forms of "i": "-l" for a lazy start, "-f" to install from the file, and
		// plain "i", which installs without starting.
		write("demo/options.txt", "#Kit-Name: Options kit\ni -l lib/lazy.jar\ni -f bundles/impl.jar\ni bundles/api.jar\n");
		start();
		run("kitman.i \"Options kit\"");
		assertEquals(Bundle.STARTING, bundle("acme.lazy").getState());
		// FrameworkAccess.installBundleFromFile uses the plain file path as the location, not a
		// URI.
		assertEquals(new File(base, "bundles/impl.jar").getPath(), bundle("acme.impl").getLocation());
		// Nothing in the script starts the plain-installed api.jar, so it stays installed or
		// resolved.
		assertTrue(bundle("acme.api").getState() != Bundle.ACTIVE);
	}

	@Test
	public void aNameVendorVersionBlockSkipsABundleInstalledAtThatVersionOrNewer() throws Exception {
		// Three jars share one symbolic name at versions 1.5.0, 3.0.0 and 2.0.0. Only 2.0.0 gets
		// installed first, through "Tools kit".
		bundle("lib/tools-1.5.jar", "acme.tools", "1.5.0", "Bundle-Description", "old");
		bundle("lib/tools-3.jar", "acme.tools", "3.0.0", "Bundle-Description", "new");
		bundle("bundles/tools.jar", "acme.tools", "2.0.0", "Bundle-Description", "installed");
		write("demo/tools.txt", "#Kit-Name: Tools kit\ni bundles/tools.jar\n");
		// The block repeats for each "i" line it guards: 1.5.0 is not newer than 2.0.0, so that
		// line is skipped, while 3.0.0 is newer and gets installed.
		String block = "#Bundle-Name: acme.tools\n#Bundle-Vendor: Acme\n#Bundle-Version: ";
		write("demo/update.txt", "#Kit-Name: Update kit\n" + block + "1.5.0\ni lib/tools-1.5.jar\n"
				+ block + "3.0.0\ni lib/tools-3.jar\n");
		start();
		run("kitman.i \"Tools kit\"");
		String printed = run("kitman.i \"Update kit\"");
		assertTrue(printed, printed.contains("Bundle tools-1.5.jar  matches a bundle already installed"));
		assertTrue(printed, printed.contains("Bundle tools-3.jar installed"));
	}

	@Test
	public void aBundleTargetFiltersOnTheOsAliases() throws Exception {
		// The first filter names the running system's os.name, so api.jar installs. The Solaris
		// filter does not match here, so impl.jar stays out.
		write("demo/target.txt", "#Kit-Name: Target kit\n#Bundle-Target: (os.aliases=" + System.getProperty("os.name")
				+ ")\ni bundles/api.jar\n#Bundle-Target: (os.aliases=Solaris)\ni bundles/impl.jar\n");
		start();
		run("kitman.i \"Target kit\"");
		assertNotNull(bundle("acme.api"));
		assertNull(bundle("acme.impl"));
	}

	@Test
	public void aKitInstalledByAScriptLineIsAChildOfTheKit() throws Exception {
		bundle("lib/bare.jar", "acme.bare", "1.0.0", "Bundle-Description", "bare");
		// With the bundles base set to lib/, "bare.jar" resolves to lib/bare.jar. The nested
		// "kitman.install" makes Demo kit a child of Parent kit.
		write("demo/parent.txt", "#Kit-Name: Parent kit\nset mbs.bundles.base=lib/\ni -s bare.jar\n"
				+ "kitman.install \"Demo kit\"\n");
		// other.jar sits at the base root, not under lib/, so Other kit finds it only if Parent
		// kit's base no longer applies.
		bundle("other.jar", "acme.other", "1.0.0", "Bundle-Description", "other");
		write("demo/other.txt", "#Kit-Name: Other kit\ni -s other.jar\n");
		start();
		run("kitman.i \"Parent kit\"");
		assertEquals(Bundle.ACTIVE, bundle("acme.bare").getState());
		assertNotNull(bundle("acme.api"));
		// the script's bundles base ends with the script
		run("kitman.i \"Other kit\"");
		assertNotNull(bundle("acme.other"));
		// Uninstalling the parent also takes away the child's bundles, api and impl.
		run("kitman.un \"Parent kit\"");
		assertNull(bundle("acme.bare"));
		assertNull(bundle("acme.api"));
		assertNull(bundle("acme.impl"));
	}

	@Test
	public void repairWritesTheInstalledBundlesNameVendorAndVersionIntoTheScript() throws Exception {
		start();
		// "-r" rewrites the script with CRLF line endings. It keeps the header lines first and
		// puts before each "i" line a block taken from that jar's manifest: bundle() sets the name
		// to the symbolic name, the vendor to Acme and the version.
		run("kitman.i \"Demo kit\" -r");
		String script = new String(Files.readAllBytes(new File(base, "demo/demo.txt").toPath()));
		assertTrue(script, script.startsWith("#Kit-Name: Demo kit\r\n#Postlet-Alias: demo\r\n#Postlet-Group: tools\r\n"));
		assertTrue(script, script.contains("#Bundle-Name: acme.api\r\n#Bundle-Vendor: Acme\r\n#Bundle-Version: 1.0.0\r\n"
				+ "i -s bundles/api.jar\r\n"));
		assertTrue(script, script.contains("#Bundle-Name: acme.impl\r\n"));
	}
}
