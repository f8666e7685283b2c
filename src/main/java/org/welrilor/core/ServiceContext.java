package org.welrilor.core;

import java.io.InputStream;

import org.welrilor.util.Config;

/**
 *the ServiceContext enabled the service to interact with its container.
 */
public interface
ServiceContext {
    /**
     *the configuration parameters.
     */
    Config getConfig();
    
    /**
     *get a input stream by URI path.
     */
    InputStream getResource(String uri);
    
    /**
     * Values are returned untyped, so callers must cast.
     */
    Object getAttribute(String key);
    
    String getRuntimeInfo();
    
    void log(String message);
    void log(String message, Throwable throwable);
}
