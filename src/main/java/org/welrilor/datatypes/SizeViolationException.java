/*
 * Signals that data exceeded a size limit, and keeps both the allowed size and the measured size
 * of the offending data.
 */
package org.welrilor.datatypes;

public class SizeViolationException extends ConstraintViolationException
{
	private static final long serialVersionUID = 1L;

	private final long limitSize;
	private final long dataSize;

	public SizeViolationException(long limitSize, long dataSize)
	{
		this.limitSize = limitSize;
		this.dataSize = dataSize;
	}

	public long getLimitSize()
	{
		return limitSize;
	}

	public long getDataSize()
	{
		return dataSize;
	}
}
