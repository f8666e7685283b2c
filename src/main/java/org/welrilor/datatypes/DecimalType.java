/*
 * Decimal number type with a precision and scale, where -1,-1 means unconstrained. isInstance
 * tests BigDecimal values against those limits without changing them. cast converts ints, longs,
 * booleans, strings, BigIntegers, lists and arrays into BigDecimal form, rounding half-up to the
 * scale and rejecting too many integer digits. typeOf validates the parameters and hands out
 * shared instances for the unconstrained single and array types and for common scale-2 and scale-4
 * precisions. Other requests get new objects.
 */
package org.welrilor.datatypes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import org.welrilor.util.Strings;

/** 非精度型数字类型。不是泛型。
 * */
public class DecimalType extends NumberType
{
	private final int precision;
	private final int scale;
	
	protected static final DecimalType TYPE=new DecimalType(0,-1,-1);
	protected static final DecimalType ARRAYTYPE=new DecimalType(ARRAY_MODE,-1,-1);
	protected static final DecimalType RANGETYPE=new DecimalType(RANGE_MODE,-1,-1);
	/**
	 * Index is precision-2, covering precisions 2..20 at scale 2; the scale-4 table below covers
	 * 4..20 at index precision-4.
	 */
	private static final DecimalType[] _SCALE2CACHE=new DecimalType[19];
	private static final DecimalType[] _SCALE4CACHE=new DecimalType[17];
	static{
		for(int i=0;i<_SCALE2CACHE.length;i++) _SCALE2CACHE[i]=new DecimalType(0,i+2,2);
		for(int i=0;i<_SCALE4CACHE.length;i++) _SCALE4CACHE[i]=new DecimalType(0,i+4,4);
		}
	
	private DecimalType(int mode,int precision,int scale) {
		super(mode);
		this.precision=precision;
		this.scale=scale;
	}

	@Override
	public boolean isInstance(Object obj) {
		if(isArray()){
			if(obj.getClass()==BigDecimal[].class){
				for(BigDecimal d:(BigDecimal[])obj)
					if(d!=null&&!businessFactorMatches(d)) return false;
				return true;
			}else
				return false;
		}else if(isRange()){
			boolean b=(obj instanceof Range);
			if(b){
				Range r=(Range)obj;
				b=r.lowerBound==null||(r.lowerBound instanceof BigDecimal&&businessFactorMatches((BigDecimal)r.lowerBound));
				if(b)
					b=r.upperBound==null||(r.upperBound instanceof BigDecimal&&businessFactorMatches((BigDecimal)r.upperBound));
			}return b;
		}else{
			if(obj instanceof BigDecimal)
				return businessFactorMatches((BigDecimal)obj);
			else
				return false;
		}
	}
	private boolean businessFactorMatches(BigDecimal d){
		// A limit is only enforced when it is set: precision above 0, scale 0 or more.
		if(precision>0&&d.precision()>precision) return false;
		if(scale>=0&&d.scale()>scale) return false;
		return true;
	}
	
	@Override
	protected boolean factorEquals(Object obj) {
		if(((DecimalType)obj).precision==this.precision&&
				((DecimalType)obj).scale==this.scale)
			return true;
		else
			return false;
	}
	
	protected static DecimalType typeOf(int mode,int p,int s){
		// Accepted pairs are both non-negative with p>=s, or both -1; p=0 needs s=0. E.g. (5,2)
		// passes, (2,5) fails p>=s, (-1,2) fails.
		if(((p>=0&&s>=0)||(p==-1&&p==s))&&(p!=0||s==0))
			if(p>=s){
				if(mode==0){
					if(p==-1&&s==-1)
						return TYPE;
					else
						if(s==2&&p>=2&&p<=20) return _SCALE2CACHE[p-2];
						else if(s==4&&p>=4&&p<=20) return _SCALE4CACHE[p-4];
						else return new DecimalType(0,p,s);
				}else if(mode==ARRAY_MODE&&p==-1&&s==-1)
					return ARRAYTYPE;
				else
					return new DecimalType(mode,p,s);
			}else
				throw new IllegalArgumentException("arguments error: "+p+", "+s);
		else
			throw new IllegalArgumentException("arguments error: "+p+", "+s);
	}

