package org.welrilor.datatypes;

/**
 * constraint violation exception.
 * 
 */
public class ConstraintViolationException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;
	protected String subject;
	/**
	 * -1 means there is no element index. DateRangeConstraint sets it to an array position, or to
	 * 0 or 1 for a range's lower or upper bound.
	 */
	protected int    index = -1;
	protected Object data;
	protected BasicType  type;
	
	protected ConstraintViolationException() {}
	
	/**
	 * @return Returns the subject.
	 */
	public String getSubject() {
		return subject;
	}
	/**
	 * @param subject The subject to set.
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	/**
	 * @param i The index to set.
	 */
	public void setIndex(int i) {
		this.index = i;
	}
	
	/**
	 * @return Returns the index.
	 */
	public int getIndex() {
		return index;
	}
	/**
	 * @return Returns the data.
	 */
	public Object getData() {
		return data;
	}
	/**
	 * @param data The data to set.
	 */
	public void setData(Object data) {
		this.data = data;
	}
	/**
	 * @return Returns the type.
	 */
	public BasicType getDataType() {
		return type;
	}
	/**
	 * @param type The type to set.
	 */
	public void setDataType(BasicType type) {
		this.type = type;
	}
	
	public String getMessage() {
		// The message is built from the fields when it is called, so later setter calls are
		// reflected. Unset fields print as null.
		return "name: "+subject+", type: "+type+", value: "+data;
	}
}
