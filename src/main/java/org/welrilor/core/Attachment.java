/*
 * Holds one attachment as an input stream plus a content type, file name, language and size that
 * callers set separately. None of these values is derived from the stream, so getFileSize returns
 * only what setFileSize stored, and 0 until then.
 */
package org.welrilor.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Attachment 
{
    private InputStream stream;
    private String contentType;
    private String fileName;
    private String language;
    private long fileSize;

    public Attachment(InputStream stream)
    {
        this.stream = stream;
    }

    public InputStream getInputStream()
    {
        return stream;
    }

    /**
     * Copies the rest of the stream to o in chunks of up to 1024 bytes until read returns -1.
     * Neither stream is closed, and the input stream is left consumed.
     */
    public void writeTo(OutputStream o) throws IOException
    {
        byte[] b = new byte[1024];
        int size = 0;
        while((size = stream.read(b)) != -1)
            o.write(b,0,size);
    }

    public void setContentType(String type)
    {
        contentType = type;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setFileName(String name)
    {
        fileName = name;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setLanguage(String lang)
    {
        language = lang;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setFileSize(long size)
    {
        fileSize = size;
    }

    public long getFileSize()
    {
        return fileSize;
    }
}
