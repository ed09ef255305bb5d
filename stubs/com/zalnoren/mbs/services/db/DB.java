/*
 * Stand-in for the platform's DB (com.zalnoren.mbs.services.db), written from its caller in
 * the kit manager (DataStoreDB): values kept under String[] paths, written to a file by save()
 * and read back from it. The type codes are not needed: values come back as they were set.
 */
package com.zalnoren.mbs.services.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DB {

	/** Separates the names of a path in the keys of values. */
	private static final char SEPARATOR = '\n';

	private File file;
	private Hashtable values = new Hashtable();

	DB(File file) throws IOException {
		this.file = file;
		if (file.exists()) {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				values = (Hashtable) in.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e.toString());
			} finally {
				in.close();
			}
		}
	}

	/**
	 * Returns the names directly under path.
	 */
	public synchronized String[] list(String[] path, byte type) {
		String prefix = key(path);
		Vector names = new Vector();
		for (Enumeration e = values.keys(); e.hasMoreElements();) {
			String k = (String) e.nextElement();
			if (k.startsWith(prefix) && k.length() > prefix.length()) {
				String name = k.substring(prefix.length(), k.indexOf(SEPARATOR, prefix.length()));
				if (!names.contains(name)) {
					names.addElement(name);
				}
			}
		}
		String[] answer = new String[names.size()];
		names.copyInto(answer);
		return answer;
	}

	public synchronized Object getValue(String[] path) {
		return values.get(key(path));
	}

	public synchronized void setValue(String[] path, Object value, byte type) {
		values.put(key(path), value);
	}

	/**
	 * Removes path and everything below it.
	 */
	public synchronized void delete(String[] path) {
		String prefix = key(path);
		for (Enumeration e = ((Hashtable) values.clone()).keys(); e.hasMoreElements();) {
			String k = (String) e.nextElement();
			if (k.startsWith(prefix)) {
				values.remove(k);
			}
		}
	}

	public synchronized void save() {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(values);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/** The key of path in values: its names, each followed by the separator. */
	private static String key(String[] path) {
		StringBuffer key = new StringBuffer();
		for (int i = 0; i < path.length; i++) {
			key.append(path[i]).append(SEPARATOR);
		}
		return key.toString();
	}
}
