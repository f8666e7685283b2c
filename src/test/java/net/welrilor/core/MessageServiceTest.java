/*
 * Drives MessageGate over HTTP against the test web application: serving message interfaces,
 * registering upload file names in the fid index file, and the status element answered on each
 * error path. Answers are decoded by output(), which fetches the service's .mi and parses the body
 * with its output schema. Other tests go through LWS_Client, and through test.echo check that
 * input defaults, config values, filters and field constraints are applied around a modulet.
 */
package net.welrilor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.welrilor.test.WebApp.get;
import static org.welrilor.test.WebApp.lws;
import static org.welrilor.test.WebApp.post;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import net.welrilor.message.LWS_Client;
import net.welrilor.message.LWS_MessageFormatFactory;

import org.junit.Test;
import org.welrilor.core.Message;
import org.welrilor.core.MessageSchemaFormat;
import org.welrilor.core.MessageService;
import org.welrilor.datatypes.Recordset;
import org.welrilor.test.WebApp;
import org.welrilor.test.WebApp.Response;

/** MessageGate, Application and UploadApply through HTTP against the shipped web application. */
public class MessageServiceTest {

	static final String XML = "text/xml; charset=UTF-8";

	/**
	 * Fetches the interface anew for each call; a body that is not a valid answer for that schema
	 * makes parse throw.
	 */
	static Message output(String mi, Response r) throws Exception {
		return new LWS_MessageFormatFactory().newMessageFormat(
				new MessageSchemaFormat().parse(new ByteArrayInputStream(get(mi).body)).getOutputSchema(), null)
				.parse(new ByteArrayInputStream(r.body));
	}

	@Test
	public void messageInterfaceIsServedAndUnknownIdIs404() throws Exception {
		Response r = get("/gate/mi/UploadApply.mi");
		assertEquals(200, r.status);
		// The interface comes back as XML text declaring its fields.
		assertTrue(r.text().contains("<field name=\"filename\" type=\"string\"/>"));
		assertEquals(404, get("/gate/mi/nothere.mi").status);
	}

	@Test
	public void uploadApplyRegistersEachFileName() throws Exception {
		String[] fids = new String[3];
		for (int i = 0; i < 3; i++) {
			// Each name holds a character above U+FFFF, written in Java as a surrogate pair, so
			// the index must keep it as one character.
			Response r = post("/gate/uploadapply", XML, lws("<d>a" + i + "\ud83d\ude00.txt</d>"));
			assertEquals(200, r.status);
			Message out = output("/gate/mi/uploadapply.mi", r);
			assertEquals(null, out.getStatusCode());
			fids[i] = out.getString("fid");
		}
		// The index is read as GBK; the character appears as the single reference &#128512;, not
		// as two surrogate halves.
		String index = new String(Files.readAllBytes(new File("target/upload/fidIndex.xml").toPath()), "GBK");
		for (int i = 0; i < 3; i++)
			assertTrue(index, index.contains("<" + fids[i] + " filename=\"a" + i + "&#128512;.txt\"/>"));

		// registrations at the same time
		java.util.List<java.util.concurrent.Future<Response>> calls = new java.util.ArrayList<>();
		// Forty registrations from eight threads: every fid answered must be in the index
		// afterwards, so no concurrent write may drop another's entry.
		java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(8);
		for (int i = 0; i < 40; i++)
			calls.add(pool.submit(() -> post("/gate/uploadapply", XML, lws("<d>b.txt</d>"))));
		pool.shutdown();
		// Waits for every call before reading the index.
		for (java.util.concurrent.Future<Response> call : calls) call.get();
		index = new String(Files.readAllBytes(new File("target/upload/fidIndex.xml").toPath()), "GBK");
		for (java.util.concurrent.Future<Response> call : calls)
			assertTrue(index.contains("<" + output("/gate/mi/uploadapply.mi", call.get()).getString("fid") + " "));
	}

