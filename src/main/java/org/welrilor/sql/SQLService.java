/*
 * Per-caller session over a Database: it opens one connection lazily, keeps named savepoints as a
 * linked stack, and runs SQL methods or raw SQL through the database while timing and logging
 * them. getConnection opens the connection on first use, and commit and rollback keep it open.
 * end(ok) releases every savepoint, commits or rolls back, and closes it even if that fails.
 * updateCount is reset to -1 before each invoke or execute, and a value of 0 or more read
 * afterwards picks the "updated" log form.
 */
package org.welrilor.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Savepoint;

import org.welrilor.datatypes.Arguments;
import org.welrilor.datatypes.RandomPagingAnnex;
import org.welrilor.datatypes.Record;
import org.welrilor.datatypes.RecordType;
import org.welrilor.datatypes.Recordset;
import org.welrilor.util.BasicLogKinds;
import org.welrilor.util.Logger;

/**
* represents a simple data service
*/
public class SQLService {
  private final Database database;
  /**
   * When true, execute(String) refuses raw SQL.
   */
  private final boolean strictMode;
  private SQLContext defaultContext;
  private Connection con;
  /**
   * Newest savepoint; prev leads to older ones, and null means none are held.
   */
  private SavepointLink splink;
  private Logger logger;
  /**
   * -1 means no update count has been recorded for the last call.
   */
  private int updateCount=-1;

  private static class SavepointLink {
    SavepointLink prev;
    Savepoint sp;
    String id;

    SavepointLink(SavepointLink prev, Savepoint sp, String id) {
      this.prev = prev;
      this.sp = sp;
      this.id = id;
    }
  }

  // only produces single page
  private static final Record SINGLETON_PAGING_INFO =
    RandomPagingAnnex.TYPE.newInstance();

  static {
    SINGLETON_PAGING_INFO.set("pagesize", 1);
    SINGLETON_PAGING_INFO.set("startrowno", 0);
  }

  SQLService(Database database, boolean strictMode, SQLContext defaultContext) {
    this.database = database;
    this.strictMode = strictMode;
    // A null default context is replaced with a new one from the database.
    this.defaultContext=defaultContext == null ? database.newContext() : defaultContext;
  }
  
  public void setDefaultContext(SQLContext sqlctx){
    // The given settings are applied onto the held default context; the reference itself does not
    // change.
    defaultContext.apply(sqlctx);
  }

  public Table getTable(String name) throws Exception {
    return database.getTable(name);
  }

  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  public Logger getLogger() {
    return logger;
  }

  public void end(boolean ok) throws Exception {
    if (con != null) {
      try {
        // Savepoints are released newest first, before the transaction ends.
        while (splink != null) {
          con.releaseSavepoint(splink.sp);
          splink = splink.prev;
        }
        if (ok) {
          con.commit();
        }
        else {
          con.rollback();
        }
      }
      finally {
        // The fields are cleared here so that the next call opens a fresh connection.
        con.close();
        con = null;
        splink = null;
      }
    }
  }

  public void commit() throws Exception {
    if (con != null) {
      con.commit();
      splink = null; // the savepoints end with the transaction
    }
  }

  public void rollback() throws Exception {
    if (con != null) {
      con.rollback();
      splink = null;
    }
  }

  public void rollbackTo(String spid) throws Exception {
    SavepointLink t;
    // The search starts at the newest entry, so with a repeated id the newest match wins.
    for (t = splink; t != null; t = t.prev) {
      if (t.id.equals(spid)) break;
    }
    if (t == null) {
      throw new RuntimeException("no such savepoint:" + spid);
    }
    // For the stack A, B, C (C newest), rollbackTo("B") releases C, rolls back to B and keeps B on
    // top, so B can be rolled back to again.
    for (SavepointLink l = splink; l != t; l = l.prev) {
      con.releaseSavepoint(l.sp);
    }
    con.rollback(t.sp);
    splink = t;
  }

  public void setSavepoint(String spid) throws Exception {
    // The connection is opened here if none is held yet.
    splink = new SavepointLink(splink, getConnection().setSavepoint(), spid);
  }

  public void setTransactionIsolation(TransactionIsolation ti) throws Exception {
    Connection con = getConnection();
    int fromLevel = con.getTransactionIsolation();
    int toLevel = database.ceilTransactionIsolation(ti);
    // Isolation is changed, and logged, only when the database's level for ti differs from the
    // current one.
    if (fromLevel != toLevel) {
      if (logger != null)
        logger.log(BasicLogKinds.INFO,
                   "Change transaction isolation from %s to %s",
                   TransactionIsolation.valueOf(fromLevel),
                   TransactionIsolation.valueOf(toLevel));
      con.setTransactionIsolation(toLevel);
    }
  }

  /**
  * @see Database#getClass(String)
  */
  public SQLClass getClass(String className) throws SQLClassNotFoundException {
    return database.getClass(className);
  }

