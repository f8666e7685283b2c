package net.welrilor.core;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welrilor.core.HttpGate;
import org.welrilor.util.Base64;
import org.welrilor.util.HttpRequest;
import org.welrilor.util.Keys;
import org.welrilor.xml.XMLBuilder;

/**
 * STAND-IN: a plain stand-in for the sign-in service that AuthPlugin signs
 * users on through; the real service is not part of this project. It asks
 * a user name only (no password store), issues one-time tokens and signs
 * the SIDs with a key pair made at start-up. It answers the pages and calls
 * of AuthPlugin: login, logout, info and resolve, and binds itself as
 * servlet-context attribute "net.welrilor.core.AuthGate" for the local mode.
 */
public class AuthGate extends HttpGate
{
	private static final long serialVersionUID = 1L;

	private AuthInfo info;

	private KeyPair keys;

	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	public void init() throws ServletException
	{
		keys = Keys.generatePair("RSA", 2048);
		info = new AuthInfo();
		info.spec = "http://specs.welrilor.org/auth/1.0";
		info.SIDVersion = "SID1";
		info.signAlg = "SHA1withRSA";
		info.dgstAlg = "SHA-1";
		info.publicKey = keys.getPublic();
		log("bind net.welrilor.core.AuthGate");
		getServletContext().setAttribute("net.welrilor.core.AuthGate", this);
	}

	public AuthInfo getAuthInfo()
	{
		return info;
	}

	/**
	 * Turns a token this gate issued into the SID of its user, once;
	 * null for a token it did not issue.
	 */
	public String resolveAuthToken(String auth, String serviceName)
	{
		String user = auth == null ? null : tokens.remove(auth);
		if (user == null)
			return null;
		try
		{
			String basicID = info.SIDVersion + "|" + System.currentTimeMillis() + "|"
					+ Base64.encodeForURL(Keys.digest(user.getBytes("UTF-8"), info.dgstAlg));
			return basicID + "|" + Base64.encodeForURL(Keys.sign(basicID.getBytes("UTF-8"),
					keys.getPrivate(), info.signAlg));
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	public void doGet(HttpServletRequest req, HttpServletResponse rsp) throws IOException
	{
		String path = req.getPathInfo();
		String cont = req.getParameter("continue");
		if ("/login".equals(path))
		{
			String user = req.getParameter("user");
			if (user == null || user.length() == 0)
			{
				rsp.setContentType("text/html;charset=UTF-8");
				PrintWriter w = rsp.getWriter();
				w.print("<html><body><form method=\"get\">User: <input name=\"user\"/>"
						+ "<input type=\"hidden\" name=\"continue\" value=\"" + escape(cont) + "\"/>"
						+ "<input type=\"hidden\" name=\"service\" value=\"" + escape(req.getParameter("service")) + "\"/>"
						+ "<input type=\"submit\" value=\"Sign in\"/></form></body></html>");
				return;
			}
			String token = Long.toHexString(Double.doubleToLongBits(Math.random()))
					+ Long.toHexString(System.nanoTime());
			tokens.put(token, user);
			rsp.sendRedirect(HttpRequest.appendParameters(cont, "auth", token, "user", user));
		}
		else if ("/logout".equals(path))
		{
			rsp.sendRedirect(cont);
		}
		else if ("/info".equals(path))
		{
			RSAPublicKey key = (RSAPublicKey) info.publicKey;
			rsp.setContentType("text/xml");
			XMLBuilder xb = new XMLBuilder();
			xb.attach(rsp.getOutputStream());
			xb.element("AuthService");
			xb.element("Spec").text(info.spec).end();
			xb.element("SIDVersion").text(info.SIDVersion).end();
			xb.element("SignatureAlgorithm").text("http://www.w3.org/2000/09/xmldsig#rsa-sha1").end();
			xb.element("DigestAlgorithm").text("http://www.w3.org/2000/09/xmldsig#sha1").end();
			xb.element("PublicKey").element("RSAKeyValue");
			xb.element("Modulus").text(base64(key.getModulus())).end();
			xb.element("Exponent").text(base64(key.getPublicExponent())).end();
			xb.end("AuthService");
			xb.detach();
		}
		else if ("/resolve".equals(path))
		{
			String SID = resolveAuthToken(req.getParameter("auth"), req.getParameter("service"));
			if (SID == null)
			{
				rsp.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			rsp.setContentType("text/plain;charset=UTF-8");
			rsp.getWriter().print(SID);
		}
		else
			rsp.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	private static String base64(BigInteger i)
	{
		return Base64.encode(i.toByteArray());
	}

	private static String escape(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
