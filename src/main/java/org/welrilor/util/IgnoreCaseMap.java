/*
 * Makes a string-keyed map case-insensitive by folding each key to lower or upper case with
 * Locale.ROOT before it reaches the wrapped map. A null key stays null. The no-argument
 * constructor wraps a new HashMap, and the one-map constructor folds keys to lower case.
 */
package org.welrilor.util;

import java.util.HashMap;
import java.util.Map;

public class IgnoreCaseMap<V> extends KeyTransformerMap<String, V> {

	public IgnoreCaseMap() {
		this(new HashMap<String, V>());
	}

	public IgnoreCaseMap(Map<String, V> m) {
		this(m, true);
	}

	public IgnoreCaseMap(Map<String, V> m, boolean lower) {
		super(m, lower ? LOWER : UPPER);
	}

	private static final UnaryFunction<Object, String> LOWER = new UnaryFunction<Object, String>() {

		public String call(Object key) {
			return key == null ? null : key.toString().toLowerCase(java.util.Locale.ROOT);
		}
	};

	private static final UnaryFunction<Object, String> UPPER = new UnaryFunction<Object, String>() {

		public String call(Object key) {
			return key == null ? null : key.toString().toUpperCase(java.util.Locale.ROOT);
		}
	};
}
