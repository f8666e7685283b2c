/*
 * Enum type whose check ignores the value set. A single value passes if it is a String; an array
 * passes only if it is exactly a String[] with no null element, and obj must be non-null in array
 * mode.
 */
package net.welrilor.datatypes;

import java.util.Set;

import org.welrilor.datatypes.BasicType;
import org.welrilor.datatypes.EnumType;

/*
 * "enum" type that accepts any string value; array elements must not be null.
 */
public class EnumTypeAllValid extends EnumType {
	public EnumTypeAllValid(boolean isArray, Set<String> valueSet, String name) {
		super(isArray, valueSet, name);
	}
	
	public boolean isInstance(Object obj) {
		if (isArray()) {
			if (obj.getClass() == String[].class) {
				for (String v : (String []) obj) if (v == null) return false;
				return true;
			} else return false;
		} else return (obj instanceof String);
	}
	
	public BasicType arrayType() { return isArray() ? this : new EnumTypeAllValid(true, values, name); }

    public BasicType singletonType() { return isArray() ? new EnumTypeAllValid(false, values, name) : this; }
}
