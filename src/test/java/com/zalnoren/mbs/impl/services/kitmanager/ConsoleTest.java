package com.zalnoren.mbs.impl.services.kitmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.server.PlatformServer;
import com.zalnoren.mbs.services.kitmanager.KitManagerService;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * The kitman jobs, from the stand-in server's console and through the KitManagerService.
 */
public class ConsoleTest extends KitmanTestBase {

	@Test
	public void listsTheKitsOfTheFoldersAndOfTheKitList() throws Exception {
		write("kits.txt", "<kits><kit><name>Listed kit</name><script>demo/client.txt</script></kit></kits>");
		// a script whose target has moved hides no other kit of its folder
		Files.createSymbolicLink(new File(base, "demo/moved.txt").toPath(), new File(base, "nowhere.txt").toPath());
		start();
		String all = run("kitman.list");
		assertTrue(all, all.contains(" 1  Listed kit"));
		assertTrue(all, all.contains("Demo kit") && all.contains("Client kit"));
		String filtered = run("kitman.ls -f DEMO");
		assertTrue(filtered, filtered.contains("Demo kit"));
		assertFalse(filtered, filtered.contains("Client kit"));
		// an empty script base: the folders are below the working folder
		System.setProperty("mbs.script.base", "");
		// A path relative to the working folder; setUp puts both properties back before the next
		// test.
		System.setProperty("mbs.kitlist.dirs", new File("").getAbsoluteFile().toPath().relativize(base.toPath()) + "/demo");
		assertTrue(run("kitman.list").contains("Demo kit"));
	}

	@Test
	public void installsTheKitsBundlesAndStartsThem() throws Exception {
		start();
		String printed = run("kitman.install \"Demo kit\"");
		assertTrue(printed, printed.contains("Kit Demo kit installed."));
		assertEquals(Bundle.ACTIVE, bundle("acme.api").getState());
		assertEquals(Bundle.ACTIVE, bundle("acme.impl").getState());
	}

	@Test
	public void infoGivesTheStateOfEachKitAndOfItsBundles() throws Exception {
		start();
		run("kitman.i \"Demo kit\"");
		String printed = run("kitman.info -d");
		assertTrue(printed, printed.matches("(?s).*Demo kit +installed.*/api.jar +installed.*/impl.jar +installed.*"));
		assertTrue(printed, printed.matches("(?s).*Client kit +not installed.*"));
		String notInstalled = run("kitman.info -n");
		assertFalse(notInstalled, notInstalled.contains("Demo kit"));
		assertTrue(notInstalled, notInstalled.contains("Client kit"));
		// a kit whose script is gone leaves the bundles base as it was
		System.setProperty("mbs.bundles.base", "bundles/");
		new File(base, "demo/demo.txt").delete();
		// kits.txt still names the deleted script, so the kit stays listed, but as not present.
		write("kits.txt", "<kits><kit><name>Demo kit</name><script>demo/demo.txt</script></kit></kits>");
		assertTrue(run("kitman.info").matches("(?s).*Demo kit +not present.*"));
		assertEquals("bundles/", System.getProperty("mbs.bundles.base"));
	}

	@Test
	public void dependenciesAreTheOutsideBundlesThatImportTheKitsPackages() throws Exception {
		start();
		run("kitman.i \"Demo kit\" \"Client kit\"");
		String printed = run("kitman.dep \"Demo kit\"");
		// acme.client of Client kit imports acme.api, which the Demo kit's api.jar exports, so it
		// counts as an outside dependent.
		assertTrue(printed, printed.contains("The bundle acme.client(ID" + bundle("acme.client").getBundleId()
				+ ") depends on bundle acme.api(" + bundle("acme.api").getBundleId() + ")."));
		assertTrue(run("kitman.dep \"Client kit\"").contains("No dependencies found."));
	}

	@Test
	public void uninstallRemovesAllTheKitsBundles() throws Exception {
		start();
		run("kitman.i \"Demo kit\" \"Client kit\"");
		String printed = run("kitman.un \"Demo kit\"");
		// The warning comes from acme.client's import of acme.api; the kit's bundles go anyway and
		// the dependent stays.
		assertTrue(printed, printed.contains("The dependent bundles may not work after the uninstallation of the kit."));
		assertNull(bundle("acme.api"));
		assertNull(bundle("acme.impl"));
		assertNotNull(bundle("acme.client"));
	}

