/*
 * Carries one message's field values in an array indexed by MessageSchema position, together with
 * annexes, status, attachments and an External holder. set converts incoming values to the field's
 * declared type, and get, the typed getters and isReady read them back. Name-based accessors
 * resolve names case-insensitively through the schema and throw IllegalArgumentException for
 * unknown names. Every slot starts as a private UNDEFINED marker, so a field that was never set
 * can be told apart from one set to null.
 */
package org.welrilor.core;

import java.lang.reflect.Array;
import java.util.HashMap;

import org.welrilor.datatypes.Arguments;
import org.welrilor.datatypes.BasicType;
import org.welrilor.datatypes.BoolType;
import org.welrilor.datatypes.CachedRecordset;
import org.welrilor.datatypes.DataType;
import org.welrilor.datatypes.Hierarchy;
import org.welrilor.datatypes.HierarchyType;
import org.welrilor.datatypes.InputType;
import org.welrilor.datatypes.IntType;
import org.welrilor.datatypes.LongType;
import org.welrilor.datatypes.Record;
import org.welrilor.datatypes.RecordType;
import org.welrilor.datatypes.Recordset;
import org.welrilor.datatypes.RecordsetType;

public class Message implements Arguments
{
    /**
     * Compared by identity; get maps it to null and isUndefined reports it.
     */
    private static final Object UNDEFINED = new Object();

    private final MessageSchema schema;
    private Object[] data;
    /**
     * Keyed by the lower-cased namespace URI, so setAnnex and getAnnex match regardless of case.
     */
    private HashMap<String,org.welrilor.datatypes.Annex> annexes;
    private External ext;
    private String statusCode;
    private String statusText;
    private Attachments attachments;
    
    /**
     * Leaves schema, data and annexes unset, so the field and annex accessors need an instance
     * built from a schema.
     */
    public Message()
    {
        this.schema = null;
    }

    public Message(MessageSchema schema)
    {
        this.schema = schema;
        // One slot per schema field, each marked UNDEFINED until it is written.
        data = new Object[this.schema.getCount()];
        java.util.Arrays.fill(data,UNDEFINED);
        
        annexes = new HashMap<String,org.welrilor.datatypes.Annex>();
    }

    public MessageSchema getSchema()
    {
        return schema;
    }

    /**
     * Picks the storage by the field's DataType. Basic types are converted with cast, and a value
     * already of the type is kept as is. Any other value for a record field is cast to Arguments
     * and filled into a new Record, and a Recordset for a recordset field is populated into a new
     * CachedRecordset. Null is stored directly, with no type check.
     */
    public void set(int index,Object value)
    {
        if(value != null)
        {
            DataType type = schema.getType(index);
            if(type instanceof BasicType)
            {
                try
                {
                    data[index] = ((BasicType)type).cast(value);
                }
                catch(Exception e)
                {
                    String n = schema.getName(index);
                    // Reports the field as 'name:index' so the failing field can be found either
                    // way.
                    String msg = String.format("field: '%s:%d', type: '%s', value: '%s'",n,index,type,value);
                    throw new IllegalArgumentException(msg,e);
                }
            }
            else
            if(type.isInstance(value))
                data[index] = value;
            else
            if(type instanceof RecordType)
            {
                Record r = ((RecordType)type).newInstance();
                r.fill((Arguments)value);
                data[index] = r;
            }
            else
            if(type instanceof RecordsetType)
            {
                RecordType rt = ((RecordsetType)type).getType();
                Recordset rs = new CachedRecordset(rt);
                Recordset t = (Recordset)value;
                t.populate(rs);
                data[index] = rs;
            }
            else
                throw new IllegalArgumentException("can not set: "+value.toString());
        }
        else
            data[index] = null;
    }

    public void set(String name,Object value)
    {
        int index = schema.indexOf(name);
        if(index<0 || index>=schema.getCount())
            throw new IllegalArgumentException("'"+name+"' is not exist");
        
        set(index,value);
    }

    /**
     * UNDEFINED is hidden here, so an unset field and a null field both read as null.
     */
    public Object get(int index)
    {
        return data[index]==UNDEFINED?null:data[index];
    }

