/*
 * Carries a message id and an argument array instead of a text message, so the Exception message
 * itself stays unset.
 */
package org.welrilor.util;

public class NamedException extends Exception {
	
    private Object[] data;
    private String msgId;
    
    public NamedException(String msgId, Object ...data) {
    	super();
    	this.msgId = msgId;
		this.data = data;
	}
	
    public Object[] getData() {
		return data;
	}
    
	public String getMsgId() {
		return msgId;
	}
    
}
