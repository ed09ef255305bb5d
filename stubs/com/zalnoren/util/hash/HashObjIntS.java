/*
 * Stand-in for the platform's HashObjIntS (com.zalnoren.util.hash), written from its callers
 * in the kit manager: the synchronized form of HashObjIntNS.
 */
package com.zalnoren.util.hash;

public class HashObjIntS extends HashObjIntNS {

	public HashObjIntS(int capacity) {
		super(capacity);
	}

	public synchronized void put(Object key, int value) {
		super.put(key, value);
	}

	public synchronized int get(Object key) {
		return super.get(key);
	}
}
