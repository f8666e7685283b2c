/*
 * Checks code points against the name character ranges of XML 1.0; isName walks a string by code
 * point, so a character above U+FFFF, stored as two chars, is checked as one.
 */
package org.welrilor.xml;

/**
 ** Character classes of XML 1.0 (fifth edition).
 */
public class XMLChar10 {

	/**
	 * Takes an int code point, so ranges above 0xFFFF are reached only through codePointAt, not a
	 * single char.
	 */
	public boolean isNameStartChar(int c) {
		return c == ':' || c == '_' || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
				|| (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6)
				|| (c >= 0xF8 && c <= 0x2FF) || (c >= 0x370 && c <= 0x37D)
				|| (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
				|| (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF)
				|| (c >= 0x3001 && c <= 0xD7FF) || (c >= 0xF900 && c <= 0xFDCF)
				|| (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
	}

	public boolean isNameChar(int c) {
		return isNameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9')
				|| c == 0xB7 || (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
	}

	/**
	 ** Whether the text matches the production Name.
	 */
	public boolean isName(String s) {
		// A null or empty string is never a name.
		if (s == null || s.length() == 0) return false;
		for (int i = 0; i < s.length();) {
			int c = s.codePointAt(i);
			// Only the first code point must be a start character: "a-1" passes, "-a" and "1a"
			// fail.
			if (i == 0 ? !isNameStartChar(c) : !isNameChar(c)) return false;
			i += Character.charCount(c);
		}
		return true;
	}
}
