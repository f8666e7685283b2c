/*
 * Stores and retrieves arbitrary values keyed by XML qualified names.
 */
package org.welrilor.core;

import javax.xml.namespace.QName;

public interface External 
{
    void put(QName name,Object v);

    Object get(QName name);
}
