/*
 * Checked exception thrown when an sql class cannot be found or read.
 */
package org.welrilor.sql;

public class SQLClassNotFoundException extends ClassNotFoundException {
	private static final long serialVersionUID = 1L;

	public SQLClassNotFoundException() {
	}

	public SQLClassNotFoundException(String msg) {
		super(msg);
	}
}
