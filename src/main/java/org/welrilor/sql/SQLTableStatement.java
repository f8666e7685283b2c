/*
 * Base for statements generated from a Table definition: a subclass fills an SQLBlock in
 * buildBlock, and toSQL wraps that block in an SQLMethodStatement typed by getArgumentsType and
 * lets it render the SQL. Helpers derive argument record types from the whole table or from its
 * primary key, select the columns the caller actually supplied, and append a primary-key
 * condition.
 */
package org.welrilor.sql;

import java.util.ArrayList;
import java.util.List;

import org.welrilor.datatypes.Arguments;
import org.welrilor.datatypes.RecordType;
import org.welrilor.datatypes.RecordTypeBuilder;

abstract class SQLTableStatement implements SQLStatement {
    
    protected final Table table;
    
    SQLTableStatement(Table t) {
        
        this.table = t;
    }
    
    public boolean willStoreData() {
        
        return false;
    }
    
    public abstract RecordType getArgumentsType();
    
    protected RecordType tableArgumentsType() {
        
        return table.getType();
    }
    
    /**
     * Builds a record type containing only the primary-key columns, in key order, each with the
     * type declared for it in the table.
     */
    protected RecordType pkeyArgumentsType() {
        
        RecordTypeBuilder rtb = new RecordTypeBuilder();
        String [] pk = table.getPrimaryKey();
        for (int i=0; i<pk.length; i++) {
            rtb.add(pk[i], table.getColumnType(pk[i]));
        }
        
        return rtb.toRecordType();
    }
    
    public final String toSQL(Arguments args, SQLContext ctx) {
    
        SQLBlock block = new SQLBlock();
        buildBlock(block, args);

        SQLStatement s = new SQLMethodStatement(block, getArgumentsType());
        
        return s.toSQL(args, ctx);
    }
    
    protected abstract void buildBlock(SQLBlock block, Arguments args);
    
    /**
     * Returns the table's column names, in table order, that are not undefined in args; with
     * excludePK true, names matching a key column case-insensitively are dropped as well. Example:
     * columns ID, NAME, AGE with key ID and AGE undefined gives [NAME].
     */
    protected List<String> effectiveArgs(Arguments args, boolean excludePK) {
        
        List<String> effArgs = new ArrayList<String>();

        RecordType rt = table.getType();
        String [] pk = excludePK? table.getPrimaryKey(): null;
        for (int i=0; i<rt.getCount(); i++) {
            String cn = rt.getName(i);
            boolean notPK = true;
            if (excludePK) {
                for (int j=0; j<pk.length; j++) {
                    if (cn.equalsIgnoreCase(pk[j])) {
                        notPK = false;
                        break;
                    }
                }
            }
            if (args.isUndefined(cn)) continue;
            if (!excludePK || notPK)
                effArgs.add(cn);
        }
        
        return effArgs;
    }
    
    /**
     * Appends "column=" followed by an SQLArg for each key column, joined by " AND ", so a
     * two-column key yields "K1=<arg> AND K2=<arg>". It throws if the table has no key or if any
     * key argument is null.
     */
    protected void appendCriteria(SQLBlock block, Arguments args) {
        
        String [] pk = table.getPrimaryKey();
        if (pk == null || pk.length == 0) {
            throw new RuntimeException("table statement must has primarykey");
        }
        for (int i=0; i<pk.length; i++) {
            // Arguments are looked up under the lower-cased key name, while the SQL text keeps the
            // column name as declared.
            String key = pk[i].toLowerCase();
            if (args.get(key) == null) {
                throw new RuntimeException("primary key " + key + "can't be null");
            }
            block.append((i>0?" AND " : "") + pk[i] + "=");
            block.append(new SQLArg(key, table.getColumnType(key)));
        }  
    }
    
    public final SQLOrders getOrders() {
        
        return null;
    }
    
}
