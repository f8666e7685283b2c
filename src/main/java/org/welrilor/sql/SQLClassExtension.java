/*
 * Lets a class turn an extension block into an ordinary SQLBlock, using the current context.
 */
package org.welrilor.sql;

public interface SQLClassExtension {
    public SQLBlock translate(SQLExtBlock ext, SQLContext ctx);
}
