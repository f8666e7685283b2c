/*
 * Streams rows from a JDBC ResultSet as a forward-only recordset. Each next() advances the cursor
 * and refills the single record made in the constructor, so a record kept by a caller is
 * overwritten by the following row. Once the cursor is exhausted, or populate returns, the result
 * set and its statement are closed. Appending, reset, count and get throw
 * UnsupportedOperationException, and SQLExceptions are rethrown unchecked.
 */
package org.welrilor.sql;

import java.io.CharArrayWriter;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.welrilor.datatypes.BasicType;
import org.welrilor.datatypes.Binary;
import org.welrilor.datatypes.BinaryType;
import org.welrilor.datatypes.DateType;
import org.welrilor.datatypes.Record;
import org.welrilor.datatypes.RecordType;
import org.welrilor.datatypes.Recordset;

/**
* represents database result set
*/
class SQLRecordset extends Recordset {
  private ResultSet dbrs;
  /**
   * The one record reused for every row; fill overwrites each of its fields in place.
   */
  private Record r;
  private boolean closed;

  SQLRecordset(RecordType type, ResultSet dbrs) {
    super(type);
    this.dbrs = dbrs;
    r = type.newInstance();
  }

  public Record append() {
    throw new UnsupportedOperationException();
  }

  public boolean isClosed() {
    return closed;
  }

  public void close() {
    if (isClosed()) return;
    try {
      Statement stmt = dbrs.getStatement();
      dbrs.close();
      if (stmt != null) stmt.close();
      // Set only after both closes succeed, so a close that failed can be tried again.
      closed = true;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  public Record next() {
    try {
      if (closed) return null;
      // Returns null once closed or exhausted, closing on the first miss.
      if (dbrs.next()) return fill(r);
      close();
      return null;
    }
    catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  public boolean mark() {
    return false;
  }

  public void reset() {
    throw new UnsupportedOperationException();
  }

  public int count() {
    throw new UnsupportedOperationException();
  }

  public Record get(int ti) {
    throw new UnsupportedOperationException();
  }

  public Recordset populate(Recordset rs) {
    rs = super.populate(rs);
    this.close();
    return rs;
  }

  private Record fill(Record record) {
    RecordType rt = record.getType();
    Object value = null;
    for (int i = 0; i < rt.getCount(); i++) {
      try {
        //in java, column index from 1,but RecordType index from 0
        BasicType type = rt.getType(i);
        if (type instanceof DateType) {
          Date d;
          DateType dateT = (DateType) type;
          // Both parts map to a timestamp, no date part to a time, and a date part alone to a
          // date. For example, a time-only column is read with getTime.
          if(dateT.hasDatePart()&&dateT.hasTimePart()){
            d = dbrs.getTimestamp(i + 1);
          } else if(!dateT.hasDatePart()){
            d = dbrs.getTime(i + 1);
          } else{
            d = dbrs.getDate(i + 1);
          }
          // Copied into a plain java.util.Date built from the millisecond value.
          value = d == null ? null : new Date(d.getTime());
        } else if (type instanceof BinaryType) {
          Blob b = dbrs.getBlob(i + 1);
          // Binary takes the blob's stream together with its length in bytes.
          value = b == null ? null : new Binary(b.getBinaryStream(), b.length());
        } else {
          value = dbrs.getObject(i + 1);
          //getObject可能返回CLOB，这里将其读取为字符串
          if (value instanceof Clob ) {
            // The CLOB is read in chunks of up to 1024 characters until read reports no more data,
            // and the reader is closed even on error.
            char[] cbuf = new char[1024];
            Reader reader = ((Clob)value).getCharacterStream();
            CharArrayWriter cw = new CharArrayWriter();
            try {
              int r = 0;
              while ( (r = reader.read(cbuf)) >
                     0) {
                cw.write(cbuf, 0, r);
              }
            }
            finally {
              reader.close();
              cw.close();
            }
            value = new String(cw.toCharArray());
          }
        }
        record.set(i, value);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return record;
  }
}