  /**
  * 获取一个指定名字的分类方法, <i>格式: 类名.方法名</i>。
  *
  * @param class_method 分类方法名
  * @return SQLMethod 分类方法的对象包装
  */
  public SQLMethod getMethod(String class_method) throws
      SQLClassNotFoundException {
    // The last dot splits the name: "a.b.m" gives class "a.b" and method "m". No dot, or a leading
    // dot as in ".m", is rejected.
    int i = class_method.lastIndexOf(".");
    if (i > 0) {
      String k = class_method.substring(0, i);
      String m = class_method.substring(i + 1);
      SQLClass c = getClass(k);
      if (c == null) throw new RuntimeException("No such sqlclass:" + k);
      return getClass(k).getMethod(m);
    }
    else {
      throw new IllegalArgumentException(class_method);
    }
  }

  /**
  * create a new default SQLContext
  */
  public SQLContext newContext() {
    return defaultContext.copy();
  }

  public int[] invokeBatch(SQLMethod method, BatchArguments batchArgs,
                           SQLContext sqlctx) throws Exception {
    long t_start = System.currentTimeMillis();
    if (sqlctx == null) sqlctx = newContext();
    // The logged count is the number of entries in the returned array, not their sum.
    int[] updateCounts = database.invokeBatch(this, method, batchArgs, sqlctx);
    long t_end = System.currentTimeMillis();
    if (logger != null) {
      String sqlId = sqlctx.getSqlId();
      int updated = updateCounts.length;
      logger.log(BasicLogKinds.SQLCOST,
                 "%s %s updated, %s ms",
                 sqlId,
                 updated,
                 t_end - t_start);
    }
    return updateCounts;
  }

  public Recordset invoke(SQLMethod method,
                          Arguments args,
                          SQLContext sqlctx) throws Exception {
    long t_start = System.currentTimeMillis();
    if (sqlctx == null) sqlctx = newContext();
    // Reset so that a count left from an earlier call is not logged for this one.
    setUpdateCount(-1);
    Recordset rs = database.invoke(this, method, args, sqlctx);
    long t_end = System.currentTimeMillis();
    if (logger != null) {
      int c = getUpdateCount();
      String sqlId = sqlctx.getSqlId();
      if (c >= 0)
        logger.log(BasicLogKinds.SQLCOST,
                   "%s %s updated, %s ms",
                   sqlId,
                   getUpdateCount(),
                   t_end - t_start);
      else
        logger.log(BasicLogKinds.SQLCOST,
                   "%s %s ms",
                   sqlId,
                   t_end - t_start);

    }
    return rs;
  }

  public Recordset invoke(SQLMethod method, Arguments args) throws
      Exception {
    return invoke(method, args, newContext());
  }

  /**
  * execute sql,fetch single record if possible
  */
  public Record queryRecord(SQLMethod method, Arguments args) throws
      Exception {
    // The first row alone is returned, or null when there is none; the recordset is closed in
    // every case.
    SQLContext sqlctx = newContext();
    Recordset rs=invoke(method,args,sqlctx);
    try {
      return rs.next();
    } finally {
      rs.close();
    }
  }

  public Object queryScalar(SQLMethod method, Arguments args) throws
      Exception {
    Record r = queryRecord(method, args);
    // The value is taken from the first column of the first row.
    return r != null ? r.get(0) : null;
  }
  /**
   * execute non parameterized sql.
   */
  public Recordset execute(String sql) throws Exception {
    if (strictMode) throw new UnsupportedOperationException();
    setUpdateCount(-1);
    SQLContext sqlctx = newContext();
    // The id is generated here and logged with the text before execution.
    String sqlId = sqlctx.generateSqlId();
    long t_start=System.currentTimeMillis();
    if (logger != null) logger.log(BasicLogKinds.SQL, "%s %s", sqlId, sql);
    ResultSet rs = database.execute(this, sql, null, sqlctx);
    // With no result set from the database, null is returned.
    if (rs == null) return null;
    RecordType t = database.createRecordType(rs.getMetaData());
    SQLRecordset sqlrs = new SQLRecordset(t, rs);
    // The measured time covers execution and wrapping, not the reading of rows.
    long t_end=System.currentTimeMillis();
    if (logger != null){
      int c = getUpdateCount();
      if (c >= 0)
        logger.log(BasicLogKinds.SQLCOST,
                   "%s %s updated, %s ms",
                   sqlId,
                   getUpdateCount(),
                   t_end - t_start);
      else
        logger.log(BasicLogKinds.SQLCOST,
                   "%s %s ms",
                   sqlId,
                   t_end - t_start);
    }
    return sqlrs;
  }

  public void setUpdateCount(int count) {
    this.updateCount = count;
  }
  public int getUpdateCount() {
    return updateCount;
  }

  Connection getConnection() throws Exception {
    // Opened lazily; the same connection serves every call until end closes it.
    if (con == null) con = database.getConnection();
    return con;
  }
}
