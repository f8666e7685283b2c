/*
 * Feeds the multipart parser the same body split across reads at every possible byte position and
 * in several read sizes, so that a boundary, header or CRLF cut between two reads must still parse
 * the same. A second test checks that an oversized part header ends in an IOException rather than
 * a hang.
 */
package org.welrilor.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** The multipart parser, fed a body in reads that end at every split point. */
public class MultipartFormDataParserTest {

	/**
	 * The file part holds "\r\n-\r--X\r\n", which starts like a delimiter but is not "--XyZ", so
	 * the parser has to keep those bytes as content.
	 */
	static final String BODY = "--XyZ\r\n"
			+ "Content-Disposition: form-data; name=\"note\"\r\n\r\n"
			+ "hello\r\n"
			+ "--XyZ\r\n"
			+ "Content-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
			+ "Content-Type: text/plain\r\n\r\n"
			+ "line one\r\n-\r--X\r\nend\r\n"
			+ "--XyZ--\r\n";

	/** Reads of the given size, the first one ending at 'split'. */
	static InputStream reads(final byte[] body, final int split, final int size) {
		return new FilterInputStream(new ByteArrayInputStream(body)) {
			int pos;
			public int read(byte[] b, int off, int len) throws IOException {
				// The first read is capped at split bytes and later reads at size. For example,
				// with split 5 and size 3, the reads return 5, 3, 3 and so on.
				int n = Math.min(len, pos < split ? split - pos : size);
				n = super.read(b, off, n);
				// End of stream returns -1, and pos is left as it is in that case.
				if (n > 0) pos += n;
				return n;
			}
		};
	}

	static String content(FormData fd) throws IOException {
		// ISO-8859-1 maps each byte to one char, so the comparison is byte for byte.
		return new String(Streams.read(fd.getInputStream()), "ISO-8859-1");
	}

	@Test
	public void partsSurviveEverySplitOfTheReads() throws Exception {
		byte[] body = BODY.getBytes("ISO-8859-1");
		for (int size : new int[] {1, 2, 3, 7, 4096}) {
			// split runs from 1 to length - 1, so a read ends at every interior byte.
			for (int split = 1; split < body.length; split++) {
				MultipartFormData mfd = new MultipartFormDataParser().parse(reads(body, split, size), "XyZ");
				String at = "split " + split + ", size " + size;
				assertEquals(at, 2, mfd.getCount());
				assertEquals(at, "hello", mfd.get(0).getValue());
				assertEquals(at, "a.txt", mfd.get(1).getFileName());
				assertEquals(at, "text/plain", mfd.get(1).getContentType());
				assertEquals(at, "line one\r\n-\r--X\r\nend", content(mfd.get(1)));
			}
		}
	}

	/**
	 * The filename alone is 5000 characters; the timeout makes a parser that loops or waits
	 * forever fail instead of hanging the run.
	 */
	@Test(timeout = 3000, expected = IOException.class)
	public void aHeaderLongerThanTheBufferIsRefused() throws Exception {
		StringBuilder name = new StringBuilder();
		while (name.length() < 5000) name.append('n');
		byte[] body = ("--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"" + name
				+ "\"\r\n\r\nx\r\n--XyZ--\r\n").getBytes("ISO-8859-1");
		new MultipartFormDataParser().parse(new ByteArrayInputStream(body), "XyZ");
	}
}
