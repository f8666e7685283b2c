package org.welrilor.sql;

import org.welrilor.datatypes.Arguments;

/**
* Fragment of plain SQL text, written out as is.
*/
class SQLPlainText implements SQLFragment {
  private String text;

  SQLPlainText(String s) {
    // Null text is rejected, so getText, append and buildSQL never see a null.
    if (s == null) throw new IllegalArgumentException("text cat not be null");
    this.text = s;
  }

  /** append another plaintext */
  void append(SQLPlainText pt) {
    this.text += pt.text;
  }

  String getText() {
    return text;
  }

  public void buildSQL(StringBuilder buf, Arguments args, SQLContext ctx) {
    buf.append(text);
  }
}
