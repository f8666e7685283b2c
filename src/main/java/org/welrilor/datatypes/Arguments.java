package org.welrilor.datatypes;

import java.math.BigDecimal;

/**
 * 参数集接口。
 */
public interface Arguments {
	/**
	 * 得到指定名字的参数值。
	 * @param name 参数名字
	 * @return 没有返回null，返回一个对象
	 */
	public Object get(String name);
	/**
	 * return string value of argument pointed by the name.
	 * @param name argument name
	 * @return if no argument be find then return null, otherwise return string value
	 */
	public String getString(String name);
	/**
	 * return int value of integer typed argument pointed by the name.
	 * @param name argument name
	 * @return int value
	 * @throws ArgumentNotFoundException if no argument pointed by the name be found
	 * @throws IllegalArgumentException if can not cast the int type
	 */
	public int getInt(String name);
	/**
	 * return long value of integer type argument pointed by the name.
	 * @param name argument name
	 * @return long value
	 */
	public long getLong(String name);
	/**
	 * return big decimal value of decimal typed argument pointed by the name.
	 * @param name argument name
	 * @return big decimal value
	 */
	public BigDecimal getDecimal(String name);
	/**
	 * return boolean value of boolean typed argument pointed by the name.
	 * @param name argument name
	 * @return boolean value
	 * @throws ArgumentNotFoundException if no argument pointed by the name be found
	 * @throws IllegalArgumentException if can not cast the boolean type
	 */
	public boolean getBoolean(String name);
	/**
	 * 
	 * @param name 参数名字
	 * @return 如果存在name指向的没有值的参数，则返回true，未找到name指向的参数也返回true。
	 */
	public boolean isUndefined(String name);
	/**
	 * 检查是否存在name指向的参数。
	 * @param name 参数名字
	 * @return 如果存在name指向的参数，则返回true，不存在返回false。
	 */
	public boolean has(String name);
}
