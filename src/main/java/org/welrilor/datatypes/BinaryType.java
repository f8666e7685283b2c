/*
 * Binary data type in singleton and array forms, each held as one shared instance. cast turns a
 * Binary, InputStream, byte array or File into a Binary, and in array mode it does this for each
 * element of an Object array or List.
 */
package org.welrilor.datatypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 二进制类型。
 * 
 * 
 */
public class BinaryType extends BasicType {
	
	protected static final BinaryType TYPE = new BinaryType(0);
	
	protected static final BinaryType ARRAYTYPE = new BinaryType(BasicType.ARRAY_MODE);

	private BinaryType(int mode) {
		super(mode);
	}
	
	// *********************************************************************************************
	// 方法
	// *********************************************************************************************

	public Object cast(Object obj) {
		
		Binary[] arr = null;
		
		// Singleton mode goes straight to valueOf, which returns null for null.
		if (!isArray()) return valueOf(obj);
		
		if (obj instanceof Binary[]) {
			return obj;
		}
		if (obj instanceof Object[]) {
			Object[] objarr = (Object[])obj;
			arr = new Binary[objarr.length];
			// Null elements stay null in the resulting Binary[].
			for (int i = 0; i < objarr.length; i++) {
				arr[i] = valueOf(objarr[i]);
			}
			return arr;
		}
		if (obj instanceof List) {
			List list = (List)obj;
			int len = list.size();
			arr = new Binary[len];
			for (int i = 0; i < len; i++) {
				arr[i] = valueOf(list.get(i));
			}
			return arr;
		}
		
		throw new IllegalArgumentException("can not cast: "+obj);
	}

	public boolean isInstance(Object obj) {
		if (isArray()) {
			if (obj.getClass() == Binary[].class) return true;
			return false;
		}
		return obj instanceof Binary;
	}

	public BasicType singletonType() {
		return TYPE;
	}

	public BasicType arrayType() {
		return ARRAYTYPE;
	}
	
	public String toString() {
		return isArray() ? "binary[]" : "binary";
	}
	
	private Binary valueOf(Object obj) {
		if (obj == null) return null;
		if (obj instanceof Binary) {
			return (Binary)obj;
		}
		if (obj instanceof InputStream) {
			// Length -1 makes the Binary constructor read the whole stream into memory straight
			// away.
			return new Binary((InputStream)obj, -1);
		}
		if (obj instanceof byte[]) {
			return new Binary((byte[])obj);
		}
		if (obj instanceof File) {
			File f = (File)obj;
			try {
				// The file's length is passed in, so the stream stays open and unread until the
				// Binary is used.
				return new Binary(new FileInputStream(f), f.length());
			}
			catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		}
		throw new IllegalArgumentException("can not cast: "+obj);
	}
}
