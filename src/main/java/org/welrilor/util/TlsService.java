/*
 * Keeps one service scope per thread in a ThreadLocal: start binds it with a directory and
 * context, get creates each keyed service once through its manager and caches it, and end unbinds
 * the scope and destroys the cached services. start must come before get on the same thread.
 */
package org.welrilor.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TlsService {
	
	private static final ThreadLocal<TlsService> tls = new ThreadLocal<>(); 
	
	private final ServiceDirectory serviceDir;
	
	private final Map<Object, Object> map = new LinkedHashMap<>();
	
	private final Object ctx;
	
	private TlsService(ServiceDirectory serviceDir, Object ctx) {
		this.serviceDir = serviceDir;
		this.ctx = ctx;
	}
	
	@SuppressWarnings({ "unused", "unchecked" })
	public static TlsService start(ServiceDirectory dir, Object ctx) {
		// An instance already bound to this thread is returned as is, and the new directory and
		// context are ignored.
		TlsService ts = tls.get();
		if(ts == null) {
			ts = new TlsService(dir, ctx);
			tls.set(ts);
		}
		return ts;
	}
	
	private <T> T getService(Object key, Class<T> c) {
		Object s = this.map.get(key);
		if(s == null) {
			ServiceManager m = this.serviceDir.lookup(key);
			if(m == null) {
				return null;
			}
			s = m.createService(this.ctx);
			this.map.put(key, s);
		}
		return (T)s;
	}
	
	@SuppressWarnings("cast")
	public static <T> T get(Object key, Class<T> c) {
		TlsService s = tls.get();
		// Without start on this thread, this returns null and creates nothing.
		return s != null ? s.getService(key, c) : null;
	}
	
	public static <T> T get(Class<T> c) {
		return get(c, c);
	}
	
	public void end() {
		tls.remove();
		int len = this.map.size();
		if(len == 0) {
			return;
		}
		Iterator<Map.Entry<Object, Object>> it = this.map.entrySet().iterator();
		Map.Entry[] arr = new Map.Entry[len];
		//destroy services in reverse creation order
		while(it.hasNext()) {
			// Filling the array from its end reverses the LinkedHashMap insertion order, so
			// services created as A, B, C are destroyed as C, B, A.
			arr[--len] = it.next();
		}
		for(Map.Entry e : arr) {
			Object k = e.getKey();
			Object v = e.getValue();
			this.serviceDir.lookup(k).destroyService(v, this.ctx);
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void end(Throwable err) {
		if(err == null) {
			end();
		}else {
			if(ctx instanceof GeneralContext) {
				((GeneralContext)ctx).setError(err);
				end(); 
			}else {
				//not supported yet
				end();
				throw new UnsupportedOperationException();
			}
		}
	}
	
}
