package net.welrilor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;
import org.welrilor.test.WebApp;
import org.welrilor.test.WebApp.Browser;
import org.welrilor.test.WebApp.Response;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

/** AuthPlugin with the AuthGate stand-in, and WebGate, through HTTP against the web application. */
public class SignOnTest {

	static Browser signedOn(String user) throws Exception {
		Browser b = new Browser();
		Response r = b.open(WebApp.url() + "/", user);
		assertEquals(200, r.status);
		assertTrue(r.text().contains("<h1>welrilor</h1>"));
		return b;
	}

	@Test
	public void localSignOnSetsCookiesAndTheSubject() throws Exception {
		Browser b = signedOn("ann@a");
		String u = WebApp.url();
		assertEquals(u + "/auth/login", b.visited.get(1));
		assertTrue(b.visited.get(2).startsWith(u + "/authgate/login?continue="));
		assertTrue(b.visited.get(4).startsWith(u + "/auth/login?auth="));
		assertEquals(u + "/", b.visited.get(5));
		// The cookie holds the URL-encoded user id, with "@" as %40.
		assertEquals("ann%40a", b.cookies.get("UID"));
		Response r = b.request("POST", u + "/gate/test.fail", "text/xml",
				WebApp.lws("<d>x</d>").getBytes("UTF-8"));
		assertTrue(r.text(), r.text().contains("failed for user ann@a at"));
	}

	@Test
	public void remoteSignOnThroughTheServiceUrl() throws Exception {
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setResourceBase("src/main/webapp");
		FilterHolder auth = new FilterHolder(AuthPlugin.class);
		auth.setInitParameter("auth-service-url", WebApp.url() + "/authgate");
		auth.setInitParameter("service-name", "remote");
		ctx.addFilter(auth, "/*", EnumSet.of(DispatcherType.REQUEST));
		ServletHolder web = new ServletHolder(WebGate.class);
		web.setInitParameter("version", "1");
		web.setInitParameter("auth", "true");
		ctx.addServlet(web, "/*");
		Server remote = WebApp.serve(ctx);
		try {
			String r = "http://127.0.0.1:" + WebApp.port(remote);
			Browser b = new Browser();
			Response page = b.open(r + "/", "bob@b");
			assertEquals(200, page.status);
			assertTrue(b.visited.get(2).startsWith(WebApp.url() + "/authgate/login?continue="
					+ java.net.URLEncoder.encode(r + "/auth/login", "UTF-8")));
			assertEquals(r + "/", b.visited.get(b.visited.size() - 1));
			assertEquals("bob%40b", b.cookies.get("UID"));
		} finally {
			remote.stop();
		}
	}

