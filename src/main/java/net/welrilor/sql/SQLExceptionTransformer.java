/*
 * Turns SQLExceptions into readable messages through a MessageTable.
 */
package net.welrilor.sql;

import java.sql.SQLException;

import org.welrilor.util.ExceptionTransformer;
import org.welrilor.util.MessageTable;

/**
 * SQL类异常转换器类.
 * <p>
 * 对{@link SQLException}，用消息表(MessageTable)中ID（格式为"S"+SQLState）对应的信息格式化原来的异常消息；
 * 其他异常返回null。
 */

public class SQLExceptionTransformer extends ExceptionTransformer {

    public SQLExceptionTransformer(String group) {
	super(group);
    }

    @Override
    public String transform(Throwable t, MessageTable table) {
	// For example, SQLState 23000 gives the id "S23000", resolved through the group, and the
	// original message fills the format.
	return (t instanceof SQLException) ? table
		.format(super.getMessageId("S" + ((SQLException) t).getSQLState()), t.getMessage()) : null;
    }

    @Override
    public String getTechInfo(Throwable t) {
	// No technical detail is ever returned, for any throwable.
	return null;
    }

}
