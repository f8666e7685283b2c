package org.welrilor.sql;

import org.welrilor.datatypes.Arguments;
import org.welrilor.datatypes.RecordType;

/**
* SQL for table delete by primary key
*/
class SQLTableDelete extends SQLTableStatement {
  SQLTableDelete(Table t) {
    super(t);
  }
  protected void buildBlock(SQLBlock block, Arguments args) {
    block.append(new StringBuilder("DELETE FROM ").append(table.getName()).
                 append(" WHERE ").toString());
    appendCriteria(block, args);
  }
  public RecordType getArgumentsType() {
    return pkeyArgumentsType();
  }
}
