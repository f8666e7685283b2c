/*
 * Servlet base that maps slash-rooted resource paths onto the web application's resources. It
 * offers those resources, along with logging and context attributes, as a ServiceContext for the
 * services it hosts. getConfig returns null here, but the context calls it through the instance,
 * so services see a subclass's override.
 */
package org.welrilor.core;

import java.io.InputStream;

import javax.servlet.http.HttpServlet;

import org.welrilor.util.Config;

public class HttpGate extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    public InputStream getResource(String path) 
    {
        // Rejects null, empty and directory paths, and any path containing '//' or a
        // parent-directory segment, before the path reaches the servlet context.
        if(path==null || path.length()==0 || path.endsWith("/") || path.contains("../") || path.contains("//") || path.contains("/.."))
           throw new IllegalArgumentException(path);
        
        String base = "";
        // A '@:/' prefix maps under /WEB and a leading '/' maps under /WEB-INF/resources. For
        // example, '@:/a.xml' becomes '/WEB/a.xml' and '/conf/g.xml' becomes
        // '/WEB-INF/resources/conf/g.xml'.
        if(path.startsWith("@:/"))
        {
            base = "/WEB";
            path = path.substring(2);
        }
        else if(path.startsWith("/"))
            base = "/WEB-INF/resources";
        else
            throw new IllegalArgumentException(path);
        
        return getServletContext().getResourceAsStream(base+path);
    }

    public Config getConfig()
    {
        return null;
    }

    /**
     * Each call builds a new context whose methods delegate to this servlet and its
     * ServletContext.
     */
    public ServiceContext createServiceContext()
    {
        return new ServiceContext()
            {
                public InputStream getResource(String path)
                {
                    return HttpGate.this.getResource(path);
                }

                public Config getConfig()
                {
                    return HttpGate.this.getConfig();
                }

                public Object getAttribute(String name)
                {
                    return getServletContext().getAttribute(name);
                }

                public String getRuntimeInfo()
                {
                    return getServletContext().getServerInfo();
                }

                public void log(String msg)
                {
                    getServletContext().log(msg);
                }

                public void log(String msg,Throwable e)
                {
                    getServletContext().log(msg,e);
                }
            };
    }
}
