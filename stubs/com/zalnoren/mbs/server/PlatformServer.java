/*
 * Stand-in for the platform's server and its console. It starts Apache Felix with its storage
 * in a folder kept between runs, exports the platform packages of the stand-ins to bundles,
 * registers the stand-in services (ParserService, FrameworkAccess, DBManager), then installs
 * and starts the kit manager bundle jar. It hands each line of standard input to the
 * ParserService, and lets the framework settle after each; at the end of input it stops
 * the framework and exits.
 *
 * java -cp target/classes:target/org.apache.felix.framework.jar com.zalnoren.mbs.server.PlatformServer [STORAGE [BUNDLE_JAR]]
 */
package com.zalnoren.mbs.server;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.parser.ParserService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.packageadmin.PackageAdmin;

public class PlatformServer {

	/** The packages of the platform stand-ins, exported by the system bundle. */
	static final String PLATFORM_PACKAGES = "com.zalnoren.util.propertiesfile,com.zalnoren.util.ref,"
			+ "com.zalnoren.util.hash,com.zalnoren.util.pcommands,com.zalnoren.util.parser,"
			+ "com.zalnoren.mbs.services.db,com.zalnoren.mbs.framework.access";

	public static void main(String[] args) throws Exception {
		Framework fw = start(new File(args.length > 0 ? args[0] : "target/storage"),
				new File(args.length > 1 ? args[1] : "target/kitman.jar"));
		BundleContext bc = fw.getBundleContext();
		ParserService ps = (ParserService) bc.getService(bc.getServiceReference(ParserService.class.getName()));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			ps.parseCommand(line);
			awaitEvents(bc);
		}
		stop(fw);
	}

	/**
	 * Starts the framework with its storage in the given folder and the kit manager bundle
	 * from the given jar, with the platform services registered before it starts.
	 */
	public static Framework start(File storage, File bundleJar) throws Exception {
		Hashtable config = new Hashtable();
		config.put(Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath());
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, PLATFORM_PACKAGES);
		Framework fw = ((FrameworkFactory) ServiceLoader.load(FrameworkFactory.class).iterator().next())
				.newFramework(config);
		fw.init();
		BundleContext bc = fw.getBundleContext();
		bc.registerService(ParserService.class.getName(), new ParserService(bc), null);
		bc.registerService(FrameworkAccess.class.getName(), new FrameworkAccess(bc), null);
		bc.registerService(DBManager.class.getName(), new DBManager(storage), null);
		Bundle kitman = bc.installBundle(bundleJar.toURI().toString());
		kitman.update();
		kitman.start();
		fw.start();
		return fw;
	}

	/**
	 * Stops the framework once the commands that it started have ended.
	 */
	public static void stop(Framework fw) throws Exception {
		awaitEvents(fw.getBundleContext());
		ParserService.joinJobs();
		fw.stop();
		fw.waitForStop(0);
	}

	/**
	 * Waits until the framework has delivered the events fired so far, such as the STARTED
	 * event that runs the kit manager's startup script, and has ended the package refreshes
	 * asked for so far, such as the one after an uninstall: both go out in order, so the end
	 * of an empty refresh comes after them.
	 */
	public static void awaitEvents(BundleContext bc) throws InterruptedException {
		final boolean[] delivered = new boolean[1];
		FrameworkListener listener = new FrameworkListener() {
			public void frameworkEvent(FrameworkEvent event) {
				if (event.getType() == FrameworkEvent.PACKAGES_REFRESHED) {
					synchronized (delivered) {
						delivered[0] = true;
						delivered.notifyAll();
					}
				}
			}
		};
		synchronized (delivered) {
			bc.addFrameworkListener(listener);
			((PackageAdmin) bc.getService(bc.getServiceReference(PackageAdmin.class.getName())))
					.refreshPackages(new Bundle[0]);
			while (!delivered[0]) {
				delivered.wait();
			}
		}
		bc.removeFrameworkListener(listener);
	}
}
