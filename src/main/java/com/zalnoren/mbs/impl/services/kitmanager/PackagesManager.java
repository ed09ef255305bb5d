package com.zalnoren.mbs.impl.services.kitmanager;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.services.kitmanager.DependencyList;
import com.zalnoren.util.propertiesfile.NLS;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * This class installs, uninstalls and analyses the kit bundles and the
 * packages they import and export.
 */
class PackagesManager {

	/**
	 * Checks whether there is a bundle with this location.
	 * @param loc The location of the bundle in the Framework.
	 * @param bc The bundle context of the Framework.
	 * @param newInfo String[] from 3 elements: set to name, vendor and version of the 
	 * bundle if a bundle with this location exists, to {null, null, null} if its
	 * headers cannot be read.
	 * @return true if the bundle has already been installed, otherwise false. It 
	 * compares the locations of the bundles in the Framework without case sensitivity 
	 * with this location. 
	 */
	public static boolean checkByLocation (String loc, BundleContext bc, String []newInfo) 
	{
		Bundle []bundlesInFramework = bc.getBundles();
		boolean found = false;
		
		for (int i = 0; i < bundlesInFramework.length; i++)
			if (loc.equalsIgnoreCase(bundlesInFramework[i].getLocation())) 
			{	try
				{	Dictionary headers = bundlesInFramework[i].getHeaders("");
					newInfo[0] = (String) headers.get (Constants.BUNDLE_NAME);
					newInfo[1] = (String) headers.get (Constants.BUNDLE_VENDOR);
					newInfo[2] = (String) headers.get (Constants.BUNDLE_VERSION);
				} catch (Exception ex) {	newInfo[0] = null;
											newInfo[1] = null;
											newInfo[2] = null;	}
				// Only the first bundle with this location is used. It counts as found even if its
				// headers could not be read.
				found = true;
				break;	
			}			
		return found;		
	}
	
	/**
	* Checks whether there is a bundle with this name and vendor and at least this version.
	 * @param block The name, vendor and version of the bundle to look for.
	 * @param loc The location of the bundle.
	 * @param bc The bundle context of the Framework.
	 * @param bundles Vector whose elements after the first one are bundle IDs wrapped as java.lang.Long.
	 * @param newInfo String[] from 3 elements: set to name, vendor and version of the 
	 * matching bundle if one exists, to {null, null, null} if its headers cannot be read.
	 * @return 
	 * 		0 - no matching bundle was found
	 * 		1 - a matching bundle was found and its ID is not in bundles
	 * 		2 - a matching bundle was found and its ID is in bundles
	 */
	public static int checkByNameVendorVersion (String []block, String loc, BundleContext bc, 
												Vector bundles, String []newInfo) 
	{
		if (block[0] == null && block[1] == null && block[2] == null)
			return 0;
		Bundle []bundlesInFramework = bc.getBundles();
		int found = 0;
		for (int i = 0; i < bundlesInFramework.length; i++) {
			Dictionary headers = bundlesInFramework[i].getHeaders("");
			if (block[0].equalsIgnoreCase((String) headers.get (Constants.BUNDLE_NAME))
				&& block[1].equalsIgnoreCase((String) headers.get (Constants.BUNDLE_VENDOR)))
			{
				// The block version must be older than or equal to the installed one. For example,
				// block "1.2.0" accepts installed "1.3.0", but block "2.0.0" does not.
				if (compareVersions(block[2], (String) headers.get (Constants.BUNDLE_VERSION)) <= 0)
				{
					try {
						newInfo[0] = (String) headers.get (Constants.BUNDLE_NAME);
						newInfo[1] = (String) headers.get (Constants.BUNDLE_VENDOR);
						newInfo[2] = (String) headers.get (Constants.BUNDLE_VERSION);
					} catch (Exception ex) {	newInfo[0] = null;
												newInfo[1] = null;
												newInfo[2] = null;	}
					// Element 0 of bundles is a status slot, not an ID, so it never matches the
					// Long of a bundle ID.
					if (bundles.contains(new Long(bundlesInFramework[i].getBundleId())))
						found = 2;
					else
						found = 1;
					break;
				}				
			}			
		}
		return found;
	}
	
