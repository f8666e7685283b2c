/*
 * Data type whose instances are Recordsets with an equal RecordType. newInstance creates a
 * CachedRecordset of that layout, and two RecordsetTypes are equal when their record types are
 * equal.
 */
package org.welrilor.datatypes;

public class RecordsetType implements DataType
{
	private RecordType type;

	public RecordsetType(RecordType type)
	{
		this.type = type;
	}
	
	public RecordType getType()
	{
		return type;
	}

	public boolean isInstance(Object obj) 
	{
		if(obj instanceof Recordset && ((Recordset) obj).getType().equals(type))
		{
			return true;
		}
		return false;
	}

	public Recordset newInstance()
	{
		return new CachedRecordset(type);
	}

	public boolean equals(Object obj)
	{
		if(obj != this)
		{
			if(obj instanceof RecordsetType && ((RecordsetType) obj).getType().equals(type))
			{
				return true;
			}
			return false;
		}
		return true;
	}
}
