/*
 * Holds per-execution options for building and running SQL: bit flags, an optional hook, log
 * switches, named annex records, argument marks and an id. apply copies options from another
 * context into this one, and copy does so into a new one.
 */
package org.welrilor.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.welrilor.datatypes.RandomPagingAnnex;
import org.welrilor.datatypes.Record;

public class SQLContext {
	/**
	 * Distinct bits, so the flags combine in one int.
	 */
	static final int PREPARED = 0x10;

	static final int CACHE = 0x20;

	static final int COUNT = 0x40;

	static final int BATCH = 0x80;

	private int flags;

	private List<SQLArg> marks;

	private Map<String, Record> annex;

	private SQLHook hook;

	private boolean logFlag = true;

	private boolean sqlLogFlag = true;

	private boolean specIdentity = false;

	private String sqlId = null;

	SQLContext() {
		// Prepared mode is on by default.
		setPrepareFlag(true);
	}

	public SQLContext apply(SQLContext newctx) {
		// Flags and log settings are replaced; the hook only when the other has one; annex entries
		// are merged, with same-named entries overwritten. Marks and sqlId are not copied.
		this.flags = newctx.flags;

		if (newctx.hook != null)
			this.hook = newctx.hook;

		this.logFlag = newctx.logFlag;
		this.sqlLogFlag = newctx.sqlLogFlag;
		this.specIdentity = newctx.specIdentity;

		if (newctx.annex != null) {
			if (annex == null)
				annex = new HashMap<String, Record>();

			annex.putAll(newctx.annex);
		}
		return this;
	}

	public SQLContext copy() {
		SQLContext newctx = new SQLContext();
		newctx.apply(this);
		return newctx;
	}

	public void setAnnex(String name, Record data) {
		// A "page" annex must have the RandomPagingAnnex type.
		if (name.equals("page") && !data.getType().equals(RandomPagingAnnex.TYPE))
			throw new IllegalArgumentException("Name is 'page', type should be RandomPagingAnnex.TYPE");

		if (annex == null)
			annex = new HashMap<String, Record>();
		annex.put(name, data);
	}

	public Record getAnnex(String name) {
		return annex != null ? annex.get(name) : null;
	}

	public void setHook(SQLHook hook) {
		this.hook = hook;
	}

	public SQLHook getHook() {
		return hook;
	}

	/**
	 * Arguments in the order they were added; getMark returns null for an index out of range.
	 */
	void addMark(SQLArg arg) {
		if (marks == null)
			marks = new ArrayList<SQLArg>();
		marks.add(arg);
	}

	public SQLArg getMark(int i) {
		if (marks == null || i < 0 || i >= marks.size())
			return null;
		return marks.get(i);
	}

	void set(int flag) {
		flags |= flag;
	}

	void clear(int flag) {
		flags &= ~flag;
	}

	void clearMarks() {
		if (marks != null)
			marks.clear();
	}

	boolean test(int flag) {
		if ((flags & flag) != 0)
			return true;
		return false;
	}

	public void setPrepareFlag(boolean b) {
		if (b)
			set(PREPARED);
		else
			clear(PREPARED);
	}

	public boolean getPreparedFlag() {
		return test(PREPARED);
	}

	public void setCountFlag(boolean b) {
		if (b)
			set(COUNT);
		else
			clear(COUNT);
	}

	public boolean getCountFlag() {
		return test(COUNT);
	}

	public void setCacheFlag(boolean b) {
		if (b)
			set(CACHE);
		else
			clear(CACHE);
	}

	boolean getCacheFlag() {
		return test(CACHE);
	}

	public void setBatchFlag(boolean b) {
		if (b)
			set(BATCH);
		else
			clear(BATCH);
	}

	public boolean getBatchFlag() {
		return test(BATCH);
	}

	public void setLogFlag(boolean flag) {
		this.logFlag = flag;
	}

	public void setSQLLogFlag(boolean flag) {
		this.sqlLogFlag = flag;
	}

	public boolean getLogFlag() {
		return logFlag;
	}

	public boolean getSQLLogFlag() {
		return sqlLogFlag;
	}

	public String getSqlId() {
		// Empty until generateSqlId is called.
		return sqlId == null ? "" : sqlId;
	}

	public boolean getSpecIdentity() {
		return specIdentity;
	}

	public void setSpecIdentity(boolean specIdentity) {
		this.specIdentity = specIdentity;
	}

	public String generateSqlId() {
		// 32 uppercase hex characters: a random UUID without its dashes.
		String id = UUID.randomUUID().toString().replaceAll("-", "");
		this.sqlId = id.toUpperCase();
		return this.sqlId;
	}

}
