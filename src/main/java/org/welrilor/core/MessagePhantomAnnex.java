/*
 * Builds an annex whose record type copies, in schema order, the fields of a message schema that
 * have a BasicType, skipping all other fields. Its '#phantom' short name is the form that
 * Message.getAnnex expands to NAMESPACE.
 */
package org.welrilor.core;

import org.welrilor.datatypes.Annex;
import org.welrilor.datatypes.BasicType;
import org.welrilor.datatypes.DataType;
import org.welrilor.datatypes.RecordType;
import org.welrilor.datatypes.RecordTypeBuilder;

public class MessagePhantomAnnex extends Annex 
{
    public static final String NAMESPACE = "http://www.welrilor.org/datatypes/annex#phantom";

    public MessagePhantomAnnex(MessageSchema s)
    {
        super(toRecordType(s),"#phantom");
    }

    static RecordType toRecordType(MessageSchema s)
    {
        RecordTypeBuilder b = new RecordTypeBuilder();
        int c = s.getCount();
        for(int i=0;i<c;i++)
        {
            DataType d = s.getType(i);
            if(d instanceof BasicType)
                b.add(s.getName(i),(BasicType)d);
        }

        return b.toRecordType();
    }
}
