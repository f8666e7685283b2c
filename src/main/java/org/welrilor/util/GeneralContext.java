/*
 * Lets a context record an error and hand it back later.
 */
package org.welrilor.util;

public interface GeneralContext {
	public void setError(Throwable error);
	public Throwable getError();
}
