/*
 * Maps keys to ServiceManagers; lookup gives null for unknown keys, and registering the same key
 * again replaces the earlier entry.
 */
package org.welrilor.util;

import java.util.HashMap;
import java.util.Map;

public class ServiceDirectory {
	
	private Map<Object, ServiceManager> map = new HashMap<>();
	
	public ServiceManager lookup(Object key) {
		return map.get(key);
	}
	
	public void register(Object key, ServiceManager manager) {
		map.put(key, manager);
	}
	
	/**
	 * Wraps a fixed instance: every creation returns it and destruction does nothing.
	 */
	public void register(final Object key, final Object service) {
		map.put(key, new ServiceManager() {
			@Override
			public Object createService(Object ctx) {
				return service;
			}
			@Override
			public void destroyService(Object obj, Object ctx) {
				//ignore
			}			
		});
	}
	
}
