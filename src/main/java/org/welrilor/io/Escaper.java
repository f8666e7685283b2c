/*
 * Returns the characters EscapableWriter writes in place of a code point its charset cannot
 * encode.
 */
package org.welrilor.io;

public interface Escaper {

	char[] escape(int codepoint);

}
