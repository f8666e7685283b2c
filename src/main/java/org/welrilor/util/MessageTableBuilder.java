/*
 * Collects message templates and exception transformers, then hands both to a MessageTable.
 */
package org.welrilor.util;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageTableBuilder {

	private Map<String, String> messages;

	private List<ExceptionTransformer> transformers;

	public MessageTableBuilder() {
		messages = new HashMap<String, String>();
		transformers = new ArrayList<ExceptionTransformer>();
	}

	/**
	 * Ids are lower-cased. Without override the first template for an id is kept, so adding "a.b"
	 * and then "A.B" keeps the first one.
	 */
	public void addMessage(String id, String template, boolean override) {
		id = id.toLowerCase();
		if (!messages.containsKey(id) || override) {
			messages.put(id, template);
		}
	}

	public void addTransformer(ExceptionTransformer transformer) {
		if (!transformers.contains(transformer)) {
			transformers.add(transformer);
		}
	}

	/**
	 * The class needs a public constructor that takes one String, which receives group. Reflection
	 * failures propagate as checked exceptions.
	 */
	@SuppressWarnings("unchecked")
	public void addTransformer(String className, String group) throws Exception {
		Class et = Class.forName(className);
		Constructor constructor = et.getConstructor(String.class);
		addTransformer((ExceptionTransformer)constructor.newInstance(group));
	}

	/**
	 * Returns null when nothing was added. Otherwise the table keeps this builder's map, so later
	 * addMessage calls show up in it.
	 */
	public MessageTable toMessageTable() {
		return messages.isEmpty() && transformers.isEmpty() ? null : new MessageTable(messages, transformers);
	}
}
