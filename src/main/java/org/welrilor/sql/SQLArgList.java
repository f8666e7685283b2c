/*
 * Expands an array argument into an inline list in parentheses, such as ('a','b') or (1,2), for
 * use after IN. It never uses placeholders, and it throws in batch prepared mode.
 */
package org.welrilor.sql;

import org.welrilor.datatypes.Arguments;
import org.welrilor.datatypes.BasicType;
import org.welrilor.datatypes.NumberType;

public class SQLArgList extends SQLArgNotNull {

	SQLArgList(String name, BasicType type) {
		// The stored type is the array form of the given element type.
		super(name, type != null ? type.arrayType() : type);
	}

	public void buildSQL(final StringBuilder buf, final Arguments args, final SQLContext ctx) {
		
		if(ctx.getBatchFlag() && ctx.getPreparedFlag()) {
			throw new RuntimeException("SQLArgList block not support batch+prepare");
		}

		Object v = args.get(name);
		buf.append('(');
		// Numbers are formatted unquoted by the array type. Other elements go through format one
		// by one, so strings are quoted and escaped, and null elements print as null. An empty
		// array yields "()".
		if(type instanceof NumberType) {
			String[] s = type.arrayType().formatArray(v);
			for (int i = 0; i < s.length; i++) {
				buf.append(i > 0 ? ',' : "");
				buf.append(s[i]);
			}
		} else {
			Object[] a = (Object[]) v;
			for (int i = 0; i < a.length; i++) {
				buf.append(i > 0 ? ',' : "");
				format(a[i], buf);
			}
		}
		buf.append(')');
	}
}
