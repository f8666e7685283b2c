/*
 * Checks the XML-based formats from end to end: Config loading with typed values, defines and
 * imports; the message-interface schema parser; a full LWS format-parse-format round trip; pattern
 * priority in an XMLFormat subclass; and the refusal of unknown elements. Tests that read the
 * schema parse the shared MI string, and the round trip and refusal tests build LWS formats from
 * its input schema.
 */
package org.welrilor.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.welrilor.message.LWS_MessageFormatFactory;

import org.junit.Test;
import org.welrilor.core.Message;
import org.welrilor.core.MessageFormat;
import org.welrilor.core.MessageInterface;
import org.welrilor.core.MessageSchemaFormat;
import org.welrilor.datatypes.Record;
import org.welrilor.datatypes.Recordset;
import org.welrilor.util.Config;
import org.welrilor.util.Resolver;
import org.welrilor.util.ResourceResolver;

/** The XML engine (SAXTuner, XMLPatterns, XMLBuilder) through the project's own formats. */
public class XMLFormatsTest {

	static InputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The input part declares five members, name, n, tags, addr and rows, in that order, so addr
	 * is at index 3.
	 */
	static final String MI = "<message-interface><input>"
			+ "<field name='name' type='string'/>"
			+ "<field name='n' type='int' default='7' use='optional'/>"
			+ "<field name='tags' type='string[]' use='optional'/>"
			+ "<record name='addr'><field name='city' type='string'/><field name='zip' type='int'/></record>"
			+ "<recordset name='rows' use='optional'><field name='k' type='string'/><field name='v' type='long'/></recordset>"
			+ "</input><output><field name='id' type='string'/></output></message-interface>";

	@Test
	public void configReadsKeysTypedAndArrayValuesAndImports() throws Exception {
		// The map stands for a file system keyed by absolute path; db.xml is reached through the
		// relative href 'db.xml' from /conf/main.xml.
		final Map<String, String> files = new HashMap<String, String>();
		files.put("/conf/main.xml", "<?xml version='1.0'?>\n<!DOCTYPE config SYSTEM 'config.dtd'>\n<config>\n"
				+ "  <define name='root'>/data</define>\n"
				+ "  <key name='App'>\n"
				+ "    <value name='title'>Demo &amp; Co</value>\n"
				+ "    <value name='port' type='int'>8080</value>\n"
				+ "    <value name='on' type='bool'>true</value>\n"
				+ "    <value name='dir' type='expand'>%root%/files</value>\n"
				+ "    <value name='ids' type='int[]'>\n      <item>1</item>\n      <item>2</item>\n    </value>\n"
				+ "    <value name='sizes' type='bytelength[]'><item>1.5KB</item><item>2B</item></value>\n"
				+ "    <key name='db'><import href='db.xml'/></key>\n"
				+ "  </key>\n</config>");
		files.put("/conf/db.xml", "<config><key name='main'><value name='url'>jdbc:x</value></key></config>");
		Config cfg = new Config();
		// Every name the loader asks for must be in the map; a missing one reaches in() as null
		// and throws NullPointerException.
		cfg.load("/conf/main.xml", new ResourceResolver(new Resolver<InputStream>() {
			public InputStream resolve(String name) {
				return in(files.get(name));
			}
		}, null));
		// The key is declared as 'App' but found as "app", so key lookup ignores case; the &amp;
		// entity comes back decoded.
		assertEquals("Demo & Co", cfg.getKey("app").getStringValue("title"));
		assertEquals(8080, cfg.getKey("app").getIntValue("port"));
		assertTrue(cfg.getKey("app").getBooleanValue("on"));
		// %root% is replaced by the define, so '/data' + '/files' gives "/data/files".
		assertEquals("/data/files", cfg.getKey("app").getStringValue("dir"));
		assertArrayEquals(new int[] {1, 2}, (int[]) cfg.getKey("app").getValue("ids"));
		assertEquals("jdbc:x", cfg.getKey("app/db/main").getStringValue("url"));
		// 1.5KB is read as 1.5 × 1024 = 1536 bytes and 2B as 2.
		assertArrayEquals(new long[] {1536, 2}, (long[]) cfg.getKey("app").getValue("sizes"));
		// Exporting a path that does not exist still gives an object, and it has no "db" key.
		assertEquals(null, cfg.export("app/none").getKey("db"));
	}

