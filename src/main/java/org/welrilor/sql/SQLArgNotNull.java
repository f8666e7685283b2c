/*
 * Marks an argument as required, so reading a null or missing value throws.
 */
package org.welrilor.sql;

import org.welrilor.datatypes.BasicType;

public class SQLArgNotNull extends SQLArg {
    
    public SQLArgNotNull(final String name, final BasicType type) { super(name, type); }
    
    protected boolean acceptsNull() { return false; }
}
