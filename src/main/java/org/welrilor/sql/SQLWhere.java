/*
 * Renders a WHERE clause from this block's own content plus any extra criteria blocks supplied by
 * the context's hook. Each source is rendered into a scratch buffer, stripped of a leading AND or
 * OR, and collected. Nothing is written when every part is empty; one part is written bare, and
 * several parts are each parenthesised and joined with AND, e.g. "(a=1) AND (b=2)".
 */
package org.welrilor.sql;

import java.util.ArrayList;
import java.util.List;

import org.welrilor.datatypes.Arguments;

class SQLWhere extends SQLBlock {
    
    SQLWhere(SQLBlock parent) {
        
        super(parent);
    }
    
    public void buildSQL(StringBuilder buf, Arguments args, SQLContext ctx) {
        
        List<String> all = new ArrayList<String>();
        StringBuilder b = new StringBuilder();
        super.buildSQL(b, args, ctx);
        add(b, all);
        
        SQLHook hook = ctx.getHook();
        if (hook != null) {
            SQLBlock [] limit = hook.extraCriteria();
            if (limit != null) {
                for (int i=0; i<limit.length; i++) {
                    // All hook blocks render into the same buffer, so together they form one
                    // combined part.
                    limit[i].buildSQL(b, args, ctx);
                }
                add(b, all);
            }
        }
        
        if (all.size() > 0) {
            buf.append(" WHERE ");
            if (all.size() == 1) {
                buf.append(all.get(0));
            }
            else {
                for (int i=0; i<all.size(); i++) {
                    buf.append(i>0? " AND (" : "(");
                    buf.append(all.get(i));
                    buf.append(')');
                }
            }
        }
    }
    
    /**
     * Moves the buffer's trimmed text into the list and clears the buffer for reuse, skipping an
     * empty buffer. " AND a=1" becomes "a=1" because the first four characters trimmed equal AND,
     * while "ORDER" keeps its text since "ORD" is not OR.
     */
    private void add(StringBuilder buf, List<String> list) {
        
        if (buf.length() == 0) return;
        
        int plen = buf.toString().trim().length();
        if (plen >= 4 && buf.toString().trim().substring(0, 4).trim().equalsIgnoreCase("AND")) {
            list.add(buf.toString().trim().substring(4));
        }
        else if (plen >= 3 && buf.toString().trim().substring(0, 3).trim().equalsIgnoreCase("OR")) {
            list.add(buf.toString().trim().substring(3));
        }
        else {
            list.add(buf.toString().trim().toString());
        }
        
        buf.setLength(0);
    }
}
