/*
 * Holds the order-by choices declared for a statement and writes one of them as an ORDER BY
 * clause. Nothing is written while the context is counting rows. If the context carries a "page"
 * annex whose first "orderby" entry is not blank, that clause is parsed and must be one of the
 * declared choices. Otherwise the first declared choice is used, and all choices are stored back
 * into the annex as strings.
 */
package org.welrilor.sql;

import java.util.Arrays;
import java.util.List;

import org.welrilor.datatypes.Arguments;
import org.welrilor.datatypes.Record;

/**
* orderby声明
*/
class SQLOrders implements SQLFragment {
  private final OrderBy[] orders;

  SQLOrders(List<OrderBy> args) {
    if (args == null || args.size() == 0)
      throw new IllegalArgumentException("args cat not be null or empty");
    Object[] arr = args.toArray();
    orders = new OrderBy[arr.length];
    for (int i = 0; i < arr.length; i++) {
      orders[i] = (OrderBy) arr[i];
    }
  }

  int getOrderByCount() {
    return orders.length;
  }

  OrderBy getOrderBy(int ix) {
    return orders[ix];
  }

  public void buildSQL(StringBuilder buf, Arguments args, SQLContext ctx) {
    if (ctx.getCountFlag())
      return;
    OrderBy order = null;
    Record pi = ctx.getAnnex("page");
    if (pi != null) {
      //如果在页面ANNEX上发现ORDERBY指令
      String[] arr = (String[]) pi.get("orderby");
      if (arr != null && arr.length > 0 && arr[0] != null
          && arr[0].trim().length() != 0) {
        order = OrderBy.parseClause(arr[0]);
        //如果指令的ORDERBY不在ORDERS中，则抛出异常
        if (!Arrays.asList(orders).contains(order)) {
          throw new IllegalArgumentException("'" + order.toString()
              + "'" + " orderby not exist");
        }
      }
    }
    if (order == null) {
      order = orders[0];
      if (pi != null) { //默认使用第一个作为页面的ORDERBY属性
        String[] s = new String[orders.length];
        for (int i = 0; i < s.length; i++) {
          if (orders[i] != null)
            s[i] = orders[i].toString();
        }
        pi.set("orderby", s);
      }
    }
    if (order != null)
      buf.append(" ORDER BY ").append(order);
  }
}
