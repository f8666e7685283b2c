/*
 * Parses one ORDER BY item of the form "[prefix.]name [asc|desc]" into a lower-cased prefix, name
 * and direction. The column type is not known at parse time and is set later through setType.
 * Equality and printing use only prefix, name and direction.
 */
package org.welrilor.sql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.welrilor.datatypes.BasicType;
import org.welrilor.util.Strings;

class OrderByColumn {
    
    private final String prefix;  // 前缀
    private final String name;    // 列名
    private BasicType type;       // 类型
    private final boolean desc;   // 升序 还是 降序
    
    /**
     * Groups 2, 3 and 5 capture the prefix, the name and the direction. Each part must be made of
     * word characters only.
     */
    private static final Pattern ORDER_BY = Pattern.compile("((\\w+)\\.)?(\\w+)(\\s+(asc|desc))?");

    OrderByColumn(final String prefix, final String name, final boolean desc) {
        // A missing prefix is stored as "", so equals can compare prefixes without null checks.
        this.prefix = (prefix == null ? "" : prefix).toLowerCase();
        this.name = name.toLowerCase();
        this.desc = desc;
    }
    
    static OrderByColumn parse(String exp) {
        
        // The input is lower-cased before matching, so "T.Name DESC" gives prefix "t", name "name"
        // and desc true.
        final Matcher m = ORDER_BY.matcher(exp.trim().toLowerCase());
        
        if(! m.matches()) {
            throw new IllegalArgumentException("不正确的 order by 字段： '"+exp+"'");
        }

        final String prefix = m.group(2);
        final String name = m.group(3);
        final String order = m.group(5);
        
        return new OrderByColumn(prefix, name, "desc".equals(order));
    }
    
    String getName() { return this.name; }
    
    void setType(BasicType t) { type = t; }
    BasicType getType() { return type; }
    
    boolean desc() { return desc; }
    
    /**
     * The mutable type is left out, so two parsed columns compare equal whatever type is set on
     * them later.
     */
    public boolean equals(Object obj) {
        if(obj instanceof OrderByColumn) {
            OrderByColumn c = (OrderByColumn)obj;
            if(c.prefix.equals(prefix) && c.name.equals(name) && c.desc == desc) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    public String toString() {
        // Ascending order is implied, so "a.x asc" prints as "a.x".
        return (Strings.isNotEmpty(prefix) ? prefix + "." : "") + name + (desc ? " desc" : "");
    }
}
