/*
 * Maps the supported isolation levels to their JDBC Connection constants; valueOf(int) finds the
 * constant for a JDBC level and returns null for any level not listed, such as read uncommitted.
 */
package org.welrilor.sql;

import java.sql.Connection;

public enum TransactionIsolation {
    
    READ_COMMITTED(Connection.TRANSACTION_READ_COMMITTED), 
    REPEATABLE_READ(Connection.TRANSACTION_REPEATABLE_READ), 
    SERIALIZABLE(Connection.TRANSACTION_SERIALIZABLE);

    public final int jdbcLevel; 
    
    TransactionIsolation(int jdbcLevel) {
        
        this.jdbcLevel = jdbcLevel;
    }
    
    public static TransactionIsolation valueOf(int jdbcLevel) {
        
        for (TransactionIsolation ti : values()) {
            if (ti.jdbcLevel == jdbcLevel) return ti;
        }
        
        return null;
    }
}
