/*
 * Shared LogKind constants fetched from LogKindManager by name, covering the severity levels from
 * DEBUG to FATAL plus kinds for SQL text, SQL cost, input, output, tracing and console output.
 * Each value is looked up once, when the interface is initialized, so code can use these fields
 * instead of calling LogKindManager.get itself.
 */
package org.welrilor.util;

public interface BasicLogKinds {
    
    public static final LogKind DEBUG = LogKindManager.get("DEBUG");
    
    public static final LogKind INFO = LogKindManager.get("INFO");
    
    public static final LogKind WARN = LogKindManager.get("WARN");
    
    public static final LogKind ERROR = LogKindManager.get("ERROR");
    
    public static final LogKind FATAL = LogKindManager.get("FATAL");
    
    public static final LogKind SQL = LogKindManager.get("SQL");
    
    public static final LogKind SQLCOST = LogKindManager.get("SQLCOST");
    
    public static final LogKind INPUT = LogKindManager.get("INPUT");
    
    public static final LogKind OUTPUT = LogKindManager.get("OUTPUT");
    
    public static final LogKind TRACE = LogKindManager.get("TRACE");
    
    public static final LogKind CONSOLE = LogKindManager.get("CONSOLE");
}
