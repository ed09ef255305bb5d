/*
 * Stand-in for the platform's HashIntObjNS (com.zalnoren.util.hash), written from its caller
 * in the kit manager (TracerMap): a not synchronized hash table from int keys to Objects.
 */
package com.zalnoren.util.hash;

import java.util.Hashtable;

public class HashIntObjNS {

	private Hashtable table;

	public HashIntObjNS(int capacity) {
		table = new Hashtable(capacity);
	}

	public void put(int key, Object value) {
		table.put(new Integer(key), value);
	}
}
