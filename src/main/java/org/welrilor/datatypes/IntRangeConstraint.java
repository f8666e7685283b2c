/*
 * Checks int data against the constraint's bounds, where the data is a single value, an int array
 * or a Range of Integer. The markers '(' and ')' make a bound exclusive, and any other marker
 * makes it inclusive. The first violation is thrown as a RangeViolationException that records
 * which bound failed and, for arrays and ranges, the position. getResolved swaps Ref bounds for
 * resolved values.
 */
package org.welrilor.datatypes;

import org.welrilor.util.Resolver;

public class IntRangeConstraint extends RangeConstraint {
  public IntRangeConstraint(Range range) {
    super(range);
  }

  public void check(Object data, BasicType type) throws ConstraintViolationException {
    // Null data always passes.
    if (data == null) return;
    if (!(type instanceof IntType)) {
      throw new IllegalArgumentException("is not IntType: " + type);
    }
    if (!type.isInstance(data)) {
      throw new IllegalArgumentException("value is not IntType data: " + data);
    }
    RangeViolationException e = null;
    BasicType st = type.singletonType();
    // Bounds are cast through the singleton int type, so a "MAX_VALUE" string or a Long becomes an
    // Integer. A null bound leaves that side open.
    Integer lower = (Integer) st.cast(range.lowerBound);
    Integer upper = (Integer) st.cast(range.upperBound);
    if (lower == null && upper == null) {
      return;
    }
    if (type.isArray()) {
      int k;
      int[] arr = (int[]) data;
      for (k = 0; k < arr.length; k++) {
        // Checking stops at the first failing element. With bounds [0,10] and data {3, 12, -1},
        // the element at index 1 fails its upper bound and is thrown with index 1.
        e = checkSingleValue(type, arr[k], lower, upper);
        if (e == null) continue;
        e.setIndex(k);
        throw e;
      }
    } else if (type.isRange()) {
      Range<Integer> ri = (Range<Integer>) data;
      boolean isLower = true;
      // The lower end is checked first, and the upper end only if the lower passed. The recorded
      // index is 0 for the lower end and 1 for the upper end.
      if (ri.lowerBound != null) {
        e = checkSingleValue(type, ri.lowerBound, lower, upper);
      }
      if (ri.upperBound != null && e == null) {
        isLower = false;
        e = checkSingleValue(type, ri.upperBound, lower, upper);
      }
      if (e != null) {
        e.setIndex(isLower ? 0 : 1);
        throw e;
      }
    } else {
      e = checkSingleValue(type, data, lower, upper);
      if (e != null) {
        throw e;
      }
    }
  }

  /**
   * isLower stays true only when the lower test fails. For the range (0,10], a value of 0 fails
   * the lower bound with isLower true, a value of 11 fails with isLower false, and 10 passes.
   */
  private RangeViolationException checkSingleValue(BasicType type, Object data, Integer lower, Integer upper) {
    boolean b = true;
    int v = IntType.valueOf(data);
    boolean isLower = true;
    if (lower != null) {
      int min = lower;
      b = range.lowerType == '(' ? (v > min) : (v >= min);
    }
    if (b) {
      isLower = false;
      if (upper != null) {
        int max = upper;
        b = range.upperType == ')' ? (v < max) : (v <= max);
      }
    }
    if (!b) {
      RangeViolationException e = new RangeViolationException(this, isLower);
      e.setDataType(type);
      e.setData(data);
      return e;
    }
    return null;
  }

  public Constraint getResolved(Resolver resolver) {
    Object s = range.lowerBound;
    Object e = range.upperBound;
    // A new constraint is built only when at least one bound is a Ref. Resolved values are cast
    // later, inside check.
    if(s instanceof Ref || e instanceof Ref) {
      if(s instanceof Ref) s = resolver.resolve(((Ref)s).name);
      if(e instanceof Ref) e = resolver.resolve(((Ref)e).name);
      return new IntRangeConstraint(new Range(range.lowerType, s, e, range.upperType));
    } else {
      return this;
    }
  }
}
