/*
 * Checks long data against the constraint's bounds, where the data is a single value, a long array
 * or a Range of Long. The markers '(' and ')' make a bound exclusive, and any other marker makes
 * it inclusive. The first value out of range is thrown as a RangeViolationException that records
 * the failing side and, for arrays and ranges, the position. getResolved substitutes resolved
 * values for Ref bounds.
 */
package org.welrilor.datatypes;

import org.welrilor.util.Resolver;

public class LongRangeConstraint extends RangeConstraint {

  public LongRangeConstraint(Range range) {
    super(range);
  }

  public void check(Object data, BasicType type) throws ConstraintViolationException {
    // A null value is not checked, so it always passes.
    if (data == null) return;
    if (!(type instanceof LongType)) {
      throw new IllegalArgumentException("is not LongType: " + type);
    }
    if (!type.isInstance(data)) {
      throw new IllegalArgumentException("value is not LongType data: " + data);
    }
    RangeViolationException e = null;
    BasicType st = type.singletonType();
    // Bounds are converted by the singleton long type, so an Integer or a "MIN_VALUE" string
    // becomes a Long. A null bound means no limit on that side.
    Long lower = (Long)st.cast(range.lowerBound);
    Long upper = (Long)st.cast(range.upperBound);
    if (lower == null && upper == null) {
      return;
    }
    if (type.isArray()) {
      int k;
      long[] arr = (long[]) data;
      for (k = 0; k < arr.length; k++) {
        // The first failing element ends the check. With bounds (0,100) and data {5, 100}, the
        // element at index 1 is rejected because the upper bound is exclusive.
        e = checkSingleValue(type, arr[k], lower, upper);
        if (e == null) continue;
        e.setIndex(k);
        throw e;
      }
    } else if (type.isRange()) {
      Range<Long> ri = (Range<Long>) data;
      boolean isLower = true;
      // The upper end is checked only when the lower end passed. The index is 0 when the lower end
      // failed and 1 when the upper end failed.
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
   * The flag passed to the exception is true only when the lower comparison fails. For [5,9], a
   * value of 4 fails low, 10 fails high, and 9 passes.
   */
  private RangeViolationException checkSingleValue(BasicType type, Object data, Long lower, Long upper) {
    boolean b = true;
    long v = LongType.valueOf(data);
    boolean isLower = true;
    if (lower != null) {
      long min = lower;
      b = range.lowerType == '(' ? v > min : v >= min;
    }
    if (b) {
      isLower = false;
      if (upper != null) {
        long max = upper;
        b = range.upperType == ')' ? v < max : v <= max;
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
    // If neither bound is a Ref, this same constraint is returned unchanged.
    if(s instanceof Ref || e instanceof Ref) {
      if(s instanceof Ref) s = resolver.resolve(((Ref)s).name);
      if(e instanceof Ref) e = resolver.resolve(((Ref)e).name);
      return new LongRangeConstraint(new Range(range.lowerType, s, e, range.upperType));
    } else {
      return this;
    }
  }
}
