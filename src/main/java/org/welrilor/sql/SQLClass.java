/*
 * Looks up the SQLMethod objects of one named class by method name, ignoring case.
 */
package org.welrilor.sql;

import java.util.Map;

/**
 *   代表一个 sqlclass 文件。
 */
public class SQLClass {
	
	private final Map<String, SQLMethod> methods;
	private final String name;
	
	public SQLClass(final String name, final Map<String, SQLMethod> methods) {
		this.name = name;
		this.methods = methods;
	}
	
	public SQLMethod getMethod(final String name) {
		// The name is lower-cased before lookup, so the map's keys must be lower-case to be found.
		// An unknown name throws instead of returning null.
		final SQLMethod method = methods.get(name.toLowerCase());
		if(method == null) {
			throw new IllegalArgumentException("No such method:" + name);
		} else {
			return method;
		}
	}
	
	public String getName() { return name; }
	
	public String toString() { return "sqlclass " + name; }
}
