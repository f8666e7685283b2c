/*
 * Parses a type string into a name, the text after it and a mode chosen by an optional trailing
 * "[]" or "{}"; getArguments splits that text into arguments and toString puts the three parts
 * back together.
 */
package org.welrilor.datatypes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TypeDef {
	public String name;
	public String factors;
	public int 	mode; //0 = single, 1 = '[]', 2 = '{}'
	
	public static TypeDef parse(String typedef){
		// For example, "decimal(10,2)[]" gives name "decimal", factors "(10,2)" and ARRAY_MODE;
		// parse throws unless the whole string matches.
		Pattern p = Pattern.compile("([a-zA-Z]\\w*)(.*?)?((?:\\[\\])|(?:\\{\\}))?");
		TypeDef typeDef = new TypeDef();
		Matcher m = p.matcher(typedef);
		if (!m.matches()) throw new IllegalArgumentException("invalid typedef: "+ typedef);
		typeDef.name = m.group(1);
		typeDef.factors = m.group(2);
		String sm = m.group(3);
		if (sm!= null && sm.equals("[]") && sm.equals("{}")) throw new IllegalArgumentException("invalid typedef: "+ typedef);
		typeDef.mode = sm == null ? 0 : sm.equals("[]")? BasicType.ARRAY_MODE : BasicType.RANGE_MODE;
		return typeDef;
	}
	
	public String[] getArguments(){
		if (factors == null) return new String[0];
		String s = factors.replaceAll("\\p{Space}", "");
		int len = s.length();
		if (len == 0) return new String[0];
		if (len < 2 || s.charAt(0) != '(' || s.charAt(len - 1) != ')')
			return new String[]{factors};
		// For example, factors " (10, 2) " gives ["10","2"]; "()" gives one empty string, and text
		// not wrapped in parentheses comes back whole, spaces kept.
		return s.substring(1, len - 1).split(",");
	}
	
	public String toString(){
		return name + (factors == null? "" : factors) + (mode == BasicType.ARRAY_MODE? "[]": mode == BasicType.RANGE_MODE? "{}": "");
	}
}
