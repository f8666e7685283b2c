/*
 * Holds one row of values laid out by a RecordType, read and written by field name
 * (case-insensitive through RecordType.indexOf) or by position. Every write goes through the
 * field's BasicType.cast, so stored values are already converted, and the typed getters convert
 * again on read. Slots start as a private UNDEFINED marker. get returns that marker as null, but
 * isUndefined can tell it apart from an explicit null, and fill relies on that difference when
 * copying from other Arguments.
 */
package org.welrilor.datatypes;

import java.math.BigDecimal;
import java.util.Arrays;

public class Record implements Arguments 
{
	/**
	 * Marks a slot that was never written, kept apart from null so that a field explicitly set to
	 * null still counts as defined.
	 */
	private final static Object UNDEFINED = new Object();

	private final RecordType type;
	private final Object[] data;

	public Record(RecordType type)
	{
		this.type = type;
		this.data = new Object[type.getCount()];
		Arrays.fill(this.data, UNDEFINED);
	}

	public RecordType getType()
	{
		return this.type;
	}	

	@Override
	public Object get(String name)
	{
		final int index = type.indexOf(name);
		if(index < 0)
		{
			throw new IllegalArgumentException("'" + name + "' is not exist");
		}
		return get(index);
	}

	public Object get(int i)
	{
		if(i < 0 || i >= type.getCount())
		{
			throw new IllegalArgumentException("index error: '" + i + "'");
		}
		return this.data[i] == UNDEFINED ? null : this.data[i];
	}

	@Override
	public boolean getBoolean(String name)
	{
		return BoolType.valueOf(get(name));
	}

	public boolean getBoolean(int i)
	{
		return BoolType.valueOf(get(i));
	}

	@Override
	public int getInt(String name)
	{
		return IntType.valueOf(get(name));
	}

	public int getInt(int i)
	{
		return IntType.valueOf(get(i));
	}

	@Override
	public long getLong(String name)
	{
		return LongType.valueOf(get(name));
	}

	public long getLong(int i)
	{
		return LongType.valueOf(get(i));
	}

	@Override
	public String getString(String name)
	{
		return (String) BasicType.STRING.cast(get(name));
	}

	public String getString(int i)
	{
		return (String) BasicType.STRING.cast(get(i));
	}

	@Override
	public BigDecimal getDecimal(String name)
	{
		return (BigDecimal) BasicType.DECIMAL.cast(get(name));
	}

	public BigDecimal getDecimal(int i)
	{
		return (BigDecimal) BasicType.DECIMAL.cast(get(i));
	}

	public void set(String name, Object value)
	{
		int i = type.indexOf(name);
		if(i < 0)
		{
			throw new IllegalArgumentException("'" + name + "' is not exist");
		}
		set(i, value);
	}

	public void set(int i, Object value)
	{
		BasicType t = type.getType(i);
		try
		{
			// A value the field type cannot convert becomes an IllegalArgumentException naming the
			// field, index, type and value, with the cast failure as its cause.
			this.data[i] = t.cast(value);
		}
		catch(Exception e)
		{
			String n = type.getName(i);
			String msg = String.format("field: '%s:%d', type: '%s', value: '%s'", n, i, t, value); 
			throw new IllegalArgumentException(msg, e);
		}
	}

	public void set(String name, boolean value)
	{
		final int i = type.indexOf(name);
		if(i < 0)
		{
			throw new IllegalArgumentException("'" + name + "' is not exist");
		}
		set(i, value);
	}

	public void set(int i, boolean value)
	{
		// Boxes the primitive and reuses set(int, Object), so the field's type, not the primitive,
		// decides the stored form.
		if(i < 0 || i >= type.getCount())
		{
			throw new IllegalArgumentException("index error: '" + i + "'");
		}
		set(i, (Object) value); // cast to the field's type
	}

	public void set(String name, int value)
	{
		int i = type.indexOf(name);
		if(i < 0)
		{
			throw new IllegalArgumentException("'" + name + "' is not exist");
		}
		set(i, value);
	}

	public void set(int i, int value)
	{
		if(i < 0 || i >= type.getCount())
		{
			throw new IllegalArgumentException("index error: '" + i + "'");
		}
		set(i, (Object) value); // cast to the field's type
	}

	public void set(String name, long value)
	{
		int i = type.indexOf(name);
		if(i < 0)
		{
			throw new IllegalArgumentException("'" + name + "' is not exist");
		}
		set(i, value);
	}

	public void set(int i, long value)
	{
		if(i < 0 || i >= type.getCount())
		{
			throw new IllegalArgumentException("index error: '" + i + "'");
		}
		set(i, (Object) value); // cast to the field's type
	}

	public boolean isUndefined(int index)
	{
		if(index < 0 || index >= type.getCount())
		{
			throw new IllegalArgumentException("index error: '" + index + "'");
		}
		return data[index] == UNDEFINED;
	}

	@Override
	public boolean isUndefined(String name)
	{
		int index = type.indexOf(name);
		// An unknown name gives index -1, which isUndefined(int) rejects with
		// IllegalArgumentException.
		return isUndefined(index);
	}

	public void fill(final Arguments args)
	{
		if(args instanceof Record)
		{
			Record r = (Record) args;
			// With the same type, slots are copied as they are, UNDEFINED markers included,
			// without casting again.
			if(r.getType().equals(this.type))
			{
				for(int i = 0; i < this.data.length; ++i)
				{
					this.data[i] = r.data[i];
				}
				return;
			}
		}

		// Otherwise fields are matched by lowercased name and unnamed fields are skipped. A field
		// stays untouched when the source lacks it, or reports it undefined with a null value, so
		// an explicit null still overwrites.
		for(int i = 0; i < this.data.length; ++i)
		{
			Object v = null;
			String n = type.getName(i);
			if(n != null && args.has(n)) 
			{
				v = args.get(n);
				if(v != null || !args.isUndefined(n))
				{
					set(i, v);		
				}
			}
		}
	}

	@Override
	public boolean has(String name)
	{
		return getType().indexOf(name) >= 0;
	}
}
