package org.welrilor.xml;

/**
 ** Thrown by a format to stop the parsing quietly.
 */
public class UserAbortException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UserAbortException() {
		super();
	}
}
