/*
 * Turns a RangeViolationException into a message from a MessageTable, and returns null for any
 * other throwable or when the table is null.
 */
package org.welrilor.datatypes;

import org.welrilor.util.ExceptionTransformer;
import org.welrilor.util.MessageTable;

public class RangeViolationExceptionTransformer extends ExceptionTransformer
{
	public RangeViolationExceptionTransformer(String group)
	{
		super(group);
	}

	@Override
	public String transform(Throwable t, MessageTable table)
	{
		if(table != null && t instanceof RangeViolationException)
		{
			final RangeViolationException e = (RangeViolationException) t;
			// The id is built from side, openness and arrayness. For example, a closed upper bound
			// on an array element gives "RangeViolationExceptionUpperCloseArray".
			String msgid = "RangeViolationException";
			if(e.isLowerBound())
			{
				msgid += "Lower";
			}
			else
			{
				msgid += "Upper";
			}
			if(e.isOpenBound())
			{
				msgid += "Open";
			}
			else
			{
				msgid += "Close";
			}

			// A non-negative index marks an array element, and the index is passed to format as an
			// extra argument before the bound value.
			if(e.index >= 0)
			{
				msgid += "Array";
				return table.format(getMessageId(msgid), e.getSubject(), e.getData(), e.getIndex(), e.getBoundValue());
			}
			else 
			{
				return table.format(getMessageId(msgid), e.getSubject(), e.getData(), e.getBoundValue());
			}
		}

		return null;
	}

	@Override
	public String getTechInfo(Throwable t)
	{
		return null;
	}
}
