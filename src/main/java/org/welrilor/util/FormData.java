/*
 * Carries one form field, either a text value or a file, plus its name, file name and content
 * type. A temporary file is deleted through destroy when a stream from getInputStream is closed.
 */
package org.welrilor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FormData
{
	private String name;
	private String fileName;
	private String contentType;
	private Object data; //can be File or String.
	/**
	 * Marks the File as owned by this object: closing a stream from getInputStream deletes it, so
	 * any later getInputStream call fails to open the file.
	 */
	private boolean temp;
	public FormData(boolean temp)
	{
		this.temp=temp;
	}
	public FormData()
	{
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}
	
	/**
	 * Works only for File data; String or null data throws UnsupportedOperationException, as
	 * getValue does for anything but a String.
	 */
	public long getFileSize()
	{
		if(data instanceof File) {
			return ((File)data).length();
		} else {
			throw new UnsupportedOperationException();
		}
	}
	
	public void setData(Object data)
	{
		this.data=data;
	}
	
	public String getValue()
	{
		if(data instanceof String) {
			return (String)data;
		} else {
			throw new UnsupportedOperationException();
		}
	}
	public InputStream getInputStream()
	{
		if(data instanceof File) {
			FileInputStream in;
			try {
				in = new FileInputStream((File)data);
			} catch (FileNotFoundException e) {
				throw new java.io.UncheckedIOException(e);
			}
			if(!temp) return in;
			return new FilterInputStream(in) {
				@Override
				public void close() throws IOException
				{
					this.in.close();
					FormData.this.destroy();
				}
			};
		} else {
			throw new UnsupportedOperationException();
		}
	}
	protected void destroy()
	{
		if((data instanceof File)&&(temp)) {
			((File)data).delete();
		}
	}
}
