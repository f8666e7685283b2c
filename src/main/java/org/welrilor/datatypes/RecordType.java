/*
 * Describes a record layout as an ordered array of named, typed fields plus a map from lowercased
 * name to position. Name lookups therefore ignore case, while getOrgiName returns the spelling as
 * given. A field with a null name takes a position but cannot be found by name. Records are
 * created through newInstance, and two types are equal when their fields match in order by
 * case-sensitive name and by type.
 */
package org.welrilor.datatypes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordType implements DataType
{
	private Field[] arr;
	private Map<String, Integer> map;

	/**
	 * @see RecordTypeBuilder
	 */
	public RecordType(List<Field> list)
	{
		this.arr = new Field[list.size()];
		this.map = new HashMap<String, Integer>();
		Field f = null;
		for(int i = 0; i < list.size(); i++)
		{
			f = list.get(i);
			this.arr[i] = f;
			if(f.name != null)
			{
				this.map.put(f.name.toLowerCase(), i);
			}
		}
	}

	public RecordType(String expr)
	{
		// Parses with the default "name type," style and adopts the parsed type's array and map.
		RecordType rt = RecordTypeBuilder.parse(expr);
		this.arr = rt.arr;
		this.map = rt.map;
	}

	public int getCount()
	{
		return this.arr.length;
	}

	public BasicType getType(String name)
	{
		int index = indexOf(name);
		if(index == -1)
		{
			throw new IllegalArgumentException(name);
		}
		return getType(index);
	}

	public BasicType getType(int i)
	{
		checkIndexValid(i);
		return this.arr[i].type;
	}

	public String getName(int i)
	{
		checkIndexValid(i);
		return this.arr[i].name == null ? null : this.arr[i].name.toLowerCase();
	}

	public String getOrgiName(int i)
	{
		checkIndexValid(i);
		return this.arr[i].name;
	}

	private void checkIndexValid(int i)
	{
		if(i < 0 || i >= getCount())
		{
			throw new IllegalArgumentException("index error: '" + i + "', all field: " + toString());
		}
	}

	public int indexOf(String name)
	{
		// Lowercased to match the map keys, so name must not be null.
		name = name.toLowerCase();
		if(this.map.containsKey(name))
		{
			return this.map.get(name);
		}
		else
		{
			return -1;   
		}
	}

	public static Field newField(String name, BasicType type)
	{
		return new Field(name, type);
	}

	public Record newInstance()
	{
		return new Record(this);
	}

	public boolean isInstance(Object obj)
	{
		if((obj instanceof Record) && ((Record) obj).getType().equals(this))
		{
			return true;
		}
		return false;
	}

	public boolean equals(Object obj)
	{
		if(obj != this)
		{
			// Arrays.equals compares Field by Field through Field.equals, so the same fields in a
			// different order make a different type.
			if((obj.getClass() == getClass()) && (Arrays.equals(((RecordType) obj).arr, this.arr)))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	public String toString()
	{
		StringBuilder b = new StringBuilder();
		for(int i = 0; i < this.arr.length; i++)
		{
			if(i > 0)
			{
				b.append(", ");
			}
			// For example, an unlimited string field named Name prints as "string name", since
			// getName lowercases.
			b.append(getType(i)).append(" ").append(getName(i));
		}
		return b.toString();
	}

	public static class Field
	{
		public final String name;
		public final BasicType type;

		private Field(String name, BasicType type)
		{
			this.name = name;
			this.type = type;
		}

		public boolean equals(Object obj)
		{
			if((obj instanceof Field) && java.util.Objects.equals(((Field) obj).name, this.name) && (((Field) obj).type.equals(this.type)))
			{
				return true;
			}
			return false;
		}
	}
}