    public Object get(String name)
    {
        int index = schema.indexOf(name);
        if(index<0 || index>=schema.getCount())
            throw new IllegalArgumentException("'"+name+"' is not exist");
        
        return get(index);
    }

    /**
     * The typed getters read through get(name), so they share its unknown-name exception and pass
     * null for unset fields to the conversion.
     */
    public String getString(String name)
    {
        return (String)BasicType.STRING.cast(get(name));
    }

    public int getInt(String name)
    {
        return IntType.valueOf(get(name));
    }

    /**
     * Stores the boxed value directly, without the cast that set applies, and clears the UNDEFINED
     * marker; setLong does the same.
     */
    public void setInt(String name,int value)
    {
        int index = schema.indexOf(name);
        if(index<0 || index>=schema.getCount())
            throw new IllegalArgumentException("'"+name+"' is not exist");
        
        data[index] = value;
    }

    public long getLong(String name)
    {
        return LongType.valueOf(get(name));
    }

    public void setLong(String name,long value)
    {
        int index = schema.indexOf(name);
        if(index<0 || index>=schema.getCount())
            throw new IllegalArgumentException("'"+name+"' is not exist");
        data[index] = value;
    }

    public java.math.BigDecimal getDecimal(String name)
    {
        return (java.math.BigDecimal)BasicType.DECIMAL.cast(get(name));
    }

    public boolean getBoolean(String name)
    {
        return BoolType.valueOf(get(name));
    }

    /**
     * A '#' prefix is shorthand for the welrilor annex namespace, so '#Phantom' becomes
     * '...annex#Phantom', which is then lower-cased for the lookup. Returns null when no annex has
     * that namespace.
     */
    public org.welrilor.datatypes.Annex getAnnex(String nsuri)
    {
        if(nsuri.startsWith("#"))
            nsuri = "http://www.welrilor.org/datatypes/annex#"+nsuri.substring(1);

        return annexes.get(nsuri.toLowerCase());
    }

    public java.util.Collection<org.welrilor.datatypes.Annex> getAnnexes()
    {
        return annexes.values();
    }

    /**
     * Replaces any earlier annex whose namespace differs only in case.
     */
    public void setAnnex(org.welrilor.datatypes.Annex annex)
    {
        String nsuri = annex.getNamespaceURI();
        annexes.put(nsuri.toLowerCase(),annex);
    }

    public void setExt(External ext)
    {
        this.ext = ext;
    }

    public External getExt()
    {
        return ext;
    }

    public void setStatus(String code,String text)
    {
        this.statusCode = code;
        this.statusText = text;
    }

    public String getStatusCode()
    {
        return this.statusCode;
    }

    public String getStatusText()
    {
        return this.statusText;
    }

    /**
     * True only for a field never written since construction; a field set to null counts as
     * defined.
     */
    public boolean isUndefined(String name)
    {
        int index = schema.indexOf(name);
        if(index<0 || index>=schema.getCount())
            throw new IllegalArgumentException("'"+name+"' is not exist");
        
        if(data[index] == UNDEFINED)
            return true;
        else
            return false;
    }

    public void setAttachments(Attachments attachments)
    {
        this.attachments = attachments;
    }

    public Attachments getAttachments()
    {
        return this.attachments;
    }

    /**
     * Unlike the other name lookups, an unknown name yields false instead of an exception.
     */
    public boolean has(String name)
    {
        return getSchema().indexOf(name)>=0;
    }

