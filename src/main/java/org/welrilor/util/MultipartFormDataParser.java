package org.welrilor.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Streams multipart/form-data through a 4KB window: text parts end up as UTF-8 strings, file parts
 * in temp files.
 */
public class MultipartFormDataParser {
	
	private MfdpCallback callback;
	
	public void setCallback(MfdpCallback callback) {
		this.callback = callback;
	}
	
	public MultipartFormData parse(InputStream in, String boundary) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];  //4KB
		MultipartFormData mfd = new MultipartFormData();
		FileOutputStream fos = null;
		FormData fd = null;
		int index = 0, count = 0;
		byte[] RN = new byte[]{'\r', '\n'};
		// Delimiter that ends each part's data; ISO-8859-1 gives one byte per boundary char.
		byte[] NB = ("\r\n--" + boundary).getBytes("ISO-8859-1");
		boolean start = true;
		long bytes = 0L;
		//skip the first boundary line
		bytes = in.skip(NB.length);
		count = in.read(buf);
		if(count == -1) {
			//no data
			in.close();
			return mfd;
		}
		// Progress counts the skipped and the read bytes together.
		if(this.callback != null) {
			bytes += count;
			this.callback.reportProgress(bytes);
		}
		try {
		for(int i;;) {
			if(start) {
				fd = new FormData(true);
				mfd.add(fd);
				start = false;
			}
			//<state::header> reading headers
			i = indexOf(buf, RN, index, count, false);
			while(i <= 0) {
				//found partial, adjust the remain bytes and read data bytes
				System.arraycopy(buf, index, buf, 0, count - index);
				count -= index;
				index = 0;
				// A true queryDelSign aborts with IOException("cancel") before each refill.
				if(this.callback != null) {
					if(this.callback.queryDelSign()) {
						throw new IOException("cancel");
					}
				}
				int t = in.read(buf, count, buf.length-count);
				// A header line longer than the buffer leaves no room, so read returns 0 and this
				// fails as well.
				if(t <= 0) {
					//no data
					throw new IOException();
				}
				count += t;
				if(this.callback != null) {
					bytes += t;
					this.callback.reportProgress(bytes);
				}
				i = indexOf(buf, RN, index, count, false);
			}//<state::header> one header line read
			// indexOf returns one past the match, so i-1 is where the CRLF starts.
			String s = new String(buf, index, i-1-index);
			if(s.startsWith("Content-Disposition:")) {
				//parse name and filename
				int k = s.indexOf("name=\"");
				int n = s.indexOf("\"", k + 6);
				fd.setName(s.substring(k + 6, n));
				k = s.indexOf("filename=\"");
				if(k > 0) {
					n = s.indexOf("\"", k + 10);
					File f = File.createTempFile("mfd", ".temp");
					f.deleteOnExit();
					fd.setData(f);
					String fileName = s.substring(k + 10, n);
					//truncate path
					int idx = fileName.lastIndexOf("\\");
					// Keeps only what follows the last backslash; forward slashes are left as they
					// are.
					if(idx > 0) {
						fileName = fileName.substring(idx + 1);
					}
					fd.setFileName(fileName);
					fos = new FileOutputStream(f);
				}
			}else if(s.startsWith("Content-Type:")) {
				fd.setContentType(s.substring(14));
			}
			index = i-1+RN.length;
			//check the blank line
			i = indexOf(buf, RN, index, count, true);
			// index == count is checked because indexOf returns 0 on an empty range, which would
			// be taken as "not blank".
			while(i < 0 || index == count) {
				//found partial, adjust the remain bytes and read data bytes
				System.arraycopy(buf, index, buf, 0, -i);
				index = 0;
				count = -i;
				if(this.callback != null) {
					if(this.callback.queryDelSign()) {
						throw new IOException("cancel");
					}
				}
				int t = in.read(buf, count, buf.length-count);
				if(t < 0) {
					//no data
					throw new IOException();
				}
				count += t;
				if(this.callback != null) {
					bytes += t;
					this.callback.reportProgress(bytes);
				}
				i = indexOf(buf, RN, index, count, true);
			}
			// Not a blank line, so another header follows.
			if(i == 0) {
				//to next state <state::header> for processing
				continue;
			}
			//<state::data> reading data
			index += RN.length;
			// On a partial match the -i trailing bytes may begin the delimiter, so they are kept
			// and the rest is written. For example, i = -3 writes up to count-3 and moves 3 bytes
			// to the front.
			for(i = indexOf(buf, NB, index, count, false);i <= 0;i = indexOf(buf, NB, index, count, false)) {
				if(fd.getFileName() == null) {
					//not file, memory first
					bos.write(buf, index, count+i-index);
				}else {
					//file
					fos.write(buf, index, count+i-index);
				}
				//the remain
				System.arraycopy(buf, count+i, buf, 0, -i);
				index = 0;
				count = -i;
				if(this.callback != null) {
					if(this.callback.queryDelSign()) {
						throw new IOException("cancel");
					}
				}
				int t = in.read(buf, count, buf.length-count);
				if(t < 0) {
					//no data
					throw new IOException();
				}
				count += t;
				if(this.callback != null) {
					bytes += t;
					this.callback.reportProgress(bytes);
				}
			}//data read end, one whole part read if not EOF
			if(fd.getFileName() == null) {
				//to text data
				bos.write(buf, index, i-1-index);
				fd.setData(bos.toString("UTF-8"));
				bos.reset();
			}else {
				//close file
				fos.write(buf, index, i-1-index);
				fos.close();
				fos = null;
			}
			// Just past the delimiter, "\r\n" starts the next part and anything else ends the
			// body.
			index = i-1+NB.length;
			//check the EOF or next part
			i = indexOf(buf, RN, index, count, true);
			while(i < 0 || index == count) {
				//found partial, adjust the remain bytes and read data bytes
				System.arraycopy(buf, index, buf, 0, -i);
				index = 0;
				count = -i;
				if(this.callback != null) {
					if(this.callback.queryDelSign()) {
						throw new IOException("cancel");
					}
				}
				int t = in.read(buf, count, buf.length-count);
				if(t < 0) {
					//no data
					throw new IOException();
				}
				count += t;
				if(this.callback != null) {
					bytes += t;
					this.callback.reportProgress(bytes);
				}
				i = indexOf(buf, RN, index, count, true);
			}
			if(i == 0) {
				//EOF all done
				break;
			}
			index += RN.length;
			start = true;
		}//<state::part> reading next part
		} catch(IOException e) { // cancelled or cut short: the streams are closed all the same
			if(fos != null) fos.close();
			in.close();
			throw e;
		}
		// The parser closes the input on success as well as on failure.
		in.close();
		return mfd;
	}
	
	//a negative value means a partial match ran into 'end'
	//a positive value is one past the index of the first byte of the sign
	//0 means the sign was not found
	private int indexOf(byte[] buf, byte[] sub, int from, int end, boolean next) {
		int j = 0;
		for(int i = from;i < end;i = from) {
			for(j = 0;j < sub.length && buf[i++] == sub[j];j++) {
				if(i == end) {
					//reached end, partial
					return -(j + 1);
				}
			}
			if(j == sub.length) {
				//all matched
				return from + 1;
			}
			if(next) {
				//the sign must start right at 'from'
				return 0;
			}
			//not matched, shift and try again
			from++;
		}
		return 0;
	}

}
