/*
 * Checks that the started kit manager bundle offers a PluggableCommands service in group kitman
 * and a KitManagerService, and that stopping that one bundle withdraws both.
 */
package com.zalnoren.mbs.impl.services.kitmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalnoren.mbs.services.kitmanager.KitManagerService;
import com.zalnoren.util.pcommands.PluggableCommands;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class BundleTest extends KitmanTestBase {

	@Test
	public void registersItsServicesWhileStarted() throws Exception {
		start();
		BundleContext bc = fw.getBundleContext();
		// The filter picks the same group property that ParserService looks up to run "kitman.*"
		// lines.
		ServiceReference[] commands = bc.getServiceReferences(PluggableCommands.class.getName(), "(group=kitman)");
		assertEquals(1, commands.length);
		ServiceReference[] kitman = bc.getAllServiceReferences(KitManagerService.class.getName(), null);
		// Equal bundles show that both services come from the kit manager bundle.
		assertEquals(commands[0].getBundle(), kitman[0].getBundle());

		kitman[0].getBundle().stop();
		// The framework returns null rather than an empty array when nothing matches, so
		// assertNull shows that no service of either kind remains.
		assertNull(bc.getAllServiceReferences(KitManagerService.class.getName(), null));
		assertNull(bc.getServiceReferences(PluggableCommands.class.getName(), null));
	}
}
