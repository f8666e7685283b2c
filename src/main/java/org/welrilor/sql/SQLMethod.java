package org.welrilor.sql;

import org.welrilor.datatypes.Arguments;
import org.welrilor.datatypes.Record;
import org.welrilor.datatypes.RecordType;

/**
* A named sql statement declared by a SQLClass.
*/
public class SQLMethod {
  private final SQLClass declClass;
  private final String name;
  private final SQLStatement statement;

  SQLMethod(String name, SQLStatement s, SQLClass c) {
    this.name = name;
    this.statement = s;
    this.declClass = c;
  }

  /**
  * Returns the SQLClass that declares this Method.
  */
  public SQLClass getDeclaringClass() {
    return declClass;
  }

  /**
  * Returns the name of the method represented by this <code>Method</code>
  * object.
  */
  public String getName() {
    return name;
  }

  /**
  * Returns a new arguments wrapper if exists, returns <code>null</code> 
  * otherwise.
  */
  public Record newArguments() {
    RecordType t = statement.getArgumentsType();
    return t != null ? t.newInstance() : null;
  }

  /**
  * returns a new arguments wrapper, copy data from 'args'.
  */
  public Record getCompliantArguments(Arguments args) {
    // Reuses args only when it is already a record of exactly the statement's argument type.
    // Otherwise a new record is built and filled from args.
    RecordType t = statement.getArgumentsType();
    Record r = null;
    // A statement without an arguments type yields null, whatever args holds.
    if (t == null) return null;
    if (args instanceof Record) {
      r = (Record) args;
      if (!r.getType().equals(t)) {
        r = null;
      }
    }
    if (r == null) {
      r = t.newInstance();
      if (args != null) r.fill(args);
    }
    return r;
  }

  /**
  * Returns the wrapped statement.
  */
  public SQLStatement getStatement() {
    return statement;
  }

  public boolean willStoreData() {
    return statement.willStoreData();
  }

  /**
  * Creates SQL literal.
  */
  public String toSQL(Arguments args, SQLContext ctx) {
    return statement.toSQL(args, ctx);
  }

  public String toString() {
    RecordType t = statement.getArgumentsType();
    // For example, method find of class User prints as User.find() without an arguments type, or
    // with the type's string between the parentheses.
    String s = declClass.getName() + "." + name + "(";
    return t == null ? s + ")" : s + t + ")";
  }
}
