/*
 * Sends one HTTPS request per instance, mirroring HttpRequest but over HttpsURLConnection. Each
 * constructor builds a TLS context around a fresh LocalX509TrustManager and installs it, with a
 * LocalHostnameVerifier, as the process-wide HttpsURLConnection defaults, so connections opened
 * afterwards elsewhere use them as well. Both print what they check to standard output and hand
 * the decision to the platform's default trust manager and hostname verifier. Sending and response
 * handling follow HttpRequest: whole-stream send or chunked write and endWrite, then getResponse.
 */
package org.welrilor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsRequest {
    // platform verifier, captured before this class replaces the default
    private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    private HttpsURLConnection https;
    private OutputStream out;
    /**
     * Created per instance; constructing another HttpsRequest replaces the global defaults with
     * that instance's pair.
     */
    private LocalX509TrustManager xtm = new LocalX509TrustManager();
    private LocalHostnameVerifier hnv = new LocalHostnameVerifier();

    public HttpsRequest(String method, String url) {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			X509TrustManager[] xtmArray = new X509TrustManager[] {xtm};
			// Trust decisions for this context come from xtm.
			sslContext.init(null, xtmArray, new SecureRandom());
			if(sslContext != null) {
				HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			}
			HttpsURLConnection.setDefaultHostnameVerifier(hnv);
	        https = (HttpsURLConnection) new URL(url).openConnection();
	        https.setRequestMethod(method);
		} catch(MalformedURLException e) {
			throw new IllegalArgumentException(e);
		} catch(Exception e) {
			throw new IllegalArgumentException(e);
		}
        // Output is enabled for every method here, unlike HttpRequest, which enables it only when
        // a body is written.
        https.setDoOutput(true);
        https.setInstanceFollowRedirects(false);
        https.setAllowUserInteraction(false);
        https.setUseCaches(false);
    }

	/**
	 * Same pairing as HttpRequest.appendParameters: an odd count overruns, and only the first pair
	 * may start with '?'.
	 */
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
			// Non-POST methods drain the data without sending it.
			if(https.getRequestMethod().equalsIgnoreCase("POST")) {
				https.setDoOutput(true);
				int length = -1;
				String s = https.getRequestProperty("Content-Length");
				if(s != null) {
					// Comes from addRequestHeader, e.g. POST with length 120 gives fixed-length
					// mode; otherwise chunked.
					length = Integer.valueOf(s);
				}
				if(length >= 0) {
					https.setFixedLengthStreamingMode(length);
				} else {
					https.setChunkedStreamingMode(0);
				}
				OutputStream out = https.getOutputStream();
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
		return new HttpsRequest("GET", url).send(null, false);
    }

    public static InputStream POST(String url, InputStream data, int length) throws IOException {
        HttpsRequest hr = new HttpsRequest("POST", url);
		if(length >= 0) {
			hr.addRequestHeader("Content-Length", String.valueOf(length));
		}
		return hr.send(data, false);
    }

	public void beginWrite(int chunkSize) throws IOException {
		if(out != null) return;
		https.setDoOutput(true);
		https.setChunkedStreamingMode(chunkSize);
		this.out  = https.getOutputStream();
	}

	public void write(byte[] arr, int off, int len) throws IOException {
		if(out == null) {
			beginWrite(0);
		}
		out.write(arr, off, len);
		out.flush();
	}

	/**
	 * Null when write was never called, or when returnData is false and the body is drained.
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
	 * Error body when returnError is set, drained otherwise; without one, status 400 or above
	 * yields null and lower codes rethrow.
	 */
	private InputStream getResponse(boolean returnError) throws IOException {
		try {
			return https.getInputStream();
		} catch(IOException e) {
			int c = https.getResponseCode();
			InputStream data = https.getErrorStream();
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
		https.addRequestProperty(name, value);
	}

	public String getResponseHeaderName(int i) {
		return https.getHeaderFieldKey(i);
	}

	public String getResponseHeaderValue(int i) {
		return https.getHeaderField(i);
	}

	public String getResponseHeaderValue(String name) {
		return https.getHeaderField(name);
	}

	public int getResponseCode() {
		try {
			return https.getResponseCode();
		} catch(IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getResponseMessage() {
		try {
			return https.getResponseMessage();
		} catch(IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Initialising the factory with a null KeyStore loads the platform's default trust store; the
	 * first X509TrustManager found is used, and none found or any failure throws
	 * IllegalStateException.
	 */
	private static X509TrustManager defaultTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for(TrustManager tm : tmf.getTrustManagers()) {
				if(tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch(Exception e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No default X509TrustManager");
	}

// support ssl
	class LocalX509TrustManager implements X509TrustManager {
		/**
		 * Resolved once per trust manager, and so once per HttpsRequest.
		 */
		private final X509TrustManager defaultTm = defaultTrustManager();

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Reads chain[0], so an empty chain fails here before the delegate is asked.
			System.out.println("cert: " + chain[0].toString() + ", authType: " + authType);
			defaultTm.checkClientTrusted(chain, authType);
		}
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			for(int i = 0; i < chain.length; i++) {
				X509Certificate cert = chain[i];
				System.out.println(cert.getSubjectDN());
			}
			// A CertificateException from the delegate rejects the handshake; the loop above only
			// prints subjects.
			defaultTm.checkServerTrusted(chain, authType);
		}
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return defaultTm.getAcceptedIssuers();
		}
	}

	class LocalHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			System.out.println("Warning: URL Host: " + hostname + " vs. " + session.getPeerHost());
			// Calls the verifier captured at class load; asking HttpsURLConnection for its default
			// now would return this object once the constructor has installed it.
			return DEFAULT_VERIFIER.verify(hostname, session);
		}
	}
}
