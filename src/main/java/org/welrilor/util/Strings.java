/*
 * Static string helpers that join elements with a separator and test text for null or empty.
 */
package org.welrilor.util;

public class Strings {
	
	public static String join(Object[] array, String separator) {
		if(array == null || separator == null) {
			throw new IllegalArgumentException("two args both can not be null");
		}
		if(array.length == 0) {
			return "";
		}
		// Each element, null included, is followed by the separator, and the trailing one is cut
		// off, so [a, null, b] joined with ',' gives 'a,,b'.
		StringBuffer buffer = new StringBuffer();
		for(Object v : array) {
			if(v == null) {
				buffer.append(separator);
			}else {
				buffer.append(v.toString()).append(separator);
			}
		}
		return buffer.substring(0, buffer.length() - separator.length());
	}
	
	public static String join(Iterable iterable, String separator) {
		if(iterable == null || separator == null) {
			throw new IllegalArgumentException("two args both can not be null");
		}
		StringBuffer buffer = new StringBuffer();
		for(Object v : iterable) {
			if(v == null) {
				buffer.append(separator);
			}else {
				buffer.append(v.toString()).append(separator);
			}
		}
		// An empty iterable leaves nothing to cut, so this check returns '' instead of taking a
		// substring with a negative end.
		if(buffer.length() > 0) {
			return buffer.substring(0, buffer.length() - separator.length());
		}
		return "";
	}
	
	public static boolean isEmpty(CharSequence cs) {
		return (cs == null) || (cs.length() == 0);
	}

	public static boolean isNotEmpty(CharSequence cs) {
		return !isEmpty(cs);
	}
	
}
