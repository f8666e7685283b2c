/*
 * Wraps a single immutable name string.
 */
package org.welrilor.datatypes;

public class Ref
{
	public final String name;

	public Ref(String name)
	{
		this.name = name;
	}
}
