/*
 * Stores the last reported total against a settable total that starts at 1; queryDelSign always
 * answers false.
 */
package org.welrilor.util;

public class MfdpProgress implements MfdpCallback {

	private long totalCurrent;

	private long total;

	public MfdpProgress() {
		totalCurrent = 0;
		total = 1;
	}

	public void setTotal(long value) {
		total = value;
	}

	public long getTotal() {
		return total;
	}

	public long getTotalCurrent() {
		return totalCurrent;
	}

	/**
	 * Totals of 1024 and up are first scaled down by 1024, which shrinks c before it is multiplied
	 * by 100. For example, total 2048 and current 1024 give 1*100/2 = 50.
	 */
	public long getProgress() {
		long t, c;
		if (total < 1024) {
			t = total;
			c = totalCurrent;
		} else {
			t = total / 1024;
			c = totalCurrent / 1024;
		}
		return (c * 100) / t;
	}

	public boolean queryDelSign() {
		return false;
	}

	public void reportProgress(long totalCurrent) {
		this.totalCurrent = totalCurrent;
	}
}
