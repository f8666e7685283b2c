/*
 * Handles file upload and download over HTTP, keyed by a file id (fid) that the FileOperation
 * helper hands out and resolves for each user. A client first calls GET /upload/apply to get a
 * fid, then POSTs multipart data to /upload/<fid>, and may poll GET /upload/query?fid= for
 * progress while the upload runs; downloads go through GET /download/<fid>. The shared table maps
 * a fid to a FileEntry while its POST is handled. uploadFile inserts the entry, the parser
 * callback and the parse step update it under the entry's lock, and doPost removes it once the
 * reply is written. queryProgress reads the same entry under that lock, so a fid missing from the
 * table is answered with "end".
 */
package net.welrilor.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welrilor.core.Attachment;
import org.welrilor.core.HttpGate;
import org.welrilor.io.EscapableWriter;
import org.welrilor.io.Escaper;
import org.welrilor.util.Base64;
import org.welrilor.util.FileOperation;
import org.welrilor.util.MfdpCallback;
import org.welrilor.util.MultipartFormData;
import org.welrilor.util.MultipartFormDataParser;
import org.welrilor.util.Streams;

public class FileGate extends HttpGate
{
	/**
	 * Root directory for stored files; after init it always ends in "/", and queryProgress looks
	 * for a user's file at basedir + uid + "/" + fid.
	 */
	private String basedir;

	private static final long serialVersionUID = 1L;

	/**
	 * Progress record for one upload. ContentLength is the request's declared length,
	 * ReceivedBytes is the parser's latest count, FileLength stays -1 until the multipart body is
	 * parsed, and DelSign marks a failed upload.
	 */
	static class FileEntry
	{
		String UID;
		String FileName;
		long ContentLength; 
		long ReceivedBytes;
		long FileLength = -1; 
		boolean DelSign;
	}

	private FileOperation fo;
	/**
	 * Shared by request threads; a successful POST removes its entry, while a failed one leaves it
	 * in place with DelSign set.
	 */
	private ConcurrentHashMap<String, FileEntry> table = new ConcurrentHashMap<String, FileEntry>();
	
	/**
	 * basedir defaults to "/" and gets a trailing slash, so "/data" becomes "/data/". Only the
	 * value "false" (any case) for distinguishuser passes false to FileOperation; a missing value
	 * or any other value passes true.
	 */
	public void init() throws ServletException
	{
		this.basedir = getServletConfig().getInitParameter("basedir");
		if(basedir == null)
		{
			this.basedir = "/";
		}
		if(!basedir.endsWith("/"))
		{
			this.basedir = basedir + "/";
		}
		
		boolean noDistinguish = "false".equalsIgnoreCase(getServletConfig().getInitParameter("distinguishuser"));
		
		fo = new FileOperation(!noDistinguish, basedir);
	}
	
