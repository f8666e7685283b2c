/*
 * Wraps a modulet call: a filter is initialised with the application, and doFilter continues the
 * call through the chain.
 */
package net.welrilor.core;

import org.welrilor.core.Message;
import org.welrilor.util.Config;

public interface ModuletFilter
{
	void init(Application app, Config params);
	
	void destroy();
	
	void doFilter(Message input, Message output, Config params, FilterChain chain)
	throws Exception;
}
