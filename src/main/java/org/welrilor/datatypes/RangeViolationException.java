/*
 * Reports a value outside a RangeConstraint and records whether the lower or the upper bound
 * failed. isOpenBound and getBoundValue read that side of the constraint's range, and '(' or ')'
 * counts as open.
 */
package org.welrilor.datatypes;

public class RangeViolationException extends ConstraintViolationException
{
	private static final long serialVersionUID = 1L;

	private final RangeConstraint c;
	private final boolean isLower;

	public RangeViolationException(RangeConstraint c, boolean isLower)
	{
		this.c = c;
		this.isLower = isLower;
	}

	public boolean isLowerBound()
	{
		return this.isLower;
	}

	public boolean isOpenBound()
	{
		return isLower ? c.range.lowerType == '(' : c.range.upperType == ')';
	}

	public Object getBoundValue()
	{
		return isLower ? c.range.lowerBound : c.range.upperBound;
	}
}