	@Test
	public void messageInterfaceIsRead() throws Exception {
		MessageInterface mi = new MessageSchemaFormat().parse(in(MI));
		assertEquals(5, mi.getInputSchema().getCount());
		assertEquals("addr", mi.getInputSchema().getName(3));
		assertTrue(mi.getInputSchema().isOptional("n"));
		assertEquals("id", mi.getOutputSchema().getName(0));
	}

	@Test
	public void lwsMessageIsWrittenAndReadBackEqual() throws Exception {
		MessageInterface mi = new MessageSchemaFormat().parse(in(MI));
		Message m = mi.getInputSchema().newInstance();
		// The name holds the XML-special characters <, & and ", a non-ASCII letter and a surrogate
		// pair, and each must survive escaping and UTF-8.
		m.set("name", "a<b & \"c\" \u00e9\ud83d\ude00");
		m.set("n", 3);
		// The null in the middle must come back as null, not as an empty string, and the array
		// must keep its length of 3.
		m.set("tags", new String[] {"x", null, "y"});
		Record addr = ((org.welrilor.datatypes.RecordType) mi.getInputSchema().getType("addr")).newInstance();
		addr.set("city", "Oslo");
		addr.set("zip", 150);
		m.set("addr", addr);
		Recordset rows = ((org.welrilor.datatypes.RecordsetType) mi.getInputSchema().getType("rows")).newInstance();
		Record r = rows.append();
		r.set("k", "one");
		r.set("v", 1L);
		m.set("rows", rows);
		m.setStatus("OK", "fine");

		MessageFormat f = new LWS_MessageFormatFactory().newMessageFormat(mi.getInputSchema(), null);
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		f.format(m, first);
		// A new format instance does the parse, so nothing is shared with the writer except the
		// schema.
		Message back = new LWS_MessageFormatFactory().newMessageFormat(mi.getInputSchema(), null)
				.parse(new ByteArrayInputStream(first.toByteArray()));
		assertEquals("a<b & \"c\" \u00e9\ud83d\ude00", back.getString("name"));
		assertEquals(3, back.getInt("n"));
		assertArrayEquals(new String[] {"x", null, "y"}, (String[]) back.get("tags"));
		assertEquals("Oslo", ((Record) back.get("addr")).getString("city"));
		assertEquals("OK", back.getStatusCode());
		assertEquals("fine", back.getStatusText());
		ByteArrayOutputStream again = new ByteArrayOutputStream();
		new LWS_MessageFormatFactory().newMessageFormat(mi.getInputSchema(), null).format(back, again);
		// Writing the parsed message again must give the same bytes as the first output, which
		// shows that nothing was lost or reordered in the round trip.
		assertEquals(first.toString("UTF-8"), again.toString("UTF-8"));
	}

	/** A format whose named pattern has a priority too. */
	public static class Prioritized extends XMLFormat {
		String seen = "";

		/**
		 * The pattern is named B and has a priority; the pattern on onC builds on it through $B.
		 */
		@Pattern("{1}B=/a/b")
		public void onB(String s) { seen += "b"; }

		@Pattern("$B/c")
		public void onC(String s) { seen += "c"; }

		String read(String xml) throws Exception {
			// seen records which handlers ran and in what order, so read returns that order as a
			// string.
			xpr(xml);
			return seen;
		}
	}

	@Test
	public void namedPatternsMayHaveAPriority() throws Exception {
		// "bc" means the handler for b ran before the one for its nested c, and each ran once.
		assertEquals("bc", new Prioritized().read("<a><b><c/></b></a>"));
	}

	@Test
	public void unknownElementsAreRefused() throws Exception {
		MessageInterface mi = new MessageSchemaFormat().parse(in(MI));
		// Neither <d> nor <bogus/> is in the schema; any exception counts as the refusal.
		String bad = "<message xmlns='http://www.welrilor.org/ns/lws/1.0'><d>a</d><bogus/></message>";
		try {
			new LWS_MessageFormatFactory().newMessageFormat(mi.getInputSchema(), null).parse(in(bad));
			fail(bad);
		} catch (Exception e) {
			// refused
		}
		try {
			// 'inputs' is not a known child of message-interface, and the error message must name
			// that exact element.
			new MessageSchemaFormat().parse(in("<message-interface><inputs/></message-interface>"));
			fail();
		} catch (RuntimeException e) {
			assertEquals("not matched element: 'inputs'", e.getMessage());
		}
	}
}
