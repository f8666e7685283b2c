/*
 * Keeps form parts in insertion order with a name-to-index map. A repeated name points the map at
 * the newest part, while earlier parts stay reachable by index. Out-of-range indexes give null.
 */
package org.welrilor.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultipartFormData {

	private Map<String, Integer> tables;

	private List<FormData> fds;

	public MultipartFormData() {
		tables = new HashMap<String, Integer>();
		fds = new ArrayList<FormData>();
	}

	public int getCount() {
		return fds.size();
	}

	public void add(FormData data) {
		tables.put(data.getName(), fds.size());
		fds.add(data);
	}

	public FormData get(String name) {
		Integer i = tables.get(name);
		return i == null ? null : fds.get(i);
	}

	public FormData get(int i) {
		return i < 0 || i >= getCount() ? null : fds.get(i);
	}
}
