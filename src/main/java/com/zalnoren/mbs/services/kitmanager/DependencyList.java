package com.zalnoren.mbs.services.kitmanager;

/**
 * Result of an uninstall attempt or a dependency analysis: the report text plus the bundle ID
 * lists it was built from.
 */
public class DependencyList
{
	/**
	 * Text containing the result from the attempt to uninstall a kit.
	 */
	private String dependenciesDescr ="";
	/**
	 * The IDs of the independent bundles.
	 */
	private long[] independentBundles;
	/**
	 * The IDs of all bundles.
	 */
	private long[] allBundles;
	/**
	 * Constructs an object that contains text describing the result from 
	 * the attempt to uninstall a kit, as well as bundle lists 
	 * for possible analysis.
	 * @param descr 	the given text.
	 * @param independentBundles	the given independent bundle Id list.
	 * @param allBundles	the given list of all bundle Ids.
	 */
	public DependencyList(final String descr, final long[] independentBundles, final long[] allBundles)
	{
		this.dependenciesDescr = descr;
		// Both arrays are kept as passed, not copied, so the getters return the caller's own
		// arrays.
		this.independentBundles = independentBundles;
		this.allBundles = allBundles;
	}

	public String getDescription()
	{
		return dependenciesDescr;
	}

	public long[] getIndependentBundles()
	{
		return independentBundles;
	}

	public long[] getAllBundles()
	{
		return allBundles;
	}
}
