/*
 * Writes characters to a byte stream in a chosen charset through an 8192-byte buffer, and replaces
 * each character the charset cannot encode with text from an Escaper. write encodes into the
 * buffer, drains it to the stream each time it fills, and holds back a trailing high surrogate to
 * pair with the first char of the next call. Bytes otherwise reach the stream only on flush or
 * close.
 */
package org.welrilor.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.MalformedInputException;

public class EscapableWriter extends Writer {

	private OutputStream os;
	private Escaper escaper;

	private ByteBuffer bb;
	private CharsetEncoder encoder;
	/**
	 * Zero means no half surrogate pair is pending.
	 */
	private char surrogateHigh	= 0; 
	/**
	 * True while an escape's replacement text is being written, so an unmappable char inside that
	 * text throws instead of escaping again.
	 */
	private boolean hasEscaping;

	public EscapableWriter() {
		super();
	}

	public EscapableWriter(OutputStream os, String encoding) throws UnsupportedEncodingException {
		super(os);
		if (os == null || encoding == null) throw new NullPointerException("InvaildateParams");
		if (!Charset.isSupported(encoding)) throw new UnsupportedEncodingException("");
		this.os = os;
		bb = ByteBuffer.allocate(8192);
		encoder = Charset.forName(encoding).newEncoder();
		encoder.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
	}

	public void setEscaper(Escaper escaper) {
		this.escaper = escaper;
	}

	public void write(char[] cbuf, int offset, int len) throws IOException {
		CharBuffer cb = CharBuffer.wrap(cbuf, offset, len);
		// The pending high surrogate and the next char are encoded first, as a pair, through a
		// recursive write.
		if (surrogateHigh != 0 && cb.hasRemaining()){
			char[] s = new char[2];
			s[0] = surrogateHigh;
			s[1] = cb.get();
			surrogateHigh = 0;
			write(s, 0, 2);
		}
		while (cb.hasRemaining()) {
			CoderResult cr = encoder.encode(cb, bb, false);
			if (cr.isUnderflow()) {
				// Underflow with chars left means the encoder stopped at a high surrogate at the
				// end of this call's input; it is kept for the next call.
				if (cb.hasRemaining()) surrogateHigh = cb.get();
				break;
			}
			if (cr.isOverflow()) {
				writeBuffer();
				continue;
			}
			if (cr.isUnmappable()) {
				if (escaper == null || hasEscaping) throw new MalformedInputException(bb.position());
				writeUnmappedChar(cb);
				hasEscaping= false;
				continue;
			}
			if (cr.isError()) cr.throwException();
		}
	}

	private void writeBuffer() throws IOException {
		bb.flip();
		int limit = bb.limit();
		if (limit > 0)
			os.write(bb.array(), bb.arrayOffset(), limit);
		bb.clear();
	}

	private void writeUnmappedChar(CharBuffer cb) throws IOException {
		hasEscaping = true;
		int cp, ch = cb.get();
		if (ch >= Character.MIN_HIGH_SURROGATE && ch < Character.MIN_LOW_SURROGATE) { // high surrogate: combine with the following low surrogate
			char low = cb.get();
			// For example, 0xD83D followed by 0xDE00 gives (0x3D << 10) + 0x200 + 0x10000 =
			// 0x1F600.
			cp = ((ch - Character.MIN_HIGH_SURROGATE) << 10) + (low - Character.MIN_LOW_SURROGATE) + Character.MIN_SUPPLEMENTARY_CODE_POINT;
		} else
			cp = ch;
		// Goes back through write, so the replacement is encoded and buffered like any other text.
		write(escaper.escape(cp));
	}

	public void flush() throws IOException {
		writeBuffer();
		os.flush();
	}

	public void close() throws IOException {
		try {
			flush();
		} finally {
			os.close();
		}
	}

	public String getEncoding() {
		return encoder.charset().name();
	}

}
