package org.welrilor.util;

public class Strings {
	
	public static String join(Object[] array, String seperator) {
		if(array == null || seperator == null) {
			throw new IllegalArgumentException("two args both can not be null");
		}
		if(array.length == 0) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		for(Object v : array) {
			if(v == null) {
				buffer.append(seperator);
			}else {
				buffer.append(v.toString()).append(seperator);
			}
		}
		return buffer.substring(0, buffer.length() - seperator.length());
	}
	
	public static String join(Iterable iterable, String seperator) {
		if(iterable == null || seperator == null) {
			throw new IllegalArgumentException("two args both can not be null");
		}
		StringBuffer buffer = new StringBuffer();
		for(Object v : iterable) {
			if(v == null) {
				buffer.append(seperator);
			}else {
				buffer.append(v.toString()).append(seperator);
			}
		}
		if(buffer.length() > 0) {
			return buffer.substring(0, buffer.length() - seperator.length());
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