	@Test
	public void uninstallWithDashIRemovesOnlyTheBundlesThatNothingOutsideDependsOn() throws Exception {
		start();
		run("kitman.i \"Demo kit\" \"Client kit\"");
		// acme.api stays because acme.client imports it; acme.impl has no outside importer.
		run("kitman.un -i \"Demo kit\"");
		assertNull(bundle("acme.impl"));
		assertNotNull(bundle("acme.api"));
	}

	@Test
	public void uninstallWithoutAPackageAdminReturnsItsResult() throws Exception {
		start();
		final BundleContext bc = fw.getBundleContext();
		// Every call goes to the real context except a lookup by PackageAdmin's class name, which
		// gives null as if no such service were registered; methods without parameters get null
		// args, hence the check.
		BundleContext noPackageAdmin = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { BundleContext.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						return args != null && PackageAdmin.class.getName().equals(args[0]) ? null : method.invoke(bc, args);
					}
				});
		assertNull(new KitManagerServiceImpl(null, null, noPackageAdmin).uninstallKit("demo/demo.txt", true));
	}

	@Test
	public void theStartupScriptRunsOnceTheFrameworkHasStarted() throws Exception {
		System.setProperty("mbs.kitman.startup", write("startup.txt", "kitman.i \"Demo kit\"\n").getPath());
		start();
		// Removed before the restart, so the bundle found afterwards can only come from the first
		// start's script; installed bundles stay in the framework storage across the restart.
		System.getProperties().remove("mbs.kitman.startup");
		restart();
		assertNotNull(bundle("acme.api"));
	}

	@Test
	public void otherBundlesInstallAnalyseAndUninstallThroughTheService() throws Exception {
		start();
		// The service's classes come from the bundle's class loader, not the test's, so a cast to
		// KitManagerService would fail; call() reaches its methods by name.
		Object service = fw.getBundleContext().getService(
				fw.getBundleContext().getAllServiceReferences(KitManagerService.class.getName(), null)[0]);
		Vector kits = (Vector) call(service, "listKits");
		assertEquals(2, kits.size());
		Object status = call(service, "installKit", "demo/demo.txt", Boolean.FALSE);
		assertEquals("demo", call(status, "getPostletDefaultAlias"));
		assertEquals("tools", call(status, "getPostletGroup"));
		assertEquals(Integer.valueOf(1), call(call(service, "analyseKit", "demo/demo.txt"), "getGeneralStatus"));

		// With FALSE the bundles are expected to stay; the returned analysis lists them for
		// uninstallList to remove.
		Object analysis = call(service, "uninstallKit", "demo/demo.txt", Boolean.FALSE);
		assertNotNull(bundle("acme.api"));
		PlatformServer.awaitEvents(fw.getBundleContext());
		call(service, "uninstallList", call(analysis, "getAllBundles"));
		assertNull(bundle("acme.api"));
		assertNull(bundle("acme.impl"));
	}

	@Test
	public void helpListsTheCommandsAndTheirOptions() throws Exception {
		start();
		String printed = run("help kitman");
		assertTrue(printed, printed.contains("install, i"));
		assertTrue(printed, printed.contains("[-r], [-R]"));
	}

	@Test
	public void mistakesAreReported() throws Exception {
		start();
		assertTrue(run("kitman.i").contains("No kit number selected for install."));
		assertTrue(run("kitman.i 99").contains("Illegal parameter: 99. Ignoring it."));
		assertTrue(run("kitman.un \"No such kit\"").contains("Illegal parameter: No such kit. Ignoring it."));
		assertTrue(run("kitman.un -x \"Demo kit\"").contains("Unsupported option: -x"));
		assertTrue(run("kitman.info -x").contains("Unsupported option: -x"));
		assertTrue(run("kitman.un \"Demo kit\"").contains("Kit Demo kit is not installed. Nothing for uninstall."));
	}

	/** Calls the public method of that name on an object of the bundle's classes. */
	private static Object call(Object target, String name, Object... args) throws Exception {
		Method[] methods = target.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			// The first public method with that name and number of parameters wins; argument types
			// are not compared, and primitive parameters take boxed values such as Boolean.FALSE.
			if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
				// A public method of a class that is not public cannot be invoked from another
				// runtime package, and the bundle's class loader makes the test's package another
				// one even under the same name.
				methods[i].setAccessible(true);
				return methods[i].invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
