/*
 * Immutable interval whose bounds may be absent, each side tagged by a bracket character: '[' or
 * ']' for closed, '(' or ')' for open. A side that a one-sided constructor leaves unset gets 0,
 * and the two-argument form is closed at both ends.
 */
package org.welrilor.datatypes;

public class Range<T>
{
	public final T lowerBound;
	public final T upperBound;
	public final char lowerType;
	public final char upperType;

	public Range(T lower, T upper)
	{
		this.lowerType = '[';
		this.lowerBound = lower;
		this.upperBound = upper;
		this.upperType = ']';
	}

	public Range(char lowerType, T lower)
	{
		this.lowerType = lowerType;
		this.lowerBound = lower;
		this.upperBound = null;
		this.upperType = 0;
	}

	public Range(T upper, char upperType)
	{
		this.upperBound = upper;
		this.upperType = upperType;
		this.lowerBound = null;
		this.lowerType = 0;
	}

	public Range(char lowerType, T lower, T upper, char upperType)
	{
		// Brackets are checked only for bounds that are present, so a null bound may carry any
		// character. For example ('(', 0, 10, ']') is accepted, while ('<', 0, 10, ']') throws.
		if((lower != null && lowerType != '(' && lowerType != '[') 
				|| (upper != null && upperType != ')' && upperType != ']'))
		{
			throw new IllegalArgumentException("boundary type error: " + lowerType + upperType);
		}

		this.lowerType = lowerType;
		this.lowerBound = lower;
		this.upperBound = upper;
		this.upperType = upperType;
	}
}