	/**
	* Gets the IDs stored in the Vector of the bundles that are still installed.
	 * @param bundles Vector whose first element is skipped and the rest are 
	 * the IDs of the bundles in the script wrapped as java.lang.Long.
	 * @param bc The bundle context of the Framework.
	 * @return IDs of the bundles that are still installed or 
	 * of length 0 if an error occurred. 
	 */
	public static long []getIDs(Vector bundles, BundleContext bc) 
	{
		// Element 0 of the Vector is a status slot, so only elements 1 and up are copied.
		long ids[] = new long[bundles.size() - 1];		
		for (int j = 0; j < ids.length; j++)
			ids[j] = ((Long) bundles.elementAt(j + 1)).longValue();
		int ok = ids.length;
		try
		{	for (int i = 0; i < ids.length; i++) 
			{	Bundle b = bc.getBundle(ids[i]);
				if (b == null) {
					// -1 marks a bundle that is no longer installed. It cannot collide with a real
					// ID, since OSGi assigns IDs from 0 upward. The marked entries are dropped
					// when the array is compacted below.
					ids[i] = -1;
					ok--;
				}
			}						
		} catch (Exception ex) {
			ManagerActivator.log.error("[Kitman] An error occurred while trying to check the Bundle IDs of the bundles in the script", ex);
			ids = new long[0];
		}
		if (ok < ids.length) 
		{	long newids[] = new long[ok];
			int k = 0;
			for (int j = 0; j < ids.length; j++)
				if (ids[j] != -1)
					newids[k++] = ids[j];
			ids = newids;
		}
		return ids;
	}

