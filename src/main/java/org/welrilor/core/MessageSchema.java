/*
 * Describes a message's fields by position. Each Type gives a name, an optional flag and a
 * DataType. Message sizes its value array from getCount and resolves names through indexOf.
 */
package org.welrilor.core;

import java.util.HashMap;
import java.util.List;

import org.welrilor.datatypes.DataType;

public class MessageSchema
{
    /**
     * Maps a lower-cased name to its position. An unnamed type gets a position but no entry, and a
     * repeated name keeps its last position.
     */
    private HashMap<String,Integer> map;
    private Type[] types;

    public MessageSchema(List<Type> list)
    {
        map = new HashMap<String,Integer>();

        int len = list.size();
        types = new Type[len];

        for(int i=0;i<len;i++)
        {
            Type t = list.get(i);
            types[i] = t;
            if(t.getName() != null)
                map.put(t.getName().toLowerCase(),i);
        }
    }

    public int getCount()
    {
        return types.length;
    }

    public int indexOf(String name)
    {
        // Lookup ignores case, so 'OrderId' and 'orderid' both match. A null name throws
        // NullPointerException, and an unknown name gives -1.
        name = name.toLowerCase();
        if(map.containsKey(name))
            return map.get(name).intValue();

        return -1;
    }

    public String getName(int index)
    {
        return types[index].getName();
    }

    public DataType getType(int index)
    {
        return types[index].getDataType();
    }

    public DataType getType(String name)
    {
        int index = indexOf(name);
        if(index<0 || index>=getCount())
            throw new IllegalArgumentException("'"+name+"' is not exist");
        
        return getType(index);
    }

    public boolean isOptional(int index)
    {
        return types[index].getOptional();
    }

    public boolean isOptional(String name)
    {
        int index = indexOf(name);
        if(index<0 || index>=getCount())
            throw new IllegalArgumentException("'"+name+"' is not exist");

        return isOptional(index);
    }

    public Message newInstance()
    {
        return new Message(this);
    }

    public static Type newType(String name,boolean opt,DataType dt)
    {
        return new Type(name,opt,dt);
    }
    
    /**
     * The constructor is private, so code outside MessageSchema creates a Type only through
     * newType; the class has no setters.
     */
    public static class Type
    {
        String name;
        boolean optional;
        DataType dt;

        private Type(String name,boolean opt,DataType dt)
        {
            this.name = name;
            this.optional = opt;
            this.dt = dt;
        }

        public String getName()
        {
            return name;
        }

        public DataType getDataType()
        {
            return dt;
        }

        public boolean getOptional()
        {
            return this.optional;
        }
    }
}
