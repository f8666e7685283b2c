package org.welrilor.xml;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// This object contain a pattern info and its handler method.

class XMLPattern implements Comparable<XMLPattern> {

	int target;
	// Each path entry: bits 16~23 are the namespace index,
	//   low 16 bits are the element name symbol table index.
	
	// Target include the deepth of pattern, handler flags
	//   and absolute path sign.
	// BIT: 31		: Absolute path sign.
	// BIT: 16~18	: Handler flags.
	//			16 element start
	//			17 element end
	//			18 text handler
	// BIT: 0~15	: The min length of pattern path.

	int[] path;
	Method method;
	int priority;
	
	/**
	 * FAR marks a "//" step. ANY is negative, and nameEquals treats every negative pattern step as
	 * a wildcard.
	 */
	static int FAR = 1<<30;
	static int ANY = Integer.MIN_VALUE;

	XMLPattern() {
	}
	
	XMLPattern(int tg, int[] pa, Method m, int prio) {
		target = tg;
		path = pa;
		method = m;
		priority = prio;
	}
	
	/**
	 * epi counts the path including the element being tested. A negative (absolute) target needs
	 * that count to equal its low 16 bits; otherwise the count must reach them. Example: target
	 * 0x80010002 matches only at depth 2.
	 */
	boolean matches(int[] elementPath, int epi) {
		if (target < 0) {
			if (epi != (short)target)
				return false;
		} else {
			if (epi < (short)target)
				return false;
		}
		return reverseMatch(elementPath, epi-1, path.length-1);
	}

	void call(Object base, Object[] args) throws Exception {
		try {
			method.invoke(base, args);
		} catch (InvocationTargetException e) {
			// Unwrapped so that handler exceptions such as ChangeReceiverException reach the
			// recognizer unchanged.
			Throwable te = e.getTargetException();
			if (te instanceof Exception)
				throw (Exception) te;
			else
				throw new RuntimeException(te);
		}
	}

	/**
	 * Walks both arrays from the end. At a FAR step the rest of the pattern is tried against every
	 * earlier element, and a leading FAR accepts anything above. Without FAR the pattern must
	 * consume the whole path.
	 */
	private boolean reverseMatch(int[] elementPath, int e, int p) {

		for(;;) {
			int elemVal = elementPath[e];
			int patVal = path[p];

			if (! nameEquals(elemVal,patVal)) return false;
			if (p == 0) return e == 0;
			
			patVal = path[--p];
			if (patVal == FAR) {
				if (p == 0) return true;
				p--;
				e--;
				for(; e>-1; e--) {
					if (reverseMatch(elementPath,e,p)) return true;
				}
				return false;
			}
			e--;
		}
	}
	
	private boolean nameEquals(int elem, int pat) {
		if (pat != elem) {
			if (pat >= 0) return false;
			if (pat != ANY)
				if ((elem&0x00ff0000) != (pat&0x00ff0000)) return false;
		}
		return true;
	}

	@Override
	public int compareTo(XMLPattern xp) {
		// Higher priority sorts first.
		return xp.priority - priority;
	}
}
