/*
 * Represents date and time value types, each picked by a start part and an end part character.
 * Each valid pair maps to a SimpleDateFormat pattern, and that pattern is used both to format
 * values and to parse strings strictly. The mode inherited from BasicType decides whether values
 * are a single Date, a Date[] or a Range of Dates. cast turns strings, lists and object arrays
 * into those forms through valueOf. typeOf returns cached single-mode instances for the eight
 * valid pairs and builds new array and range variants on each call, and the mode switchers go
 * through it with the same pair.
 */
package org.welrilor.datatypes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 日期时间类型。是一个泛型。只区部分时间类型，包括年、月、日、分、秒、毫秒。
 * <p>目前用ISO8601标准进行日期和时间的字符串表达。
 * 
 * */
public class DateType extends BasicType{
	
	/**
	 * Either 'Y' (date first) or 'h' (time only); the constructor decides which endPart values go
	 * with each.
	 */
	private final char startPart;
	private final char endPart;
	private final String formatStyle;
	
	/**
	 * Keyed by the two-character string start+end and filled only with mode 0 instances, so typeOf
	 * can share one object per single-value type.
	 */
	private static final Map<String,DateType> _CACHE=new HashMap<>();
	static{
		// Each entry is start then end, e.g. "YD" gives startPart 'Y', endPart 'D' and pattern
		// yyyy-MM-dd.
		String[] arr={"YY","YM","YD","Ym","Ys","Yf","hm","hs"};
		for(int i=0;i<arr.length;i++){
			String se=arr[i];
			_CACHE.put(se, new DateType(0,se.charAt(0),se.charAt(1)));
		}
	}
	
	/**
	 * Any pair not listed below throws, so the cache list above and the checks in typeOf must
	 * accept the same pairs as this constructor.
	 */
	private DateType(int mode,char startPart,char endPart){
		super(mode);
		this.startPart=startPart;
		this.endPart=endPart;
		String es="unsupport: startPart '"+startPart+"', endPart '"+endPart+"'";
		if(startPart=='Y'){
			if(endPart=='Y')
				this.formatStyle="yyyy";
			else if(endPart=='M')
				this.formatStyle="yyyy-MM";
			else if(endPart=='D')
				this.formatStyle="yyyy-MM-dd";
			else if(endPart=='m')
				this.formatStyle="yyyy-MM-dd'T'HH:mm";
			else if(endPart=='s')
				this.formatStyle="yyyy-MM-dd'T'HH:mm:ss";
			else if(endPart=='f')
				this.formatStyle="yyyy-MM-dd'T'HH:mm:ss.SSS";
			else
				throw new IllegalArgumentException(es);
		}
		else if(startPart=='h'){
			// Time-only patterns begin with a literal 'T', so parsed strings must carry that
			// prefix, e.g. "T08:30" under 'hm'.
			if(endPart=='m')
				formatStyle="'T'HH:mm";
			else if(endPart=='s')
				formatStyle="'T'HH:mm:ss";
			else
				throw new IllegalArgumentException(es);
		}else
			throw new IllegalArgumentException(es);
	}

	@Override
	public boolean isInstance(Object obj) {
		// For array types only the runtime class is tested: elements are not inspected and nulls
		// are allowed.
		if(isArray())
			return (obj instanceof Date[]);
		else if(isRange()){
			// A range bound may be null and is then taken as open; any non-null bound must be a
			// Date.
			boolean b=(obj instanceof Range);
			if(b){
				Range r=(Range)obj;
				b=r.lowerBound==null||r.lowerBound instanceof Date;
				if(b)
					b=r.upperBound==null||r.upperBound instanceof Date;
			}return b;
		}else
			return (obj instanceof Date);
	}
	@Override
	protected boolean factorEquals(Object obj) {
		// Types match on the part pair only; obj is cast without a check, so callers must pass a
		// DateType.
		if(((DateType)obj).startPart==this.startPart&&
				((DateType)obj).endPart==this.endPart)
			return true;
		else
			return false;
	}
	
