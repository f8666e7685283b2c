package org.welrilor.sql;

import org.welrilor.datatypes.Arguments;
import org.welrilor.datatypes.RecordType;

/**
* A sql statement method should implement this interface
*/
public interface SQLStatement {
  /**
  * Returns a record type.arguments for the statement.
  */
  public RecordType getArgumentsType();

  /**
  * Check the statement is "DML: insert or update ".
  * @return <code>true</code> if statement start with insert or update.
  */
  public boolean willStoreData();

  /**
   * 如果SQL语句应用了分页页面，则可以在此获取排序语句
   */
  public SQLOrders getOrders();

  /**
  * generate SQL string literal.
  */
  public String toSQL(Arguments args, SQLContext sqlctx);
}
