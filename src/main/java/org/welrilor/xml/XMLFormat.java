package org.welrilor.xml;

import java.io.IOException;
import java.io.OutputStream;

/**
 ** XMLFormat is the base class for an XML format,
 *   which also act as your custom XML callback handler.
 * 
 * @see org.welrilor.xml.Pattern
 *
 */

public class XMLFormat {

	protected XMLElement xe;
	protected XMLReceiver xr;
	
	/**
	 * Set a new element which you want your format to handle.
	 * 
	 * @param xe A new element.
	 */
	
	public void setElement(XMLElement xe) {
		this.xe = xe;
	}

	/**
	 ** Do pattern recognition.
	 *
	 * @param xmlsrc A parameter for the tuner.
	 */
	protected void xpr(Object xmlsrc) throws Exception {
		// The resolved tuner is stored, so a default SAXTuner made on the first run is reused by
		// later runs.
		tuner = getTuner();
		// Each run gets a fresh recognizer, so the element path starts empty.
		xr = new XMLPatternRecognition(this);
		tuner.tune(xmlsrc, xr);
	}

	protected XMLTuner tuner;

	protected XMLTuner getTuner() {
		return tuner == null ? new SAXTuner() : tuner;
	}

	public void setTuner(XMLTuner xt) {
		tuner = xt;
	}

	protected void abort() {
		throw new UserAbortException();
	}
	
	protected void turnTo(XMLFormat another) {
		throw new ChangeReceiverException(another);
	}
	
	/**
	 * A null target makes XMLPatternRecognition drop the current element from its path before the
	 * exception propagates.
	 */
	protected void skip() {
		turnTo(null);
	}

	public void writeTo(XMLBuilder xb) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	public void writeTo(OutputStream out) throws IOException {
		XMLBuilder xb = new XMLBuilder();
		xb.attach(out);
		writeTo(xb);
		xb.detach();
	}
	
	public String getContentType() {
		return "text/xml";
	}
	
}
