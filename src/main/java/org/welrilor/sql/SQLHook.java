package org.welrilor.sql;

import java.util.ArrayList;
import java.util.List;

/**
* Add direct SQL for SQL class method invoking: extra criteria,
* statements built before and after the method's SQL, and an extension
* that translates extended blocks.
*/
public class SQLHook {
  /** 条件语句列表 */
  private List<SQLBlock> criteria;
  /** 前置语句 */
  private SQLBlock prefix;  
  /** 后置语句 */
  private SQLBlock suffix;
  /** SQL类扩展*/
  private SQLClassExtension ext;

  /**添加一个查询条件*/
  public void addCriteria(SQLBlock b) {
    // The list is created lazily on the first criterion, so a hook that never got one keeps it
    // null.
    if (criteria == null) criteria = new ArrayList<SQLBlock>();
    criteria.add(b);
  }
  /**返回所有的条件*/
  public SQLBlock[] extraCriteria() {
    // Returns null, not an empty array, when no criterion was ever added, so callers must check
    // for null.
    return criteria == null ? null : criteria.toArray(new SQLBlock[criteria.size()]);
  }
  /**设置SQL执行之前要执行的语句*/
  public void setPrefix(SQLBlock b) {
    this.prefix = b;
  }

  public SQLBlock getPrefix() {
    return prefix;
  }
  /**设置SQL执行之后要执行的语句*/
  public void setSuffix(SQLBlock b) {
    this.suffix = b;
  }

  public SQLBlock getSuffix() {
    return this.suffix;
  }

  public void setExtension(SQLClassExtension ext) {
    this.ext = ext;
  }

  /**
   * Without an extension, the extended block is returned untranslated.
   */
  SQLBlock translate(SQLExtBlock extblock, SQLContext sqlctx) {
    if (ext == null) return extblock;
    return ext.translate(extblock, sqlctx);
  }
}
