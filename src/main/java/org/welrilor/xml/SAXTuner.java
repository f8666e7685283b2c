/*
 * Parses XML from an InputStream, or from a String holding the text, with one shared
 * namespace-aware SAX factory and replays the document as calls on an XMLReceiver: element for
 * each start tag, text for each non-blank run of characters, pi for processing instructions and
 * end for each end tag. The Handler keeps the open elements as a chain of Element objects linked
 * through parent. A receiver can throw ChangeReceiverException with a null format to skip the
 * current element's subtree, or UserAbortException to stop parsing with no exception reaching the
 * caller. Any other exception it throws leaves tune as the same exception, not wrapped.
 */
package org.welrilor.xml;

import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 ** The default tuner: parses an InputStream, or a String holding the XML
 *   text, with the namespace-aware SAX parser of the JDK and feeds the
 *   receiver; external entities and DTDs are not read.
 */
public class SAXTuner implements XMLTuner {

	/**
	 * Shared by every call of tune and set up once in the static block below.
	 */
	private static final SAXParserFactory factory = SAXParserFactory.newInstance();
	static {
		factory.setNamespaceAware(true);
		// If the parser does not recognise one of these features, setFeature throws and the class
		// fails to load, so no document is ever parsed without them.
		try { // a document's external entities and DTD are not fetched
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public void tune(Object xmlsrc, XMLReceiver xr) throws Exception {
		InputSource source;
		if (xmlsrc instanceof InputStream)
			source = new InputSource((InputStream) xmlsrc);
		else if (xmlsrc instanceof String)
			source = new InputSource(new StringReader((String) xmlsrc));
		else
			throw new IllegalArgumentException("unsupported XML source: " + xmlsrc);
		SAXParser parser;
		// A SAXParserFactory is not thread-safe, so creating a parser is synchronized on it; each
		// call then parses with its own parser.
		synchronized (factory) {
			parser = factory.newSAXParser();
		}
		Handler handler = new Handler(xr);
		// Handler wraps a receiver's exception in a SAXException and records the original in
		// error. A SAXException with no recorded error comes from the parser itself, such as
		// malformed XML, and is rethrown; a recorded UserAbortException ends tune normally; any
		// other recorded exception, including a ChangeReceiverException with a format, is rethrown
		// unwrapped.
		try {
			parser.parse(source, handler);
		} catch (SAXException e) {
			if (handler.error == null) throw e;
			if (!(handler.error instanceof UserAbortException)) throw handler.error;
		}
	}

	private static class Element extends XMLElement {
		private final String name, uri;
		private final Attributes attrs;

		Element(String uri, String name, Attributes attrs, XMLElement parent) {
			// A null URI is stored as "", so namespaceURI and the attribute lookups compare
			// against one form of "no namespace".
			this.uri = uri == null ? "" : uri;
			this.name = name;
			// SAX may reuse the Attributes object after startElement returns, so the values are
			// copied.
			this.attrs = new AttributesImpl(attrs);
			this.parent = parent;
		}

		@Override
		public String name() { return name; }

		@Override
		public String namespaceURI() { return uri; }

		@Override
		public String attr(String uri, String attrName) {
			return attrs.getValue(uri == null ? "" : uri, attrName);
		}

		@Override
		public Map exportAttrs(String uri, Map<String, String> map) {
			if (map == null) map = new HashMap<String, String>();
			for (int i = 0; i < attrs.getLength(); i++) {
				if (attrs.getURI(i).equals(uri == null ? "" : uri))
					map.put(attrs.getLocalName(i), attrs.getValue(i));
			}
			return map;
		}
	}

	private static class Handler extends DefaultHandler {
		private XMLReceiver xr;
		private XMLElement cur;
		private StringBuilder text = new StringBuilder();
		/**
		 * Count of open elements inside a skipped subtree, the skipped element included; zero
		 * means nothing is skipped.
		 */
		private int skipDepth;
		Exception error;

		Handler(XMLReceiver xr) {
			this.xr = xr;
		}

		private SAXException fail(Exception e) {
			error = e;
			return new SAXException(e);
		}

		/**
		 * SAX may split one run of text over several characters calls, so text gathers them and is
		 * flushed before every other event. A run of only whitespace, such as the line break and
		 * indent between two tags, is dropped; a run like " a " is passed with its spaces.
		 */
		private void flushText() throws Exception {
			if (text.length() == 0) return;
			String s = text.toString();
			text.setLength(0);
			if (s.trim().length() > 0) xr.text(s);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			// Inside a skipped subtree only the depth is counted: no Element is built and the
			// receiver is not called.
			if (skipDepth > 0) { skipDepth++; return; }
			try {
				flushText();
				// The new element becomes cur before the receiver sees it, so a skipped element is
				// cur and can be popped when its own end tag comes.
				cur = new Element(uri, localName, atts, cur);
				try {
					xr.element(cur);
				} catch (ChangeReceiverException e) {
					// A format other than null is not handled here; it goes through fail and out
					// of tune.
					if (e.getFormat() != null) throw e;
					skipDepth = 1; // skip the element's subtree
				}
			} catch (Exception e) {
				throw fail(e);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (skipDepth > 0) {
				// Trace: <a> skipped sets skipDepth to 1, <b> makes it 2, </b> makes it 1, </a>
				// brings it to 0 and pops cur back to a's parent. The receiver never gets end()
				// for a skipped element.
				if (--skipDepth == 0) cur = cur.parent;
				return;
			}
			try {
				flushText();
				// cur is popped only after the receiver's end(), so it stays on the closing
				// element until then.
				cur.setEnd();
				xr.end();
				cur = cur.parent;
			} catch (Exception e) {
				throw fail(e);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Text inside a skipped subtree is dropped.
			if (skipDepth == 0) text.append(ch, start, length);
		}

		@Override
		public void processingInstruction(String target, String data) throws SAXException {
			if (skipDepth > 0) return;
			try {
				flushText();
				xr.pi(target, data);
			} catch (Exception e) {
				throw fail(e);
			}
		}
	}
}