	/** 将单个对象格式化为字符串，不可以是数组。
	 * */
	@Override
	public String format(Object obj){
		if(obj==null) return null;
		// Non-Date input such as a string is first converted by cast, which parses it with the
		// same pattern, so formatting a string in the right shape gives back the same text.
		if(!isInstance(obj))
			obj=this.cast(obj);
		// A new formatter is made per call because SimpleDateFormat keeps mutable state and is not
		// thread-safe.
		SimpleDateFormat df=new SimpleDateFormat(formatStyle);
		df.setLenient(false);
		return df.format((Date)obj);
	}
	/** 将数组对象格式化为字符串数组，必须是数组类型。
	 * */
	@Override
	public String[] formatArray(Object obj){
		if(obj==null) return null;
		if(!isArray())
			throw new IllegalArgumentException("is not array type");
		if(!isInstance(obj))
			obj=cast(obj);
		Date[] datearr=(Date[])obj;
		String[] arr=new String[datearr.length];
		SimpleDateFormat df=new SimpleDateFormat(formatStyle);
		df.setLenient(false);
		for(int i=0;i<arr.length;i++)
			arr[i]=(datearr[i]==null)?null:df.format(datearr[i]);
		return arr;
	}
	
	/**
	 * The pair is validated before the mode is looked at; mode 0 is served from _CACHE, while e.g.
	 * typeOf(ARRAY_MODE,'Y','s') builds a new instance on every call.
	 */
	protected static DateType typeOf(int mode,char start,char end){
		if( ( (start=='Y')&&
				(end=='Y'||end=='M'||end=='D'||end=='m'||end=='s'||end=='f'))||
				((start=='h')&&
				(end=='m'||end=='s'))){
			if(mode==0){
				String t=""+start+end;
				if(_CACHE.containsKey(t))
					return _CACHE.get(t);
				else throw new IllegalArgumentException("arguments error: startPart '"+start+"', endPart '"+end+"'");
			}else
				return new DateType(mode,start,end);
		}else 
			throw new IllegalArgumentException("arguments error: startPart '"+start+"', endPart '"+end+"'");
	}
	@Override
	public Object cast(Object obj) {
		if(obj==null) return null;
		// Range types only accept a Range; each bound is converted through the single-value type,
		// so string bounds become Dates and null bounds stay null.
		if(isRange()){
			if(!(obj instanceof Range))
				throw new IllegalArgumentException(obj.toString());
			else{
				Range r=(Range)obj;
				return new Range<Date>(
						r.lowerType,
						(Date)singletonType().cast(r.lowerBound),
						(Date)singletonType().cast(r.upperBound),
						r.upperType);
			}
		}else if(!isArray())
			return valueOf(obj);
		else {
			Date[] arr=null;
			// An existing Date[] is returned as it is, without converting or checking its
			// elements.
			if(obj instanceof Date[])
				return obj;
			else if(obj instanceof List){
				List templist=(List)obj;
				arr=new Date[templist.size()];
				for(int i=0;i<arr.length;i++)
					arr[i]=valueOf(templist.get(i));
				return arr;
			}else if(obj instanceof Object[]){
				Object[] olist=(Object[])obj;
				arr=new Date[olist.length];
				for(int i=0;i<arr.length;i++)
					arr[i]=valueOf(olist[i]);
				return arr;
			}
			throw new IllegalArgumentException("can not cast: "+obj);
		}
	}
	@Override
	public BasicType arrayType() {
		return isArray()?this:typeOf(ARRAY_MODE,startPart,endPart);
	}
	@Override
	public BasicType singletonType() {
		// Array and range types map back to the cached single-value instance for the same pair.
		return (isArray()||isRange())?typeOf(0,startPart,endPart):this;
	}
	@Override
	public BasicType rangeType() {
		return isRange()?this:typeOf(RANGE_MODE,startPart,endPart);
	}
	public boolean hasDatePart(){
		return startPart=='Y';
	}
	public boolean hasTimePart(){
		// True when the end part is minutes, seconds or milliseconds; 'hm' has a time part but no
		// date part.
		return "msf".indexOf(endPart)>=0;
	}
	
	@Override
	public String toString() {
		String s="date("+startPart+","+endPart+")";
		// The suffix tells the mode apart, e.g. "date(Y,D)[]" for arrays and "date(Y,D){}" for
		// ranges.
		s+=isArray()?"[]":(isRange()?"{}":"");
		return s;
	}
	
	private Date valueOf(Object obj){
		if(obj==null) return null;
		if(obj instanceof Date)
			return (Date)obj;
		else if(obj instanceof String){
			// Parsing is non-lenient, so out-of-range fields are rejected; any parse failure is
			// rethrown as IllegalArgumentException.
			try{
				SimpleDateFormat df=new SimpleDateFormat(formatStyle);
				df.setLenient(false);
				return df.parse((String)obj);
			}catch(Exception e){
				throw new IllegalArgumentException("unsupport: '"+obj+"'");
			}
		}else{
			// Types other than Date and String, e.g. numbers, cannot be converted.
			throw new IllegalArgumentException("can not cast");
		}
	}
	public String getFormatStyle(){
		return this.formatStyle;
	}
}
