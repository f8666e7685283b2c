/*
 * Creates a service for a context and later disposes of it.
 */
package org.welrilor.util;

public interface ServiceManager<S, C> {

	S createService(C ctx);
	
	void destroyService(S service, C ctx);
	
}
