/*
 * Unchecked error for sql-class documents that break a format rule.
 */
package org.welrilor.sql;

public class SQLClassFormatError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SQLClassFormatError() {
	}

	public SQLClassFormatError(String msg) {
		super(msg);
	}

	public SQLClassFormatError(Exception e) {
		super(e);
	}
}
