/*
 * Forwards each request to a fixed destination URL and streams the reply back, as a pass-through
 * proxy. The request's path info and query are appended to the destination, most request headers
 * and the body are forwarded, and the status, headers and body of the destination's reply are
 * copied into this servlet's response.
 */
package net.welrilor.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welrilor.core.HttpGate;
import org.welrilor.util.HttpRequest;
import org.welrilor.util.Streams;

public class BrokerGate extends HttpGate
{

	private static final long serialVersionUID = 1L;

	private String destinationURL;

	public void init() throws ServletException
	{
		destinationURL = getServletConfig().getInitParameter("destination-url");
		if (destinationURL == null)
		{
			// Without a destination the servlet cannot start.
			throw new ServletException("'destination-url' can not be null");
		}
		if (destinationURL.endsWith("/"))
		{
			destinationURL = destinationURL.substring(0,
					destinationURL.length() - 1);
		}
	}

	/**
	 * Fallback header names, used only when the container will not enumerate the request's
	 * headers.
	 */
	private static String[] REQUEST_HEADERS = { "Accept", "Accept-Charset",
			"Accept-Encoding", "Accept-Language", "Authorization",
			"Cache-Control", "Cookie", "Content-Length", "Content-MD5",
			"Content-Type", "Date", "Expect", "From", "If-Match",
			"If-Modified-Since", "If-None-Match", "If-Range",
			"If-Unmodified-Since", "Max-Forwards", "Pragma",
			"Proxy-Authorization", "Range", "Referer", "TE",
			"Transfer-Encoding", "Upgrade", "UserAgent", "Via", "Warning" };

	private static Set<String> REQHD_EXCLUDE = new HashSet<String>();

	static
	{
		// Connection and Host are hop- and server-specific, so they are never forwarded; the check
		// is case-insensitive.
		REQHD_EXCLUDE.add("connection");
		REQHD_EXCLUDE.add("host");
	}

	@Override
	public void service(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException
	{
		StringBuilder b = new StringBuilder(destinationURL);
		String s = req.getPathInfo();
		if (s != null)
			b.append(s);
		s = req.getQueryString();
		if (s != null)
			b.append("?").append(s);
		HttpRequest hr = new HttpRequest(req.getMethod(), b.toString());
		Enumeration<String> e = req.getHeaderNames();
		if (e == null)
			e = Collections.enumeration(Arrays.asList(REQUEST_HEADERS));
		while (e.hasMoreElements())
		{
			String hn = e.nextElement();
			if (REQHD_EXCLUDE.contains(hn.toLowerCase()))
				continue;
			Enumeration<String> v = req.getHeaders(hn);
			// Every value of a repeated header is forwarded; getHeader is the fallback when the
			// container offers no value list.
			if (v != null)
			{
				while (v.hasMoreElements())
					hr.addRequestHeader(hn, v.nextElement());
			}
			else
			{
				String hv = req.getHeader(hn);
				if (hv != null)
					hr.addRequestHeader(hn, hv);
			}
		}
		InputStream data = hr.send(req.getInputStream(), true);
		int code = hr.getResponseCode();
		resp.setStatus(code);
		// Response headers are read by index until the first null value; an entry without a name
		// is skipped.
		for (int i = 0;; i++)
		{
			String hv = hr.getResponseHeaderValue(i);
			if (hv == null)
				break;
			String hn = hr.getResponseHeaderName(i);
			if (hn != null)
				resp.addHeader(hn, hv);
		}
		OutputStream out = resp.getOutputStream();
		if (data != null)
		{
			String ce = hr.getResponseHeaderValue("Content-Encoding");
			if (ce != null)
			{
				if (!"gzip".equalsIgnoreCase(ce)) // a gzip body passes as the destination sent it
				{
					// For any encoding other than gzip, the copied Content-Encoding and
					// Content-Length headers are cleared before the body is written.
					resp.setHeader("Content-Encoding", null);
					resp.setHeader("Content-Length", null);
				}
			}
			try
			{
				Streams.copy(data, out);
			}
			finally
			{
				// The destination stream is closed even if copying fails.
				data.close();
			}
		}
		out.close();
	}

	/**
	 * service handles every method itself, so this method is not reached through it.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException
	{

	}

	/**
	 * Like doGet, this is not reached, because service answers every request.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException
	{

	}

}
