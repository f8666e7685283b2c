/*
 * Checks that dates fall inside a Range. The bounds are cast to Date, and each value is tested
 * against them, with '(' and ')' as exclusive brackets. check handles single dates, date arrays
 * and date ranges, and reports the first failure as a RangeViolationException that carries an
 * index. getResolved replaces Ref bounds with values from a Resolver and builds a new constraint.
 */
package org.welrilor.datatypes;

import java.util.Date;

import org.welrilor.util.Resolver;

/**
 * 日期范围约束。
 * 
 */
public class DateRangeConstraint extends RangeConstraint {
	
	/**
	 * constructs with range.
	 * @param range
	 */
	public DateRangeConstraint(Range range) {
		super(range);
	}
	
	
	/**
	 * 检查数据是否满足范围约束。
	 * @throws IllegalArgumentException type is not date type
	 */
	public void check(Object data, BasicType type) throws ConstraintViolationException {
		// A null value always passes; only the type and instance checks below can throw
		// IllegalArgumentException.
		if (data == null) return;
		if (!(type instanceof DateType)) {
			throw new IllegalArgumentException("is not datatype: "+type);
		}
		if (!type.isInstance(data)) {
			throw new IllegalArgumentException("value is not DateType data: "+data);
		}
		
		RangeViolationException e = null;
		BasicType st = type.singletonType();
		// The bounds go through the singleton type's cast, so they are Date objects before
		// comparison; a null bound means that side is open.
		Date lower = (Date)st.cast(this.range.lowerBound);
		Date upper = (Date)st.cast(this.range.upperBound);
		
		if (lower == null && upper == null) return;
		
		if (type.isArray()) {
			Date[] arr = (Date[])data;
			for (int k = 0; k < arr.length; k++) {
				// Null array elements are skipped, and the first failing element's index is put on
				// the exception.
				if (arr[k] == null) continue;
				e = this.checkSingleValue(type, arr[k], lower, upper);
				if (e != null) {
					e.setIndex(k);
					throw e;
				}
			}
			return;
		}
		if (type.isRange()) {
			Range<Date> ri = (Range)data;
			// The lower bound is checked first. The index is 0 if it fails and 1 if the upper
			// bound fails.
			boolean isLower = true;
			if (ri.lowerBound != null) {
				e = this.checkSingleValue(type, ri.lowerBound, lower, upper);
			}
			if (ri.upperBound != null) {
				if (e == null) {
					isLower = false;
					e = this.checkSingleValue(type, ri.upperBound, lower, upper);
				}
			}
			if (e != null) {
				e.setIndex(isLower ? 0 : 1);
				throw e;
			}
		}
		else {
			e = this.checkSingleValue(type, data, lower, upper);
			if (e != null) {
				throw e;
			}
		}
	}

	/**
	 * 检查单个值类型的约束。
	 * @param type
	 * @param data
	 * @param lower
	 * @param upper
	 * @return if data match with this constraint return null, otherwise return RangeViolationException
	 */
	private RangeViolationException checkSingleValue(BasicType type, Object data, Date lower, Date upper) {
		boolean b = true;
		BasicType st = type.singletonType();
		Date v = (Date)st.cast(data);
		boolean isLower = true;
		int cv;
 		// With range "(d1, d2]" and v equal to d1, cv is 0, so b is false and the lower side
 		// fails; v equal to d2 gives cv 0 and passes.
 		if (lower != null) {
 			cv = v.compareTo(lower);
			b = this.range.lowerType == '(' ? cv > 0 : cv >= 0; 
		}
		if (b) {
			// Cleared once the lower check passes, so a failure after this point is reported as an
			// upper-bound violation.
			isLower = false;
			if (upper != null) {
				cv = v.compareTo(upper);
				b = this.range.upperType == ')' ? cv < 0 : cv <= 0;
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
		Object s = this.range.lowerBound;
		Object e = this.range.upperBound;
		// With no Ref bound the same instance is returned; otherwise each Ref is replaced by
		// resolver.resolve on its name, and the brackets are kept.
		if (!(s instanceof Ref) && !(e instanceof Ref)) return this;
		if (s instanceof Ref) {
			s = resolver.resolve(((Ref)s).name);
		}
		if (e instanceof Ref) {
			e = resolver.resolve(((Ref)e).name);
		}
		return new DateRangeConstraint(new Range(this.range.lowerType, s, e, this.range.upperType));
	}
}
