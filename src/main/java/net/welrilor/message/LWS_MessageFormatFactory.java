/*
 * Builds message formats by pairing each given schema and annex resolver in a new
 * LWS_MessageFormat.
 */
package net.welrilor.message;

import org.welrilor.core.MessageFormat;
import org.welrilor.core.MessageFormatFactory;
import org.welrilor.core.MessageSchema;
import org.welrilor.datatypes.Annex;
import org.welrilor.util.Resolver;

public class LWS_MessageFormatFactory implements MessageFormatFactory {
    @Override
    public MessageFormat newMessageFormat(MessageSchema schema,Resolver<Annex> resolver) {
        // Each call makes a new instance; nothing is cached between calls.
        return new LWS_MessageFormat(schema,resolver);
    }
}
