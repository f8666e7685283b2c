/*
 * Models which data rows a user may see: all rows, an explicit list of keys, a named partition, or
 * a composite of several of these. valueOf parses a text form (ALL, a bracketed list, a bare
 * partition name, or parts joined by ';'), and COMBINE merges the parsed parts. toString writes
 * the same text form back out.
 */
package net.welrilor.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.welrilor.util.Strings;

public class DataPermission
{

	public static final int TYPE_ALL = 0;

	public static final int TYPE_IN_LIST = 1;

	public static final int TYPE_IN_PARTITION = 2;

	public static final int TYPE_COMPOSITE = 3;

	private final int type;

	private DataPermission(int type)
	{
		this.type = type;
	}

	/**
	 * Callers test the kind with this method, then read the matching accessor; the accessors of
	 * the other kinds return null.
	 */
	public boolean typeIs(int type)
	{
		if (this.type == type)
			return true;
		return false;
	}

	public String[] getList()
	{
		return null;
	}

	public String getPartition()
	{
		return null;
	}

	public DataPermission[] getComponents()
	{
		return null;
	}

	public static DataPermission IN_LIST(String[] list)
	{
		return new List(list);
	}

	public static DataPermission IN_PARTITION(String partition)
	{
		return new Partition(partition);
	}

	public static DataPermission COMBINE(DataPermission[] components)
	{
		// No components yields NONE, the empty list.
		if (components.length == 0)
			return NONE;
		if (components.length == 1)
			return components[0];
		java.util.List<DataPermission> ls = new ArrayList<DataPermission>();
		Set<String> set = new HashSet<String>();
		// Any ALL component makes the result ALL, and all list components merge into one list with
		// duplicates removed (HashSet order). Other components are kept in order, with the merged
		// list appended last. "(a,b);p;(b,c)" gives p followed by a list of a, b and c. "p;q"
		// gives p, q and an empty list, since the merged list is appended even when no list
		// components were given.
		for (DataPermission dp : components)
		{
			if (dp.typeIs(TYPE_ALL))
				return ALL;
			if (dp.typeIs(TYPE_IN_LIST))
			{
				set.addAll(Arrays.asList(dp.getList()));
			}
			else
			{
				ls.add(dp);
			}
		}
		DataPermission dp = IN_LIST(set.toArray(new String[set.size()]));
		if (ls.size() == 0)
			return dp;
		ls.add(dp);
		return new Composite(ls.toArray(new DataPermission[ls.size()]));
	}

	public static DataPermission valueOf(String permission)
	{
		if (permission.equals("ALL"))
			return ALL;
		// The ';' must come after the first character: ";p" is read as a partition named ";p".
		// Parts split on ';' hold no ';' of their own, so the recursion goes only one level deep.
		if (permission.indexOf(';') > 0)
		{
			String[] arr = permission.split(";");
			DataPermission[] components = new DataPermission[arr.length];
			for (int i = 0; i < arr.length; i++)
				components[i] = valueOf(arr[i]);
			return COMBINE(components);
		}
		else if (permission.startsWith("(") && permission.endsWith(")"))
		{
			// "(a,b)" becomes the list a, b; the items are not trimmed, so "(a, b)" keeps the
			// space in " b".
			permission = permission.substring(1, permission.length() - 1);
			String[] list = permission.split(",");
			return new List(list);
		}
		else
		{
			String partition = permission;
			return new Partition(partition);
		}
	}

	private static class All extends DataPermission
	{
		private All()
		{
			super(TYPE_ALL);
		}

		@Override
		public String toString()
		{
			return "ALL";
		}
	}

	private static class List extends DataPermission
	{

		private final String[] list;

		private List(String[] list)
		{
			super(TYPE_IN_LIST);
			this.list = list;
		}

		@Override
		public String[] getList()
		{
			// A copy is returned, so callers cannot change the permission's own array.
			int len = list.length;
			String[] copy = new String[len];
			System.arraycopy(list, 0, copy, 0, len);
			return copy;
		}

		@Override
		public String toString()
		{
			return "(" + Strings.join(list, ",") + ")";
		}
	}

	private static class Partition extends DataPermission
	{
		private final String partition;

		private Partition(String partition)
		{
			super(TYPE_IN_PARTITION);
			this.partition = partition;
		}

		@Override
		public String getPartition()
		{
			return partition;
		}

		@Override
		public String toString()
		{
			return partition;
		}
	}

	private static class Composite extends DataPermission
	{
		private DataPermission[] components;

		private Composite(DataPermission[] components)
		{
			super(TYPE_COMPOSITE);
			this.components = components;
		}

		@Override
		public String toString()
		{
			return Strings.join(components, ";");
		}

		@Override
		public DataPermission[] getComponents()
		{
			return components;
		}
	}

	/**
	 * NONE is an empty list, which grants no rows.
	 */
	public static final DataPermission ALL = new All();

	public static final DataPermission NONE = IN_LIST(new String[0]);
}
