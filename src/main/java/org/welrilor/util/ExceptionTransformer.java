/*
 * Base for turning an exception into a message id plus technical text; getMessageId joins group
 * and sub with a dot, e.g. "db" and "timeout" give "db.timeout".
 */
package org.welrilor.util;

/**
 * 用于把异常消息转换成服务页面显示的错误消息
 */
public abstract class ExceptionTransformer {
	protected String group;
	
	public ExceptionTransformer(String group){
		this.group =group;
	}
	
	protected String getMessageId(String sub){
		return group!=null?group+"."+sub:sub;
	}
	
	/**
	 * 把exception变换为消息，返回消息id
	 */
	public abstract String transform(Throwable exception, MessageTable messages);

	/**
	 * 从exception中提取技术信息
	 */
	public abstract String getTechInfo(Throwable exception);
	
}
