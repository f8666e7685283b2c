/*
 * Pairs the input and output schemas of one moduletId. A null schema is replaced by one shared
 * empty schema, so the getters never return null.
 */
package org.welrilor.core;

import java.util.ArrayList;

public class MessageInterface
{
    private final MessageSchema inputSchema;
    private final MessageSchema outputSchema;

    public MessageInterface(MessageSchema input,MessageSchema output)
    {
        inputSchema = input;
        outputSchema = output;
    }

    private final static MessageSchema EMPTY_SCHEMA = new MessageSchema(new ArrayList<MessageSchema.Type>());

    public MessageSchema getInputSchema()
    {
        return inputSchema==null?EMPTY_SCHEMA:inputSchema;
    }

    public MessageSchema getOutputSchema()
    {
        return outputSchema==null?EMPTY_SCHEMA:outputSchema;
    }
}
