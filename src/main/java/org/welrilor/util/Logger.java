/*
 * Logs by kind with a format and arguments, or logs a throwable with text.
 */
package org.welrilor.util;

public interface Logger extends BasicLogKinds {

	boolean willLog(LogKind kind);

	void log(Throwable t, String text);

	void log(LogKind kind, String fmt, Object... args);
}
