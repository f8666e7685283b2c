/*
 * Wraps a parsed SQL block as a callable statement. The constructor keeps the block's last
 * fragment as the sort list when it is an SQLOrders. toSQL fills one buffer in order: the hook's
 * prefix block, then the main block, then the hook's suffix block, all with the same arguments and
 * context. willStoreData looks only at the leading fragment of the block.
 */
package org.welrilor.sql;

import org.welrilor.datatypes.Arguments;
import org.welrilor.datatypes.RecordType;

/**
* this can create a statement sql block for invoking
*/
public class SQLMethodStatement implements SQLStatement {
  protected final SQLBlock block;
  private final SQLOrders orders;
  private final RecordType argsType;

  /**
  * Creates a statement block with a <code>RecordType</code>
  */
  public SQLMethodStatement(SQLBlock b,RecordType argsType) {
    // An empty block is rejected here, before its first and last fragments are read.
    if (b.list.size() < 1)
      throw new RuntimeException("SQLMethodStatement at least has one block");
    this.block = b;
    SQLFragment f = block.last();
    if (f instanceof SQLOrders)
      orders = (SQLOrders) f;
    else
      orders = null;
    this.argsType=argsType;
  }

  public RecordType getArgumentsType() {
    return argsType;
  }
  /**
  * check the statement is "DML: insert or update"
  */
  public boolean willStoreData() {
    SQLFragment first = block.first();
    if (first instanceof SQLPlainText) {
      String s = ((SQLPlainText) first).getText().trim();
      // Six is the length of both keywords: " insert into t" trims to "insert into t", whose first
      // six characters uppercase to "INSERT" and give true. Shorter text, or a block that does not
      // start with plain text, gives false.
      int len = 6;
      if (s.length() < len) return false;
      s = s.substring(0, len).toUpperCase();
      if (s.equals("INSERT") || s.equals("UPDATE")) {
        return true;
      }
    }
    return false;
  }

  /**
   * 返回SQL语句配置的所有排序项
   */
  public SQLOrders getOrders() {
    return orders;
  }
  /**
  * generate SQL string content.
  */
  public String toSQL(Arguments args, SQLContext sqlctx) {
    StringBuilder buf = new StringBuilder();
    SQLHook hook = sqlctx.getHook();
    if (hook != null) {
      SQLBlock b = hook.getPrefix();
      if (b != null) b.buildSQL(buf, args, sqlctx);
    }
    block.buildSQL(buf, args, sqlctx);
    if (hook != null) {
      SQLBlock b = hook.getSuffix();
      if (b != null) b.buildSQL(buf, args, sqlctx);
    }
    return buf.toString();
  }
}
