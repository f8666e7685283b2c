/*
 * Supplies a message's attachments one at a time through nextAttachment.
 */
package org.welrilor.core;

public interface Attachments
{
    Attachment nextAttachment();
}
