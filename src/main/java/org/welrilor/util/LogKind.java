/*
 * Pairs a numeric id with a name, both fixed at construction.
 */
package org.welrilor.util;

public class LogKind {

	public final int id;
	public final String name;

	public LogKind(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
