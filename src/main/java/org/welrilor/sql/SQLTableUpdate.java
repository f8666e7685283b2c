/*
 * Generates an UPDATE for one table whose SET list covers only the non-key columns present in the
 * arguments, followed by a WHERE on the primary key. Arguments are typed by the full table record
 * type, and the statement reports that it stores data.
 */
package org.welrilor.sql;

import java.util.List;

import org.welrilor.datatypes.Arguments;
import org.welrilor.datatypes.RecordType;

class SQLTableUpdate extends SQLTableStatement {
    
    SQLTableUpdate(Table t) {
        
        super(t);
    }
    
    public boolean willStoreData() {
        
        return true;
    }
    
    public RecordType getArgumentsType() {
        
        return tableArgumentsType();
    }
 
    protected void buildBlock(SQLBlock block, Arguments args) {
        
        List<String> eargs = effectiveArgs(args, true);
        
        block.append("UPDATE " + table.getName());
        
        String cn = null;
        for (int i=0; i<eargs.size(); i++) {
            cn = eargs.get(i);
            block.append((i==0?" SET " : ",") + cn + "=");
            block.append(new SQLArg(cn, getArgumentsType().getType(cn)));
        }
        
        block.append(" WHERE ");
        appendCriteria(block, args);
    }
}
