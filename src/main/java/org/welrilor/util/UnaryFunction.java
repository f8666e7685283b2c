package org.welrilor.util;

/**
 * 一元函数
 * @param <I> 输入参数类型
 * @param <O> 返回值类型
 */
public interface UnaryFunction<I, O> {
	
	/**
	 * 计算函数
	 * @param i 输入对象
	 * @return 出参对象
	 */
	O call(I i);

}
