/*
 * An SQLBlock whose content is emitted conditionally, controlled by a numeric type and an optional
 * test expression. Type 1 and 2 blocks need their test set before any content is appended, a type
 * 3 block accepts content only while it has no test, and a type 4 block must have a test by the
 * time it is rendered.
 */
package org.welrilor.sql;

import org.welrilor.datatypes.Arguments;

class TestBlock extends SQLBlock {
    
    final int type;
    Expr test;
    
    TestBlock(SQLBlock parent, int type) {
        
        super(parent);
        this.type = type;
    }
    
    public SQLBlock append(SQLFragment f) {
        
        // types 1 and 2 need their test before content, type 3 takes no test
        if (((type==1 || type==2) && test==null)
                || type==3 && test!=null) {
            throw new IllegalArgumentException();
        }
        
        super.append(f);
        
        return this;
    }
    
    boolean isType(int type) {
        
        return type == this.type;
    }
    
    /**
     * The test may be set only once; a second call throws.
     */
    void setTest(Expr e) {
        
        if (test != null) {
            throw new RuntimeException("already set expr");
        }
        test = e;
    }
    
    Expr getTest() {
        
        return test;
    }
    
    /**
     * Content is emitted when a type 3 block has no test or when the test evaluates to true;
     * rendering is refused outright when the context is flagged both batch and prepared.
     */
    public void buildSQL(StringBuilder buf, Arguments args, SQLContext ctx) {
        
        if (ctx.getBatchFlag() && ctx.getPreparedFlag()) {
            throw new RuntimeException("SQLString block not support batch+prepare");
        }
        
        if (type == 4 && test == null) {
            throw new IllegalArgumentException("optional block must has test expr");
        }
            
        if ((type == 3 && test == null)
                || test.toBoolean(args, ctx)) {
            
            super.buildSQL(buf, args, ctx);
        }
    }
}
