/*
 * Collects columns through the inherited record-type builder and key names through addPKColumn,
 * then produces a Table from both; reset clears both so the builder can be reused.
 */
package org.welrilor.sql;

import java.util.ArrayList;
import java.util.List;

import org.welrilor.datatypes.RecordTypeBuilder;

public class TableBuilder extends RecordTypeBuilder<TableBuilder> {
    
    private List<String> pk;
    
    public TableBuilder() {
        
        super();
        pk = new ArrayList<String>(4);
    }
    
    public void addPKColumn(String s) {
        
        pk.add(s);
    }
    
    public void reset() {
        
        super.reset();
        pk.clear();
    }
    
    public Table toTable(String name) {
        
        return new Table(name, toRecordType(), pk.toArray(new String[pk.size()]));
    }
}