	@Test
	public void aRelativeServiceUrlIsTheServerItselfWhateverHostTheFirstRequestNames() throws Exception {
		ServletContextHandler sso = new ServletContextHandler();
		sso.setContextPath("/sso");
		sso.addServlet(AuthGate.class, "/*");
		ServletContextHandler ctx = new ServletContextHandler();
		FilterHolder auth = new FilterHolder(AuthPlugin.class);
		auth.setInitParameter("auth-service-url", "/sso");
		ctx.addFilter(auth, "/*", EnumSet.of(DispatcherType.REQUEST));
		ctx.setResourceBase("src/main/webapp");
		ctx.addServlet(org.eclipse.jetty.servlet.DefaultServlet.class, "/");
		Server server = WebApp.serve(new org.eclipse.jetty.server.handler.ContextHandlerCollection(sso, ctx));
		// A raw socket lets the Host header name an address other than the one connected to.
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", WebApp.port(server))) {
			// the server is known to this client under another of its addresses
			String host = "127.0.0.2:" + WebApp.port(server);
			s.getOutputStream().write(("GET /WEB/app.css HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes("UTF-8"));
			assertTrue(new String(org.welrilor.util.Streams.read(s.getInputStream()), "UTF-8").startsWith("HTTP/1.1 200"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void authInfoReadsAnUnsignedModulus() throws Exception {
		java.security.interfaces.RSAPublicKey key = (java.security.interfaces.RSAPublicKey) org.welrilor.util.Keys
				.generatePair("RSA", 2048).getPublic();
		// toByteArray is two's complement, so a 2048-bit modulus gets a 257th leading zero byte.
		// Dropping it gives the unsigned 256 bytes that must still read as positive.
		byte[] m = key.getModulus().toByteArray(); // a leading zero byte, the modulus's high bit being set
		String xml = "<AuthService><Spec>s</Spec><SIDVersion>v</SIDVersion>"
				+ "<SignatureAlgorithm>http://www.w3.org/2000/09/xmldsig#rsa-sha1</SignatureAlgorithm>"
				+ "<DigestAlgorithm>http://www.w3.org/2000/09/xmldsig#sha1</DigestAlgorithm><PublicKey><RSAKeyValue><Modulus>"
				+ org.welrilor.util.Base64.encode(java.util.Arrays.copyOfRange(m, 1, m.length)) + "</Modulus><Exponent>"
				+ org.welrilor.util.Base64.encode(key.getPublicExponent().toByteArray()) + "</Exponent></RSAKeyValue></PublicKey></AuthService>";
		assertEquals(key, new AuthInfoFormat().parse(xml).getPublicKey());
	}

	@Test
	public void sidsOfOtherUsersTamperedSidsAndForeignTokensAreRefused() throws Exception {
		String u = WebApp.url();
		Browser b = signedOn("ann@a");
		assertEquals(200, b.get(u + "/").status);
		String sid = b.cookies.get("SID");
		// ann's SID under another user's UID is refused and sent to login.
		b.cookies.put("UID", "eve%40a");
		assertEquals(u + "/auth/login", b.get(u + "/").header("Location"));
		b.cookies.put("UID", "ann%40a");
		// Changes one digit after the first '|': a '1' becomes '2' and anything else becomes '1',
		// so the signed text always differs.
		int t = sid.indexOf('|') + 1; // the time the stand-in put in the signed part
		b.cookies.put("SID", sid.substring(0, t) + (sid.charAt(t) == '1' ? '2' : '1') + sid.substring(t + 1));
		assertEquals(u + "/auth/login", b.get(u + "/").header("Location"));

		Browser x = new Browser();
		Response r = x.get(u + "/auth/login?auth=forged&user=ann%40a");
		assertTrue(r.header("Location").startsWith(u + "/authgate/login?"));
		assertFalse(x.cookies.containsKey("SID"));

		Browser c = signedOn("cat@a");
		r = c.get(u + "/auth/logout");
		assertFalse(c.cookies.containsKey("SID") || c.cookies.containsKey("UID"));
		assertTrue(r.header("Location").startsWith(u + "/authgate/logout?continue="));
		assertEquals(u + "/auth/login", c.get(r.header("Location")).header("Location"));
	}

	@Test
	public void webGateServesPagesVersionsThemesAndStaticFiles() throws Exception {
		String u = WebApp.url();
		Browser b = signedOn("ann@a");
		// A page with no version, or with the outdated version=0, is redirected to version=1.
		assertEquals(u + "/version=1/?view=core", b.get(u + "/?view=core").header("Location"));
		assertEquals(u + "/version=1/?view=core", b.get(u + "/version=0/?view=core").header("Location"));
		assertTrue(b.get(u + "/version=1/?view=core").text().contains("<h1>welrilor application</h1>"));
		Response css = b.get(u + "/app.css");
		assertEquals("text/css", css.header("Content-Type"));
		assertEquals("body { font-family: sans-serif; }\n", css.text());
		// Under theme=dark, app.css and logo.txt are answered differently from the plain files.
		assertEquals("body { font-family: sans-serif; }\nh1 { color: white; }\n", b.get(u + "/theme=dark/app.css").text());
		assertEquals("dark logo\n", b.get(u + "/theme=dark/logo.txt").text());
		assertEquals("plain logo\n", b.get(u + "/logo.txt").text());
		assertEquals(404, b.get(u + "/nothere.css").status);
	}
}
