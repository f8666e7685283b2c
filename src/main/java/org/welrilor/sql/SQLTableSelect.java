package org.welrilor.sql;

import org.welrilor.datatypes.Arguments;
import org.welrilor.datatypes.RecordType;

/**
* SQL for table select by primary key
*/
class SQLTableSelect extends SQLTableStatement {
  SQLTableSelect(Table t) {
    super(t);
  }
  protected void buildBlock(SQLBlock block, Arguments args) {
    block.append("SELECT * FROM ").
        append(new StringBuilder(String.valueOf(table.getName())).append(" WHERE ").
               toString());
    appendCriteria(block, args);
  }
  public RecordType getArgumentsType() {
    return pkeyArgumentsType();
  }
}