	/**
	 * Dispatches on the path info, and any path outside the accepted forms is rejected before the
	 * output stream is opened. The delete branch does not return, so it reaches the download
	 * check, fails to match, and ends with an empty response.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse rsp)
	throws IOException, ServletException
	{
		// The user id comes from the UID request attribute, not from a request parameter.
		String uid = (String)req.getAttribute("UID");
		String path = req.getPathInfo();
		if(!path.equals("/upload/apply") &&
		   !path.equals("/upload/query") &&
		   !path.startsWith("/upload/pro") &&
		   !path.equals("/upload/delete") &&
		   !path.startsWith("/download/"))
		{
			throw new ServletException("path error: '" + path + "'");
		}

		OutputStream out = rsp.getOutputStream();
		if(path.equals("/upload/apply"))
		{
			String fileName = req.getParameter("filename");
			String fid = fo.generateFid(uid, fileName);
			out.write(fid.getBytes("UTF-8"));
			out.close();
			return;
		}
		else if(path.equals("/upload/query"))
		{
			String fid = req.getParameter("fid");
			FileEntry fe = null;
			
			for(int i = 0; i < 1 && fe == null; ++i)
			{
				synchronized(table)
				{
					fe = table.get(fid);
					if(fe == null)
					{
						try
						{
							Thread.sleep(1000L);
						}
						catch(InterruptedException e1)
						{
							e1.printStackTrace();
						}
					}
				}
			}
			if(fe == null)
			{
				// table中可能还是没有记录, 以及记录早已从table中删除而成为文件
				// 这两种情况下都需要明确地结束!
				out.write("end".getBytes("UTF-8"));
				out.close();
				return;
			}
			else
			{
				System.out.println("文件头长度：" + fe.ContentLength + "/" + 
						   "文件长度：" + fe.FileLength + "/" + 
						   "进度：" + fe.ReceivedBytes);
			}
			
			queryProgress(fe, out, fid);
		}
		else if(path.startsWith("/upload/delete"))
		{
			String fid = req.getParameter("fid");
			try
			{
				fo.deleteFile(uid, fid);
			}
			catch(Exception e)
			{
				throw getIOException(e);
			}
		}
		
		String fileName;
		if(path.startsWith("/download/"))
		{
			// substring(10) drops the "/download/" prefix, so "/download/abc" gives fid "abc".
			String fid = path.substring(10);
			try
			{
				fileName = fo.getFileName(uid, fid);
			}
			catch(Exception e)
			{
				throw new IOException("InvalidFid: " + fid);
			}
			if(fileName == null)
			{
				rsp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			// The type comes from the container's mapping for the file name; only a ".xml"
			// extension (any case) gets a fallback, and other unknown types are sent with no
			// Content-Type.
			String ct = getServletContext().getMimeType(fileName);
			if(ct == null)
			{
				int i = fileName.lastIndexOf('.');
				if(i >= 0)
				{
					String x = fileName.substring(i).toLowerCase();
					if(".xml".equals(x))
					{
						ct = "text/xml; charset=UTF-8";
					}
				}
			}
			if(ct != null)
			{
				rsp.setContentType(ct);
			}
			String mimeEncoding = req.getParameter("mime-encoding");
			
			// Any keep value except exactly "false", including no value, keeps the file. With
			// "false" the finally block deletes the file even after a failed copy, and delete
			// errors are ignored.
			boolean keep = !"false".equals(req.getParameter("keep"));
			
			String cl = req.getHeader("Accept-Language");
			// Encodes the file name for Content-Disposition using the mime-encoding scheme; when
			// that is missing or unknown, the choice falls back to Accept-Language and the
			// client-charset setting.
			String param = encodeMIMEParameter("filename", fileName, mimeEncoding, cl, true);
			
			rsp.setHeader("Content-Disposition", "attachment; " + param);
			try
			{
				downloadFile(uid, fid, out);
			}
			catch(Exception e)
			{
				rsp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			finally
			{
				try
				{
					if(!keep)
					{
						fo.deleteFile(uid, fid);
					}
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	/**
	 * Accepts only /upload/<fid>, and the fid is whatever follows the 8-character prefix, so
	 * "/upload/abc" gives "abc". A body that is not multipart gets an empty reply. On success the
	 * reply is "fid:filename" and the progress entry is removed, so later queries for that fid get
	 * "end".
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse rsp)
	throws IOException, ServletException
	{
		String path = req.getPathInfo();
		if(!path.startsWith("/upload/"))
		{
			rsp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String fid = path.substring(8);
		
		String uid = (String)req.getAttribute("UID");
		String ct = req.getContentType();
		OutputStream out = rsp.getOutputStream();
		if(ct.startsWith("multipart/form-data"))
		{
			uploadFile(uid, fid, req.getInputStream(), ct, req.getContentLength());
			String fileName;
			try
			{
				fileName = fo.getFileName(uid, fid);
			}
			catch(Exception e)
			{
				throw new IOException("InvalidFid: " + fid);
			}
			out.write((fid + ":" + fileName).getBytes("UTF-8"));
			out.close();
			
			table.remove(fid);
		}
	}

	/**
	 * Writes one progress string and closes the stream. The entry's state is checked in this
	 * order: a failure gives "fail"; an unknown request length with no parsed file gives "-1/" and
	 * the received size; a known file length gives "-1/" and a copy message; otherwise the result
	 * is "received/total" in bytes. The whole check runs under the entry's lock, so the fields are
	 * read together.
	 */
	private void queryProgress(final FileEntry fe, final OutputStream out, String fid)
	throws IOException
	{
		String s = null;
		
		// 写结果到输出流，写完后关闭输出流
		synchronized(fe)
		{
			if(fe.DelSign)  // 异常
			{
				s = "fail";
				out.write(s.getBytes("UTF-8"));
				out.close();
				return;
			}
			else
			{
				// 长度未知，只报告已接收的字节数
				if(fe.ContentLength == -1 && fe.FileLength == -1)
				{
					s = "-1/" + "已上传：" + fe.ReceivedBytes + 'B';
					// The unit is chosen by thresholds checked in turn, each overriding the last,
					// with integer division: 2048 bytes shows 2KB, and 3,000,000 bytes passes both
					// thresholds and shows 2MB.
					if(fe.ReceivedBytes > 1024)
					{
						s = "-1/" + "已上传：" + fe.ReceivedBytes / 1024 + "KB";
					}
					if(fe.ReceivedBytes > 1024*1024)
					{
						s = "-1/" + "已上传：" + fe.ReceivedBytes / 1024 / 1024 + "MB";
					}
					
					out.write(s.getBytes("UTF-8"));
					out.close();
					return;
				}

				// 已解析出文件长度，表示文件复制中
				if(fe.FileLength != -1)
				{
					// The copied size comes from available() on a fresh FileInputStream of the
					// target file. The file is opened only if its canonical path lies under the
					// user's directory.
					File file = new File(basedir + fe.UID + "/" + fid);
					if(file.exists() && isInside(new File(basedir + fe.UID), file))
					{
						FileInputStream f = new FileInputStream(file);
						s = "-1/" + "正在复制，请稍候..." + "文件大小：" + fe.FileLength + 'B' + ",已复制：" + f.available() + 'B';
						if(f.available() > 1024)
						{
							// The file size and the copied size share the unit chosen by the
							// copied size, so a 5MB file with 2KB copied shows both in KB.
							s = "-1/" + "正在复制，请稍候..." + "文件大小：" + fe.FileLength / 1024 + "KB" + ",已复制：" + f.available() / 1024 + "KB";
						}
						if(f.available() > 1024*1024)
						{
							s = "-1/" + "正在复制，请稍候..." + "文件大小：" + fe.FileLength / 1024 / 1024 + "MB" + ",已复制：" + f.available() / 1024 / 1024 + "MB";
						}
						
						f.close();
						out.write(s.getBytes("UTF-8"));
						out.close();
						return;	
					}
					else
					{
						// 目标文件尚未创建
						s = "-1/" + "正在复制，请稍候...";
						out.write(s.getBytes("UTF-8"));
						out.close();
						return;	
					}
				}
				
				// 解析Multipart的过程中
				s = fe.ReceivedBytes + "/" + fe.ContentLength;
				out.write(s.getBytes("UTF-8"));
				out.close();
				return;
			}
		}
	}