	/**
	* This method analyses the dependencies between the packages in the bundles 
	* in the Framework and determines which outer bundles import packages exported
 	* by the bundles in the kit.
	 * @param ids The IDs of the bundles in the kit or of length 0 if no bundle was found.
	 * @param bc The bundle context of the Framework.
	 * @return carrier object with the descriptions of the dependencies, the IDs of the kit
	 * bundles that no outer bundle depends on and the IDs of all kit bundles.
	 * This method reads the raw headers of the bundles, without localization.
	 */
	public static DependencyList analysePackages (long[] ids, BundleContext bc) 
	{		
		// first step: select only the packages of the bundles in the script
		// returns array of Object[] of size 2, the 1-st element is the package
		// name, the 2-nd is the ID of the bundle that exports it as java.lang.Long.
		Vector extPackages = new Vector();	
		for (int i = 0; i < ids.length; i++)
			readPackages(bc.getBundle(ids[i]), extPackages, false);

		// second step: strip off the packages that are also exported by bundles 
		// not in the kit
		Bundle []allBundles = bc.getBundles(); // all, including these of the kit
		// Second step: a package that an outer bundle also exports may be wired to that bundle
		// instead, so it is not counted as a reason to keep a kit bundle.
		for (int i = 0; i < allBundles.length; i++)
		{
			try 
			{	if (!isOurBundle(allBundles[i].getBundleId(), ids)) 
				{	String exportPackages = (String) allBundles[i].getHeaders("").get(Constants.EXPORT_PACKAGE);					
					for (int j = 0; j < extPackages.size(); j++)
					{	Object []packageInfo = (Object[]) extPackages.elementAt(j);					
						if (isInThere((String) packageInfo[0], exportPackages))
						{	extPackages.removeElementAt(j);
							// Step back after the removal so that the element shifted into slot j
							// is still checked.
							j--;
						}
					}				
				}
			} catch (Exception ex) {
				ManagerActivator.log.error("[Kitman] An error occurred while analysing the dependencies between the bundles of the kit and other bundles in the Framework.", ex);
			}
		}
		// third step: select those bundles not in the kit that import 
		// at least one of these packages
		Vector dependentBundles = new Vector(); // filled but not read
		Hashtable dependedOn = new Hashtable(6); // Long/Bundle 
		String dependenciesDescr = "";	// to report something to the user
		for (int i = 0; i < allBundles.length; i++)
		{
			try 
			{	if (!isOurBundle(allBundles[i].getBundleId(), ids)) 
				{	String importPackages = (String) allBundles[i].getHeaders("").get(Constants.IMPORT_PACKAGE);					
					for (int j = 0; j < extPackages.size(); j++)
					{	Object []packageInfo = (Object[]) extPackages.elementAt(j);					
						if (isInThere((String) packageInfo[0], importPackages))
						{	dependentBundles.addElement(allBundles[i]);
							Long idOfDependedOn = (Long) packageInfo[1];
							if (dependedOn.get(idOfDependedOn) == null)
								dependedOn.put(idOfDependedOn, bc.getBundle(idOfDependedOn.longValue()));	
							// One description line is added per matching package, so a bundle
							// importing several kit packages is reported several times.
							dependenciesDescr = dependenciesDescr + "<br>" + writeDescr(allBundles[i], 
													bc.getBundle(((Long) packageInfo[1]).longValue()));
						}
					}
				}
			} catch (Exception ex) {
				ManagerActivator.log.error("[Kitman] An error occurred while analysing the dependencies between the bundles of the kit and other bundles in the Framework.", ex);
			}
		}
		
		// the third step result is in dependedOn
		// 4 step: get the kit bundles no outer bundle depends on
		
		Hashtable independent = subtractSets(dependedOn, ids, bc);
		// 5 step: find the independent bundles that bundles in dependedOn import from and mark them
		// 6 step: go to 5; repeat until there is nothing to change
		Hashtable toChange = new Hashtable(5);
		// Fixed point: a kit bundle that a depended-on bundle imports from cannot be removed
		// either, so it moves from independent into dependedOn, and the scan repeats over all of
		// dependedOn. The loop ends once a pass finds no new bundle; it must end because each move
		// shrinks independent.
		do
		{	Enumeration toChangeIds = toChange.keys();
			while (toChangeIds.hasMoreElements())
			{	Long idToChange = (Long) toChangeIds.nextElement();
				dependedOn.put(idToChange, bc.getBundle(idToChange.longValue()));
				independent.remove(idToChange);
			}
			toChange = new Hashtable(5);
			for (Enumeration keys = (toChange.size() == 0) ? dependedOn.keys() : toChange.keys(); keys.hasMoreElements();)
			{	Bundle b = (Bundle) (dependedOn.get(keys.nextElement()));
				// what packages this bundle imports
				Vector importPackages = new Vector();
				readPackages(b, importPackages, true);
				for (int i = 0; i < importPackages.size(); i++)
					for (Enumeration indKeys = independent.keys(); indKeys.hasMoreElements();)
					{	Long indID = (Long) indKeys.nextElement();
						Bundle indBundle = (Bundle) independent.get(indID);	
						if (isInThere((String) ((Object[]) importPackages.elementAt(i))[0], 
									  (String) indBundle.getHeaders("").get(Constants.EXPORT_PACKAGE)))
						{	if (toChange.get(indID) == null)
								toChange.put(indID, indBundle);
							dependenciesDescr = dependenciesDescr + "<br>" + writeDescr(b, indBundle);
						}							
					}
			}
		} while (toChange.size() > 0);
		
		// The independent IDs come back in reverse kit order, so later-installed kit bundles are
		// listed first.
		return new DependencyList(dependenciesDescr, getIDs(independent, ids), ids);
	}

	/**
	* Checks whether the bundle with this ID is in the kit bundles.
	 * @param id The ID of the bundle.
	 * @param ourBundles The IDs of the kit bundles.
	 * @return true if this ID corresponds to a kit bundle, otherwise false.
	 */
	public static boolean isOurBundle (long id, long[] ourBundles) 
	{
		for (int i = 0; i < ourBundles.length; i++)
			if (id == ourBundles[i]) return true;
		return false;			
	}

