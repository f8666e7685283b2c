/*
 * Callback that receives a running progress total and answers a boolean query.
 */
package org.welrilor.util;

public interface MfdpCallback {

	public void reportProgress(long totalCurrent);

	public boolean queryDelSign();
}
