/*
 * Servlet filter that puts single sign-on from a separate auth service in front of an application.
 * init reads and normalises the service and redirect URLs, and the first request finishes setup:
 * it resolves relative URLs against that request and loads AuthInfo, either from a local AuthGate
 * or over HTTP. For each request, paths under /auth/ run the login and logout exchange. Other
 * requests have their SID and UID cookies checked against the signature and digest in AuthInfo.
 * When the chain ends in a login failure, the user is sent to the login page and a RELAY cookie
 * records where to return.
 */
package net.welrilor.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welrilor.util.Base64;
import org.welrilor.util.HttpRequest;
import org.welrilor.util.HttpServlets;
import org.welrilor.util.Keys;
import org.welrilor.util.Streams;

public class AuthPlugin implements Filter
{

	/**
	 * Trailing-slash base URL of the remote auth service; null means the local AuthGate is used.
	 */
	private volatile String authSvcUrl;

	/**
	 * Base URL that browsers are sent to for login and logout; it always ends with "/" so that
	 * appending "login" forms a path.
	 */
	private volatile String redirectUrl;

	private final String SIDEPATH = "/auth/";

	private String serviceName;

	private volatile AuthInfo authInfo;

	/**
	 * Cookie path for SID and UID; when null, the application's entry path is used.
	 */
	private String SIDScope;

	private FilterConfig cfg;

	private static String SPEC = "http://specs.welrilor.org/auth/1.0";

	private volatile AuthGate localAuthGate;

	private boolean useLocalAuthService;

	private final Logger logger = Logger.getLogger(this.getClass().getName());

	public void init(FilterConfig cfg) throws ServletException
	{
		logger.fine("authplugin init");
		this.cfg = cfg;
		String spec = cfg.getInitParameter("auth-service-spec");
		if (spec != null)
		{
			// The spec may be given in any letter case, but it must name the one spec this filter
			// supports.
			if (!spec.equalsIgnoreCase(SPEC))
				throw new ServletException("auth-service-spec must be '" + SPEC
						+ "'");
		}
		else
		{
			spec = SPEC;
		}
		authSvcUrl = cfg.getInitParameter("auth-service-url");
		useLocalAuthService = authSvcUrl == null;
		serviceName = cfg.getInitParameter("service-name");
		SIDScope = cfg.getInitParameter("scope");
		redirectUrl = cfg.getInitParameter("redirect-auth-url");
		if (authSvcUrl != null)
		{
			if (!authSvcUrl.endsWith("/"))
			{
				authSvcUrl = authSvcUrl + "/";
			}
			// replace localhost in to real IP
			authSvcUrl = replaceLocalhost(authSvcUrl);

		}
		// setup redirect url
		if (redirectUrl == null)
		{
			// With no explicit redirect URL, browsers go to the auth service itself; if both URLs
			// are missing, init fails below.
			redirectUrl = authSvcUrl;
		}
		if (redirectUrl == null)
		{
			throw new ServletException("redirect-auth-url can't be null");
		}
		if (!redirectUrl.endsWith("/"))
		{
			redirectUrl = redirectUrl + "/";
		}
		redirectUrl = replaceLocalhost(redirectUrl);
		logger.fine("authSvcUrl:" + authSvcUrl);
		logger.fine("serviceName:" + serviceName);
		logger.fine("SIDScope:" + SIDScope);
		logger.fine("redirectUrl:" + redirectUrl);
	}

	private boolean initialized;

