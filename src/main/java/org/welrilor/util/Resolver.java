/*
 * Maps a string to a resolved value of type T.
 */
package org.welrilor.util;

public interface Resolver<T> {
    
	T resolve(String s);
	
}
