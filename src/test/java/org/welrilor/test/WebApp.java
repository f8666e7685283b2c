package org.welrilor.test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.welrilor.util.Streams;

/**
 * The shipped web application (src/main/webapp, its web.xml) in an embedded Jetty on 127.0.0.1,
 * overlaid with the tests' own resources (src/test/webapp) and their override descriptor, which
 * only adds gates of the tests' own. One server for all the tests of a run.
 */
public class WebApp {

	/**
	 * Created on the first call to url() and kept for the rest of the run.
	 */
	private static Server server;
	/** The shipped web application's context, once url() started it. */
	public static WebAppContext context;
	private static int port;
	/** What the application wrote on System.out, e.g. the ConsoleLogger's message log. */
	public static final ByteArrayOutputStream console = new ByteArrayOutputStream();

	/**
	 * synchronized so that concurrent first calls start only one server.
	 */
	public static synchronized String url() throws Exception {
		if (server == null) {
			final PrintStream out = System.out;
			// System.out is teed into console, keeping the original output. The writes lock
			// console because servlet threads write while consoleText reads.
			System.setOut(new PrintStream(new OutputStream() {
				public void write(int b) {
					out.write(b);
					synchronized (console) { console.write(b); }
				}
				public void write(byte[] b, int off, int len) {
					out.write(b, off, len);
					synchronized (console) { console.write(b, off, len); }
				}
			}, true));
			WebAppContext ctx = new WebAppContext();
			ctx.setContextPath("/");
			ctx.setBaseResource(new ResourceCollection(new String[] {"src/main/webapp", "src/test/webapp"}));
			ctx.setDescriptor("src/main/webapp/WEB-INF/web.xml");
			ctx.setOverrideDescriptor("src/test/webapp/WEB-INF/override-web.xml");
			// Classes come from the test classpath before the web application's own.
			ctx.setParentLoaderPriority(true);
			// A failure at startup throws here instead of leaving an unavailable context running.
			ctx.setThrowUnavailableOnStartupException(true);
			server = serve(ctx);
			context = ctx;
			// The connector binds a free port only once started, so the port is read afterwards.
			port = port(server);
			// the setting of the proxy's destination: this server's own MessageGate
			ctx.getServletHandler().getServlet("BrokerGate").setInitParameter("destination-url",
					"http://127.0.0.1:" + port + "/gate");
		}
		return "http://127.0.0.1:" + port;
	}

	/** Starts a server on 127.0.0.1, on a free port. */
	public static Server serve(Handler handler) throws Exception {
		Server s = new Server();
		ServerConnector connector = new ServerConnector(s);
		// Loopback only. Nothing outside this machine can connect.
		connector.setHost("127.0.0.1");
		s.addConnector(connector);
		s.setHandler(handler);
		s.start();
		return s;
	}

	public static int port(Server s) {
		// The first connector is the only one serve adds.
		return ((ServerConnector) s.getConnectors()[0]).getLocalPort();
	}

	public static String consoleText() throws IOException {
		synchronized (console) { return console.toString("UTF-8"); }
	}

	/** A plain HTTP exchange, redirects not followed. */
	public static class Response {
		public int status;
		public Map<String, List<String>> headers;
		public byte[] body;

		public String text() throws IOException {
			return new String(body, "UTF-8");
		}

		public String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet())
				if (name.equalsIgnoreCase(e.getKey())) return e.getValue().get(0);
			return null;
		}
	}

	public static Response request(String method, String path, String contentType, byte[] body,
			String... headers) throws Exception {
		// An absolute URL is used as given. A path goes to this server, which is started if
		// needed.
		HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : url() + path).openConnection();
		// Redirects come back to the caller as 3xx responses.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		// Headers come in name/value pairs, and an odd last name is ignored.
		for (int i = 0; i + 1 < headers.length; i += 2)
			c.addRequestProperty(headers[i], headers[i + 1]);
		if (body != null) {
			c.setDoOutput(true);
			if (contentType != null) c.setRequestProperty("Content-Type", contentType);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		Response r = new Response();
		r.status = c.getResponseCode();
		r.headers = c.getHeaderFields();
		// From 400 on, getInputStream throws, so the error stream is read instead. It may be null,
		// which leaves the body empty.
		InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
		r.body = new byte[0];
		if (in != null) {
			r.body = Streams.read(in);
			in.close();
		}
		return r;
	}

	public static Response get(String path, String... headers) throws Exception {
		return request("GET", path, null, null, headers);
	}

	public static Response post(String path, String contentType, String body, String... headers) throws Exception {
		return request("POST", path, contentType, body.getBytes("UTF-8"), headers);
	}

	/** A client keeping cookies as a browser on this machine does, the host's port aside. */
	public static class Browser {
		public final Map<String, String> cookies = new LinkedHashMap<String, String>();
		public final List<String> visited = new ArrayList<String>();

		public String cookieHeader() {
			StringBuilder b = new StringBuilder();
			for (Map.Entry<String, String> e : cookies.entrySet())
				b.append(b.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
			return b.toString();
		}

		public Response request(String method, String url, String contentType, byte[] body) throws Exception {
			visited.add(url);
			Response r = WebApp.request(method, url, contentType, body, "Cookie", cookieHeader());
			for (Map.Entry<String, List<String>> h : r.headers.entrySet()) {
				if (!"Set-Cookie".equalsIgnoreCase(h.getKey())) continue;
				for (String c : h.getValue()) {
					// Only the name=value part is kept, and attributes such as path are dropped.
					// The value EXPIRED deletes the cookie.
					String nv = c.split(";")[0];
					int i = nv.indexOf('=');
					if (nv.substring(i + 1).equals("EXPIRED")) cookies.remove(nv.substring(0, i));
					else cookies.put(nv.substring(0, i), nv.substring(i + 1));
				}
			}
			return r;
		}

		public Response get(String url) throws Exception {
			return request("GET", url, null, null);
		}

		/** Follows the redirects; at the sign-in stand-in's form, signs on as that user. */
		public Response open(String url, String user) throws Exception {
			// At most 12 requests, after which the visited URLs are reported.
			for (int i = 0; i < 12; i++) {
				Response r = get(url);
				if (r.status == 302) {
					url = r.header("Location");
				} else if (user != null && r.status == 200 && r.text().contains("name=\"user\"")) {
					// Appended with '&', so the URL must already carry a query string.
					url = url + "&user=" + URLEncoder.encode(user, "UTF-8");
				} else {
					return r;
				}
			}
			throw new IllegalStateException("too many redirects: " + visited);
		}
	}

	/** An LWS message of the given data elements. */
	public static String lws(String inner) {
		return "<message xmlns='http://www.welrilor.org/ns/lws/1.0'>" + inner + "</message>";
	}
}
