/*
 * Base for constraints that limit a number or date to a Range. newConstraint chooses the concrete
 * subclass from the BasicType, and subclasses build resolved copies through getResolved.
 */
package org.welrilor.datatypes;

import org.welrilor.util.Resolver;

@SuppressWarnings("rawtypes")
public abstract class RangeConstraint implements Constraint 
{
	protected final Range range;

	protected RangeConstraint(Range range)
	{
		this.range = range;
	}

	@SuppressWarnings({ "unchecked" })
	public static RangeConstraint newConstraint(BasicType t, Range range)
	{
		if(!(t instanceof NumberType) && !(t instanceof DateType)) 
		{
			throw new IllegalArgumentException("RangeConstraint only support NumberType and DateType");
		}
		// Int, long and decimal types get dedicated subclasses, and every other type that passed
		// the check above gets DateRangeConstraint.
		if(t instanceof IntType)
		{
			return new IntRangeConstraint(range);
		}
		else if(t instanceof LongType)
		{ 
			return new LongRangeConstraint(range);
		}
		else if(t instanceof DecimalType)
		{
			return new DecimalRangeConstraint(range);
		}
		else 
		{
			return new DateRangeConstraint(range);
		}
	}

	public abstract Constraint getResolved(Resolver resolver);

	public Range getRange()
	{
		return range;
	}
}
