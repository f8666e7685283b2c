package org.welrilor.sql;

import org.welrilor.datatypes.Arguments;

/**
* Block whose content is always built as literal SQL, with the prepared flag
* switched off while building.
*/
class SQLLiteral extends SQLBlock {
  SQLLiteral(SQLBlock parent) {
    super(parent);
  }

  public void buildSQL(StringBuilder buf, Arguments args, SQLContext ctx) {
    // Only a context that was prepared is switched back afterwards; an unprepared one is left as
    // it was.
    boolean s = ctx.getPreparedFlag();
    if (s) ctx.setPrepareFlag(false);
    super.buildSQL(buf, args, ctx);
    if (s) ctx.setPrepareFlag(true);
  }
}
