/*
 * Thrown by EnumConstraint, which sets the data, type and, for arrays, the failing index before
 * throwing.
 */
package org.welrilor.datatypes;

/** 枚举值约束违反异常
 * 
 * */
public class EnumViolationException extends ConstraintViolationException {
	private static final long serialVersionUID = 1L;
}
