/*
 * A piece of SQL that appends its text to buf using args and ctx.
 */
package org.welrilor.sql;

import org.welrilor.datatypes.Arguments;

public interface SQLFragment {
	void buildSQL(StringBuilder buf, Arguments args, SQLContext ctx);
}
