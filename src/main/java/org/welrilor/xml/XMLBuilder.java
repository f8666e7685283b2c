/*
 * Writes XML call by call to an attached byte stream, keeping a stack of open element names so
 * end() closes them in reverse order. After element() the start tag is left open so attr() can
 * extend it; the next element, text, end or detach closes it with '>'. attach() must come first,
 * since it creates the writer the other methods use.
 */
package org.welrilor.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.welrilor.io.EscapableWriter;
import org.welrilor.io.Escaper;

/**
 ** A streaming XML writer: elements are ended in the reverse order of
 *   their start, characters the encoding can not hold are written as
 *   character references.
 */
public class XMLBuilder {

	/**
	 * Used for characters the writer's encoding cannot hold: code point 8364 becomes "&#8364;".
	 */
	private static final Escaper CHAR_REF = new Escaper() {
		@Override
		public char[] escape(int codepoint) {
			return ("&#" + codepoint + ";").toCharArray();
		}
	};

	private OutputStream out;
	private EscapableWriter writer;
	private ArrayList<String> names = new ArrayList<String>();
	/**
	 * True while a start tag lacks its closing '>', so attributes may still be added.
	 */
	private boolean inStartTag;

	public XMLBuilder attach(OutputStream out) throws IOException {
		this.out = out;
		names.clear();
		inStartTag = false;
		setEncoding("UTF-8");
		return this;
	}

	/**
	 ** Flush all written, the output stays open.
	 */
	public XMLBuilder detach() throws IOException {
		closeStartTag();
		writer.flush();
		writer = null;
		out = null;
		return this;
	}

	/**
	 ** Start the document with the XML declaration of that encoding.
	 */
	public XMLBuilder document(String encoding) throws IOException {
		setEncoding(encoding);
		writer.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
		return this;
	}

	public XMLBuilder element(String name) throws IOException {
		closeStartTag();
		writer.write('<');
		writer.write(name);
		names.add(name);
		inStartTag = true;
		return this;
	}

	/**
	 * Writes into the open start tag, so it belongs right after element or attr; a null value
	 * writes nothing.
	 */
	public XMLBuilder attr(String name, String value) throws IOException {
		if (value != null) {
			writer.write(' ');
			writer.write(name);
			writer.write("=\"");
			escape(value, true);
			writer.write('"');
		}
		return this;
	}

	public XMLBuilder attrs(Map attrs) throws IOException {
		for (Iterator it = attrs.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			attr(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
		}
		return this;
	}

	public XMLBuilder text(String text) throws IOException {
		closeStartTag();
		if (text != null) escape(text, false);
		return this;
	}

	/**
	 ** End the element last started.
	 */
	public XMLBuilder end() throws IOException {
		// An empty stack makes this remove throw IndexOutOfBoundsException.
		String name = names.remove(names.size() - 1);
		// With no content since the start tag, the element closes as empty: element("a") then
		// end() writes "<a/>".
		if (inStartTag) {
			writer.write("/>");
			inStartTag = false;
		} else {
			writer.write("</" + name + ">");
		}
		return this;
	}

	/**
	 ** End the elements up to and including the latest one of that name.
	 */
	public XMLBuilder end(String name) throws IOException {
		// With a, b, c open, end("a") closes c, then b, then a; a name that is not open empties
		// the stack and then get(-1) throws.
		while (!name.equals(names.get(names.size() - 1)))
			end();
		return end();
	}

	private void setEncoding(String encoding) throws IOException {
		// A fresh writer over the same stream; open names and the start-tag state are kept.
		writer = new EscapableWriter(out, encoding);
		writer.setEscaper(CHAR_REF);
	}

	private void closeStartTag() throws IOException {
		if (inStartTag) {
			writer.write('>');
			inStartTag = false;
		}
	}

	private void escape(String s, boolean inAttr) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': writer.write("&amp;"); break;
			case '<': writer.write("&lt;"); break;
			case '>': writer.write("&gt;"); break;
			// Quotes, newlines and tabs are escaped only inside attributes, where they would end
			// the value or be normalized to spaces; carriage returns are always escaped because
			// parsers normalize them in text as well.
			case '"': writer.write(inAttr ? "&quot;" : "\""); break;
			case '\n': writer.write(inAttr ? "&#10;" : "\n"); break;
			case '\r': writer.write("&#13;"); break;
			case '\t': writer.write(inAttr ? "&#9;" : "\t"); break;
			default: writer.write(c);
			}
		}
	}
}
