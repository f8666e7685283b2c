package org.welrilor.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 ** Path patterns of an XMLFormat: named patterns on the type,
 *   handler patterns on its methods.
 *
 * @see org.welrilor.xml.XMLPatterns
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Pattern {
	String[] value();
}