	/** 格式化成字符串
	 * */
	@Override
	public String format(Object obj){
		if(obj==null) return null;
		if(!isInstance(obj))
			obj=this.cast(obj);
		// toPlainString avoids exponent notation, e.g. 1E+3 formats as "1000".
		return ((BigDecimal)obj).toPlainString();
	}
	/** 格式化成字符串数组
	 * */
	@Override
	public String[] formatArray(Object obj){
		if(obj==null) return null;
		if(!isArray())
			throw new IllegalArgumentException("is not array type: "+toString());
		if(!isInstance(obj))
			obj=this.cast(obj);
		BigDecimal[] decarr=(BigDecimal[])obj;
		String[] arr=new String[decarr.length];
		for(int i=0;i<arr.length;i++){
			arr[i]=(decarr[i]==null)?null:decarr[i].toPlainString();
		}return arr;
	}
	@Override
	public Object cast(Object obj) {
		if(obj==null) return null;
		if(isRange()){
			if(!(obj instanceof Range))
				throw new IllegalArgumentException(obj.toString());
			else{
				Range r=(Range)obj;
				return new Range<BigDecimal>(
						r.lowerType,
						(BigDecimal)singletonType().cast(r.lowerBound),
						(BigDecimal)singletonType().cast(r.upperBound),
						r.upperType);
			}
		}else if(!isArray())
			return valueOf(obj);
		else{
			BigDecimal[] arr=null;
			// Primitive arrays are converted element by element; booleans become 1 and 0.
			if(obj instanceof int[]){
				int[] intarr=(int[])obj;
				arr=new BigDecimal[intarr.length];
				for(int i=0;i<arr.length;i++)
					arr[i]=BigDecimal.valueOf(intarr[i]);
				return arr;
			}
			if(obj instanceof long[]){
				long[] longarr=(long[])obj;
				arr=new BigDecimal[longarr.length];
				for(int i=0;i<arr.length;i++)
					arr[i]=BigDecimal.valueOf(longarr[i]);
				return arr;
			}
			if(obj instanceof boolean[]){
				boolean[] boolarr=(boolean[])obj;
				arr=new BigDecimal[boolarr.length];
				for(int i=0;i<arr.length;i++)
					arr[i]=BigDecimal.valueOf((boolarr[i])?1:0);
				return arr;
			}
			if(obj instanceof List){
				List templist=(List)obj;
				arr=new BigDecimal[templist.size()];
				Object o=null;
				for(int i=0;i<arr.length;i++){
					o=templist.get(i);
					arr[i]=valueOf(o);
				}return arr;
			}
			if(obj instanceof Object[]){
				Object[] olist=(Object[])obj;
				arr=new BigDecimal[olist.length];
				for(int i=0;i<arr.length;i++)
					arr[i]=valueOf(olist[i]);
				return arr;
			}
			throw new IllegalArgumentException("can not cast: "+obj);
		}
	}
	private BigDecimal valueOf(Object obj){
		if(obj==null) return null;
		
		// Integer and Long are widened to long, then passed through the BigDecimal branch so that
		// scale rounding applies.
		if(obj instanceof Integer||obj instanceof Long){
			long l=0;
			if(obj instanceof Integer)
				l=(Integer)obj;
			else
				l=(Long)obj;
			return valueOf(BigDecimal.valueOf(l));
		}else if(obj instanceof BigDecimal){
			BigDecimal d=(BigDecimal)obj;
			// Example with (5,2): 123.456 rounds to 123.46, and 5-2=3 integer digits fit; 1234.5
			// becomes 1234.50 with 6-2=4 integer digits > 3, so it throws.
			if(precision>0){
				d=d.setScale(scale,BigDecimal.ROUND_HALF_UP);
				if(d.precision()-d.scale()>precision-scale)
					throw new IllegalArgumentException("value is over");
			}else if(precision==-1&&scale==0)
				d=d.setScale(scale,BigDecimal.ROUND_HALF_UP);
			return d;
		}else if(obj instanceof BigInteger){
			BigDecimal d=new BigDecimal((BigInteger)obj);
			return valueOf(d);
		}else if(obj instanceof String){
			String sVal=(String)obj;
			// Strings that Strings.isEmpty reports as empty map to null; malformed text makes the
			// BigDecimal constructor throw NumberFormatException.
			return valueOf(Strings.isEmpty(sVal)?null:(new BigDecimal(sVal)));
		}else if(obj instanceof Boolean){
			return valueOf(BigDecimal.valueOf(((Boolean)obj)?1:0));
		}else{
			// NumberFormatException is a subclass of IllegalArgumentException, so callers catching
			// the latter also get this.
			throw new NumberFormatException("can not cast: "+obj);
			}
		
	}

	@Override
	public BasicType arrayType() {
		return isArray()?this:typeOf(ARRAY_MODE,this.precision,this.scale);
	}

	@Override
	public BasicType singletonType() {
		// The single-value type may come from the shared caches.
		return (isArray()||isRange())?typeOf(0,this.precision,this.scale):this;
	}
	@Override
	public BasicType rangeType() {
		return isRange()?this:typeOf(RANGE_MODE,this.precision,this.scale);
	}
	public int getScale(){
		return this.scale;
	}

	@Override
	public String toString() {
		String s="decimal";
		// Unconstrained types print as plain "decimal"; e.g. (10,2) arrays print
		// "decimal(10,2)[]".
		if(precision>0)
			s+="("+precision+","+scale+")";
		s+=isArray()?"[]":(isRange()?"{}":"");
		return s;
	}

	public static void main(String[] args) {
		// Index 10 is precision 12, scale 2, so "0" casts to 0.00.
		System.out.println(_SCALE2CACHE[10].cast("0"));
	}

}