    /**
     * Checks that every required field is filled. With fillback null it returns false at the first
     * gap. Otherwise it keeps going, appends the name of each missing field, record column or
     * failing container field, and returns false if anything was added. For example, a required
     * input field 'name' holding "" and a required record 'addr' whose non-nullable column 'zip'
     * is null yield ["name","zip","addr"].
     */
    public boolean isReady(java.util.List<String> fillback)
    {
        String n = null;
        DataType t = null;
        Object v = null;
        boolean isReady = true;
        boolean isOptional = false;
        for(int i=0;i<schema.getCount();i++)
        {
            t = schema.getType(i);
            v = get(i);
            n = schema.getName(i);

            isOptional = schema.isOptional(i);
            if(t instanceof InputType)
            {
                // An input field counts as missing when it is null, an empty string or a
                // zero-length array; the array check is reached only for non-null values.
                if(!isOptional && (v==null || ((v instanceof String) && ((String)v).length()==0) ||
                                                (v.getClass().isArray() && Array.getLength(v)==0)))
                {
                    if(fillback==null)
                        return false;

                    fillback.add(n);
                    isReady = false;
                }
            }
            else
            if(t instanceof RecordType)
            {
                if(v==null)
                {
                    if(!isOptional)
                    {
                        if(fillback==null)
                            return false;
                        else
                        {
                            fillback.add(n);
                            isReady = false;
                        }
                    }
                }
                else
                if(!recordIsReady((Record)v,fillback))
                {
                    isReady = false;
                    if(fillback==null)
                        return false;
                    else
                        fillback.add(n);
                }
            }
            else
            if(t instanceof RecordsetType)
            {
                if(v!=null)
                {
                    Recordset tv = ((Recordset)v);
                    boolean hasAdd = false;
                    // Rows are walked and then reset. When mark() returns false, the recordset
                    // returned by populate(null) is walked instead and stored back into the field
                    // through set.
                    if(!tv.mark())
                    {
                        tv = tv.populate(null);
                        set(i,tv);
                    }
                    Record r = null;
                    while((r=tv.next())!=null)
                    {
                        if(!recordIsReady(r,fillback))
                        {
                            isReady = false;
                            // The field name is added once per recordset however many rows fail,
                            // while each failing row still adds its own column names.
                            if(fillback!=null && !hasAdd)
                            {
                                fillback.add(n);
                                hasAdd = true;
                            }
                            else if(fillback==null)
                                return false;
                        }
                    }
                    tv.reset();
                }
                else
                    if(!isOptional)
                    {
                        if(fillback==null)
                            return false;
                        else
                        {
                            fillback.add(n);
                            isReady = false;
                        }
                    }
            }
            else
            if(t instanceof HierarchyType)
            {
                if(v==null)
                {
                    if(!isOptional)
                    {
                        if(fillback==null)
                            return false;
                        else
                        {
                            fillback.add(n);
                            isReady = false;
                        }
                    }
                }
                else
                {
                    Hierarchy tv = (Hierarchy)v;
                    Hierarchy.Node rn = tv.getRootNode();

                    // Only nodes below the root are checked, depth first; the root's own columns
                    // are not.
                    if(!hierarchyIsReady(rn,fillback,true))
                    {
                        if(fillback==null)
                            return false;
                        else
                        {
                            fillback.add(n);
                            isReady = false;
                        }
                    }
                }
            }
        }
        return isReady;
    }

    /**
     * Walks each child and then its subtree. The flag is carried in isReady, so one failing node
     * keeps the result false while the walk goes on collecting names.
     */
    private boolean hierarchyIsReady(org.welrilor.datatypes.Hierarchy.Node n,java.util.List<String> fillback,boolean isReady)
    {
        for(Hierarchy.Node t=n.getFirstChild();t!=null;t=t.getNextSibling())
        {
            if(!recordIsReady(t,fillback))
            {
                isReady = false;
                if(fillback==null)
                    return false;
            }

            isReady = hierarchyIsReady(t,fillback,isReady);
        }
        return isReady;
    }

    /**
     * Checks only columns whose type is an InputType that does not accept null. Here only null
     * counts as missing, so an empty string passes, and the reported name is the column's, not the
     * message field's.
     */
    private boolean recordIsReady(Record t,java.util.List<String> fillback)
    {
        boolean isReady = true;
        RecordType rt = t.getType();
        for(int j=0;j<rt.getCount();j++)
        {
            BasicType bt = rt.getType(j);
            if(bt instanceof InputType)
            {
                InputType it = (InputType)bt;
                if(!it.acceptsNull() && t.get(j)==null)
                {
                    if(fillback==null)
                        return false;
                    else
                    {
                        fillback.add(rt.getName(j));
                        isReady = false;
                    }
                }
            }
        }
        return isReady;
    }
}
