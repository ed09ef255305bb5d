/*
 * Stand-in for the platform's FrameworkAccess service (com.zalnoren.mbs.framework.access),
 * written from its caller in the kit manager (PackagesManager.installBundle, "-f" lines).
 */
package com.zalnoren.mbs.framework.access;

import java.io.FileInputStream;
import java.io.IOException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class FrameworkAccess {

	private BundleContext bc;

	public FrameworkAccess(BundleContext bc) {
		this.bc = bc;
	}

	/**
	 * Installs the bundle from the file at path, with path as its location; the flag means nothing here.
	 */
	public Bundle installBundleFromFile(String path, boolean flag) throws BundleException, IOException {
		return bc.installBundle(path, new FileInputStream(path));
	}
}
