package com.zalnoren.mbs.impl.services.kitmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.services.kitmanager.EnvironmentMappings;

import java.util.List;

import org.junit.Test;

/**
 * The rules under the jobs: versions of a #Bundle-Version block, the package names of the
 * dependency analysis, the os and cpu aliases of a #Bundle-Target filter.
 */
public class RulesTest {

	@Test
	public void versionsCompareByTheirThreeNumbers() {
		// Parts compare as numbers, not as text, and missing parts count as 0.
		assertEquals(-1, PackagesManager.compareVersions("1.5.0", "2.0"));
		assertEquals(1, PackagesManager.compareVersions("1.10.0", "1.9.9"));
		assertEquals(0, PackagesManager.compareVersions("1.0", "1.0.0"));
		// a qualifier, or a part that is no number, counts as 0.0.0
		assertEquals(0, PackagesManager.compareVersions("1.2.3.beta", "0.0.0"));
		assertEquals(-1, PackagesManager.compareVersions("x.1", "0.0.1"));
	}

	@Test
	public void aPackageIsFoundInAHeaderOnlyAsAWholeName() {
		// Entries are split at commas and trimmed, with attributes after ';' ignored; a name that
		// merely starts with the package does not count, and a null header gives false.
		assertTrue(PackagesManager.isInThere("acme.api", "acme.api;version=1.0,acme.impl"));
		assertTrue(PackagesManager.isInThere("acme.impl", "acme.api, acme.impl"));
		assertFalse(PackagesManager.isInThere("acme.api", "acme.api.impl"));
		assertTrue(PackagesManager.isInThere("acme.api", "acme.api.impl,acme.api"));
		assertFalse(PackagesManager.isInThere("acme.api", null));
	}

	@Test
	public void osAndCpuAliasesAreFoundByTheirMappingOrByAnyOfTheirNames() {
		// Lookup works by the mapping key and by any alias; an unknown name gives null, not an
		// empty list.
		assertEquals("Windows95", ((List) EnvironmentMappings.getOSAliases("win32")).get(0));
		assertTrue(((List) EnvironmentMappings.getOSAliases("Windows XP")).contains("Win32"));
		assertTrue(((List) EnvironmentMappings.getCPUAliases("amd64")).contains("x86_64"));
		assertNull(EnvironmentMappings.getCPUAliases("no such cpu"));
	}
}
