/*
 * Wraps one multipart form part as an Attachment, copying its stream, file name, content type and
 * size.
 */
package net.welrilor.core;

import org.welrilor.core.Attachment;
import org.welrilor.util.FormData;

public class HttpAttachment extends Attachment
{
	public HttpAttachment(FormData fd)
	{
		super(fd.getInputStream());
		
		setFileName(fd.getFileName());
		setContentType(fd.getContentType());
		setFileSize(fd.getFileSize());
	}
}