	/**
	 * Compares canonical paths after adding a trailing separator, so ".." and links are resolved
	 * first, and a sibling such as /base/u10 does not count as inside /base/u1.
	 */
	private static boolean isInside(File dir, File file)
	throws IOException
	{
		String base = dir.getCanonicalPath();
		if(!base.endsWith(File.separator))
		{
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Copies the stored attachment to the response and closes it. Non-IO failures are rethrown as
	 * IOException carrying only their message, and doGet turns any failure into a 404.
	 */
	private void downloadFile(String uid, String fid, OutputStream out)
	throws IOException
	{
		try
		{
			Attachment am = new HttpAttachment(fo.getFile(uid, fid));
			Streams.copy(am.getInputStream(), out);
			out.close();
		}
		catch(IOException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * The fid must already map to a file name for this user, so it must have come from
	 * /upload/apply. The method registers progress, parses the body, records the parsed file
	 * length, then stores the file part under the fid. Any failure after registration sets
	 * DelSign, wakes waiters and rethrows as IOException.
	 */
	private void uploadFile(String uid, String fid, InputStream in, String contentType, long contentLength)
	throws IOException
	{			
		String fileName = null;
		
		try
		{
			fileName = fo.getFileName(uid, fid);
		}
		catch(Exception e)
		{
			throw new IOException("InvalidFid: " + fid);
		}
		if(fileName == null)
		{
			throw new IOException("InvalidFid: " + fid);
		}
		
		MultipartFormDataParser mfdp = new MultipartFormDataParser();
		// The boundary is everything after "boundary=", so "multipart/form-data; boundary=XyZ"
		// gives "XyZ".
		int k = contentType.indexOf("boundary=");
		String boundary = contentType.substring(k + 9);
		
		final FileEntry fe = new FileEntry();
		fe.UID = uid;
		fe.ContentLength = contentLength;
		fe.FileName = fileName; 
		synchronized(table)
		{
			// 已有记录，表示重复提交！ (a failed upload may be sent again)
			FileEntry old = table.putIfAbsent(fid, fe);
			// A POST is refused while another entry for the fid is registered and not failed. Only
			// a failed entry is swapped for the new one, and replace succeeds only if that same
			// old entry is still mapped.
			if(old != null && !(old.DelSign && table.replace(fid, old, fe)))
			{
				throw new IOException("InvalidFid: " + fid);
			}
		}

		// Callbacks given to the parser; both use the entry's lock, so queryProgress sees
		// consistent values.
		mfdp.setCallback(new MfdpCallback()
		{
			public boolean queryDelSign()
			{
				synchronized(fe)
				{
					return fe.DelSign;
				}
			}
			
			public void reportProgress(long bytes)
			{
				// 报告当前字节数，并通知等待者
				synchronized(fe)
				{
					fe.ReceivedBytes = bytes;
					// fe.FileLength尚未得到！！
					fe.notifyAll();
				}
			}
		});

		try
		{			
			MultipartFormData mfd = mfdp.parse(in, boundary);
			// Only the first part that has a file name is stored, and its name is replaced with
			// the name registered for the fid.
			Attachment am = new HttpAttachments(mfd).nextAttachment();
			am.setFileName(fo.getFileName(uid, fid));

			// 解析完毕，记录文件长度
			synchronized(fe) 
			{
				fe.FileLength = am.getFileSize();
				// 通知等待者
				fe.notifyAll();
			}
			
			try
			{
				fo.addFile(uid, fid, am);
			}
			catch(Exception e)
			{
				throw getIOException(e);
			}
		}
		// 标记失败并通知等待者，异常由外部处理
		catch(Exception e)
		{
			fe.DelSign = true;
			synchronized(fe)
			{
				fe.notifyAll();
			}
			throw getIOException(e);
		}
	}
	
	/**
	 * Builds a name=value header parameter, picking the scheme from mpSpec in any case. rfc2231
	 * returns name*=UTF-8''<escaped> with no quotes; utf-8-plain sends raw UTF-8 bytes as
	 * ISO-8859-1 characters; utf-8-percent percent-escapes the value; rfc2047 wraps Base64 of the
	 * UTF-8 bytes. Any other value uses GBK for zh-cn clients, or else the client-charset setting.
	 * The converted text is kept only if it contains no '?', which String.getBytes substitutes for
	 * unmappable characters. If an encoding error occurs, the value as it stands at that point is
	 * used.
	 */
	private String encodeMIMEParameter(String name, String value, String mpSpec, String cl, boolean quot)
	{
		if(mpSpec != null)
		{
			mpSpec = mpSpec.toLowerCase();
		}
		try
		{
			if("rfc2231".equals(mpSpec))
			{
				return name + "*=UTF-8''" + percentEscape(value, "UTF-8");
			}
			else if("utf-8-plain".equals(mpSpec))
			{
				value = new String(value.getBytes("UTF-8"), "ISO-8859-1");
			}
			else if("utf-8-percent".equals(mpSpec))
			{
				value = percentEscape(value, "UTF-8");
			}
			else if("rfc2047".equals(mpSpec))
			{
				value = "=?UTF-8?B?" + Base64.encode(value.getBytes("UTF-8")) + "?=";  
			}
			else
			{
				// 自动选择编码方式
				String cs = null;
				if(cl != null && cl.toLowerCase().startsWith("zh-cn"))
				{
					cs = "GBK"; // zh-cn->GBK
				}
				if(cs == null) 
				{
					cs = getServletConfig().getInitParameter("client-charset");
				}
				if(cs != null)
				{
					String t = new String(value.getBytes(cs), "ISO-8859-1");
					if(t.indexOf('?') < 0)
					{
						value = t;
					}
				}
			}
		}
		catch(Exception e)
		{
			
		}
		return name + "=" + (quot ? ("\"" + value + "\"") : value);
	}
	
	/**
	 * specialEsc selects control characters, space, '*', '%' and '\'', and percentEsc turns a
	 * character into %XX for each of its bytes in the given encoding; percentEsc is also the
	 * writer's escaper for US-ASCII output. For example, "a b" gives "a%20b".
	 */
	private String percentEscape(String text, String encoding)
	throws IOException
	{
		Escaper percentEsc = new Escaper()
		{
			public char[] escape(int ch)
			{
				try
				{
					byte[] arr = String.valueOf((char)ch).getBytes(encoding);
					return toHexString(arr, "%").toCharArray();
				}
				catch(IOException e)
				{
					throw new Error(e);
				}
			}
		};
		
		Escaper specialEsc = new Escaper()
		{
			// 控制字符、空格和%*'
			public char[] escape(int ch)
			{
				if(ch <= 32 || ch == '*' || ch == '%' || ch == '\'')
				{
					return percentEsc.escape(ch);
				}
				return null;
			}
		};
		
		return escape(text, "US-ASCII", percentEsc, specialEsc);
	}

	/**
	 * Emits two uppercase hex digits per byte, each preceded by prefix when prefix is not null.
	 * The & 0xf masks undo sign extension, so byte -61 (0xC3) gives "%C3".
	 */
	private String toHexString(byte[] bytes, String prefix)
	{
		StringBuffer b = new StringBuffer();
		char[] hex_chars = {
				'0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		int c = bytes.length;
		for(int i = 0; i < c; ++i)
		{
			if(prefix != null)
			{
				b.append(prefix);
			}
			b.append(hex_chars[(bytes[i] >> 4) & 0xf]).
			  append(hex_chars[bytes[i] & 0xf]);
		}
		return b.toString();
	}
	
	/**
	 * Unfiltered characters are written in runs, and each filtered character is replaced by the
	 * filter's output. k marks where the pending run starts: for "a b", i=1 writes "a" and then
	 * "%20" and sets k=2, and the tail "b" is written after the loop. k==0 means nothing was
	 * filtered, so the whole text is written at once.
	 */
	private String escape(String text, String encoding, Escaper esc, Escaper specialFilter)
	throws IOException
	{
		ByteArrayOutputStream bc = new ByteArrayOutputStream();
		EscapableWriter sw = new EscapableWriter(bc, encoding);
		sw.setEscaper(esc);
		if(specialFilter != null)
		{
			char[] arr = text.toCharArray();
			int len = arr.length;
			char ch;
			char[] sp;
			int k = 0;
			for(int i = 0; i < len; ++i)
			{
				ch = arr[i];
				sp = specialFilter.escape(ch);
				if(sp != null)
				{
					if(i > k)
					{
						sw.write(arr, k, i - k);
					}
					k = i + 1;
					sw.write(sp);
				}
			}
			if(k == 0)
			{
				sw.write(arr);
			}
			else if(k < len)
			{
				sw.write(arr, k, len - k);
			}
		}
		else
		{
			sw.write(text);
		}
		sw.close();
		return bc.toString(encoding);
	}
	
	/**
	 * Prints the stack trace, then returns an IOException unchanged, or wraps any other exception
	 * as the cause of a new IOException with no message.
	 */
	private IOException getIOException(Exception e)
	{
		e.printStackTrace();
		IOException ioe = null;
		if(e instanceof IOException)
		{
			ioe = (IOException)e;
		}
		else
		{
			ioe = new IOException();
			ioe.initCause(e);
		}	
		return ioe;
	}	
}
