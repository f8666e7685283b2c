/*
 * Hands out log kinds by name, upper-casing it first. New kinds get ids 1, 2, 4 and so on from a
 * counter, up to 32 kinds. A null or empty name gives null.
 */
package org.welrilor.util;

public class LogKindManager {

	private static final ComputingCache<String, LogKind> table = new ComputingCache<String, LogKind>(new UnaryFunction<String, LogKind>() {

		// Synchronized so that concurrent creations never take the same bit; a 33rd creation
		// throws.
		synchronized public LogKind call(String name) {
			if (count >= 32) throw new RuntimeException("Too many log kinds");
			return new LogKind(1 << count++, name.toUpperCase());
		}
		private int count;
	});

	public static LogKind get(String name) {
		return name == null || name.length() == 0 ? null : table.get(name.toUpperCase());
	}
}
