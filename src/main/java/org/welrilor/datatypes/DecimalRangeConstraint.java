/*
 * Checks that BigDecimal values of a DecimalType lie inside the range held by RangeConstraint.
 * Both limits are cast through the checked type's single-value type, so the limits get the same
 * scale rounding as the data. Single values, each array element and both bounds of a range value
 * are tested one at a time. The first failure is thrown with its position. getResolved swaps Ref
 * limits for values from a Resolver and returns a new constraint.
 */
package org.welrilor.datatypes;

import java.math.BigDecimal;

import org.welrilor.util.Resolver;

/** 范围约束
 *
 * <p>范围的两个极限可以是指向另一个字段的引用或常量。
 * 
 * */
public class DecimalRangeConstraint extends RangeConstraint {
	
	public DecimalRangeConstraint(Range range){
		super(range);
	}
	
	@Override
	public void check(Object data, BasicType type) throws ConstraintViolationException {
		// Null data always passes.
		if(data==null) return;
		if(!(type instanceof DecimalType))
			throw new IllegalArgumentException("is not DecimalType: "+type);
		else if(!type.isInstance(data))
			throw new IllegalArgumentException("value is not DecimalType data: "+data);
		
		RangeViolationException e=null;
		
		BasicType st=type.singletonType();
		BigDecimal lower=(BigDecimal)st.cast(range.lowerBound);
		BigDecimal upper=(BigDecimal)st.cast(range.upperBound);

		// With both limits null the range is unbounded, so nothing can fail.
		if(lower==null&&upper==null) return;
		
		if(type.isArray()){
			BigDecimal[] arr=(BigDecimal[])data;
			for(int k=0;k<arr.length;k++){
				// Null array elements are skipped rather than reported.
				if(arr[k]==null) continue;
				e=checkSingleValue(type,arr[k],lower,upper);
				if(e!=null) {
					e.setIndex(k);
					throw e;
				}
			}
			return;
		}else if(type.isRange()){
			Range<BigDecimal> ri=(Range<BigDecimal>)data;
			// isLower records which bound of the data range failed: index 0 for the lower bound, 1
			// for the upper; the upper bound is only checked after the lower one passes.
			boolean isLower=true;
			if(ri.lowerBound!=null)
				e=checkSingleValue(type,ri.lowerBound,lower,upper);
			if(ri.upperBound!=null&&e==null){
				isLower=false;
				e=checkSingleValue(type,ri.upperBound,lower,upper);
			}
			if(e!=null) {
				e.setIndex(isLower?0:1);
				throw e;
			}
			return;
		}else{
			e=checkSingleValue(type,data,lower,upper);
			if(e!=null) throw e;
			
		}
	}
	
	/** 检查单个值是否合法。
	 * */
	private RangeViolationException checkSingleValue(BasicType type,Object data, 
											BigDecimal lower, BigDecimal upper) {
		// b starts true so a missing limit counts as satisfied.
		boolean b=true;
		BasicType st=type.singletonType();
		BigDecimal v=(BigDecimal)st.cast(data);
		// isLower stays true only if the lower comparison failed, telling the exception which
		// limit was broken. Example: for range "(0,10]", v=0 gives cv=0, '(' needs cv>0, so it
		// fails with isLower true; v=10 passes ']' because cv<=0.
		boolean isLower=true;
		if(lower!=null){
			int cv=v.compareTo(lower);
			// compareTo ignores scale, so 1.0 and 1.00 compare as equal.
			b=(range.lowerType=='(')?cv>0:cv>=0;
		}
		if(b){
			isLower=false;
			if(upper!=null){
				int cv=v.compareTo(upper);
				b=(range.upperType==')')?cv<0:cv<=0;
			}
		}
		
		if(!b){
			RangeViolationException e=new RangeViolationException(this,isLower);
			e.setDataType(type);
			e.setData(data);
			return e;
		}return null;
	}

	@Override
	public Constraint getResolved(Resolver resolver) {
		Object s=range.lowerBound;
		Object e=range.upperBound;
		// Without Ref limits the constraint is returned unchanged; otherwise a new one is built
		// with the resolved values and the same bound types, and this instance is not modified.
		if(!(s instanceof Ref)&&!(e instanceof Ref))
			return this;
		if(s instanceof Ref) s=resolver.resolve(((Ref)s).name);
		if(e instanceof Ref) e=resolver.resolve(((Ref)e).name);
		return new DecimalRangeConstraint(new Range(range.lowerType,s,e,range.upperType));
	}

}