	/**
	* Checks whether a text piece belongs to a string, must be on separator borders.
	 * @param piece The piece to look for.
	 * @param bigString The string to search in.
	 * @return true if the piece is in the big string on separator positions.
	 */
	protected static boolean isInThere(String piece, String bigString) {
		if (bigString == null || piece == null) return false;
		// A match counts only on separator borders. For example, "org.foo" in "org.foo.bar,
		// org.foo;version=1" skips the first hit, which is followed by '.', and matches the
		// second.
		int ind = bigString.indexOf(piece);
		while (ind != -1)
		{	int endInd = ind + piece.length();
			if ((ind == 0 || isSepar(bigString.charAt(ind - 1)))
					&& (endInd == bigString.length() || isSepar(bigString.charAt(endInd))))
				return true;
			ind = bigString.indexOf(piece, ind + 1);
		}
		return false;
	}

	/** 
	 * Checks whether a character is a separator.
	 * @param c The character to check.
	 * @return True if the character is a space, ;, , or new-line,
	 * otherwise false.	 
	 **/
	protected static boolean isSepar(char c) {
		// Tabs and carriage returns are not separators, so a header wrapped with them may not
		// match.
		return (c == ' ' || c == ';' || c == ',' || c == '\n');
	}

	
	protected static Hashtable subtractSets (Hashtable dependedOn, long[] all, BundleContext bc) 
	{
		Hashtable answer = new Hashtable(dependedOn.size() + 1, 1);
		for (int i = 0; i < all.length; i++)
		{	Long id = new Long(all[i]);
			if (dependedOn.get(id) == null)
				answer.put(id, bc.getBundle(all[i]));
		}
		return answer;
	}

	/**
	* Uninstalls the modules with the IDs (all) in reverse order and
	* returns the message to be included in the report.
	*/
	protected static String uninstallAllBundles(long[] all, BundleContext bc) {
		String mess = "";
		// Bundles are uninstalled in reverse order of the IDs. A failure is logged and reported,
		// and the loop goes on with the rest.
		for (int i = all.length - 1; i >= 0; i--) {
			try {
				Bundle b = bc.getBundle(all[i]);
				
				// getBundle returns null if the bundle is no longer installed
				if (b != null)
				{	String loc = cleanLoc(b.getLocation());
					b.uninstall();
					mess += NLS.fmt("<br>Bundle {0} uninstalled.", loc);
				}
			} catch (Exception ex) {
				String _id = Long.toString(all[i]);
				ManagerActivator.log.error(NLS.fmt("[Kitman] An error occurred while uninstalling the bundle with ID {0}.", _id), ex);
				mess += NLS.fmt("<br>An error occurred while uninstalling the bundle with ID {0}. <br>Details: {1}", _id, ex.getMessage());
			}			
		}
		return mess;
	}
	
	/** Returns the name of the bundle file. It can be used
	 * to check whether a module with such a name has been
	 * installed in different location.
	*/
	private static String getBundleFile(String bundleLoc) {
		// remove tail-ending slashes
		if (bundleLoc.endsWith("/") || bundleLoc.endsWith("\\")) {
			// Only one trailing slash is removed. For example, "file:/k/a.jar/" gives "a.jar".
			bundleLoc = bundleLoc.substring(0, bundleLoc.length() - 1);
		}
		// find the last slash
		int slashPos = bundleLoc.lastIndexOf('/');
		// Backslashes are looked at only if there is no forward slash. For example, "x/y\\a.jar"
		// gives "y\\a.jar".
		if (slashPos < 0) {
			// no slashes found, try backslashes
			slashPos = bundleLoc.lastIndexOf('\\');
		}
				
		// Returns null when the location has no slash at all, so findExistingBundle then finds
		// nothing.
		return (slashPos > -1 && slashPos < bundleLoc.length() - 1)
			? // ignore the last slash
			bundleLoc.substring(slashPos + 1)
			: // no slash found or last
			null;
	}

	private static Bundle findExistingBundle(String bundleLoc, BundleContext bc) {
		String bundleFile = getBundleFile(bundleLoc);
		if (bundleFile == null) {
			return null;
		}
		// A name without a .jar or .jxe extension gets ".jar" appended. For example, "file:/k/mod"
		// looks for "mod.jar", and installed locations are compared with no extension added.
		if (!bundleFile.endsWith(".jar") && !bundleFile.endsWith(".jxe")) {
			bundleFile += ".jar";
		}

		// check whether this bundle has been already installed but
		// from a different path
		Bundle[] bundles = bc.getBundles();
		for (int i = 0; i < bundles.length; i++) {
			if (bundleFile.equalsIgnoreCase(getBundleFile(bundles[i].getLocation()))) {
				return bundles[i];
			}
		}

		return null;
	}	
	
