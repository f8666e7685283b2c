/*
 * Holds a table's name, its column record type and its primary-key column names; getPrimaryKey
 * returns a clone, so changing the returned array leaves the stored key unchanged.
 */
package org.welrilor.sql;

import org.welrilor.datatypes.BasicType;
import org.welrilor.datatypes.RecordType;

public class Table {
    
    private final String name;
    private final RecordType type;
    /**
     * Key column names in the order they were added to the builder.
     */
    private final String [] primaryKey;
    
    Table(String name, RecordType type, String [] primaryKey) {
        
        this.name = name;
        this.type = type;
        this.primaryKey = primaryKey;
    }
    
    public String [] getPrimaryKey() {
        
        return primaryKey.clone();
    }
    
    public BasicType getColumnType(String name) {
        
        return type.getType(name);
    }
    
    public RecordType getType() {
        
        return type;
    }
    
    public String getName() {
        
        return name;
    }
}
