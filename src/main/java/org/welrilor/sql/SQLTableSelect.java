/*
 * Builds "SELECT * FROM <table> WHERE " followed by the criteria from appendCriteria, with
 * arguments typed by the table's primary-key type.
 */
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
    block.append("SELECT * FROM ").append(table.getName() + " WHERE ");
    appendCriteria(block, args);
  }
  public RecordType getArgumentsType() {
    return pkeyArgumentsType();
  }
}