	/**
	* Installs the bundle from bundleLoc unless a bundle with the same file name has already
	* been installed from a different location, and starts it if the option requires it.
	* @param  bundleLoc The location of the bundle to install.	 
	* @param line The line in the script from where this bundle was taken.
	* @param option Bit flags: 1 - start the bundle, 2 - install it through fa,
	* 			4 - start it according to its activation policy.
	* @param fa This can be null; if it is not null it can be used for installing the bundle.
	* @param bc The bundle context of the Framework.	 
	* @param bundlesArchive Receives the ID of the bundle. If something fails, element 0 is set
	* to KitManagerServiceImpl.INSTALLATION_WITH_ERRORS.
	* @param newInfo String[] from 3 elements: set to name, vendor and version of the installed
	* bundle, to null if its headers cannot be read.
	* @return The message to be included in the report
	*/
	public static String installBundle(String bundleLoc, String line, int option, FrameworkAccess fa, 
									   BundleContext bc, Vector bundlesArchive, String []newInfo)
	{	
		String mess = "";
		Bundle newB = null;
		String cleanLoc = cleanLoc(bundleLoc);
		
		try
		{	// checks whether a module with such a name has been installed in different location
			newB = findExistingBundle(bundleLoc, bc);
			if (newB == null)
			{	// this means no other bundle with this bundle file installed in the framework
				if ((option & KitManagerServiceImpl.OPT_FROM_FILE) == KitManagerServiceImpl.OPT_FROM_FILE && fa != null)
					newB = fa.installBundleFromFile(bundleLoc, true);
				else
					newB = bc.installBundle(bundleLoc);
			} else
				ManagerActivator.log.warning(NLS.fmt("Bundle {0} has already been {1}", newB.getSymbolicName(), "installed"), null);

			// Element 0 of bundlesArchive is reserved for the status, so IDs are appended after
			// it. A reused bundle found by file name is recorded as well.
			bundlesArchive.addElement(new Long(newB.getBundleId()));
			if ((option & KitManagerServiceImpl.OPT_START) == KitManagerServiceImpl.OPT_START)
			{
				// if newB is in RESOLVED or INSTALLED state, then try to start it
				// else log warning
				if (newB.getState() != Bundle.ACTIVE) 
					if ((option & KitManagerServiceImpl.OPT_LAZY) == KitManagerServiceImpl.OPT_LAZY)
						newB.start(Bundle.START_ACTIVATION_POLICY);	// use it lazy
					else
						newB.start();
				else
					ManagerActivator.log.warning(NLS.fmt("Bundle {0} has already been {1}", newB.getSymbolicName(), "started"), null);
			}
			try
			{	Dictionary headers = newB.getHeaders("");
				newInfo[0] = (String) headers.get (Constants.BUNDLE_NAME);
				newInfo[1] = (String) headers.get (Constants.BUNDLE_VENDOR);
				newInfo[2] = (String) headers.get (Constants.BUNDLE_VERSION);
			} catch (Exception ex) {	newInfo[0] = null;
										newInfo[1] = null;
										newInfo[2] = null;	}
			
			mess += ((newB.getState() == Bundle.ACTIVE) ? NLS.fmt("<br>Bundle {0} installed and started", cleanLoc)
														: NLS.fmt("<br>Bundle {0} installed", cleanLoc));
		} catch (Exception ex) {
			// A null newB here means installation itself failed. A non-null one means the bundle
			// was installed or reused and a later step, usually the start, failed.
			if (bundlesArchive != null)
			{	bundlesArchive.setElementAt(KitManagerServiceImpl.INSTALLATION_WITH_ERRORS, 0);
			}
			ManagerActivator.log.error((newB == null)
				? NLS.fmt("[Kitman] An error occurred while installing bundle {0}", cleanLoc)
				: NLS.fmt("[Kitman] An error occurred while starting bundle {0}", cleanLoc), ex);
			
			if (newB != null)	// successfully installed
				mess += NLS.fmt("<br>Bundle {0} installed", cleanLoc);
				
			mess += ((newB == null) ? NLS.fmt("<br>An error occurred while installing bundle {0}. Details: {1}", cleanLoc, ex.getMessage())
									: NLS.fmt("<br>An error occurred while starting bundle {0}. Details: {1}", cleanLoc, ex.getMessage()));
		}		
		return mess;
	}

