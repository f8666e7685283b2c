/*
 * Serves as the base for numeric types and adds string helpers that validate plain decimal text
 * and cut it down to its integer part.
 */
package org.welrilor.datatypes;

/**
 * Number Type
 */
public abstract class NumberType extends BasicType {

  protected NumberType(int mode) {
    super(mode);
  }

  protected NumberType(boolean isArray) {
    super(isArray);
  }

  /**
   * Checks whether s is a plain decimal number: digits, an optional leading '-', at most one '.'.
   */
  public static boolean isNumber(String s) {
    if (s == null) return false;
    int len = s.length();
    if (len == 0) {
      return false;
    }
    boolean point = false;
    // The scan runs from right to left. A '-' is allowed only at index 0 and never alone, and a
    // lone '.' or "-." is rejected. So "-.5" passes, while "1.2.3", "+1" and "1e3" fail.
    for (int i = len; --i >= 0; ) {
      char c = s.charAt(i);
      if (c >= '0' && c <= '9') {
        continue;
      } else if (c == '-') {
        --len;
        if (len <= 0 || i != 0) return false;
      } else if (c == '.') {
        if (point) return false;
        --len;
        if (len <= 0) {
          return false;
        } else {
          point = true;
        }
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * 提取整数形式的字符串（例如：12.01提取为12；-.23提取为0）
   */
  public static String extractInt(String s) {
    if (!isNumber(s)) return null;
    int idx = s.indexOf(".");
    if (idx >= 0) {
      String t = s.substring(0, idx);
      // "-0.5" also gives "0", because its integer part "-0" is normalised.
      if (t.equals("") || t.equals("-") || t.equals("-0")) {
        return "0";
      } else {
        return t;
      }
    } else {
      return s;
    }
  }
}
