/*
 * A ConfigKey tree that may carry a credential object, which must be presented to lock a path;
 * load may run only once. merge is allowed only when neither side has a credential and builds a
 * new Config from both trees, and export copies one path's key into a new Config carrying the same
 * credential.
 */
package org.welrilor.util;

public class Config extends ConfigKey {
    
    private Object credential;
    private boolean initialized;
    
    public Config() {
        
        super();
    }
    
    public Config(Object credential) {
        
        super();
        this.credential = credential;
    }
    
    public void lock(String path, Object credential) throws SecurityException {
        
        // Credentials are compared by reference, so an equal but distinct object is rejected; with
        // no credential set, only null passes.
        if (credential != this.credential) {
            throw new SecurityException("Invalid credential");
        }
        getKey(path).setLock(credential);
    }
    
    public Config merge(Config anotherConfig) {
        
        if (this.credential != null || anotherConfig.credential != null) {
            throw new SecurityException("must no credential");
        }
        
        Config r = new Config();
        // This config is merged first and the other second, into a fresh Config, so neither input
        // is modified here.
        r.merge((ConfigKey)this);
        r.merge((ConfigKey)anotherConfig);
        
        return r;
    }
    
    public void load(Object src, ResourceResolver resolver) throws Exception {
        
        if (initialized)
            throw new RuntimeException("has load");
        new ConfigFormat(resolver).parse(src, this);
        // The flag is set only after a successful parse, so a load that throws can be attempted
        // again.
        initialized = true;
    }
    
    public Config export(String path) {
        
        Config cfg = (this.credential==null ? new Config() : new Config(this.credential));
        ConfigKey key = getKey(path);
        if (key != null) // an empty configuration for a path that is not there
            cfg.importKey(key);
        return cfg;
    }
}
