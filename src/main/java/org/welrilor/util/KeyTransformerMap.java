/*
 * Sends get, put, remove and containsKey through a key function before delegating to FilterMap, so
 * keys that the function maps to the same value share one entry. With a lower-casing function,
 * put("Key", v) followed by get("KEY") returns v.
 */
package org.welrilor.util;

import java.util.HashMap;
import java.util.Map;

public abstract class KeyTransformerMap<K, V> extends FilterMap<K, V> {

	private final UnaryFunction<Object, K> transformer;

	public KeyTransformerMap(UnaryFunction<Object, K> f) {
		super(new HashMap<K, V>());
		transformer = f;
	}

	public KeyTransformerMap(Map<K, V> map, UnaryFunction<Object, K> f) {
		super(map);
		transformer = f;
	}

	@Override
	public V get(Object key) {
		return super.get(transformer.call(key));
	}

	@Override
	public V put(K key, V value) {
		return super.put(transformer.call(key), value);
	}

	@Override
	public V remove(Object key) {
		return super.remove(transformer.call(key));
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(transformer.call(key));
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		// Goes through put for each entry so that every incoming key is transformed too.
		for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}
}
