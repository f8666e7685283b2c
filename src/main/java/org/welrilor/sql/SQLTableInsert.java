/*
 * Builds an INSERT naming only the columns that effectiveArgs returns for the given arguments,
 * with one typed SQLArg per column in the same order. willStoreData always reports true.
 */
package org.welrilor.sql;

import java.util.List;

import org.welrilor.datatypes.Arguments;
import org.welrilor.datatypes.RecordType;

/**
* SQL for table insert
*/
class SQLTableInsert extends SQLTableStatement {
  SQLTableInsert(Table t) {
    super(t);
  }
  public boolean willStoreData() {
    return true;
  }
  public RecordType getArgumentsType() {
    return tableArgumentsType();
  }
  protected void buildBlock(SQLBlock block, Arguments args) {
    List<String> eargs = effectiveArgs(args, false);
    StringBuffer buf = new StringBuffer();
    for (String s : eargs) buf.append(s).append(",");
    // The trailing comma is dropped, so the columns a and b give "INSERT INTO t(a,b)VALUES(" with
    // the arguments following.
    if (buf.length() > 0) buf.setLength(buf.length() - 1);
    block.append("INSERT INTO " + table.getName() + "(" + buf + ")VALUES(");
    String cn = null;
    for (int i = 0; i < eargs.size(); i++) {
      cn = eargs.get(i);
      block.append(new SQLArg(cn, getArgumentsType().getType(cn)));
      block.append(i != eargs.size() - 1 ? "," : ")");
    }
    // With no columns the text becomes "INSERT INTO t()VALUES()".
    if (eargs.isEmpty()) block.append(")");
  }
}
