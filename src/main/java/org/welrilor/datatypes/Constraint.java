package org.welrilor.datatypes;

/**
 * 约束。
 * 
 *
 */
public interface Constraint {
	/**
	 * 检查值。
	 * 
	 * @param data 
	 * @param type 
	 * @throws ConstraintViolationException 若违反了约束规范抛出ConstraintViolationException异常
	 */
	public void check(Object data, BasicType type) throws ConstraintViolationException;
}
