/*
 * Memoizes fn per key so that concurrent callers asking for the same missing key wait on one
 * computation: the first caller claims the key with a placeholder through putIfAbsent, runs fn and
 * stores the result, while the others spin with Thread.yield until the placeholder is replaced.
 */
package org.welrilor.util;

import java.util.concurrent.ConcurrentHashMap;

public class ComputingCache<K, V> {
    
    // placeholder marking a value that another thread is still computing
    private static final Object DUMMY = new Object();
    
    private final ConcurrentHashMap<Object, Object> map = new ConcurrentHashMap<Object, Object>();
    private final UnaryFunction<K, V> fn;
    
    public ComputingCache(UnaryFunction<K, V> fn) {
        
        this.fn = fn;
    }
    
    @SuppressWarnings("unchecked")
    public V get(K key) {
        
        Object v = map.get(key);
        if (v != null) {
            while (v == DUMMY) {
                Thread.yield();
                v = map.get(key);
            }
            return (V)v;
        }
        
        if ((v = map.putIfAbsent(key, DUMMY)) != null) {
            while (v == DUMMY) {
                Thread.yield();
                v = map.get(key);
            }
            return (V)v;
        }
        
        try {
            v = fn.call(key);
            return (V)v;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Throwable e) {
            throw new RuntimeException(e);
        }
        finally {
            // A null result or a thrown exception removes the placeholder, so waiting threads
            // return null and a later call computes again; otherwise the value replaces the
            // placeholder.
            if (v == null) {
                map.remove(key);
            }
            else {
                map.put(key, v);
            }
        }
    }
    
    public void clear() {
        
        map.clear();
    }
}
