/*
 * Servlet filter through which the tests sign on: it copies the X-Test-UID header into the UID
 * request attribute before the rest of the chain runs.
 */
package net.welrilor.core;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/** The tests' own sign-on: the UID request attribute from the header X-Test-UID. */
public class TestUidFilter implements Filter {

	public void init(FilterConfig cfg) {
	}

	public void doFilter(ServletRequest req, ServletResponse rsp, FilterChain chain) throws IOException, ServletException {
		String uid = ((HttpServletRequest) req).getHeader("X-Test-UID");
		// Without the header the attribute stays unset, which the services treat as not signed on.
		if (uid != null) req.setAttribute("UID", uid);
		chain.doFilter(req, rsp);
	}

	public void destroy() {
	}
}
