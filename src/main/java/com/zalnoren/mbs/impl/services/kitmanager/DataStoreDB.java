/*
 * Keeps the kit manager's state in a custom database that a DBManager OSGi service supplies, and
 * follows that service as it comes and goes through a service listener. init registers the
 * listener and then binds to any manager that is already registered. serviceChanged binds when a
 * manager registers and drops the database when the bound reference unregisters. loadData and
 * saveData convert between two hashtables keyed by kit location and database values stored under
 * two-part keys of location and field name. While no database is bound, loading returns empty
 * tables and saving does nothing.
 */
package com.zalnoren.mbs.impl.services.kitmanager;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * DataStore implementation which use DB-a service
 * which enables easy storing and accessing data.
 * Uses MBS DB service
 */
class DataStoreDB implements DataStore, ServiceListener {

	/**
	 * Set in init and used by close, serviceChanged and the private init, so init must run first.
	 */
	private BundleContext	bc;
	/**
	 * Reference to the DBManager the database came from; serviceChanged compares against it by
	 * identity to tell whether the departing service is the bound one. It is null while unbound.
	 */
	private ServiceReference ref = null;
	private DB 	db = null;
	/**
	 * Two-part key reused by every database access, with slot 0 holding the location and slot 1
	 * the field name; sharing it is only sound because the methods that fill it are synchronized
	 * on this object.
	 */
	private String[] keyName = new String[2];
	
	private static final String CUSTOM_DB_NAME = "KITMAN";
	/**
	 * Empty path that addresses the database root; it is used both to list every location and to
	 * wipe everything before a save.
	 */
	private static final String [] ROOT = new String[0];
    
	public void init(BundleContext bc) throws IOException {
		this.bc = bc;
		try {	
			// The listener is registered before the lookup, so a manager that registers between
			// the two steps is still seen.
			bc.addServiceListener(this, "(objectClass=com.zalnoren.mbs.services.db.DBManager)");
		} catch(InvalidSyntaxException noway) {
		}
		// Locking here and the db==null check keep a REGISTERED event that arrives during the
		// lookup from binding a second database.
		synchronized(this) {
			if (db==null) {
				ServiceReference[] refs = null;
				try {
					refs = bc.getServiceReferences(DBManager.class.getName(), null);
				} catch(InvalidSyntaxException noway) {
				}
				if (refs!=null && refs.length!=0) {
					// When several managers are registered, only the first reference returned is
					// used.
					init(refs[0]);
				}
			}			
		}
	}

	/**
	 * Releases the service and saves the database, but leaves db set, so later loads and saves
	 * still reach the same object.
	 */
	public void close() {		
		if (ref!=null) {
			bc.ungetService(ref);
			ref = null;
		}
		if (db != null) {
			db.save();
		}
	}
	
