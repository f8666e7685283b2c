package org.welrilor.datatypes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.welrilor.util.Streams;

/**
 * 二进制类型。
 * 
 * <p>
 * 允许设置输入流作为数据，如果长度为-1，则构造时会读取整个输入流，数据都在内存上。
 * 
 *
 */
public class Binary {
	
	private InputStream inputStream;
	
	private byte[] byteArray;
	
	private long len;

	/**
	 * constructs with buffered stream. <b>If len is not -1, then input stream can not be reset</b>
	 * @param s bufferd input stream
	 * @param len length of this stream, if -1, then means unknow length.
	 */
	public Binary(InputStream s, long len) {
		this.inputStream = s;
		this.len = len;
		// Length -1 reads the whole stream into memory now, and later reads come from that array.
		// An IOException is rethrown unchecked.
		if (len == -1) {
			try {
				this.byteArray = Streams.read(s);
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
			this.len = this.byteArray.length;
		}
	}
	
	/**
	 * constructs with byte array.
	 * @param arr byte data, can be null.
	 */
	public Binary(byte[] arr) {
		this.byteArray = arr;
		// With a null array the length stays 0, and getInputStream returns null.
		if (arr != null) this.len = arr.length;
	}
	
	/**
	 * @return stream obj
	 */
	public InputStream getInputStream() {
		// Buffered bytes give a fresh stream on every call. Otherwise the same stream object is
		// returned each time.
		return this.byteArray != null ? new ByteArrayInputStream(this.byteArray) : this.inputStream;
	}
	
	/**
	 * 
	 * @return 返回byte数组
	 */
	public byte[] getBytes(){
		return this.byteArray;
	}
	
	/**
	 * @return length
	 */
	public long length() {
		return this.len;
	}
	
	public void writeTo(OutputStream ostream) throws IOException {
		if (this.byteArray == null) {
			Streams.copy(this.inputStream, ostream);
		}
		else {
			ostream.write(this.byteArray);
			ostream.flush();
		}
	}
}
