/*
 * Builds "DELETE FROM <table> WHERE " followed by the criteria from appendCriteria, with arguments
 * typed by the table's primary-key type.
 */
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
    block.append("DELETE FROM " + table.getName() + " WHERE ");
    appendCriteria(block, args);
  }
  public RecordType getArgumentsType() {
    return pkeyArgumentsType();
  }
}
