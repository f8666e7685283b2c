/*
 * Modulets and a filter that the tests' configuration wires to services: each modulet fills the
 * output Message from the input and its Config, or throws so the framework turns the exception
 * into a status, and TagFilter wraps a modulet's run.
 */
package net.welrilor.core;

import org.welrilor.core.Message;
import org.welrilor.datatypes.Recordset;
import org.welrilor.datatypes.RecordsetType;
import org.welrilor.util.Config;
import org.welrilor.util.NamedException;

/** Modulets and a filter of the tests' own, as users of the framework write theirs. */
public class TestModulets {

	public static class Echo implements Modulet {
		public void process(Message input, Message output, Config cfg) throws Exception {
			output.set("name", input.getString("name"));
			output.set("n", input.get("n"));
			// Reads the keys greeting/text and size/max of the modulet's config; the tests expect
			// "hello" and 9.
			output.set("greeting", cfg.getKey("greeting").getStringValue("text"));
			output.set("max", cfg.getKey("size").getIntValue("max"));
		}
	}

	public static class Fail implements Modulet {
		public void process(Message input, Message output, Config cfg) throws Exception {
			// A plain exception: the caller gets status ERROR with the framework's own text, not
			// "boom".
			throw new IllegalStateException("boom");
		}
	}

	public static class Named implements Modulet {
		public void process(Message input, Message output, Config cfg) throws Exception {
			// The NamedException's code becomes the status code, and the input name goes into its
			// text, as "Oops: bob".
			throw new NamedException("net.welrilor.test.Oops", input.getString("name"));
		}
	}

	public static class Rows implements Modulet {
		public void process(Message input, Message output, Config cfg) throws Exception {
			// The recordset is made from the output schema's type of rows, so its columns are the
			// ones the answer declares.
			Recordset rows = ((RecordsetType) output.getSchema().getType("rows")).newInstance();
			rows.append().set("name", input.getString("name"));
			output.set("rows", rows);
		}
	}

	public static class TagFilter implements ModuletFilter {
		private String tag;

		public void init(Application app, Config params) {
			tag = params.getStringValue("tag");
		}

		public void destroy() {
		}

		public void doFilter(Message input, Message output, Config params, FilterChain chain) throws Exception {
			// The chain runs first, so the tag is set after the modulet and replaces any value it
			// gave.
			chain.doFilter(input, output, params);
			output.set("tag", tag);
		}
	}
}
