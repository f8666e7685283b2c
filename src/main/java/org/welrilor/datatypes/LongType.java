/*
 * Represents the long type in three modes: a single Long, a long array, or a Range with Long
 * bounds. Its three shared instances are the only ones, because the constructor is private. cast
 * turns loose input into the right form for each mode. valueOf converts scalars with bounds checks
 * and is also used by the long range constraint.
 */
package org.welrilor.datatypes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

/**
 * long type
 */
public class LongType extends NumberType {

  /**
   * The constructor is private, so these are the only instances, and singletonType, arrayType and
   * rangeType return them.
   */
  protected static final LongType TYPE = new LongType(0);
  protected static final LongType ARRAYTYPE = new LongType(ARRAY_MODE);
  protected static final LongType RANGETYPE = new LongType(RANGE_MODE);

  private LongType(int mode) {
    super(mode);
  }

  private static final BigInteger MIN = BigInteger.valueOf(Long.MIN_VALUE);
  private static final BigInteger MAX = BigInteger.valueOf(Long.MAX_VALUE);

  public boolean isInstance(Object obj) {
    if (isArray()) {
      return obj instanceof long[];
    } else if (isRange()) {
      // Both bounds must be null or Long. An Integer bound makes the range not an instance until
      // cast converts it.
      boolean b = obj instanceof Range;
      if(b) {
        Object o = ((Range)obj).lowerBound;
        b = o == null || o instanceof Long;
        if(b) {
          o = ((Range)obj).upperBound;
          b = o == null || o instanceof Long;
        }
      }
      return b;
    } else {
      return obj instanceof Long;
    }
  }

  public String[] formatArray(Object obj) {
    if(obj == null) return null;
    if(!isArray()) {
      throw new IllegalArgumentException("is not array type: "+toString());
    }
    // Input that is not a long[] is cast first, so a List such as {"7","8.9"} formats as
    // {"7","8"}.
    if (!isInstance(obj)) {
      obj = cast(obj);
    }
    long[] longarr = (long[])obj;
    String[] arr = new String[longarr.length];
    for (int i = 0; i < arr.length; i++) {
      arr[i] = String.valueOf(longarr[i]);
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
      // Each bound is converted through LONG.cast, and the bound markers are kept.
      return new Range(r.lowerType, (Long) LONG.cast(r.lowerBound), (Long) LONG.cast(r.upperBound), r.upperType);
    }
    if (!isArray()) {
      if (obj instanceof Long) return obj;
      return valueOf(obj);
    } else {
      long[] arr = null;
      if (obj instanceof long[]) return obj;
      // Every int fits in a long, so int[] elements are widened without any check.
      if (obj instanceof int[]) {
        int[] intarr = (int[]) obj;
        arr = new long[intarr.length];
        for (int i = 0; i < arr.length; i++) {
          arr[i] = intarr[i];
        }
      } else if (obj instanceof boolean[]) {
        boolean[] boolarr = (boolean[]) obj;
        arr = new long[boolarr.length];
        for (int i = 0; i < arr.length; i++) {
          arr[i] = boolarr[i] ? 1 : 0;
        }
      } else if (obj instanceof List) {
        List templist = (List) obj;
        arr = new long[templist.size()];
        Object o = null;
        for (int i = 0; i < arr.length; i++) {
          o = templist.get(i);
          // A null element aborts the cast, and the message carries its index.
          if (o == null) throw new IllegalArgumentException("'" + i + "' item is null");
          arr[i] = valueOf(o);
        }
      } else if (obj instanceof Object[]) {
        Object[] olist = (Object[]) obj;
        arr = new long[olist.length];
        for (int i = 0; i < arr.length; i++) {
          if (olist[i] == null) throw new IllegalArgumentException("'" + i + "' item is null");
          arr[i] = valueOf(olist[i]);
        }
      } else {
        throw new IllegalArgumentException("cat not cast: " + obj);
      }
      return arr;
    }
  }

  /**
   * Converts a scalar to long or throws. An Integer widens directly. A BigDecimal is truncated
   * toward zero and then range-checked. A string "MAX_VALUE" or "MIN_VALUE" in any case maps to
   * the limit. Other numeric strings lose their fraction, so "-.5" becomes 0. A Boolean gives 1 or
   * 0. Any other type throws NumberFormatException.
   */
  public static long valueOf(Object obj) {
    if (obj instanceof Long) {
      return (Long) obj;
    } else if (obj instanceof Integer) {
      return ((Integer) obj).longValue();
    } else if (obj instanceof BigDecimal) {
      return valueOf(((BigDecimal) obj).toBigInteger());
    } else if (obj instanceof BigInteger) {
      BigInteger bigint = (BigInteger) obj;
      if (bigint.compareTo(MIN) >= 0 && bigint.compareTo(MAX) <= 0)
        return bigint.longValue();
      else throw new IllegalArgumentException("value invalid: " + bigint);
    } else if (obj instanceof String) {
      String s = (String) obj;
      if (s.equalsIgnoreCase("MAX_VALUE")) {
        return Long.MAX_VALUE;
      } else if (s.equalsIgnoreCase("MIN_VALUE")) {
        return Long.MIN_VALUE;
      } else {
        s = extractInt(s);
        if (s != null) {
          // Text that is numeric but too long, such as a 20-digit value, still makes parseLong
          // throw NumberFormatException.
          return Long.parseLong(s);
        } else {
          throw new NumberFormatException("value invalid: " + obj);
        }
      }
    } else if (obj instanceof Boolean) {
      return ((Boolean) obj).booleanValue() ? 1 : 0;
    } else {
      throw new NumberFormatException("cat not cast");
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
    return isArray()? "long[]": isRange()? "long{}": "long";
  }
}
