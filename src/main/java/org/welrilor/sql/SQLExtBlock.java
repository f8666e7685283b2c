/*
 * Block for an ext element whose output the context's hook may replace: translate returning null
 * drops it, another block renders in its place, and the block itself renders normally.
 */
package org.welrilor.sql;

import org.welrilor.datatypes.Arguments;

public class SQLExtBlock extends SQLBlock {
	private final String type;

	SQLExtBlock(SQLBlock parent, String type) {
		super(parent);
		this.type = type;
	}

	public String getType() {
		return type;
	}

	@Override
	public void buildSQL(StringBuilder buf, Arguments args, SQLContext ctx) {
		SQLHook hook = ctx.getHook();
		if (hook != null) {
			SQLBlock b = hook.translate(this, ctx);
			if (b == null)
				return;

			if (b != this) {
				b.buildSQL(buf, args, ctx);
				return;
			}
		}
		super.buildSQL(buf, args, ctx);
	}
}
