/*
 * Service contract, on top of the init/destroy lifecycle, that serves a modulet's
 * MessageInterface, creates annexes and processes a Message for a named modulet under a Subject
 * identity.
 */
package org.welrilor.core;

import javax.security.auth.Subject;

import org.welrilor.datatypes.Annex;
import org.welrilor.util.TlsService;

/**
 *The "MessageService" processes Messages.
 */
public interface
MessageService extends ServiceLifecycle {

    /**
     * Returns the same kind of input and output schema pair that MessageSchemaFormat.parse builds.
     */
    MessageInterface getModuletInterface(String moduleName);
    
    /**创建对象 */
    Annex createAnnex(String annexType);
    /**
     *process message
     */
    Message process(String moduletName, Message message, Subject identity);

    TlsService startSupportingServices(String moduletName, Message message, Subject identity)
            throws Exception;
}
