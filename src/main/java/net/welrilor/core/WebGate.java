/*
 * Serves the web front end. A request's path info may begin with name=value segments that carry
 * version and theme. doGet parses these, redirects stale versions to the configured build number,
 * and serves index.html or app.html for the root path. Any other path is mapped to a resource,
 * with a themed copy appended or substituted when a theme is active. Settings are read once in
 * init from the version, theme, auth and mode parameters.
 */
package net.welrilor.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welrilor.core.HttpGate;
import org.welrilor.util.HttpServlets;
import org.welrilor.util.Streams;

public class WebGate extends HttpGate {
    private static final long serialVersionUID = 1L;
    private String buildNum;
    private String defaultTheme;
    protected boolean DEV_MODE;
    private boolean requireAuth;
    private final Logger logger = Logger.getLogger(getClass().getName());

    @Override
    public void init() throws ServletException {
        this.buildNum = getServletConfig().getInitParameter("version");
        this.defaultTheme = getServletConfig().getInitParameter("theme");
        if("true".equalsIgnoreCase(getServletConfig().getInitParameter("auth"))){
			this.requireAuth = true;
		}else{
			this.requireAuth = false;
		}
        DEV_MODE = "dev".equalsIgnoreCase(getServletConfig().getInitParameter("mode"));
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        if (DEV_MODE) resp.setHeader("Cache-Control", "no-cache");
        Streams.drop(req.getInputStream());
        OutputStream out = resp.getOutputStream();
        String p = req.getPathInfo();
        String q = req.getQueryString();
        // With no build number configured, version starts as "", so it is never parsed from the
        // path or added by a redirect.
        String version = buildNum == null ? "" : null, theme = null, defaultView = null;
        p = (p == null) ? "/" : p;
        q = (q == null) ? "" : ( "?" + q );
        int i = 0;
        // Walks leading segments that contain '=' and are followed by a slash. For example,
        // "/version=5/theme=blue/js/a.js" reads both segments and stops at "js", leaving i on the
        // slash before it, while "/version=5" on its own is not parsed.
        for (int j; (j = p.indexOf('/', i + 1)) > 0; i = j) {
            String s = p.substring(i + 1, j);
            int k = s.indexOf('=');
            if (k < 0) break;
            String fn = s.substring(0, k).toLowerCase();
            if (version == null && fn.equals("version")) {
                version = s.substring(k + 1);
                // Only the first version segment is checked; with build 7, "/version=5/a.js"
                // redirects to "/version=7/a.js" and the query is kept.
                if ( ! version.equals(buildNum) )
                    { resp.sendRedirect(HttpServlets.getEntryUrl(req, p.substring(0, i) + "/version=" + buildNum + p.substring(j)) + q); return; }
            }
            else if (theme == null && fn.equals("theme"))
                theme = s.substring(k + 1);
        }

        theme = theme == null && defaultTheme != null ? defaultTheme : theme;

        String file = p.substring(i);
        // 未指定 view=core 时返回默认首页 index.html
        if(file.equals("/")){
        	defaultView = req.getParameter("view");
        	if( !"core".equals(defaultView) ){
               if(!p.equals(file)){
            	  // 路径中带有 version/theme 等前缀段时，重定向到入口
            	  resp.sendRedirect(HttpServlets.getEntryUrl(req, "/"));
              	  return ;
               }
               // 需要登录而请求中没有 SID 时，标记登录异常后返回
               if(requireAuth && req.getAttribute("SID") == null){
                   logger.fine("LoginException path:" + req.getPathInfo());
                   req.setAttribute("ServletException", "LoginException");
                   return ;
               }
               resp.setContentType("text/html;charset=utf-8");
				InputStream t = getResource("/index.html");
			    if ( t == null ) { resp.sendError(HttpServletResponse.SC_NOT_FOUND); return; }
			    Streams.copy(t, out);
			    return;
        	}
        }
     
        // Reached only with view=core. A theme cookie is consulted only when no theme came from
        // the path or the init parameter. app.html is served once version is known and no cookie
        // theme needs adding; for example, build 7 with cookie dark redirects to
        // "/version=7/theme=dark/" plus the query, which keeps view=core.
        if ( file.equals("/") ) {
            String _theme = theme == null ? HttpServlets.getCookie(req, "theme") : null;
            if ( version != null && _theme == null ) {
                resp.setContentType("text/html;charset=utf-8");
                InputStream t = getResource("/app.html");
                if ( t == null ) { resp.sendError(HttpServletResponse.SC_NOT_FOUND); return; }
                Streams.copy(t, out); out.close();
                return;
            }
            String f = "";
            if (version == null) f += "/version=" + buildNum;
            if (_theme != null) f += "/theme=" + _theme;
            resp.sendRedirect(HttpServlets.getEntryUrl(req, f + p) + q); return;
        }

        p = file; i = p.lastIndexOf('.');
        String ext = i >= 0 ? p.substring(i).toLowerCase() : "";
        // Dots in the name become directory slashes and everything is lowercased, so
        // "/js/App.Main.JS" becomes "/js/app/main.js".
        p = (i >= 0 ? p.substring(0, i) : p).replace('.', '/').toLowerCase() + ext;

        InputStream in = getResource("@:/" + p.substring(1));
        if ( in == null ) in = getResource("/WEB" + p);
       
        if ( ext.length() > 0 ) {
        	// An extension with no mapping is logged, and the response gets no content type.
        	String type = getServletContext().getMimeType(ext);
        	if(type == null){
        		getServletContext().log("no mime type, extension:"+ext);
        	}else{
        		resp.setContentType(getServletContext().getMimeType(ext)); 
        	}
        }

        if ( theme == null ) {
            if (in == null) { resp.sendError(HttpServletResponse.SC_NOT_FOUND); return; }
            Streams.copy(in, out);
        }
        else {
            // 先输出默认的 js/css
        	if ( (ext.equals(".js") || ext.equals(".css")) && in!=null){
        		Streams.copy(in, out);
        	}
        	// 再查找主题下的同名资源
        	InputStream tin = getResource("@:/themes/" + theme + p);
            if (tin != null ) Streams.copy(tin, out);
            else {
                if (in == null) { resp.sendError(HttpServletResponse.SC_NOT_FOUND); return; }
                Streams.copy(in, out);
            }
        }

        out.close();
    }

}
