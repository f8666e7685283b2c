/*
 * Defines the shared base for the basic data types. An int mode marks each type as singleton (0),
 * array (ARRAY_MODE) or range (RANGE_MODE), and the constructors reject any other value. Static
 * fields and factory methods hand out ready-made instances from the concrete types. Equality needs
 * the exact same class, the same mode and a true factorEquals. The format helpers first cast
 * values that isInstance rejects, so subclasses must supply cast, isInstance, singletonType and
 * arrayType.
 */
package org.welrilor.datatypes;

/**
 * 数据类型基类。
 * 
 * <p>属性：
 * <dl><dt>是否是数组</dt>
 * <dt>是否是范围数据类型</dt>
 * </dl>
 * 
 *
 */
public abstract class BasicType implements DataType {
	public static final int ARRAY_MODE     = 1;
	public static final int RANGE_MODE     = 2;

	/**
	 * Fixed at construction; isArray and isRange read it, and equals compares it.
	 */
	private final int mode;
	
	protected BasicType(){
		this.mode = 0;
	}
	
	protected BasicType(boolean isArray) {
		if (isArray) {
			this.mode = ARRAY_MODE;
		}
		else {
			this.mode = 0;
		}
	}

	/**
	 * Only 0, 1 and 2 are accepted, so a mode of 3 throws IllegalArgumentException here instead of
	 * producing a type that is neither array nor range.
	 */
	protected BasicType(int mode) {
		if (mode != 0 &&
			mode != ARRAY_MODE &&
			mode != RANGE_MODE) {
			throw new IllegalArgumentException("mode error: "+mode);
		}
		this.mode = mode;
	}

	// *********************************************************************************************
	// 简化创建数据类型，这些方法唯一好处是可以创建静态引用，使编程简洁。
	// *********************************************************************************************
	
	public static BasicType  INT	   			 = IntType.TYPE;
	public static BasicType  INT_ARRAY 	 		 = IntType.ARRAYTYPE;
	public static BasicType  LONG       		 = LongType.TYPE;
	public static BasicType  LONG_ARRAY 		 = LongType.ARRAYTYPE;
	public static BasicType  DECIMAL  			 = DecimalType.TYPE;
	public static BasicType  DECIMAL_ARRAY       = DecimalType.ARRAYTYPE;
	public static BasicType  DATE 	  			 = DateType.typeOf(0, 'Y', 'D');
	public static BasicType  DATE_ARRAY 		 = DateType.typeOf(ARRAY_MODE, 'Y', 'D');
	public static BasicType  STRING   			 = StringType.TYPE;
	public static BasicType  STRING_ARRAY 		 = StringType.ARRAYTYPE;
	public static BasicType  BOOL 				 = BoolType.TYPE;
	public static BasicType  BOOL_ARRAY 		 = BoolType.ARRAYTYPE;
	public static BasicType  BINARY 			 = BinaryType.TYPE;
	public static BasicType  BINARY_ARRAY  		 = BinaryType.ARRAYTYPE;
		
	/**
	 * p and s are passed straight through as the decimal's two factors; BasicTypesFactory passes
	 * -1 for any factor left out.
	 */
	public static BasicType  DECIMAL(int p, int s) {
		return DecimalType.typeOf(0, p, s);
	}
	public static BasicType  DECIMAL_ARRAY(int p, int s) {
		return DecimalType.typeOf(ARRAY_MODE, p, s);
	}
	public static BasicType  DATE(char s, char e) {
		return DateType.typeOf(0, s, e);
	}
	public static BasicType  DATE_ARRAY(char s, char e) {
		return DateType.typeOf(ARRAY_MODE, s, e);
	}
	public static BasicType  STRING(int len) {
		return StringType.typeOf(false, len);
	}
	public static BasicType  STRING_ARRAY(int len) {
		return StringType.typeOf(true, len);
	}
	
