/*
 * Maps a parsed TypeDef to a BasicType; TypesRegistry reads a null result as "not mine".
 */
package org.welrilor.datatypes;

public interface TypesFactory {
	BasicType typeOf(TypeDef td);
}
