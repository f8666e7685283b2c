/*
 * Recordset that keeps all records in an ArrayList. append creates a record from the record type
 * and adds it. next walks a read pointer forward over the rows. mark saves that pointer, and reset
 * restores it and reopens the set, so the rows can be read again.
 */
package org.welrilor.datatypes;

import java.util.ArrayList;
import java.util.List;

/**
 * using array list to <em>cache record data</em>.
 * 
 *
 */
public class CachedRecordset extends Recordset{

	private List<Record>	rows = new ArrayList<Record>();
	
	private int 	  readPointer;
	
	private boolean closed;
	
	private int 	markId;
	
	public CachedRecordset(RecordType type) {
		super(type);
	}

	@Override
	public Record append() {
		Record d = type.newInstance();
		rows.add(d);
		return d;
	}

	@Override
	public void close() {
		this.closed = true;
	}

	@Override
	public int count() {
		return rows.size();
	}

	@Override
	public Record get(int n) {
		return rows.get(n);
	}

	@Override
	public RecordType getType() {
		return this.type;
	}

	@Override
	public boolean isClosed() {
		return this.closed;
	}

	@Override
	public Record next() {
		// Past the last row next returns null rather than throwing, and the pointer stays where it
		// is.
		if (this.readPointer < this.count()) {
			return this.rows.get(readPointer++);
		}
		else {
			return null;
		}
	}
	
	public boolean mark() {
		this.markId = this.readPointer;
		return true;
	}
	
	/**
	 * With no earlier mark call, markId is 0, so reset rewinds to the first row.
	 */
	public void	  reset() {
		this.closed = false;
		this.readPointer = this.markId;
	}
}
