/*
 * Base loader over a Database: loadClass goes to findClass, which subclasses override, and
 * defineClass parses a byte range into an SQLClass.
 */
package org.welrilor.sql;

import java.io.ByteArrayInputStream;

public abstract class SQLClassLoader {
	protected final Database database;

	protected SQLClassLoader(Database db) {
		database = db;
	}

	protected final SQLClass defineClass(String name, byte[] b, int off, int len) throws SQLClassFormatError {
		// A fresh format per call, because the parser keeps per-document state.
		SQLClassFormat f = new SQLClassFormat(this);

		SQLClass c = null;
		try {
			c = f.parse(new ByteArrayInputStream(b, off, len));
		} catch (Exception e) {
			// Any parse failure, checked or not, comes out wrapped as SQLClassFormatError.
			throw new SQLClassFormatError(e);
		}
		return c;
	}

	protected SQLClass findClass(String name) throws SQLClassNotFoundException {
		// Without an override, every lookup fails.
		throw new SQLClassNotFoundException();
	}

	public SQLClass loadClass(String name) throws SQLClassNotFoundException {
		return findClass(name);
	}
}
