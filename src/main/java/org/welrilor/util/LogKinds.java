/*
 * Holds a set of log kinds as an int bitmask. set ORs a kind's id in and clear masks it out.
 * contains checks that all of the id's bits are present, and merge ORs several sets together,
 * skipping nulls.
 */
package org.welrilor.util;

public class LogKinds {

	public boolean contains(LogKind kind) {
		if ((kind.id & kinds) == kind.id) {
			return true;
		} else {
			return false;
		}
	}

	public void set(LogKind kind) {
		kinds = kinds | kind.id;
	}

	public void clear(LogKind kind) {
		kinds = kinds & ~kind.id;
	}

	private int kinds;

	public static LogKinds merge(LogKinds... kinds) {
		LogKinds allKinds = new LogKinds();
		for (LogKinds k : kinds) {
			if (k != null) {
				allKinds.kinds = allKinds.kinds | k.kinds;
			}
		}
		return allKinds;
	}
}