	/**
	* Reads all packages in this bundle that it imports/exports.
	 * @param b The bundle the packages of which must be read.
	 * @param result Any Vector will do. At the end
	 * there will be Object[] of size 2. 1-st element is the package name, 
	 * and the 2-nd element is the ID of the bundle that imports/exports 
	 * this package wrapped as a java.lang.Long.
	 * @param importPackages True if you need to read Import-Package
	 * headers. False if you need to read the Export-Package ones.
	 */
	protected static void readPackages (Bundle b, Vector result, boolean importPackages) {
		try 
		{	String packages = (importPackages) ? (String) b.getHeaders("").get(Constants.IMPORT_PACKAGE)
											   : (String) b.getHeaders("").get(Constants.EXPORT_PACKAGE);
			if (packages != null)
			{	StringTokenizer st = new StringTokenizer(packages, ",");
				while (st.hasMoreTokens()) 
				{	String p = st.nextToken().trim();
					// Attributes and directives after ';' are dropped. For example,
					// "a.b;version=1.0" gives "a.b". Each entry is tagged with this bundle's ID.
					int ind = p.indexOf(';');
					if (ind != -1) 
						p = p.substring(0, ind).trim();
					Object []o = new Object[2];
					o[0] = p;
					o[1] = new Long(b.getBundleId());
					result.addElement(o);
				}
			}			
		} catch (Exception ex) {
			// On failure, the entries already added stay in result and the error is only logged.
			String loc = null;
			try {
				loc = cleanLoc(b.getLocation());
			} catch (Exception ex2) {}
			ManagerActivator.log.error(NLS.fmt("[Kitman] An error occurred while reading the import/export packages of the bundle {0}", (loc != null) ? loc : ""), ex);
		}
	}
	
	/**
	* Gets the informative for the user message about the dependence between these bundles.
	 * @return The text of the dependence "The bundle X depends on bundle Y".
	 */
	protected static String writeDescr(Bundle depends, Bundle dependedOn) {
		// A missing Bundle-Name is shown as an empty string.
		String nameOfDepends = (String) depends.getHeaders("").get(Constants.BUNDLE_NAME); 
		String nameOfDependedOn = (String) dependedOn.getHeaders("").get(Constants.BUNDLE_NAME); 
		return NLS.fmt("The bundle {0}(ID{1}) depends on bundle {2}({3}).",
				new Object[] { (nameOfDepends != null) ? nameOfDepends : "", Long.toString(depends.getBundleId()), 
							   (nameOfDependedOn != null) ? nameOfDependedOn : "", Long.toString(dependedOn.getBundleId()) });
	}	
	
	/**
	* Makes an array of IDs of the bundles from the keys of the Hashtable bundles, in the
	* reverse order of allIDsOfKit. 
	 * @param bundles keys=IDs wrapped as java.lang.Long values=Bundle
	 * @param allIDsOfKit The IDs array that guarantees a strict order of the elements.
	 * @return IDs or of length 0 if no bundle was found. 
	 **/
	protected static long []getIDs(Hashtable bundles, long[] allIDsOfKit)
	{	int num = bundles.size();		
		List answ = new ArrayList(num);
		Enumeration keys = bundles.keys();
		Vector selBundles = new Vector(num + 1);
		// the IDs of the selected bundles
		for (int i = 0; i < num; i++)
			selBundles.addElement(keys.nextElement());
		// Walks the kit IDs backwards so the result has their reverse order. For example, kit {5,
		// 7, 9} and keys {9, 5} give {9, 5}.
		for (int i = allIDsOfKit.length - 1; i >= 0; i--)
		{	Long temp = new Long(allIDsOfKit[i]);
			if (selBundles.contains(temp))
					answ.add(temp);
		}
		// in reverse order of allIDsOfKit
		long []answer = new long[answ.size()];
		for (int i = 0; i < answ.size(); i++)
			answer[i] = ((Long) answ.get(i)).longValue();
		return answer;
	}	

