/*
 * Service contract for formatting coded messages, looking up named Options and opening resources
 * as streams.
 */
package org.welrilor.core;

import java.io.InputStream;

public interface ResourceService {
    
    String formatMessage(String code, Object... args);
    
    Options getOptions(final String optionsName);
    
    InputStream getResource(String resourceName);

}
