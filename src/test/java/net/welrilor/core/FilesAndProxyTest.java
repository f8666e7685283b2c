package net.welrilor.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;
import org.welrilor.test.WebApp;
import org.welrilor.test.WebApp.Browser;
import org.welrilor.test.WebApp.Response;
import org.welrilor.util.Streams;

/** FileGate and BrokerGate through HTTP, signed on through the AuthGate stand-in. */
public class FilesAndProxyTest {

	static final byte[] DATA = "first line\r\n--not a boundary\r\n\u0000\u00ff end".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);

	static byte[] multipart(String fileName, byte[] data) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(("--BoUnDaRy\r\nContent-Disposition: form-data; name=\"f\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		b.write(data);
		b.write("\r\n--BoUnDaRy--\r\n".getBytes("UTF-8"));
		return b.toByteArray();
	}

	static String upload(Browser b, String fileName) throws Exception {
		String u = WebApp.url();
		String fid = b.get(u + "/file/upload/apply?filename=" + URLEncoder.encode(fileName, "UTF-8")).text();
		assertTrue(fid, fid.startsWith("f"));
		Response r = b.request("POST", u + "/file/upload/" + fid, "multipart/form-data; boundary=BoUnDaRy",
				multipart(fileName, DATA));
		assertEquals(fid + ":" + fileName, r.text());
		return fid;
	}

	@Test
	public void uploadAnswersTheFidAndItsProgress() throws Exception {
		String u = WebApp.url();
		Browser b = SignOnTest.signedOn("ann@a");
		upload(b, "a.txt");

		String fid = b.get(u + "/file/upload/apply?filename=b.txt").text();
		byte[] body = multipart("b.txt", DATA);
		HttpURLConnection c = (HttpURLConnection) new URL(u + "/file/upload/" + fid).openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("Cookie", b.cookieHeader());
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=BoUnDaRy");
		c.setFixedLengthStreamingMode(body.length);
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body, 0, 60);
		out.flush();
		String progress = "end";
		for (int i = 0; i < 10 && progress.equals("end"); i++)
			progress = b.get(u + "/file/upload/query?fid=" + fid).text();
		assertTrue(progress, progress.matches("\\d+/" + body.length));
		out.write(body, 60, body.length - 60);
		out.close();
		assertEquals(fid + ":b.txt", Streams.read(c.getInputStream(), "UTF-8"));
		assertEquals("end", b.get(u + "/file/upload/query?fid=" + fid).text());
	}

	@Test
	public void downloadAnswersTheBytesWithTheirNameAndCanDropThem() throws Exception {
		String u = WebApp.url();
		Browser b = SignOnTest.signedOn("ann@a");
		String fid = upload(b, "\u00e4 b.txt");
		Response r = b.get(u + "/file/download/" + fid + "?mime-encoding=rfc2231");
		assertArrayEquals(DATA, r.body);
		assertEquals("attachment; filename*=UTF-8''%C3%A4%20b.txt", r.header("Content-Disposition"));
		assertEquals("attachment; filename=\"%C3%A4%20b.txt\"",
				b.get(u + "/file/download/" + fid + "?mime-encoding=utf-8-percent").header("Content-Disposition"));
		assertEquals("attachment; filename=\"=?UTF-8?B?w6QgYi50eHQ=?=\"",
				b.get(u + "/file/download/" + fid + "?mime-encoding=rfc2047&keep=false").header("Content-Disposition"));
		assertEquals(404, b.get(u + "/file/download/" + fid).status);
	}

	@Test
	public void deletedFilesAreGone() throws Exception {
		String u = WebApp.url();
		Browser b = SignOnTest.signedOn("ann@a");
		String fid = upload(b, "c.txt");
		assertEquals(200, b.get(u + "/file/upload/delete?fid=" + fid).status);
		assertEquals(404, b.get(u + "/file/download/" + fid).status);
	}

	@Test
	public void proxyPassesRequestsAndAnswers() throws Exception {
		String u = WebApp.url();
		Browser b = SignOnTest.signedOn("ann@a");
		Response direct = b.get(u + "/gate/mi/uploadapply.mi");
		Response proxied = b.get(u + "/broker/mi/uploadapply.mi");
		assertEquals(200, proxied.status);
		assertEquals("text/xml", proxied.header("Content-Type"));
		assertArrayEquals(direct.body, proxied.body);
		assertEquals(404, b.get(u + "/broker/mi/nothere.mi").status);
		Response r = b.request("POST", u + "/broker/test.fail", "text/xml", WebApp.lws("<d>x</d>").getBytes("UTF-8"));
		assertTrue(r.text(), r.text().contains("failed for user ann@a at")); // the cookie went along
		r = b.request("POST", u + "/broker/uploadapply", "text/xml", WebApp.lws("<d>p.txt</d>").getBytes("UTF-8"));
		assertTrue(r.text(), r.text().matches(".*<d>f\\d+</d></message>"));
	}

	/** A destination answering a gzip-encoded body of its own. */
	public static class GzipServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			GZIPOutputStream z = new GZIPOutputStream(b);
			z.write("compressed by the destination".getBytes("UTF-8"));
			z.close();
			rsp.setContentType("text/plain");
			rsp.setHeader("Content-Encoding", "gzip");
			rsp.setContentLength(b.size());
			rsp.getOutputStream().write(b.toByteArray());
		}
	}

	@Test
	public void proxyPassesAGzipBodyAsItCame() throws Exception {
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.addServlet(GzipServlet.class, "/gz/*");
		ServletHolder broker = ctx.addServlet(BrokerGate.class, "/broker/*");
		Server s = WebApp.serve(ctx);
		try {
			String base = "http://127.0.0.1:" + WebApp.port(s);
			broker.setInitParameter("destination-url", base + "/gz");
			Response r = WebApp.get(base + "/broker/x", "Accept-Encoding", "gzip");
			assertEquals("gzip", r.header("Content-Encoding"));
			assertEquals("compressed by the destination",
					Streams.read(new GZIPInputStream(new ByteArrayInputStream(r.body)), "UTF-8"));
		} finally {
			s.stop();
		}
	}
}