	// *********************************************************************************************
	// 比较
	// *********************************************************************************************
	/**
	 * 比较两个数据类型是否相等。
	 * <p>
	 * 判断方法是:
	 * <ul><li>相同的实例
	 * <li>子类类相同
	 * <li>相同的mode属性值
	 * <li>子类实现factorEquals返回true
	 * </ul>
	 * 其中子类如果没有因子需要比较，可以不实现此方法。
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// The exact-class test means two different subclasses are never equal, even when both have
		// the same mode.
		if (obj != null && (obj.getClass() == this.getClass())&&
			((BasicType)obj).mode == this.mode &&
			this.factorEquals(obj)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 比较两个数据类型的因子是否相同。
	 * @return 默认返回true，如果子类中有需要比较的因子数据需要覆盖此方法。
	 */
	protected boolean factorEquals(Object obj) {
		return true;
	}
	
	// *********************************************************************************************
	// 方法
	// *********************************************************************************************
	/**
	 * @return 返回单对象类型的数据类型，如果当前对象是单对象类型，则返回自身。
	 */
	public abstract BasicType singletonType();
	
	/**
	 * @return 返回数组类型的数据类型，如果当前对象是数组类型，则返回自身。
	 */
	public abstract BasicType arrayType();
	
	/**
	 * @return 返回范围数据类型，仅对某些数据类型有效，对不支持的会抛出UnsupportedOperationException异常。
	 * @throws UnsupportedOperationException 如果不支持范围数据类型，则抛出UnsupportedOperationException异常
	 */
	public BasicType rangeType() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * 判断该数据类型是否是范围数据类型。
	 * @return 如果是范围数据类型，返回true，否则返回false。
	 */
	public boolean isRange() {
		if (this.mode == RANGE_MODE) return true;
		return false;
	}

	/**
	 * 判断该数据类型是否是数组。
	 * @return 如果是数组则返回true，否则返回false
	 */
	public boolean isArray() {
		if (mode == ARRAY_MODE) return true;
		return false;
	}
	
	/**
	 * 根据type类型对象。如果obj是DataType，则根据其形式返回format方法返回string。如果obj不是DataType，则类型转换为DataType之后再根据其形式返回string。对于某些type，为了保证转换能够成功，并且还能保证解析（和其对应的解析方法，比如date）时能够在语意上得到同样的结果，数据对象的创建可以依据特殊规则。
	 * @param obj 
	 * @return string串
	 */
	public String format(Object obj) {
		// Values that isInstance rejects are converted by cast first, so any
		// IllegalArgumentException from cast passes out of format.
		if (obj == null) return null;
		if (!isInstance(obj)) {
			obj = cast(obj);
		}
		return obj.toString();
	}

	/**
	 * 对传入的Range对象，如果range的值为DataType，则根据DataType的形式返回format方法返回的string。如果range的值不是DataType，则类型转换为DataType之后再根据DataType的返回的form的返回string。如果range的值为null，那么返回的string相应的属性值对应null。
	 * @param obj 
	 * @return string串
	 * @throws IllegalArgumentException 当obj不是Range实例时抛出IllegalArgumentException
	 */
	public Range<String> formatRange(Object obj) {
		if (obj == null) return null;
		if (!(obj instanceof Range)) {
			throw new IllegalArgumentException("argument is not Range");
		}
		Range r = (Range)obj;
		// Each bound is formatted with the singleton type, because a bound is a single value and
		// not a range; the bracket characters are copied unchanged, and a null bound comes back as
		// null.
		BasicType st = this.singletonType();
		return new Range<String>(r.lowerType, st.format(r.lowerBound), st.format(r.upperBound), r.upperType);
	}

	public String[] formatArray(Object obj) {
		if (obj == null) return null;
		// Only array-mode types can format arrays; a range or singleton type throws even when obj
		// is an array.
		if (!this.isArray()) {
			throw new IllegalArgumentException("is not array type");
		}
		if (!isInstance(obj)) {
			obj = cast(obj);
		}
		return (String[])obj;
	}
	
	/**
	 * 将obj类型转换为当前数据类型对应的对象。
	 * @param obj 对象，如果obj是该数据类型的对象或NULL，则返回自身。
	 * @return 返回该数据类型
	 * @throws IllegalArgumentException 转换失败
	 * @throws NullPointException 某些数据类型不允许NULL数据，比如SortedArray。
	 */
	public abstract Object cast(Object obj);
}
