/*
 * Sends one HTTP request per instance over an HttpURLConnection that does not follow redirects or
 * use caches. A body goes either all at once through send, as fixed-length when a Content-Length
 * header was added and chunked otherwise, or piece by piece through write and endWrite.
 * getResponse turns a failed read into an error body, null or the original exception. Headers must
 * be added before the body starts.
 */
package org.welrilor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class HttpRequest {
    private HttpURLConnection http;
    private OutputStream out;

    public HttpRequest(String method, String url) {
		try {
	        http = (HttpURLConnection) new URL(url).openConnection();
	        http.setRequestMethod(method);
		} catch(MalformedURLException e) {
			throw new IllegalArgumentException(e);
		} catch(IOException e) {
			throw new IllegalArgumentException(e);
		}
        http.setInstanceFollowRedirects(false);
        http.setAllowUserInteraction(false);
        http.setUseCaches(false);
    }

	public static String appendParameters(String url, String... params) {
		StringBuilder builder = new StringBuilder(url);
		for(int i = 0, len = params.length; i < len;) {
			builder.append(i == 0 && url.indexOf('?') < 0? '?': '&')
			.append(encodeParameter(params[i++])).append('=')
			.append(encodeParameter(params[i++]));
		}
		return builder.toString();
	}

	public static String encodeParameter(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch(UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static String decodeParameter(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch(UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

    public InputStream send(InputStream data, boolean returnError) throws IOException {
        if(data != null) {
			// Only POST sends data; for any other method the stream is drained and discarded and
			// the request goes out without a body.
			if(http.getRequestMethod().equalsIgnoreCase("POST")) {
				http.setDoOutput(true);
				int length = -1;
				String s = http.getRequestProperty("Content-Length");
				if(s != null) {
					// Set by POST or addRequestHeader; a non-numeric value throws
					// NumberFormatException.
					length = Integer.valueOf(s);
				}
				if(length >= 0) {
					http.setFixedLengthStreamingMode(length);
				} else {
					http.setChunkedStreamingMode(0);
				}
				OutputStream out = http.getOutputStream();
				try {
					Streams.copy(data, out);
				} finally {
					out.close();
				}
			} else {
				Streams.drop(data);
			}
        }
		return getResponse(returnError);
    }

	public InputStream send(InputStream data) throws IOException {
		return send(data, false);
	}

    public static InputStream GET(String url) throws IOException {
		return new HttpRequest("GET", url).send(null, false);
    }

    public static InputStream POST(String url, InputStream data, int length) throws IOException {
        HttpRequest hr = new HttpRequest("POST", url);
		if(length >= 0) {
			hr.addRequestHeader("Content-Length", String.valueOf(length));
		}
		return hr.send(data, false);
    }

	public void beginWrite(int chunkSize) throws IOException {
		if(out != null) return;
		http.setDoOutput(true);
		http.setChunkedStreamingMode(chunkSize);
		this.out  = http.getOutputStream();
	}

	public void write(byte[] arr, int off, int len) throws IOException {
		if(out == null) {
			beginWrite(0);
		}
		out.write(arr, off, len);
		// Flushing on each call pushes the bytes out as they are written rather than holding them
		// back.
		out.flush();
	}

	/**
	 * Null when nothing was written, or when the response is discarded because returnData is
	 * false.
	 */
	public InputStream endWrite(boolean returnData) throws IOException {
		if(this.out == null) {
			return null;
		}
		out.close();
		InputStream data = getResponse(false);
		if(!returnData && data != null) {
			Streams.drop(data);
			data = null;
		}
		return data;
	}

	/**
	 * A failed read still carries the status. An error body is returned if returnError is set and
	 * drained otherwise; with no body, codes of 400 and up give null and anything else rethrows
	 * the exception.
	 */
	private InputStream getResponse(boolean returnError) throws IOException {
		try {
			return http.getInputStream();
		} catch(IOException e) {
			int c = http.getResponseCode();
			InputStream data = http.getErrorStream();
			if(data != null) {
				if(returnError) {
					return data;
				} else {
					Streams.drop(data);
					return null;
				}
			} else if(c >= 400){
				return null;
			} else {
				throw e;
			}
		}
	}

	public void addRequestHeader(String name, String value) {
		http.addRequestProperty(name, value);
	}

	public String getResponseHeaderName(int i) {
		return http.getHeaderFieldKey(i);
	}

	public String getResponseHeaderValue(int i) {
		return http.getHeaderField(i);
	}

	public String getResponseHeaderValue(String name) {
		return http.getHeaderField(name);
	}

	/**
	 * Wraps the IOException in an unchecked IllegalArgumentException, as getResponseMessage does.
	 */
	public int getResponseCode() {
		try {
			return http.getResponseCode();
		} catch(IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getResponseMessage() {
		try {
			return http.getResponseMessage();
		} catch(IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
