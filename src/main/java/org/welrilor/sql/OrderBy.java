/*
 * Holds a parsed ORDER BY column list. It is built by splitting the clause text on commas and
 * parsing each piece with OrderByColumn. It can print the list back and compare two lists column
 * by column.
 */
package org.welrilor.sql;

class OrderBy {
    
    private OrderByColumn[] columns;
    
    OrderBy() {}
    OrderBy(final OrderByColumn[] columns) {this.columns = columns;}
    
    static OrderBy parseClause(String s) {
        
        s = s.trim();
        
        OrderBy order = new OrderBy();

        // An empty or blank clause gives one empty piece, which fails to parse. Any failing piece
        // is rethrown with the whole clause in the message.
        final String[] arr = s.split(",");
        order.columns = new OrderByColumn[arr.length];
        for(int i = 0; i < arr.length; i++) {
            try {
                order.columns[i] = OrderByColumn.parse(arr[i]);
            } catch(Exception e) {
                throw new IllegalArgumentException("不正确的 order by 表达式: '"+s+"'");
            }
        }
        return order;
    }

    int getColumnCount() { return columns.length; }
    OrderByColumn getColumn(int index) { return columns[index]; }

    /**
     * Columns are joined with bare commas in their normalised form, for example "t.a,b desc".
     */
    public String toString() {
        StringBuilder b = new StringBuilder();
        for(int i = 0; i < columns.length; i++) {
            if(i > 0) b.append(',');
            b.append(columns[i]);
        }
        return b.toString();
    }
    
    /**
     * Equal only when both have the same number of columns and every pair in the same position is
     * equal, so the order of columns matters.
     */
    public boolean equals(Object other) {
        if(other instanceof OrderBy) {
            OrderBy t = (OrderBy)other;
            if(t.getColumnCount() != getColumnCount()) { return false; }
            for(int i = 0; i < t.getColumnCount(); i++) {
                if(! columns[i].equals(t.columns[i])) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
