/*
 * Collects fields in order and turns them into a RecordType. A field whose name matches an earlier
 * one, ignoring case, is rejected; unnamed fields skip that check. The self-referencing type
 * parameter lets subclasses chain add calls and keep their own type. parse reads a textual field
 * list into a fresh builder, one field per regular-expression match.
 */
package org.welrilor.datatypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <code>RecordTypeBuilder</code> collects named, typed fields and builds a {@link RecordType} from them.
 * 
 * @param <T>
 */
@SuppressWarnings("rawtypes")
public class RecordTypeBuilder<T extends RecordTypeBuilder<T>>
{
	protected List<RecordType.Field> fields;
	private Map<String, BasicType> check;

	public RecordTypeBuilder() 
	{
		this.fields = new ArrayList<RecordType.Field>();
		this.check = new HashMap<String, BasicType>();
	}

	@SuppressWarnings("unchecked")
	public T add(String name, BasicType type)
	{
		if(name == null)
		{
			fields.add(RecordType.newField(name, type));
		}
		else
		{
			String lname = name.toLowerCase();
			// The duplicate check ignores case, so adding "ID" after "id" throws.
			if(check.get(lname) != null)
			{
				throw new IllegalArgumentException("'" + name + "' already exist");
			}
			fields.add(RecordType.newField(name, type));
			check.put(lname, type);
		}
		return (T) this;
	}

	public T add(String name, String typedef)
	{
		return add(name, TypesRegistry.typeOf(typedef));
	}

	public BasicType getType(String name)
	{
		return check.get(name.toLowerCase());
	}

	/**
	 * 
	 * @param expr	string expression of record structure
	 * @param style	'N':name first
	 * 				' ':separated by a space
	 * 				',':separated by comma
	 */
	public static RecordType parse(String expr, String style)
	{
		// Any style that is not exactly four characters gives null. Only characters 0, 1 and 3 are
		// read: the order flag, the link between name and type, and the field separator.
		if((style != null) && (style.length() == 4))
		{
			RecordTypeBuilder<?> rb = new RecordTypeBuilder();
			char start = style.charAt(0);
			String link = String.valueOf(style.charAt(1));
			String separator = String.valueOf(style.charAt(3));
			// A trailing separator lets every field, the last one included, match the same
			// pattern.
			if(!expr.endsWith(separator))
			{
				expr += separator;
			}
			// With style "N T,", the input "a int, b string(10)" becomes "a int, b string(10),".
			// The first match gives "a", "int" and the rest " b string(10),". The second gives "b"
			// and "string(10)" with an empty rest, which ends the loop. A parenthesized suffix
			// stays part of the type.
			String sp = "\\s*?(\\S+?)" + (link.equals(" ") ? "\\s+" : link) 
					+ "((?:\\S+?)(?:\\(.*?\\))?)"
					+ separator
					+ "(.*?)";
			Pattern p = Pattern.compile(sp);
			String s1 = null;
			String s2 = null;
			String s3 = expr; 
			Matcher m = null;
			do
			{
				m = p.matcher(s3);
				if(m.matches())
				{
					s1 = m.group(1);
					s2 = m.group(2);
					s3 = m.group(3);
					if((s1 == null || s2 == null) && s3 != null)
					{
						throw new RuntimeException("error expr: " + expr);
					}
					// With 'N' the first token is the name; otherwise the type comes first.
					rb.add((start == 'N' ? s1 : s2), (start == 'N' ? s2 : s1));
				}
				else
				{
					// Text that does not match throws a RuntimeException that quotes the whole
					// expression.
					throw new RuntimeException("error expr: " + expr);
				}
			}
			while((s3 != null) && (s3.length() > 0));
	
			return rb.toRecordType();
		}
		return null;
	}

	/**
	 * string format: "fieldName fieldType, fieldName fieldType"
	 */
	public static RecordType parse(String expr)
	{
		return parse(expr, "N T,");
	}	

	/**
	 * reset all settings
	 */
	public void reset()
	{
		this.fields.clear();
		this.check.clear();
	}

	/**
	 * @see RecordType#RecordType(List)
	 */
	public RecordType toRecordType()
	{
		// RecordType copies the list into its own array, so later add or reset calls leave the
		// built type unchanged.
		return new RecordType(this.fields);
	}
}
