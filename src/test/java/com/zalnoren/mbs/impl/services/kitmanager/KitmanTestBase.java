package com.zalnoren.mbs.impl.services.kitmanager;

import com.zalnoren.mbs.server.PlatformServer;
import com.zalnoren.util.parser.ParserService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Starts the kit manager bundle in Felix as the stand-in server does, on a script base with
 * two kits under demo/ and their bundles under bundles/: "Demo kit" (api.jar, exporting
 * acme.api, and impl.jar, importing it) and "Client kit" (client.jar, importing acme.api).
 */
public abstract class KitmanTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected File base;
	protected File storage;
	protected Framework fw;

	@Before
	public void setUp() throws Exception {
		base = tmp.newFolder("base");
		// Not created here; restart() reuses it, so installed bundles survive a restart.
		storage = new File(tmp.getRoot(), "storage");
		// System properties outlive a test, so each test starts from these values whatever the
		// last one set.
		Properties p = System.getProperties();
		p.remove("mbs.bundles.base");
		p.remove("mbs.kitman.startup");
		p.remove("mbs.kitman.storeDBinDataRootDir");
		p.put("mbs.script.base", base.toURI().toString());
		p.put("mbs.kitlist.dirs", "/demo");
		p.put("mbs.exec.base", base.getPath() + "/");
		// api.jar exports acme.api and the other two import it, which gives the dependencies the
		// console tests look for.
		bundle("bundles/api.jar", "acme.api", "1.0.0", "Export-Package", "acme.api");
		bundle("bundles/impl.jar", "acme.impl", "1.0.0", "Import-Package", "acme.api");
		bundle("bundles/client.jar", "acme.client", "1.0.0", "Import-Package", "acme.api");
		write("demo/demo.txt", "#Kit-Name: Demo kit\n#Postlet-Alias: demo\n#Postlet-Group: tools\n"
				+ "i -s bundles/api.jar\ni -s bundles/impl.jar\n");
		write("demo/client.txt", "#Kit-Name: Client kit\ni -s bundles/client.jar\n");
	}

	@After
	public void tearDown() throws Exception {
		// Null when no framework was started, or when the test stopped it itself, as RestartTest
		// does.
		if (fw != null) {
			PlatformServer.stop(fw);
		}
	}

	protected void start() throws Exception {
		// The jar path is relative to the working folder, so the bundle must be built first.
		fw = PlatformServer.start(storage, new File("target/kitman.jar"));
	}

	/** Stops the server as at the end of its input, and starts it again on the same storage. */
	protected void restart() throws Exception {
		PlatformServer.stop(fw);
		start();
	}

	/** Runs a console command as the server does, and returns what it printed. */
	protected String run(String command) throws InterruptedException {
		BundleContext bc = fw.getBundleContext();
		ParserService ps = (ParserService) bc.getService(bc.getServiceReference(ParserService.class.getName()));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Commands print to System.out, so it is swapped for the call and put back even if the
		// command throws.
		System.setOut(new PrintStream(printed, true));
		try {
			ps.parseCommand(command);
			// Lets the events and package refreshes that the command set off end before its output
			// is read.
			PlatformServer.awaitEvents(bc);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/** The installed bundle of that symbolic name, or null. */
	protected Bundle bundle(String symbolicName) {
		Bundle[] bundles = fw.getBundleContext().getBundles();
		for (int i = 0; i < bundles.length; i++) {
			if (symbolicName.equals(bundles[i].getSymbolicName())) {
				return bundles[i];
			}
		}
		return null;
	}

	/** Makes a bundle jar under the script base, with one more manifest header. */
	protected void bundle(String path, String name, String version, String header, String value)
			throws IOException {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.putValue("Manifest-Version", "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", name);
		main.putValue("Bundle-Name", name);
		main.putValue("Bundle-Vendor", "Acme");
		main.putValue("Bundle-Version", version);
		main.putValue(header, value);
		File jar = new File(base, path);
		jar.getParentFile().mkdirs();
		// The jar holds only the manifest, with no activator or classes, which is enough to
		// install, resolve and start.
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
	}

	protected File write(String path, String text) throws IOException {
		File file = new File(base, path);
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}
}
