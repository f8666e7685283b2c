/*
 * Builds one single-quoted SQL string literal from plain text and not-null argument fragments.
 * Each fragment is built into a scratch buffer with the prepared flag off, so arguments render as
 * literals. Plain text is escaped with SQLArg.escape.
 */
package org.welrilor.sql;

import org.welrilor.datatypes.Arguments;

/**
* 文本数据块，单号分隔,根据动态变量处理将根据 \' 进行转吗处理
*/
class SQLString extends SQLBlock {
  SQLString(SQLBlock parent) {
    super(parent);
  }
  public SQLBlock append(SQLFragment f){
    // The class is compared exactly, so subclasses of SQLArgNotNull are rejected.
    if(f.getClass()==SQLArgNotNull.class||f instanceof SQLPlainText)
      list.add(f);
    else 
      throw new IllegalArgumentException("SQLString block only support append 'SQLArgNotNull' and 'SQLPlainText'");
    return this;
  }
  public void buildSQL(StringBuilder buf, Arguments args, SQLContext ctx) {
    if (ctx.getBatchFlag() && ctx.getPreparedFlag())
      throw new RuntimeException("SQLString block not support batch+prepare");
    StringBuilder b = new StringBuilder();
    boolean s = ctx.getPreparedFlag();
    if(s)ctx.setPrepareFlag(false);
    buf.append("'");//首先进行一次界定
    for (SQLFragment f:list) {
      f.buildSQL(b,args,ctx);
      if(f instanceof SQLPlainText){
        SQLArg.escape(b);
        buf.append(b);
      }
      else if(f instanceof SQLArg){
         //界定将被转移，所以去掉字符串界定符
        if(b.charAt(0)=='\''){
          buf.append(b,1,b.length()-1);
        }else{
          buf.append(b);
        }
      }
      b.setLength(0);
    }
    buf.append("'");//最后进行一次界定
    if(s)ctx.setPrepareFlag(s);
  }
}
