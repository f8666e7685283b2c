/*
 * Holds an ordered list of SQL fragments and renders them in sequence into one buffer. Plain text
 * appended right after plain text is merged into the previous fragment. Blocks can nest through an
 * optional parent, and the root has none.
 */
package org.welrilor.sql;

import java.util.ArrayList;
import java.util.List;

import org.welrilor.datatypes.Arguments;

public class SQLBlock implements SQLFragment {
	
	protected final List<SQLFragment> list = new ArrayList<SQLFragment>();
	protected final SQLBlock parent;
	
	public SQLBlock() { this.parent = null; }
	public SQLBlock(final SQLBlock parent) { this.parent = parent; }
	
	public SQLBlock append(final SQLFragment frag) {
		// Merging only starts once the list holds two fragments, so plain text appended second is
		// still stored as a separate fragment.
		if(frag instanceof SQLPlainText && list.size() > 1) {
			final SQLFragment t = list.get(list.size() - 1);
			if(t instanceof SQLPlainText) {
				((SQLPlainText)t).append((SQLPlainText)frag);
			} else {
				list.add(frag);
			}
		} else {
			list.add(frag);
		}
		return this;
	}
	public SQLBlock append(final String plaintext) {
		append(new SQLPlainText(plaintext));
		return this;
	}
	
	/**
	 * On an empty block, first and last throw the list's index error.
	 */
	public SQLFragment first() {
		return list.get(0);
	}
	public SQLFragment last() {
		return list.get(list.size() - 1);
	}
	
	public SQLBlock getParent() {
		return parent;
	}
	
	public void buildSQL(final StringBuilder buf, final Arguments args, final SQLContext ctx) {
		for(final SQLFragment f : list) {
			f.buildSQL(buf, args, ctx);
		}
	}
}
