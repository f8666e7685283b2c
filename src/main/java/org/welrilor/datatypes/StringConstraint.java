/*
 * Checks a string value, or each non-null element of a string array, against an optional length
 * limit and an optional regular expression. The limit is the StringType's maxLength counted in
 * bytes of the configured charset. It applies only when a charset is set and maxLength is not
 * negative. Each violation is tagged with the type, the offending value and, for arrays, the
 * element index, then thrown again.
 */
package org.welrilor.datatypes;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

import org.welrilor.util.Strings;

public class StringConstraint implements Constraint
{
	private final Pattern pattern;
	private final String patternId;
	private final Charset charset;

	public StringConstraint(Pattern p, String patternId, Charset cs)
	{
		this.pattern = p;
		this.patternId = patternId;
		this.charset = cs;
	}

	@Override
	public void check(final Object data, final BasicType type) throws ConstraintViolationException
	{
		// Null data always passes, while a type mismatch throws IllegalArgumentException instead
		// of a violation.
		if(data == null)
		{
			return;
		}
		if(!(type instanceof StringType))
		{
			throw new IllegalArgumentException("is not StringType: " + type.toString());
		}
		if(!type.isInstance(data))
		{
			throw new IllegalArgumentException("value is not StringType data: " + data.toString());
		}

		final int maxLength = ((StringType) type).getMaxLength();
		if(type.isArray())
		{
			String[] arr = (String[]) data;
			for(int i = 0; i < arr.length; ++i)
			{
				if(arr[i] == null) continue;
				try
				{
					check(arr[i], maxLength);
				}
				catch(ConstraintViolationException e)
				{
					e.setDataType(type);
					e.setData(arr[i]);
					e.setIndex(i);
					throw e;
				}
			}
		}
		else 
		{
			String v = (String) type.cast(data);

			try
			{
				check(v, maxLength);
			}
			catch(ConstraintViolationException e)
			{
				e.setDataType(type);
				e.setData(v);
				throw e;
			}
		}
	}

	private void check(String input, int length)
	{
		if(length >= 0 && this.charset != null)
		{
			int byteLen = 0;
			try
			{
				// Counts bytes, not characters: with UTF-8 and a limit of 3, "abcd" is 4 bytes and
				// fails with SizeViolationException(3, 4).
				byteLen = input.getBytes(this.charset.name()).length;
			}
			catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			if(byteLen > length)
			{
				throw new SizeViolationException(length, byteLen);
			}
		}

		if(this.pattern != null)
		{
			String s_pattern = this.pattern.pattern();
			// An empty pattern turns matching off; otherwise the whole input must match, not just
			// part of it.
			if(Strings.isNotEmpty(s_pattern))
			{
				boolean b = this.pattern.matcher(input).matches();
				if(!b) 
				{
					throw new PatternViolationException(patternId);
				}
			}
		}
	}
}