	public void doFilter(ServletRequest sreq, ServletResponse srsp,
			FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest req = (HttpServletRequest) sreq;
		HttpServletResponse rsp = (HttpServletResponse) srsp;
		// Setup that needs a request is done once, under the filter's lock, on the first request.
		synchronized (this)
		{
			if (!initialized)
			{
				logger.fine("do filter init");
				if (useLocalAuthService && localAuthGate == null)
				{
					// In local mode the AuthGate is found under a fixed servlet-context attribute
					// name.
					localAuthGate = (AuthGate) cfg.getServletContext()
							.getAttribute("net.welrilor.core.AuthGate");
				}
				if (authSvcUrl != null && !authSvcUrl.startsWith("http"))
				{
					// A relative service URL is resolved to this server's own local address,
					// because the filter itself calls it; a relative redirect URL uses the host
					// name the client asked for, because browsers follow it.
					authSvcUrl = replaceLocalhost(resolveUrl(authSvcUrl, req, true));
				}
				if (!redirectUrl.startsWith("http"))
				{
					redirectUrl = replaceLocalhost(resolveUrl(redirectUrl, req, false));
				}
				if (authInfo == null)
				{
					authInfo = getAuthInfo();
				}
				initialized = true;
				logger.fine("authSvcUrl:" + authSvcUrl);
				logger.fine("redirectUrl:" + redirectUrl);
			}
		}
		String path = req.getPathInfo();
		logger.fine("path:" + path);
		// only cookie names are logged, values may hold session credentials
		Map<String, String> logCookies = HttpServlets.getCookies(req);
		logger.fine("cookies:" + (logCookies == null ? null : logCookies.keySet()));
		// Case-insensitive prefix test, so "/AUTH/login" reaches doAuth with type "login".
		if (path != null
				&& path.regionMatches(true, 0, SIDEPATH, 0, SIDEPATH.length()))
		{
			doAuth(req, rsp, path.substring(SIDEPATH.length()));
			return;
		}
		Map<String, String> cookies = HttpServlets.getCookies(req);
		String SID = null, UID = null;
		if (cookies != null)
		{
			SID = cookies.get("SID");
			UID = cookies.get("UID");
		}
		// The SID and UID request attributes are set only when both cookies are present and the
		// SID validates; otherwise the request passes through without them.
		if (SID != null && UID != null && validateSID(SID, UID))
		{
			req.setAttribute("SID", SID);
			req.setAttribute("UID", UID);
		}
		try
		{
			chain.doFilter(sreq, srsp);
			// A downstream component can ask for login by setting a "ServletException" request
			// attribute instead of throwing.
			if (sreq.getAttribute("ServletException") == null)
			{
				return;
			}
			sendRedirect(req, rsp);
			return;
		}
		catch (ServletException e)
		{
			Throwable t = e.getRootCause();

			// Only a LoginException root cause turns into a login redirect; every other
			// ServletException is rethrown unchanged.
			if (t instanceof LoginException)
			{
				sendRedirect(req, rsp);
				return;
			}
			else
			{
				logger.fine("root cause:" + t);
				logger.fine("cause:" + e.getCause());
				throw e;
			}
		}
	}