	@Test
	public void errorPathsAnswerAStatus() throws Exception {
		// Each case answers 200 with a status element: a null required field gives notReadyFields,
		// a wrong content type ContentTypeError, an unknown service MessageInterfaceError, a plain
		// exception ERROR with user null since /gate sets no UID, and a NamedException its own
		// code.
		assertEquals("<status code=\"net.welrilor.core.notReadyFields\">Fields not filled in: filename</status>",
				status(post("/gate/uploadapply", XML, lws("<null/>"))));
		assertEquals("<status code=\"ContentTypeError:text/plain\">ContentTypeError:text/plain</status>",
				status(post("/gate/uploadapply", "text/plain", lws("<d>x</d>"))));
		assertEquals("<status code=\"MessageInterfaceError\">'nothere' msginterface error</status>",
				status(post("/gate/nothere", XML, lws("<d>x</d>"))));
		String failed = status(post("/gate/test.fail", XML, lws("<d>x</d>")));
		assertTrue(failed, failed.startsWith("<status code=\"ERROR\">Modulet test.fail failed for user null at "));
		assertEquals("<status code=\"net.welrilor.test.Oops\">Oops: bob</status>",
				status(post("/testgate/test.named", XML, lws("<d>bob</d>"))));
		MessageService service = (MessageService) WebApp.context.getServletContext()
				.getAttribute("org.welrilor.core.MessageService");
		// Called directly with an unknown id, process answers an ERROR status rather than
		// throwing.
		assertEquals("ERROR", service.process("nothere", null, null).getStatusCode());
	}

	static String status(Response r) throws Exception {
		String s = r.text();
		// Cuts out the status element, 9 being the length of "</status>"; text without one comes
		// back whole.
		int i = s.indexOf("<status");
		return i < 0 ? s : s.substring(i, s.indexOf("</status>") + 9);
	}

	@Test
	public void lwsClientCallsTheRunningApplication() throws Exception {
		// LWS_Client builds the input from the service's interface and posts it; test.rows answers
		// a recordset whose first row carries the name sent.
		LWS_Client client = new LWS_Client(WebApp.url() + "/gate");
		Message in = client.createInput("uploadapply");
		in.set("filename", "c.txt");
		Message out = client.invoke("uploadapply", in);
		assertTrue(out.getString("fid").matches("f\\d+"));
		LWS_Client tests = new LWS_Client(WebApp.url() + "/testgate");
		in = tests.createInput("test.rows");
		in.set("name", "ann");
		assertEquals("ann", ((Recordset) tests.invoke("test.rows", in).get("rows")).next().getString("name"));
	}

	@Test
	public void applicationAppliesDefaultsTemplatesFiltersAndConstraints() throws Exception {
		// Fields are name, n, a third field and tag; n is sent null and comes back 7, so a default
		// fills it before Echo copies it. greeting and max come from the modulet's config and tag
		// from TagFilter.
		Response r = post("/testgate/test.echo", XML, lws("<d>ann</d><null/><null/><d>red</d>"));
		Message out = output("/testgate/mi/test.echo.mi", r);
		assertEquals(null, out.getStatusText());
		assertEquals("ann", out.getString("name"));
		assertEquals(7, out.getInt("n"));
		assertEquals("hello", out.getString("greeting"));
		assertEquals(9, out.getInt("max"));
		assertEquals("filtered", out.getString("tag"));
		assertTrue(WebApp.consoleText().contains("output message(test.echo):"));

		// "toolong" for name and "pink" in the fourth field are refused while parsing the input,
		// so the modulet never runs.
		assertEquals("<status code=\"ParseInputMessageError\">ParseInputMessageError</status>",
				status(post("/testgate/test.echo", XML, lws("<d>toolong</d><null/><null/><null/>"))));
		assertEquals("<status code=\"ParseInputMessageError\">ParseInputMessageError</status>",
				status(post("/testgate/test.echo", XML, lws("<d>a</d><null/><null/><d>pink</d>"))));
		// "abc" in the third field fails with status ERROR, while "ABC" in both name and third
		// field passes.
		assertEquals("<status code=\"ERROR\">Failed</status>",
				status(post("/testgate/test.echo", XML, lws("<d>a</d><null/><d>abc</d><null/>"))));
		assertEquals("ABC", output("/testgate/mi/test.echo.mi",
				post("/testgate/test.echo", XML, lws("<d>ABC</d><null/><d>ABC</d><null/>"))).getString("name"));
	}
}
