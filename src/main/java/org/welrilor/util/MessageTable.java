/*
 * Resolves message ids to MessageFormat templates and turns throwables into messages by asking
 * exception transformers in order. Ids are lower-cased on lookup to match the lower-cased keys
 * that MessageTableBuilder stores.
 */
package org.welrilor.util;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

public class MessageTable {

	private final Map<String, String> messages;

	private final ExceptionTransformer[] transformers;

	/**
	 * The transformer list is copied into an array, and a null list becomes an empty array. The
	 * message map is kept as given, not copied.
	 */
	MessageTable(Map<String, String> messages, List<ExceptionTransformer> transformers) {
		this.messages = messages;
		if (transformers != null) {
			this.transformers = new ExceptionTransformer[transformers.size()];
			for (int i = 0; i < transformers.size(); i++) {
				this.transformers[i] = transformers.get(i);
			}
		} else {
			this.transformers = new ExceptionTransformer[0];
		}
	}

	public String format(String id, Object... args) {
		String pattern = messages.get(id.toLowerCase());
		return pattern != null ? MessageFormat.format(pattern, args) : null;
	}

	/**
	 * The first transformer that returns non-null wins. The result is null when none does or when
	 * there are no transformers. getTechInfo follows the same rule.
	 */
	public String format(Throwable t) {
		String message = null;
		for (ExceptionTransformer et : transformers) {
			message = et.transform(t, this);
			if (message != null) {
				break;
			}
		}
		return message;
	}

	public String getTechInfo(Throwable t) {
		String techInfo = null;
		for (ExceptionTransformer et : transformers) {
			techInfo = et.getTechInfo(t);
			if (techInfo != null) {
				break;
			}
		}
		return techInfo;
	}
}
