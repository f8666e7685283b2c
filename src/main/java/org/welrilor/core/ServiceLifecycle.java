package org.welrilor.core;

/**
 *the service lifecycle methods.
 */
public interface
ServiceLifecycle {
    
    /**
     * Receives the context the service uses to reach its container.
     */
    void init(ServiceContext context);

    void destroy();
}
