/*
 * Base for a cursor-style collection of Records that share one RecordType, with an optional Annex
 * attached. Subclasses supply iteration, random access, appending and closing.
 */
package org.welrilor.datatypes;

public abstract class Recordset 
{
	protected final RecordType type;
	protected Annex annex;

	public Recordset(RecordType type)
	{
		this.type = type;
	}	

	public RecordType getType()
	{
		return this.type;
	}

	public abstract Record next();
	public abstract void reset();
	public abstract boolean mark();
	public abstract int count();
	public abstract Record get(int index);
	public abstract void close();
	public abstract boolean isClosed();
	public abstract Record append();

	public void setAnnex(Annex annex)
	{
		this.annex = annex;
	}

	public Annex getAnnex()
	{
		return this.annex;
	}

	public Recordset populate(Recordset rs)
	{
		// Drains the rows still left from next() into rs, or into a new CachedRecordset of this
		// type when rs is null. Each row passes through append().fill, so it is cast again if rs
		// has another layout. The annex is copied only when rs has none.
		if(rs == null)
		{
			rs = new CachedRecordset(getType());
		}
		Record r = null;
		while((r = this.next()) != null)
		{
			rs.append().fill(r);
		}

		if(rs.getAnnex() == null && getAnnex() != null)
		{
			rs.setAnnex(this.getAnnex());
		}

		return rs;
	}
}
