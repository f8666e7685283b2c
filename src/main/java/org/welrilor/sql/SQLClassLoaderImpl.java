/*
 * Finds a class by resolving its name to a stream through the resource resolver, reading all bytes
 * and handing them to defineClass.
 */
package org.welrilor.sql;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.welrilor.util.ResourceResolver;

public class SQLClassLoaderImpl extends SQLClassLoader {
	protected ResourceResolver resourceResolver;

	public SQLClassLoaderImpl(Database db) {
		super(db);
	}

	public void setResourceResolver(ResourceResolver r) {
		resourceResolver = r;
	}

	@Override
	public SQLClass findClass(String name) throws SQLClassNotFoundException {
		// setResourceResolver must be called before any class is loaded.
		if (resourceResolver == null)
			throw new IllegalStateException("resourceResolver cat not be null");

		InputStream in = resourceResolver.resolve(name);
		if (in == null)
			throw new IllegalArgumentException("'" + name + "' sqlclass not found");

		ByteArrayOutputStream out = null;
		byte[] temp = new byte[1024];
		int size = 0;
		byte[] b = null;
		try {
			out = new ByteArrayOutputStream();
			// Copies the stream in 1024-byte chunks until read returns -1.
			while ((size = in.read(temp)) != -1) {
				out.write(temp, 0, size);
			}
			b = out.toByteArray();

			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLClassNotFoundException(name);
		} finally {
			// Closes the stream again on every path; errors from the second close are ignored.
			try { in.close(); } catch (Exception e) { }
		}

		try {
			return defineClass(name, b, 0, b.length);
		} catch (SQLClassFormatError e) {
			e.printStackTrace();
			throw e;
		}
	}

}