	/**
	 * Returns {scripts, children}, both keyed by location; for example, status "s" with ids {5,7}
	 * and children {"a"} become scripts["loc"]=["s",5L,7L] and children["loc"]=["a"].
	 */
	public synchronized Hashtable[] loadData() throws IOException {
		Hashtable scripts = new Hashtable(30);
		Hashtable children = new Hashtable(5);
		
		if (db!=null) {
			String[] all = db.list(ROOT, (byte) 2);
			if (all.length!=0) {
				for (int t=0; t<all.length; t++) {
					keyName[0] = all[t];
					// The containsKey guards skip a location that the listing returns more than
					// once.
					if (!scripts.containsKey(all[t])) {
						keyName[1] = "status";
						String status = (String)db.getValue(keyName);
						keyName[1] = "ids";				
						long[] ids = (long[])db.getValue(keyName);
						// Missing ids become an empty array, so the vector then holds only the
						// status, which may itself be null.
						ids = (ids==null)? new long[0] : ids;
						Vector one = new Vector(ids.length + 1);
						one.addElement(status);
						for(int k=0; k<ids.length; k++) {
							one.addElement(new Long(ids[k]));
						}
						scripts.put(all[t], one);
					}
					if (!children.containsKey(all[t])) {
						keyName[1] = "children";
						String[] ch = (String[])db.getValue(keyName);	
						// Missing children become an empty vector, so every listed location gets
						// an entry in both tables.
						ch = (ch==null)? new String[0] : ch;					
						Vector v = new Vector(ch.length);
						for (int i=0; i<ch.length; i++) {
							v.add(ch[i]);
						}
						children.put(all[t], v);
					}				
				}
			}
		}
		
		return new Hashtable[] {scripts, children};		
	}
	
	
	/**
	 * Saves the scripts and children of all kits. In each scripts vector
	 * the first element is the status, the rest are ids.
	 *  
	 * @param scripts
	 * @param children
	 * @throws IOException
	 */	
	public synchronized void saveData(Hashtable scripts, Hashtable children) throws IOException {
		if (db!=null) {
			// The whole root is deleted first, so kits that are no longer in the tables vanish
			// from the database.
			db.delete(ROOT);
			Enumeration keys = scripts.keys();
			String location;
			Vector value;
			while (keys.hasMoreElements()) {
				location = ((String)keys.nextElement());
				value = (Vector)scripts.get(location);
				// A kit with an empty scripts vector gets no status or ids entries at all.
				if (value.size() > 0) {
					keyName[0] = location;
					keyName[1] = "status";
					db.setValue(keyName, value.elementAt(0), (byte) 2);
					keyName[1] = "ids";
					// Element 0 is the status, so a vector of size 3 yields two ids taken from
					// elements 1 and 2.
					long[] ids = new long[value.size() - 1];
					for (int t = 1; t < value.size(); t++) {
						ids[t - 1] = ((Long)value.elementAt(t)).longValue();
					}
					db.setValue(keyName, ids, (byte) 8);
				}
			}
			
			keys = children.keys();
			String[] allCh;
			while (keys.hasMoreElements()) {				
				location = ((String)keys.nextElement());
				value = (Vector)children.get(location);
				// Empty children vectors are skipped, so they read back as empty through the null
				// handling in loadData.
				if (value.size() > 0) {
					keyName[0] = location;
					keyName[1] = "children";				
					allCh = new String[value.size()];
					for (int t = 0; t < value.size(); t++) {
						allCh[t] = (String)value.get(t);
					}
					db.setValue(keyName, allCh, (byte) 2);
				}
			}
		}
	}

	/**
	 * Binds only when no database is bound yet, and unbinds only when the unregistering reference
	 * is the one held; every other event type is ignored.
	 */
	public synchronized void serviceChanged(ServiceEvent se) {
		ServiceReference ref = se.getServiceReference();
		switch (se.getType()) {
			case ServiceEvent.REGISTERED:
				if (db==null) {
					try {
						init(ref);
					} catch(IOException e) {
						ManagerActivator.log.error("[Kitman] Cannot created custom DB", e);
					}
				}
				break;

			case ServiceEvent.UNREGISTERING:
				if (db!=null && this.ref == ref) {
					bc.ungetService(ref);
					this.ref = null;
					db = null;
				}
		}
	}
	
	/**
	 * The getCustomDB call takes a file in the bundle's data area when the activator flag is set,
	 * and uses the single-argument form otherwise; ref is recorded only after getCustomDB returns,
	 * so it stays unchanged if that call throws.
	 */
	private void init(ServiceReference ref) throws IOException {
		if(ManagerActivator.storeDBinDataRootDir) {
			db = ((DBManager)bc.getService(ref)).getCustomDB(CUSTOM_DB_NAME, bc.getDataFile(CUSTOM_DB_NAME));
		} else {
			db = ((DBManager)bc.getService(ref)).getCustomDB(CUSTOM_DB_NAME);			
		}		

		this.ref = ref;
	}
}
