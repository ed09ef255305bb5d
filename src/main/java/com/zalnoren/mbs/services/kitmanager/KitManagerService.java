package com.zalnoren.mbs.services.kitmanager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Vector;

/**
 * Service for listing, installing, uninstalling and analysing kits.
 */
public interface KitManagerService
{
	/**
	 * Constant, comprising the list file name.
	 */
	public final static String KITLIST_FILENAME = "kits.txt";
	/**
	 * Constant, comprising the property name for the external xml file.
	 */
	public final static String EXTERNAL_XML = "mbs.kitlist.url";
	/**
	 * Constant, comprising the property name for the local script dirs.
	 */
	public final static String LOCAL_SCRIPT_DIRS = "mbs.kitlist.dirs";
	/**
	 * Constant, comprising the property name for the installed scripts location.
	 */
	public final static String SCRIPT_BASE = "mbs.script.base";
	/**
	 * Constant, comprising the script file name extension.
	 */
	public final static String SCRIPT_EXTENSION = ".txt";
	/**
	 * Constant, comprising the script name element of the map element values.
	 */
	public final static int SCRIPT_NAME = 0;
	/**
	 * Constant, comprising the script location element of the map element values.
	 */
	public final static int SCRIPT_LOC  = 1;

	/**
	 * Loads the mapping of kits to installation scripts
	 * @return the list of available kits.
	 */
	public Vector listKits() throws MalformedURLException, IOException;
	
	/**
	 * Installs the given kit, respecting its installation script
	 * @param relativeScriptLoc	the location of the kit's script, relative to the script base.
	 * @param repairOption	the flag indicating whether the script is repaired: its Bundle-Name, 
	 * 					Bundle-Vendor and Bundle-Version lines synchronized with the installed bundles.
	 * @return	installation status description.
	 */
	public InstallStatus installKit(String relativeScriptLoc, boolean repairOption) throws IOException;

	/**
	 * Uninstalls the given kit.
	 * @param relativeScriptLoc	the location of the kit's script, relative to the script base.
	 * @param doUninstall	false if the dependencies are only analysed, and nothing is 
	 * 					uninstalled.
	 * @return dependencies description or regular uninstall message.
	 */
	public DependencyList uninstallKit(String relativeScriptLoc, boolean doUninstall) throws IOException;

	/**
	 * Uninstalls the given array of Bundle Ids.
	 * @param bundleIds	the array of Bundle ids.
	 * @return Uninstall bundles report.
	 */
	public String uninstallList(long[] bundleIds) throws IOException;

	/**
	 * Verifies the current status of the respective kit.
	 * @param relativeScriptLoc	the location of the kit's script, relative to the script base.
	 * @return	kit status verification result.
	 */
	public KitStatus analyseKit(String relativeScriptLoc) throws IOException;
}
