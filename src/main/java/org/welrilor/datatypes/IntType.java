/*
 * Represents the int type in three modes: a single Integer, an int array, or a Range with Integer
 * bounds. A private constructor limits it to three shared instances, which singletonType,
 * arrayType and rangeType hand out. cast converts loosely typed input into the form each mode
 * needs. valueOf does the scalar conversion with overflow checks and is also used by the range
 * constraint.
 */
package org.welrilor.datatypes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

/**
 * int type
 */
public class IntType extends NumberType {

  /**
   * Since the constructor is private, these three are the only instances.
   */
  protected static final IntType TYPE = new IntType(0);
  protected static final IntType ARRAYTYPE = new IntType(ARRAY_MODE);
  protected static final IntType RANGETYPE = new IntType(RANGE_MODE);

  private IntType(int mode) {
    super(mode);
  }

  private static final BigInteger MIN = BigInteger.valueOf(Integer.MIN_VALUE);
  private static final BigInteger MAX = BigInteger.valueOf(Integer.MAX_VALUE);

  public boolean isInstance(Object obj) {
    if (isArray()) {
      return obj instanceof int[];
    } else if (isRange()) {
      // A null bound counts as an open side, so a Range with both bounds null is accepted.
      boolean b = obj instanceof Range;
      if(b) {
        Object o = ((Range)obj).lowerBound;
        b = o == null || o instanceof Integer;
        if(b) {
          o = ((Range)obj).upperBound;
          b = o == null || o instanceof Integer;
        }
      }
      return b;
    } else {
      return obj instanceof Integer;
    }
  }

  public String[] formatArray(Object obj) {
    if(obj == null) return null;
    if(!isArray()) {
      throw new IllegalArgumentException("is not array type: "+toString());
    }
    // Non-int[] input is cast first, so a List such as {"1","2.5"} formats as {"1","2"}.
    if (!isInstance(obj)) {
      obj = cast(obj);
    }
    int[] intarr = (int[])obj;
    String[] arr = new String[intarr.length];
    for (int i = 0; i < arr.length; i++) {
      arr[i] = String.valueOf(intarr[i]);
    }
    return arr;
  }

  public Object cast(Object obj) {
    if(obj == null) return null;
    if (isRange()) {
      if(!(obj instanceof Range)) {
        throw new IllegalArgumentException(obj.toString());
      }
      Range r = (Range)obj;
      // Each bound is converted through INT.cast, and both bound markers are kept.
      return new Range(r.lowerType, (Integer) INT.cast(r.lowerBound), (Integer) INT.cast(r.upperBound), r.upperType);
    } else if (!isArray()) {
      // An Integer is returned as is, and anything else goes through valueOf.
      if (obj instanceof Integer) return obj;
      return valueOf(obj);
    } else {
      int[] arr = null;
      if (obj instanceof int[]) return obj;
      if (obj instanceof long[]) {
        long[] longarr = (long[]) obj;
        arr = new int[longarr.length];
        for (int i = 0; i < arr.length; i++) {
          long l = longarr[i];
          // An element outside the int range is rejected rather than truncated.
          if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE)
            throw new IllegalArgumentException("value invalid: " + l);
          arr[i] = (int) l;
        }
      } else if (obj instanceof boolean[]) {
        boolean[] boolarr = (boolean[]) obj;
        arr = new int[boolarr.length];
        for (int i = 0; i < arr.length; i++) {
          arr[i] = boolarr[i] ? 1 : 0;
        }
      } else if (obj instanceof List) {
        List templist = (List) obj;
        arr = new int[templist.size()];
        Object o = null;
        for (int i = 0; i < arr.length; i++) {
          o = templist.get(i);
          // A null element is rejected, and the message carries its index.
          if (o == null) throw new IllegalArgumentException("'" + i + "' item is null");
          arr[i] = valueOf(o);
        }
      } else if (obj instanceof Object[]) {
        Object[] olist = (Object[]) obj;
        arr = new int[olist.length];
        for (int i = 0; i < arr.length; i++) {
          if (olist[i] == null) throw new IllegalArgumentException("'" + i + "' item is null");
          arr[i] = valueOf(olist[i]);
        }
      } else {
        throw new IllegalArgumentException("cat not cast");
      }
      return arr;
    }
  }

  /**
   * Converts a scalar to int or throws. A BigDecimal is truncated toward zero, so 3.9 becomes 3
   * and -3.9 becomes -3, and is then range-checked. A string "MAX_VALUE" or "MIN_VALUE" in any
   * case maps to the limit. Other strings lose their fraction through extractInt, so "12.7"
   * becomes 12, and parseInt still throws for "3000000000". A Boolean gives 1 or 0. Any other
   * type, including null, throws NumberFormatException.
   */
  public static int valueOf(Object obj) {
    if (obj instanceof Integer) {
      return (Integer) obj;
    } else if (obj instanceof BigDecimal) {
      return valueOf(((BigDecimal) obj).toBigInteger());
    } else if (obj instanceof BigInteger) {
      BigInteger bigint = (BigInteger) obj;
      if (bigint.compareTo(MIN) >= 0 && bigint.compareTo(MAX) <= 0)
        return bigint.intValue();
      else throw new IllegalArgumentException("value error: " + bigint);
    } else if (obj instanceof Long) {
      long l = (Long)obj;
      // A Long outside the int range throws instead of wrapping around.
      if(l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) return ((Long) obj).intValue();
      throw new IllegalArgumentException("value error: " + l);
    } else if (obj instanceof String) {
      String s = (String) obj;
      if (s.equalsIgnoreCase("MAX_VALUE")) {
        return Integer.MAX_VALUE;
      } else if (s.equalsIgnoreCase("MIN_VALUE")) {
        return Integer.MIN_VALUE;
      } else {
        s = extractInt(s);
        if (s != null) {
          return Integer.parseInt(s);
        } else {
          throw new NumberFormatException("value is not number: " + obj);
        }
      }
    } else if (obj instanceof Boolean) {
      return ((Boolean) obj).booleanValue() ? 1 : 0;
    } else {
      throw new NumberFormatException("cat not cast: " + obj);
    }
  }

  public BasicType singletonType() {
    return TYPE;
  }

  public BasicType arrayType() {
    return ARRAYTYPE;
  }

  public BasicType rangeType() {
    return RANGETYPE;
  }

  public String toString() {
    // The suffix "[]" marks array mode and "{}" marks range mode.
    return isArray()? "int[]": isRange()? "int{}": "int";
  }

}
