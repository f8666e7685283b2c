package org.welrilor.xml;

/**
 ** Thrown by a format to hand the current element to another format,
 *   a null format means to skip the element's subtree.
 */
public class ChangeReceiverException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final XMLFormat format;

	public ChangeReceiverException(XMLFormat format) {
		super();
		this.format = format;
	}

	public XMLFormat getFormat() {
		return format;
	}
}
