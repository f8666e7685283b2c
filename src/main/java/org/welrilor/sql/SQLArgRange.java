/*
 * Renders a Range argument as the comparison that follows a column already written to the buffer.
 * A closed range becomes BETWEEN, and a range with an open end becomes two comparisons joined by
 * AND. In prepared mode it writes placeholders and registers one helper instance for each bound.
 * lr tells the helpers apart: -1 for the lower bound, 1 for the upper, 0 for the block itself.
 */
package org.welrilor.sql;

import org.welrilor.datatypes.Arguments;
import org.welrilor.datatypes.BasicType;
import org.welrilor.datatypes.DateType;
import org.welrilor.datatypes.NumberType;
import org.welrilor.datatypes.Range;

public class SQLArgRange extends SQLArgNotNull {

	private final int lr;

	SQLArgRange(final String name, final BasicType type) {

		super(name, type != null ? type.rangeType() : type);

		// The check uses the element type passed in, not the derived range type.
		if(!(type instanceof NumberType) && !(type instanceof DateType)) {
			throw new IllegalArgumentException("SQLArgRange only support NumberType and DateType");
		}
		this.lr = 0;
	}

	private SQLArgRange(final String name, final BasicType type, final int lr) {
		super(name, type != null ? type.rangeType() : type);
		if(!(type instanceof NumberType) && !(type instanceof DateType)) {
			throw new IllegalArgumentException("SQLArgRange only support NumberType and DateType");
		}
		this.lr = lr;
	}

	public void buildSQL(final StringBuilder buf, final Arguments args, final SQLContext ctx) {

		if(ctx.getBatchFlag() && ctx.getPreparedFlag()) {
			throw new RuntimeException("SQLArgRange block not support batch+prepare");
		}

		final Object obj = args.get(name);
		if(! (obj instanceof Range)) {
			throw new IllegalArgumentException("must be Range, argname: "+name);
		}

		String lop = null;
		String rop = null;
		Range r = (Range)obj;
		// '(' excludes the lower bound and ')' excludes the upper one, and any other marker
		// includes it. For example, (10,20] gives " > " and " <= ".
		if(r.lowerBound != null) {
			lop = r.lowerType == '(' ? " > " : " >= ";
		}
		if(r.upperBound != null) {
			rop = r.upperType == ')' ? " < " : " <= ";
		}

		if(ctx.getPreparedFlag()) {

			if(r.lowerBound != null && r.upperBound != null) {
				// column(buf) runs before the append, while the buffer still ends with the column.
				// For example, "t.age" with (10,20] gives "t.age > ? AND t.age <= ?". The lower
				// bound is registered before the upper, in placeholder order.
				buf.append(open(r) ? lop+"? AND "+column(buf)+rop+"?" : " BETWEEN ? AND ?");
				ctx.addMark(new SQLArgRange(name, type, -1));
				ctx.addMark(new SQLArgRange(name, type, 1));
			} else if(r.lowerBound != null) {
				buf.append(lop+"?");
				ctx.addMark(new SQLArgRange(name, type, -1));
			} else if(r.upperBound != null) {
				buf.append(rop+"?");
				ctx.addMark(new SQLArgRange(name, type, 1));
			}

		} else {

			// Number bounds are pre-formatted by the range type before being written.
			if(type instanceof NumberType) {
				r = type.rangeType().formatRange(obj);
			}

			if(r.lowerBound != null && r.upperBound != null) {
				// The column is captured before anything is appended, for the same reason as in
				// prepared mode. A range with neither bound writes nothing.
				final String column = column(buf);
				buf.append(open(r) ? lop : " BETWEEN ");
				format(r.lowerBound, buf);
				buf.append(open(r) ? " AND "+column+rop : " AND  ");
				format(r.upperBound, buf);
			} else if(r.lowerBound != null) {
				buf.append(lop);
				format(r.lowerBound, buf);
			} else if(r.upperBound != null) {
				buf.append(rop);
				format(r.upperBound, buf);
			}
		}
	}

	// BETWEEN takes in both ends: an open one is compared on its own
	private static boolean open(final Range r) {
		return r.lowerType == '(' || r.upperType == ')';
	}

	// the column that the block follows in the statement, for a second comparison
	private static String column(final StringBuilder buf) {
		// It takes the trailing run of word characters, dots, double quotes or backticks, plus any
		// trailing space. It gives "" when the buffer does not end that way.
		final java.util.regex.Matcher m = java.util.regex.Pattern.compile("[\\w.\"`]+\\s*$").matcher(buf);
		return m.find() ? m.group().trim() : "";
	}

	public Object getSQLValue(final Arguments args, final SQLContext ctx) {
		// Only the bound helpers registered by buildSQL carry a value, and a helper with lr 0
		// throws here.
		if(lr == 0) {
			throw new IllegalArgumentException();
		}
		final Range range = (Range)args.get(name);
		return getSQLValue(lr < 0 ? range.lowerBound : range.upperBound);
	}
}
