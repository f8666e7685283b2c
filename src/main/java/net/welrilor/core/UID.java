package net.welrilor.core;

import java.security.Principal;

/**
 ** The signed-in user's id as a principal of the request's Subject.
 */
public class UID implements Principal
{
	private final String name;

	public UID(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
