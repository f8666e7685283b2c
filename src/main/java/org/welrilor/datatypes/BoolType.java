/*
 * Boolean data type in singleton and array forms, each held as one shared instance; the array form
 * works on a primitive boolean[]. cast accepts Boolean, 0 or 1 as Integer or Long, and "true" or
 * "false" in any letter case. In array mode it also accepts int[], long[], Lists and Object
 * arrays. valueOf does the per-element conversion, and formatArray builds on cast to turn an array
 * into "true"/"false" strings.
 */
package org.welrilor.datatypes;

import java.util.List;

/**
 * boolean类型。
 * 
 * 
 */
public class BoolType extends BasicType {
	
	protected static final BoolType TYPE = new BoolType(false);
	
	protected static final BoolType ARRAYTYPE = new BoolType(true);

	private BoolType(boolean isArray) {
		super(isArray);
	}
	
	// *********************************************************************************************
	// 方法
	// *********************************************************************************************

	public boolean isInstance(Object obj) {
		if (isArray()) {
			// Only a primitive boolean[] counts; a Boolean[] is converted by cast instead.
			if (obj.getClass() == boolean[].class) return true;
			return false;
		}
		return obj instanceof Boolean;
	}
	
	/**
	 * return a string array, array element value is "true" or "false".
	 */
	@Override
	public String[] formatArray(Object obj) {
		if (obj == null) return null;
		if (!isArray()) {
			throw new IllegalArgumentException("is not array type: "+toString());
		}
		if (!isInstance(obj)) {
			obj = cast(obj);
		}
		boolean[] boolarr = (boolean[])obj;
		String[]  arr = new String[boolarr.length];
		for (int i = 0; i< arr.length; i++) {
			arr[i] = String.valueOf(boolarr[i]);
		}
		return arr;
	}

	public Object cast(Object obj) {
		boolean[] arr = null;
		if (obj == null) return null;
		if (!isArray()) {
			if (obj instanceof Boolean) return obj;
			// valueOf returns a primitive boolean, which is boxed to Boolean here.
			return valueOf(obj);
		}
		if (obj.getClass() == boolean[].class) {
			return obj;
		}
		if (obj.getClass() == int[].class) {
			int[] intarr = (int[])obj;
			arr = new boolean[intarr.length];
			for (int i = 0; i < arr.length; i++) {
				// Only 0 and 1 are allowed: {1, 0} becomes {true, false}, while {2} throws with
				// item index 0.
				if ((intarr[i] != 1) && (intarr[i] != 0)) {
					throw new IllegalArgumentException("'"+i+"' item error, value is '"+intarr[i]+"'");
				}
				arr[i] = intarr[i]==1;
			}
			return arr;
		}
		if (obj.getClass() == long[].class) {
			long[] longarr = (long[])obj;
			arr = new boolean[longarr.length];
			for (int i = 0; i < arr.length; i++) {
				if ((longarr[i] != 1) && (longarr[i] != 0)) {
					throw new IllegalArgumentException("'"+i+"' item error, value is '"+longarr[i]+"'");
				}
				arr[i] = longarr[i]==1;
			}
			return arr;
		}
		if (obj instanceof List) {
			List templist = (List)obj;
			arr = new boolean[templist.size()];
			Object o = null;
			for (int i = 0; i < arr.length; i++) {
				o = templist.get(i);
				// Null items are rejected because a primitive boolean[] cannot hold null.
				if (o == null) {
					throw new IllegalArgumentException("'"+i+"' item is null");
				}
				arr[i] = valueOf(o);
			}
			return arr;
		}
		if (obj instanceof Object[]) {
			Object[] olist = (Object[])obj;
			arr = new boolean[olist.length];
			for (int i = 0; i < arr.length; i++) {
				if (olist[i] == null) {
					throw new IllegalArgumentException("'"+i+"' item is null");
				}
				arr[i] = valueOf(olist[i]);
			}
			return arr;
		}
		throw new IllegalArgumentException("can not cast");
	}
	
	/**
	 * 将obj转换为boolean的值。true, "true", "TRUE", 1 返回true。false, "false", "FaLsE", 0 返回false，其他情况抛出IllegalArgumentException。
	 * @param obj
	 * @return 返回boolean值。
	 * @throws IllegalArgumentException 
	 */
	public static boolean valueOf(Object obj) {
		if (obj instanceof Boolean) {
			return ((Boolean)obj).booleanValue();
		}
		if (obj instanceof Integer) {
			if (((Integer)obj).intValue() == 1) {
				return true;
			}
			else if (((Integer)obj).intValue() == 0) {
				return false;
			}
			else {
				throw new IllegalArgumentException("value is not 1 and 0, value is '"+obj+"'");
			}
		}
		if (obj instanceof Long) {
			if (((Long)obj).longValue() == 1) {
				return true;
			}
			else if (((Long)obj).longValue() == 0) {
				return false;
			}
			else {
				throw new IllegalArgumentException("value is not 1 and 0, value is '"+obj+"'");
			}
		}
		if (obj instanceof String) {
			String s = (String)obj;
			if (s.equalsIgnoreCase("true")) {
				return true;
			}
			else if (s.equalsIgnoreCase("false")) {
				return false;
			}
			else {
				throw new IllegalArgumentException("value is not false and true, value is '"+s+"'");
			}
		}
		throw new IllegalArgumentException("cat not cast: "+obj);
	}

	public BasicType singletonType() {
		return TYPE;
	}

	public BasicType arrayType() {
		return ARRAYTYPE;
	}
	
	public String toString() {
		return isArray() ? "bool[]" : "bool";
	}
}
