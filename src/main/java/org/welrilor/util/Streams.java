package org.welrilor.util;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Streams {

	/**
	 ** Copy the input to its end into the output, flush the output
	 *   but do not close it.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
		out.flush();
	}

	/**
	 ** Read the input to its end, dropping the data, and close it.
	 */
	public static void drop(InputStream in) throws IOException {
		try {
			byte[] buf = new byte[8192];
			while (in.read(buf) != -1);
		} finally {
			in.close();
		}
	}

	public static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		copy(in, bos);
		return bos.toByteArray();
	}

	/**
	 ** Read the input to its end as a text, null for a null input.
	 */
	public static String read(InputStream in, String charset) throws IOException {
		return in == null ? null : new String(read(in), charset);
	}

	/**
	 ** An output passing all but close, which only flushes.
	 */
	public static OutputStream noClose(OutputStream out) {
		return new FilterOutputStream(out) {
			@Override
			public void close() throws IOException {
				flush();
			}
		};
	}
}
