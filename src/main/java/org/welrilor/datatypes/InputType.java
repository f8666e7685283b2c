/*
 * Wraps a basic type with input metadata: a default value, whether null is accepted, and an
 * optional constraint. Casting, formatting and instance tests go straight to the wrapped type.
 * Defaults and range-constraint bounds may be Ref values, which a Resolver turns into real values
 * at use.
 */
package org.welrilor.datatypes;

import org.welrilor.util.Resolver;

/**
 * Input Type
 */
public class InputType extends BasicType {
  private final BasicType basetype;
  private final Object defaultValue;
  private final boolean acceptsNull;
  private final Constraint constraint;

  public InputType(BasicType t, Object defaultValue, boolean opt, Constraint c) {
    // The mode is copied from the wrapped type, and array takes precedence over range. A plain
    // type gets mode 0.
    super(t.isArray() ? ARRAY_MODE : t.isRange()? RANGE_MODE: 0);
    basetype = t;
    this.defaultValue = defaultValue;
    this.acceptsNull = opt;
    this.constraint = c;
  }

  public Object cast(Object obj) {
    return basetype.cast(obj);
  }

  @Override
  public boolean isArray() {
    return basetype.isArray();
  }

  @Override
  public boolean isRange() {
    return basetype.isRange();
  }

  public String format(Object obj) {
    return basetype.format(obj);
  }

  public String[] formatArray(Object obj) {
    return basetype.formatArray(obj);
  }

  public boolean isInstance(Object obj) {
    return basetype.isInstance(obj);
  }

  /**
   * A range constraint with Ref bounds is resolved into a new constraint for this call only; the
   * stored one stays unresolved. The wrapped type, not this wrapper, is passed to check, which
   * matters because IntRangeConstraint requires an IntType.
   */
  public void applyConstraint(Object obj, Resolver res) throws ConstraintViolationException {
    if(constraint != null) {
      Constraint c = constraint;
      if(c instanceof RangeConstraint) {
        c = ((RangeConstraint)c).getResolved(res);
      }
      c.check(obj, basetype);
    }
  }

  public boolean acceptsNull() {
    return acceptsNull;
  }

  public Object getDefault(Resolver res) {
    if(defaultValue instanceof Ref) {
      // A Ref default is returned as the resolver gives it, without a cast through the wrapped
      // type.
      return res.resolve(((Ref)defaultValue).name);
    } else {
      return basetype.cast(defaultValue);
    }
  }

  public boolean equals(Object obj) {
    // Only the class and the wrapped type are compared. The default, null acceptance and
    // constraint do not affect equality.
    if (obj.getClass() == this.getClass()) {
      if (basetype.equals(((InputType) obj).basetype)) {
        return true;
      }
    }
    return false;
  }

  public BasicType singletonType() {
    // Derived wrappers keep null acceptance and the constraint but drop the default.
    return !isArray() && !isRange()? this: new InputType(basetype.singletonType(), null, acceptsNull, constraint);
  }

  public BasicType arrayType() {
    return isArray()? this: new InputType(basetype.arrayType(), null, acceptsNull, constraint);
  }

  public BasicType rangeType() {
    return isRange()? this: new InputType(basetype.rangeType(), null, acceptsNull, constraint);
  }

  public BasicType getBasetype() {
    return basetype;
  }

  @Override
  public String toString() {
    return basetype.toString();
  }
}
