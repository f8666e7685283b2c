/*
 * Static helpers that write and read cookies and build paths and URLs from a servlet request.
 */
package org.welrilor.util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpServlets {
	/**
	 * Scope is parsed as [domain][/path]: "/app" sets only Path, "host/app" sets Domain "host" and
	 * Path "/app", "host" sets only Domain, and null or empty sets neither. A null or blank value
	 * deletes the cookie with the value "EXPIRED" and an Expires in the past; otherwise the value
	 * is URL-encoded, marked HttpOnly and given no Expires, so it lasts the browser session.
	 */
	public static void setSessionCookie(HttpServletResponse rsp, String name, String value, String scope) {
		boolean del = (value == null || value.trim().length() == 0);
		String domain = null,path = null;
		if(scope != null) {
			int i = scope.indexOf('/');
			if(i == 0) {
				path = scope;
			} else if(i > 0) {
				path = scope.substring(i);
				domain = scope.substring(0, i);
			} else if(scope.length() > 0) {
				domain = scope;
			}
		}
		StringBuilder builder = new StringBuilder();
		builder.append(name).append("=");
		builder.append(del? "EXPIRED" : HttpRequest.encodeParameter(value));
		if(domain != null) {
			builder.append(";Domain=").append(domain);
		}
		if(path != null) {
			builder.append(";Path=").append(path);
		}
		if(del) {
			builder.append(";Expires=Mon, 01-Jan-1990 00:00:00 GMT");
		} else {
			builder.append(";HttpOnly");
		}
		rsp.addHeader("Set-Cookie", builder.toString());
	}

	/**
	 * The first cookie with that name wins; a value that fails to decode is returned raw.
	 */
	public static String getCookie(HttpServletRequest req, String name) {
		Cookie[] cookies = req.getCookies();
		if(cookies == null) return null;
		for(Cookie c : cookies) {
			if(c.getName().equals(name)) {
				String v = c.getValue();
				try {
					return HttpRequest.decodeParameter(v);
				} catch(Exception e) {
					return v;
				}
			}
		}
		return null;
	}

	public static Map<String, String> getCookies(HttpServletRequest req) {
		Cookie[] cookies = req.getCookies();
		// Null rather than an empty map when the request has no cookies; for repeated names the
		// last one stays.
		if(cookies == null) return null;
		Map<String, String> map = new HashMap<String, String>();
		String n = null, v = null;
		for(Cookie c : cookies) {
			n = c.getName();
			v = c.getValue();
			try {
				map.put(n, HttpRequest.decodeParameter(v));
			} catch(Exception e) {
				map.put(n, v);
			}
		}
		return map;
	}

	public static String getEntryPath(HttpServletRequest req, CharSequence path) {
		String base = req.getContextPath() + req.getServletPath();
		if(path == null || path.length() == 0) {
			// With an empty context and servlet path the root "/" is returned.
			return base.length() == 0? "/": base;
		} else {
			return base + path;
		}
	}

	public static String getEntryUrl(HttpServletRequest req, CharSequence path) {
		StringBuilder builder = new StringBuilder();
		String scheme = req.getScheme();
		builder.append(scheme).append("://");
		builder.append(req.getServerName());
		int port = req.getServerPort();
		if(("http".equals(scheme) && port != 80) || ("https".equals(scheme) && port != 443)) {
			builder.append(":").append(port);
		}
		builder.append(getEntryPath(req, path));
		return builder.toString();
	}

	public static String getCurrentUrl(HttpServletRequest req, boolean query) {
		StringBuffer url = req.getRequestURL();
		if(query) {
			String qs = req.getQueryString();
			if(qs != null) {
				url.append("?").append(qs);
			}
		}
		return url.toString();
	}
}