	/**
	* Leaves only the module name. If the begining has been
	* cut and what has left is a part from a package path it
	* remains inconsistent.
	 */
	public static String cleanLoc(String loc) {
		String answer = loc;
		if (loc != null) {
			int ind1 = loc.lastIndexOf('/');
			int ind2 = loc.lastIndexOf('\\');
			int ind3 = (ind1 > ind2) ? ind1 : ind2;
			// Keeps only the text after the last '/' or '\\'. For example, "file:/opt/a.jar" gives
			// "a.jar". A location ending in a slash, or null, is returned unchanged.
			if (ind3 != -1 && ind3 + 1 != loc.length()) answer = loc.substring(ind3 + 1);
		}
		return answer;
	}
	
	/**
	* Checks whether this command means that the bundle must be
	* started, i.e. it contains the option -s/-S preceded and
	* followed by a space and placed before the last space.
	 */
	public static boolean startAfterInstall(String command) {
		try {
			// " -S" is looked for only when " -s" is absent. The option must come before the last
			// space and be followed by a space or the end. For example, "install -s a.jar" gives
			// true and "install a.jar -s" gives false.
			int startPar = command.indexOf(" -s");
			if (startPar == -1)
				startPar = command.indexOf(" -S");
			int space = command.lastIndexOf(' ');
			return ((space != -1) && (startPar != -1) && (startPar < space) && (startPar + 3 >= command.length() || (command.charAt(startPar+3) == ' ')));
		} catch (Exception ex) {}
		return false;
	}

	/**
	 * Compares two versions.
	 * Returns 0 if versions are equal  
	 * and -1 if ver1 is older that ver2 and 1 if ver1 is higher than ver2
	 */
	static final int compareVersions(String ver1, String ver2) throws NumberFormatException 
	{
		// Reference equality handles both arguments being null, which would otherwise each parse
		// to 0.0.0 anyway.
		if (ver1 == ver2)
			return 0;

		int[] arrVer1 = parseVerString(ver1);
		int[] arrVer2 = parseVerString(ver2);

		for (int i = 0; i < 3; i++) 
		{
			if (arrVer1[i] < arrVer2[i]) 
				return -1;
			else 
				if (arrVer1[i] > arrVer2[i]) 
					return 1;
		}
		return 0;
	}

	/**
	 * Parses a String which must be a dot separated version string and 
	 * returns the version as a int[] with 3 elements.
	 * If some part of ver cannot be parsed as a number or there is
	 * something after the third number, the result is 0.0.0. 
	 */
	private static int[] parseVerString(String ver) throws NumberFormatException
	{
			int[] arrVer = { 0, 0, 0 };
			int indexVer = 0;
			
			if(ver != null)
			{
				try {
					// Splits one leading number per pass. For example, "1.2" gives {1, 2, 0} and
					// "1.2.3" gives {1, 2, 3}. Any text after the third number, such as "1.2.3.q",
					// resets all three parts to 0.
					while (true) {
						int d = ver.indexOf('.');
						
						if (d == -1) { //( or ver is empty)
							arrVer[indexVer++] = Integer.parseInt(ver);
							return arrVer;
						}
						
						arrVer[indexVer++] = Integer.parseInt(ver.substring(0, d));
						
						if (indexVer == 3 && ver.length() > (d + 1)) 
						{ // qualifier does not match pattern
							for (int i = 0; i < 3;) 
								arrVer[i++] = 0;
							
							return arrVer;
						}
						
						ver = ver.substring(d + 1);
					}
				} catch (NumberFormatException nfe) {
					// could not parse a number
					for(int i = 0; i < indexVer;)
						arrVer[i++] = 0;
				}
			}
			
			return arrVer;
	}		
}
