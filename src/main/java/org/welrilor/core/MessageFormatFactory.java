/*
 * Builds a MessageFormat for one schema, resolving annexes by name through the given resolver.
 */
package org.welrilor.core;

import org.welrilor.datatypes.Annex;
import org.welrilor.util.Resolver;

public interface MessageFormatFactory
{
    MessageFormat newMessageFormat(MessageSchema schema,Resolver<Annex> resolver);
}
