/*
 * Writes a string argument straight into the SQL text, for example as a table or column name, with
 * no quoting or placeholder. It throws in batch prepared mode. Only word characters are accepted
 * unless the context allows special identities.
 */
package org.welrilor.sql;

import org.welrilor.datatypes.Arguments;
import org.welrilor.datatypes.BasicType;

class SQLArgIdentity extends SQLArgNotNull{

    SQLArgIdentity(String name){
        super(name, BasicType.STRING);
    }

    public void buildSQL(StringBuilder buf,Arguments args,SQLContext ctx){

        if(ctx.getBatchFlag() && ctx.getPreparedFlag()){
            throw new RuntimeException("SQLArgIdentity block not support batch+prepare");
        }

        String s = args.getString(name);
        // The whole value must be letters, digits or underscores. "user_01" passes, while "a b" or
        // "t.x" is rejected.
        if(!s.matches("\\w+") && (ctx == null || !ctx.getSpecIdentity())) {
            throw new IllegalArgumentException("SQLArgIdentity can not has space");
        }
        buf.append(s);
    }
}
