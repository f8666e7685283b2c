/*
 * Converts between a Message and an outside form: parse reads one in, format writes one out.
 */
package org.welrilor.core;

public interface MessageFormat
{
    Message parse(Object in) throws Exception;
    void format(Message msg,Object out) throws Exception;
}
