/*
 * Turns a parsed TypeDef into a BasicType through one shared instance. The type name is matched
 * case-insensitively, and checkIntFactors limits and parses the numeric factors. The TypeDef mode
 * then picks the singleton, array or range form. Names that match nothing give null.
 */
package org.welrilor.datatypes;

import java.util.Arrays;

/**
 * basic data type factory.
 * 
 *
 */
public class BasicTypesFactory implements TypesFactory {

	private static BasicTypesFactory btf = new BasicTypesFactory();
	
	private BasicTypesFactory(){}
	
	public static BasicTypesFactory getInstance() {
		return btf;
	}
	
	public BasicType typeOf(TypeDef typedef) {
		
		// Lower-casing lets "INT" and "Int" both match "int".
		String typeName = typedef.name.toLowerCase();
		String[] factors = typedef.getArguments();
		int mode = typedef.mode;
		
		if ("int".equals(typeName)) {
			checkIntFactors(factors, 0);
			// Any mode other than 0 or ARRAY_MODE falls through to the range form.
			return mode==0 ? BasicType.INT:
				   mode==BasicType.ARRAY_MODE ? BasicType.INT_ARRAY:
				   BasicType.INT.rangeType();
		}
		if ("long".equals(typeName)) {
			checkIntFactors(factors, 0);
			return mode==0 ? BasicType.LONG : 
				   mode==BasicType.ARRAY_MODE ? BasicType.LONG_ARRAY:
				   BasicType.LONG.rangeType();
		}
		if ("decimal".equals(typeName)) {
			int[] fs = checkIntFactors(factors, 2);
			return 
			mode == 0 ? BasicType.DECIMAL(fs[0],fs[1]) : 
				   mode == BasicType.ARRAY_MODE ? BasicType.DECIMAL_ARRAY(fs[0],fs[1]) :
				   BasicType.DECIMAL(fs[0],fs[1]).rangeType();
		}
		if ("bool".equals(typeName)) {
			checkIntFactors(factors, 0);
			// bool, string and binary have no range branch, so any non-zero mode gives the array
			// type.
			return mode==0 ? BasicType.BOOL : 
				   BasicType.BOOL_ARRAY;
		}
		if ("string".equals(typeName)) {
			// With no factor the length is -1, so "string" gives STRING(-1) and "string(20)" gives
			// STRING(20).
			int[] fs = checkIntFactors(factors, 1);
			return mode==0 ? BasicType.STRING(fs[0]) :
				   BasicType.STRING_ARRAY(fs[0]);
		}
		if ("date".equals(typeName)) {
			return parseDateType(factors, mode);
		}
		if ("binary".equals(typeName)) {
			checkIntFactors(factors, 0);
			return mode==0 ? BasicType.BINARY :
				   BasicType.BINARY_ARRAY;
		}
		return null;
	}
	
	/**
	 * 
	 * @param factors
	 * @param num 指定数量，0或者负数会返回null
	 */
	private int[] checkIntFactors(String[] factors, int num) {
		if (factors.length > num) {
			throw new IllegalArgumentException("factors error, only has "+num+" factors at most, but has : "+factors.length);
		}
		if (num > 0) {
			int[] rf = new int[num];
			Arrays.fill(rf, -1);
			int len = factors.length;
			if (len > 0) {
				for (int i = 0; i < len; i++) {
					try {
						rf[i] = Integer.parseInt(factors[i]);
					}
					catch (NumberFormatException e) {
						throw new IllegalArgumentException("factor error : '"+factors[i]+"', index: "+(i+1));
					}
				}
				// A decimal with only one factor gets scale 0: "decimal(10)" becomes [10, 0],
				// while "decimal" stays [-1, -1].
				if (num == 2 && len == 1) {
					rf[1] = 0;
				}
			}
			return rf;
		}
		return null;
	}

	private BasicType parseDateType(String[] factors, int mode) {
		// A date takes either no factors or exactly two single-character parts; with none, the
		// start and end parts default to 'Y' and 'D'.
		if (!(factors.length==0 || factors.length==2)) {
			throw new IllegalArgumentException("date type can only has two arguments or no arguments");
		}
		char startPart = 'Y';
		char endPart   = 'D';
		
		if (factors.length > 0) {
			if (factors[0].length() != 1 || 
				factors[1].length() != 1) {
				throw new IllegalArgumentException("arguments error: "+factors[0]+", "+factors[1]);
			}
			
			startPart = factors[0].charAt(0);
			endPart   = factors[1].charAt(0);
		}
		
		return 
		mode == 0 ? BasicType.DATE(startPart, endPart) : 
			   mode == BasicType.ARRAY_MODE ? BasicType.DATE_ARRAY(startPart, endPart):
			   BasicType.DATE(startPart, endPart).rangeType();
	}
}
