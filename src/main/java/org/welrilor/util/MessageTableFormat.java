/*
 * Parses a message-table XML document into a MessageTableBuilder through XMLFormat's pattern
 * callbacks. Group and message handlers track the current ids and the override scope in fields.
 * Each message text is stored under "group.message". include elements parse another document into
 * the same builder.
 */
package org.welrilor.util;

import org.welrilor.xml.Pattern;
import org.welrilor.xml.XMLFormat;

public class MessageTableFormat extends XMLFormat {

	private MessageTableBuilder builder;

	private String groupId;

	private String messageId;

	private String overrideScope;

	private ResourceResolver resolver;

	public MessageTableFormat(ResourceResolver resolver) {
		this.resolver = resolver;
	}

	public MessageTable parse(Object src) throws Exception {
		parse(src, new MessageTableBuilder());
		return builder.toMessageTable();
	}

	/**
	 * Resets the per-document state. A string without '<' is treated as a resource name. While it
	 * is parsed, resolver is swapped for one relative to it, so nested includes resolve against
	 * that location; the original is restored afterwards.
	 */
	protected void parse(Object src, MessageTableBuilder builder) throws Exception {
		overrideScope = null;
		messageId = null;
		groupId = null;
		this.builder = builder;
		if (src instanceof String && resolver != null && ((String)src).indexOf("<") < 0) {
			ResourceResolver oldresolver = resolver;
			resolver = oldresolver.relativize((String)src);
			xpr(oldresolver.resolve((String)src));
			resolver = oldresolver;
		} else {
			xpr(src);
		}
	}

	@Pattern("/message-table")
	public void onMessageTable(String text) {
		if (Boolean.valueOf(xe.attr("override"))) {
			overrideScope = "message-table";
		}
	}

	/**
	 * The widest override wins: a nested element sets overrideScope only when none is active, and
	 * only the element that set it clears it at its end.
	 */
	@Pattern("/message-table/group/^$")
	public void onGroup(String text) {
		if (!xe.isEnd()) {
			groupId = xe.attr("id");
			if (groupId == null) {
				throw new RuntimeException("group must has 'id' attribute");
			}
			if (overrideScope == null && Boolean.valueOf(xe.attr("override"))) {
				overrideScope = "group";
			}
		} else {
			groupId = null;
			if (overrideScope != null && overrideScope.equals("group")) {
				overrideScope = null;
			}
		}
	}

	/**
	 * Text callbacks store the template, while start and end callbacks track messageId. For group
	 * "err" and message "notFound", the key becomes "err.notfound" once the builder lower-cases
	 * it.
	 */
	@Pattern("/message-table/group/message/^%$")
	public void onMessage(String text) {
		if (text != null) {
			builder.addMessage(groupId + "." + messageId, text, overrideScope != null);
		} else if (!xe.isEnd()) {
			messageId = xe.attr("id");
			if (messageId == null) {
				throw new RuntimeException("message must has 'id' attribute");
			}
			if (overrideScope == null && Boolean.valueOf(xe.attr("override"))) {
				overrideScope = "message";
			}
		} else {
			messageId = null;
			if (overrideScope != null && overrideScope.equals("message")) {
				overrideScope = null;
			}
		}
	}

	@Pattern("/message-table/exception-transformer")
	public void onTransformer(String text) throws Exception {
		String className = xe.attr("class");
		if (className == null) throw new RuntimeException("must assign class");
		builder.addTransformer(className, xe.attr("group"));
	}

	@Pattern("/message-table/include")
	public void onInclude(String text) throws Exception {
		String href = xe.attr("href");
		if (href == null) throw new RuntimeException("must assign filename");
		try {
			// The included file shares this builder but starts with no override scope, so an
			// enclosing override does not carry into it.
			new MessageTableFormat(resolver).parse(href, builder);
		} catch (Exception e) {
			throw new RuntimeException("can't include '" + href + "'", e);
		}
	}

	@Pattern("*")
	public void onError(String text) {
		throw new RuntimeException("not matched element: '" + xe.name() + "'");
	}
}
