package com.zalnoren.mbs.impl.services.kitmanager;

import java.io.IOException;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;

/**
 * Internal interface for KitManager data storage
 */
interface DataStore {

	/**
	 * Load's the properties and children for all known kits
	 * 
	 * @return the properties and children hashtables in an array
	 * @throws IOException
	 */
	public Hashtable[] loadData() throws IOException;
	
	/**
	 * Saves the properties and children for all known kits
	 * 
	 * @param properties
	 * @param children
	 * @throws IOException
	 */
	public void saveData(Hashtable properties, Hashtable children) 
		throws IOException;

	/**
	 * Must run before loadData or saveData, which need the storage bound here.
	 */
	public void init(BundleContext c) 
		throws IOException;
	
	/**
	 * Releases what init acquired.
	 */
	public void close();
}