	private void sendRedirect(HttpServletRequest req, HttpServletResponse rsp)
			throws IOException
	{
		logger.fine("caught loginexception");
		if (redirectUrl == null)
		{
			rsp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		// The RELAY cookie records the current URL so that the login handler can return the user
		// there.
		mark(req, rsp, "RELAY", HttpServlets.getCurrentUrl(req, true));
		String path = getLoginPath(req);
		logger.fine("send redirect:" + path);
		rsp.sendRedirect(path);
	}

	public void destroy()
	{

	}

	private void doAuth(HttpServletRequest req, HttpServletResponse rsp,
			String type) throws IOException
	{
		logger.fine("do auth:" + type);
		if ("logout".equals(type))
		{
			// Logout clears both session cookies and points RELAY at the application root before
			// sending the browser to the service's logout page.
			mark(req, rsp, "SID", "");
			mark(req, rsp, "UID", "");
			mark(req, rsp, "RELAY", HttpServlets.getEntryUrl(req, "/"));

			redirect("logout", req, rsp);
		}
		else if ("login".equals(type))
		{
			String auth = req.getParameter("auth");
			String user = req.getParameter("user");
			if (auth != null && user != null)
			{
				// The service turns the one-time auth token into an SID; a null result means the
				// token was rejected.
				String SID = resolveAuth(auth);
				if (SID != null)
				{
					logger.fine("resolveAuth ok");
					mark(req, rsp, "SID", SID);
					mark(req, rsp, "UID", user);
					mark(req, rsp, "RELAY", "");
					// The cookie is read from the request, so it still holds the URL saved before
					// login even though the response just cleared it.
					String relay = HttpServlets.getCookie(req, "RELAY");
					if (relay != null)
					{
						logger.fine("send redirect:" + HttpRequest.decodeParameter(relay));
						rsp.sendRedirect(HttpRequest.decodeParameter(relay));
						return;
					}
					logger.fine("send redirect:" + HttpServlets.getEntryUrl(req, "/"));
					rsp.sendRedirect(HttpServlets.getEntryUrl(req, "/"));
					return;
				}
				else
				{
					logger.fine("resolveAuth failed");
				}
			}

			// Missing parameters or a rejected token both send the browser back to the service's
			// login page.
			redirect("login", req, rsp);

		}
		else
		{
			rsp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	/**
	 * An SID is the SID version prefix, then a signed BasicID, then "|" and a signature. Given
	 * "V|x|h|sig", BasicID is "V|x|h" and SIGN is "sig". The signature must verify against BasicID
	 * with the service's public key, and the last field "h" must equal the encoded digest of UID,
	 * which binds the SID to that user.
	 */
	private boolean validateSID(String SID, String UID)
	{
		if (!SID.startsWith(authInfo.getSIDVersion()))
		{
			return false;
		}
		int idx = SID.lastIndexOf("|");
		if (idx < 0)
			return false;
		String BasicID = SID.substring(0, idx);
		String SIGN = SID.substring(idx + 1);
		if (!VERIFY(BasicID, SIGN))
			return false;
		String MDUID = BasicID.substring(BasicID.lastIndexOf("|") + 1);
		if (!MDUID.equals(MD(UID)))
			return false;
		return true;
	}

	/**
	 * Hashes the UTF-8 bytes of UID with the digest algorithm named in AuthInfo and encodes the
	 * result as URL-safe Base64, matching the last field of a BasicID.
	 */
	private String MD(String UID)
	{
		byte[] b = null;
		try
		{
			b = Keys.digest(UID.getBytes("UTF-8"), authInfo.getDigestAlgorithm());
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalArgumentException(e);
		}
		return Base64.encodeForURL(b);
	}

	private boolean VERIFY(String basicID, String SIGN)
	{
		try
		{
			return Keys.verify(basicID.getBytes("UTF-8"), Base64.decodeForURL(SIGN),
					authInfo.getPublicKey(), authInfo.getSignatureAlgorithm());
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	private String resolveAuth(String auth) throws IOException
	{
		if (useLocalAuthService)
		{
			// In remote mode, GET resolve?auth=…&service=… returns the SID as the response body.
			return localAuthGate.resolveAuthToken(auth, serviceName);
		}
		else
		{
			InputStream in = HttpRequest.GET(AuthURL("resolve", "auth", auth,
					"service", serviceName));
			return Streams.read(in, "UTF-8");
		}

	}

	private void mark(HttpServletRequest req, HttpServletResponse rsp,
			String name, String value)
	{
		String scope = null;
		if (name == "RELAY")
			scope = getLoginPath(req);
		else
			scope = SIDScope == null ? HttpServlets.getEntryPath(req, "")
					: SIDScope;
		logger.fine(String.format(
				"set-cookie: name:%s, value:%s, scope:%s", name,
				"SID".equals(name) ? "***" : value, scope));
		HttpServlets.setSessionCookie(rsp, name, value, scope);
	}

	private String getLoginPath(HttpServletRequest req)
	{
		return HttpServlets.getEntryPath(req, "/auth/login");
	}

	private void redirect(String svctype, HttpServletRequest req,
			HttpServletResponse rsp) throws IOException
	{
		// AuthLoginURL
		String curl = HttpServlets.getEntryUrl(req, "/auth/login");
		// The service is told to send the browser back to this application's /auth/login when it
		// is done.
		String url = RedirectURL(svctype, "continue", curl, "service",
				serviceName);
		logger.fine("redirect:" + url);
		rsp.sendRedirect(url);
	}

	private String AuthURL(String svctype,String... params)
	{
		return HttpRequest.appendParameters(authSvcUrl + svctype, params);
	}

	private String RedirectURL(String svctype, String... params)
	{
		return HttpRequest.appendParameters(redirectUrl + svctype, params);
	}

	private AuthInfo getAuthInfo() throws ServletException
	{
		if (useLocalAuthService)
		{
			return localAuthGate.getAuthInfo();
		}
		else
		{
			InputStream in = null;
			try
			{
				in = HttpRequest.GET(AuthURL("info"));
			}
			catch (Exception e)
			{
				throw new ServletException("get AuthInfo error");
			}
			AuthInfo authInfo;
			try
			{
				// The parser throws if any AuthInfo field is missing.
				authInfo = new AuthInfoFormat().parse(in);
			}
			catch (Exception e)
			{
				throw new ServletException("parse authInfo error", e);
			}
			// Unlike the init parameter, the spec the service reports must match exactly, letter
			// case included.
			if (!SPEC.equals(authInfo.getSpec()))
			{
				throw new ServletException(
						"authInfo's spec must be '"
								+ SPEC
								+ "', current spec : '"
								+ authInfo.getSpec() + "'");
			}
			return authInfo;
		}

	}

	// local: the address this server was reached at, not the Host that the client named
	private String resolveUrl(String path, HttpServletRequest req, boolean local)
	{
		StringBuilder b = new StringBuilder();
		String scheme = req.getScheme();
		b.append(scheme).append("://");
		String host = local ? req.getLocalAddr() : req.getServerName();
		// IPv6 literals contain ':' and must be bracketed, so "::1" becomes "[::1]".
		b.append(host.indexOf(':') >= 0 ? "[" + host + "]" : host);
		int port = local ? req.getLocalPort() : req.getServerPort();
		// Default ports are left out: http on 8080 adds ":8080", https on 443 adds nothing.
		if ("http".equals(scheme) && port != 80 || "https".equals(scheme)
				&& port != 443)
		{
			b.append(":").append(port);
		}
		if (!path.startsWith("/"))
		{
			// A path without a leading slash is relative to the web application, so "auth" under
			// context "/app" becomes ".../app/auth".
			b.append(req.getContextPath()).append("/");
		}
		b.append(path);
		return b.toString();
	}

	/**
	 * Replaces the host name "localhost" in the url with the local IP address.
	 */
	private String replaceLocalhost(String url) throws ServletException
	{
		String t = "//localhost:";
		if (!url.contains(t))
		{
			t = "//localhost/";
			if (!url.contains(t))
				t = null;
		}
		if (t != null)
		{
			String IP = null;
			try
			{
				IP = InetAddress.getLocalHost().getHostAddress();
			}
			catch (UnknownHostException e)
			{
				throw new ServletException("UnknownHost");
			}
			return url.replace("localhost", IP);
		}
		else
			return url;
	}

}
