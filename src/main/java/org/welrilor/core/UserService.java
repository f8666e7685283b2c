/*
 * Contract giving the current user's organisation and user ids, plus file operations: add, delete,
 * query as a Recordset, and fetch.
 */
package org.welrilor.core;

import org.welrilor.datatypes.Recordset;

public interface
UserService {
    
    String getOrgId();
    
    String getUserId();
    
    String addFile(String annexId, Attachment fileContent) throws Exception;
    
    void deleteFile(String fileId) throws Exception;
    
    Recordset queryFiles() throws Exception;
    
    Attachment getFile(String fileId) throws Exception;
}
