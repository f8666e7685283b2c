package org.welrilor.datatypes;

/**
 * 数据类型接口。
 * 
 * <p>以下是常用的数据类型，这些数据类型的名字定义可以参见TypesFactory说明。
 * <code>
 * <pre>
 * numeric
 * date
 * string
 * array
 * boolean
 * Binary
 * </pre>
 * </code>
 * 
 *
 */
public interface DataType {
	
	/**
	 * 判断t是否是该类型的实例。
	 * <p>
	 * 其中单一类型表现形式包括，比如数组类型同时具有另一中表现形式，比如binary... 比如array应该支持array[]和item[]两种形式。 比如date也可能支持string和number两种形式。那么是否真的应该在这个方法中判断不同的表现形式呢？ 更倾向于不实现，而是另外再定义一种其他的类型来实现。 尽量保持DataType类型的一个纯粹性。
	 * 
	 * @param obj
	 * @return 如果obj是该类型的实例，则返回true，否则返回false
	 */
	public boolean isInstance(Object obj);
	
	/**
	 * 
	 * @param obj 如果obj为DataType类型比较其具体定义是否一致。
	 * @return 定义一致返回true，否则返回false
	 */
	public boolean equals(Object obj);
}
