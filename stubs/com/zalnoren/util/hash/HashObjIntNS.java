/*
 * Stand-in for the platform's HashObjIntNS (com.zalnoren.util.hash), written from its callers
 * in the kit manager: a not synchronized hash table from Object keys to int values, open
 * addressing; keys holds the keys, null in the empty slots.
 */
package com.zalnoren.util.hash;

public class HashObjIntNS {

	public Object[] keys;
	protected int[] values;
	protected int count;

	public HashObjIntNS(int capacity) {
		keys = new Object[capacity < 2 ? 2 : capacity];
		values = new int[keys.length];
	}

	public void put(Object key, int value) {
		if ((count + 1) * 4 > keys.length * 3) {
			Object[] oldKeys = keys;
			int[] oldValues = values;
			keys = new Object[oldKeys.length * 2];
			values = new int[keys.length];
			count = 0;
			for (int i = 0; i < oldKeys.length; i++) {
				if (oldKeys[i] != null) {
					put(oldKeys[i], oldValues[i]);
				}
			}
		}
		int i = indexOf(key);
		if (keys[i] == null) {
			keys[i] = key;
			count++;
		}
		values[i] = value;
	}

	/** Returns the value of the key, 0 if it has none. */
	public int get(Object key) {
		int i = indexOf(key);
		return keys[i] == null ? 0 : values[i];
	}

	/** The slot of the key, or the empty slot where it would go. */
	private int indexOf(Object key) {
		int i = (key.hashCode() & 0x7fffffff) % keys.length;
		while (keys[i] != null && !keys[i].equals(key)) {
			i = (i + 1) % keys.length;
		}
		return i;
	}
}
