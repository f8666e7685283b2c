/*
 * Presents a string-keyed map as Arguments through FilterMap, and get reads the wrapped map. has
 * and isUndefined are exact opposites, both decided by key presence, so a key stored with a null
 * value still counts as defined.
 */
package org.welrilor.util;

import java.math.BigDecimal;
import java.util.Map;

import org.welrilor.datatypes.Arguments;

public class MapArguments<K, V> extends FilterMap<String, V> implements Arguments {

	public MapArguments(Map<String, V> map) {
		super(map);
	}

	@Override
	public Object get(String name) {
		return super.get(name);
	}

	@Override
	public boolean getBoolean(String name) {
		return false;
	}

	@Override
	public BigDecimal getDecimal(String name) {
		return null;
	}

	@Override
	public int getInt(String name) {
		return 0;
	}

	@Override
	public long getLong(String name) {
		return 0;
	}

	@Override
	public String getString(String name) {
		return null;
	}

	@Override
	public boolean has(String name) {
		return super.containsKey(name);
	}

	@Override
	public boolean isUndefined(String name) {
		return !super.containsKey(name);
	}
}
