/*
 * String data type in single and array forms, with an optional maximum length where -1 means
 * unlimited. typeOf returns shared instances for unlimited types and for single types limited to 0
 * through 200, and builds new ones otherwise, so one type can exist as several objects that
 * factorEquals compares by maxLength. cast converts values to String or String[] through toString,
 * writes BigDecimal in plain notation, rejects Date and enforces the limit in characters.
 */
package org.welrilor.datatypes;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class StringType extends BasicType
{
	private int maxLength;
	static protected final StringType TYPE = new StringType(false, -1);
	static protected final StringType ARRAYTYPE = new StringType(true, -1);
	/**
	 * Index i holds the single, non-array type limited to i characters.
	 */
	private final static StringType[] _CACHE = new StringType[201];
	static 
	{
		for(int i = 0; i < _CACHE.length; i++)
		{
			_CACHE[i] = new StringType(false, i);
		}
	}

	protected StringType(boolean isArray, int maxLength)
	{
		super(isArray);
		this.maxLength = maxLength;
	}

	public boolean isInstance(Object obj)
	{
		if(isArray())
		{
			// Only an exact String[] qualifies. Null elements are skipped, and every other element
			// must fit the limit.
			if(obj.getClass() == String[].class)
			{
				String[] ss = (String[]) obj;

				for(int i = 0; i < ss.length; i++)
				{
					String s = ss[i];
					if(s == null)
					{
						continue;
					}
					if(this.maxLength == -1 || s.length() <= this.maxLength)
					{
						continue;
					}
					return false;
				}
				return true;
			}
		}
		else 
		{
			// The limit counts chars: with maxLength 3, "abc" is an instance and "abcd" is not.
			if((obj instanceof String) && (((String)obj).length() <= this.maxLength || this.maxLength == -1))
			{
				return true;
			}
		}
		return false;
	}

	protected boolean factorEquals(Object obj)
	{
		return ((StringType) obj).maxLength == this.maxLength;
	}

	protected static StringType typeOf(boolean isArray, int maxLength)
	{
		if(!isArray)
		{
			if(maxLength < 0) 
			{
				return TYPE;
			}
			else if(maxLength <= 200)
			{
				return _CACHE[maxLength];
			}
			else 
			{
				return new StringType(false, maxLength);
			}
		}
		else 
		{
			// Array types with a limit are not cached, so each call builds a new object.
			if(maxLength < 0)
			{
				return ARRAYTYPE;
			}
			else 
			{
				return new StringType(true, maxLength);
			}
		}
	}

	public Object cast(Object obj)
	{
		if(obj == null)
		{
			return null;
		}
		if(!isArray())
		{
			return valueOf(obj);
		}

		String[] arr = null;
		// Primitive arrays need their own branches because int[] and long[] are not Object[];
		// their elements are boxed for valueOf.
		if(obj instanceof int[])
		{
			int[] intarr = (int[]) obj;
			arr = new String[intarr.length];
			for(int i = 0; i < arr.length; ++i)
			{
				arr[i] = valueOf(intarr[i]);
			}
		}
		else if(obj instanceof long[])
		{
			long[] longarr = (long[]) obj;
			arr = new String[longarr.length];
			for(int i = 0; i < arr.length; ++i)
			{
				arr[i] = valueOf(longarr[i]);
			}
		}
		else if(obj instanceof BigDecimal[])
		{
			BigDecimal[] decarr = (BigDecimal[]) obj;
			arr = new String[decarr.length];
			for(int i = 0; i < arr.length; ++i)
			{
				arr[i] = valueOf(decarr[i]);
			}
		}
		else if(obj instanceof List<?>)
		{
			List<?> templist = (List<?>) obj;
			arr = new String[templist.size()];
			for(int i = 0; i < arr.length; ++i)
			{
				arr[i] = valueOf(templist.get(i));
			}
		}
		else if(obj instanceof Object[])
		{
			Object[] olist = (Object[]) obj;
			arr = new String[olist.length];
			for(int i = 0; i < arr.length; ++i)
			{
				arr[i] = valueOf(olist[i]);
			}
		}
		else 
		{
			throw new IllegalArgumentException("can not cast: " + obj);
		}
		return arr;
	}

	public BasicType arrayType() 
	{
		// Switching form keeps maxLength, so string(10) becomes string(10)[] and back.
		return isArray() ? this : StringType.typeOf(true, this.maxLength);
	}

	public BasicType singletonType() 
	{
		return isArray() ? StringType.typeOf(false, this.maxLength) : this;
	}

	public int getMaxLength()
	{
		return this.maxLength;
	}

	public String toString()
	{
		String s = "string";
		if(this.maxLength >= 0)
		{
			s += ("(" + this.maxLength + ")");
		}
		if(isArray())
		{
			s += "[]";
		}
		return s;
	}

	private String valueOf(Object obj)
	{
		if(obj == null)
		{
			return null;
		}
		String t = null;
		if(obj instanceof Date)
		{
			throw new IllegalArgumentException("value is date");
		}
		if(obj instanceof BigDecimal)
		{
			// toPlainString avoids exponent notation, so 1E+3 gives "1000".
			t = ((BigDecimal) obj).toPlainString();
		}
		else 
		{
			t = obj.toString();
		}
		// The check runs after conversion: with maxLength 2, the int 123 becomes "123" and throws
		// IllegalArgumentException.
		if(this.maxLength >= 0 && t.length() > this.maxLength)
		{
			throw new IllegalArgumentException("maxlength is: " + this.maxLength + ", value length is: " + t.length());
		}
		return t;
	}
}
