/*
 * Stand-in for the platform's DBManager service (com.zalnoren.mbs.services.db), written from
 * its caller in the kit manager (DataStoreDB): gives custom DBs, each held in a file.
 */
package com.zalnoren.mbs.services.db;

import java.io.File;
import java.io.IOException;

public class DBManager {

	private File storage;

	/**
	 * @param storage the folder of the DBs that are given with no file
	 */
	public DBManager(File storage) {
		this.storage = storage;
	}

	public DB getCustomDB(String name) throws IOException {
		return getCustomDB(name, new File(storage, name));
	}

	public DB getCustomDB(String name, File file) throws IOException {
		return new DB(file);
	}
}
