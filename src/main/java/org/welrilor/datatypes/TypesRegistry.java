/*
 * Resolves a type string to a BasicType by parsing it once, asking the built-in factory first and
 * then each registered factory in registration order, and returning the first non-null answer; if
 * none answers, it throws.
 */
package org.welrilor.datatypes;

import java.util.ArrayList;
import java.util.List;

public class TypesRegistry {
	public static List<TypesFactory> tfs = new ArrayList<TypesFactory>();
	
	private static final TypesFactory basic = BasicTypesFactory.getInstance();

	public static void register(TypesFactory obj){
		tfs.add(obj);
	}
	
	public static BasicType typeOf(String typedef){
		TypeDef tdf = TypeDef.parse(typedef);
		BasicType bt;
		bt = basic.typeOf(tdf);
		if (bt != null) return bt;
		for (TypesFactory t: tfs){
			bt = t.typeOf(tdf);
			if (bt != null) return bt;
		}
		throw new IllegalArgumentException("invalid type: "+ typedef);
	}
}
