/*
 * Wraps another map and forwards each Map call unchanged to it, so a subclass can override only
 * the calls it changes while the rest behave as the wrapped map does.
 */
package org.welrilor.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 ** A map passing every call to the map it filters;
 *   subclasses override the calls they change.
 */
public class FilterMap<K, V> implements Map<K, V> {

	protected final Map<K, V> map;

	public FilterMap(Map<K, V> map) {
		this.map = map;
	}

	public int size() { return map.size(); }
	public boolean isEmpty() { return map.isEmpty(); }
	public boolean containsKey(Object key) { return map.containsKey(key); }
	public boolean containsValue(Object value) { return map.containsValue(value); }
	public V get(Object key) { return map.get(key); }
	public V put(K key, V value) { return map.put(key, value); }
	public V remove(Object key) { return map.remove(key); }
	public void putAll(Map<? extends K, ? extends V> m) { map.putAll(m); }
	public void clear() { map.clear(); }
	/**
	 * The views are the wrapped map's own, so removals through them bypass any overridden remove.
	 */
	public Set<K> keySet() { return map.keySet(); }
	public Collection<V> values() { return map.values(); }
	public Set<Map.Entry<K, V>> entrySet() { return map.entrySet(); }
}
