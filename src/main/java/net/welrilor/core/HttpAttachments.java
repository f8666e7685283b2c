/*
 * Walks a parsed multipart form, returning each part that has a file name as an Attachment and
 * skipping plain fields; each call resumes at pos, and null means no parts are left.
 */
package net.welrilor.core;

import org.welrilor.core.Attachment;
import org.welrilor.core.Attachments;
import org.welrilor.util.FormData;
import org.welrilor.util.MultipartFormData;

public class HttpAttachments implements Attachments
{
	private MultipartFormData mfd;
	private int pos;
	
	public HttpAttachments(MultipartFormData mfd)
	{
		this.mfd = mfd;
	}
	
	public Attachment nextAttachment()
	{
		FormData fd;
		while((fd = mfd.get(pos++)) != null)
		{
			if(fd.getFileName() != null)
			{
				return new HttpAttachment(fd);
			}
		}
		return null;
	}
}
