/*
 * Runs a call through the filters in array order and then the modulet; each doFilter call advances
 * a shared index, so one chain object serves only a single pass.
 */
package net.welrilor.core;

import org.welrilor.core.Message;
import org.welrilor.util.Config;

public class FilterChain
{
	private int index;
	private final ModuletFilter[] filters;
	private final Modulet modulet;	

	FilterChain(ModuletFilter[] filters, Modulet modulet)
	{
		this.filters = filters;
		this.modulet = modulet;
	}
	
	public void doFilter(Message input, Message output, Config config) throws Exception
	{
		if(index < filters.length)
		{
			filters[index++].doFilter(input, output, config, this);
		}
		else
		{
			modulet.process(input, output, config);
		}
	}
}
