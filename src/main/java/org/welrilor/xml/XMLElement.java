package org.welrilor.xml;

import java.util.Map;

/**
 * XML element interface describes all the necessities
 *   for the ElementReceiver to identify the element. The
 *   element may was come from several different sources, it
 *   will like a SAX parser supplied or a simple DOM tree.
 * 
 */

public abstract class XMLElement {
	/**
	 * Set once by setEnd and never cleared in this class.
	 */
	private boolean atEnd;
	/**
	 ** The parent element of current element,
	 **   it will be null if current is a root element.
	 */
	XMLElement parent;
	
	/**
	 ** Return the parent element of this element.
	 *
	 * @return The parent element,
	 *	  it will be null if this is a root element.
	 */
	public XMLElement parent() { return parent; }

	public abstract String name();
	
	/**
	 ** Return the namespace URI of current element,
	 *	  it will be "" if not a qualified name.
	 */
	public abstract String namespaceURI();
	
	/**
	 * An unqualified attribute is looked up under the empty namespace URI, the same value
	 * namespaceURI() reports for an unqualified name.
	 */
	public String attr(String name) {
		return attr("", name);
	}

	public abstract String attr(String uri, String attrName);
	public abstract Map exportAttrs(String uri, Map<String, String> attrs);
	
	public boolean isEnd() {
		return atEnd;
	}
	
	public void setEnd() {
		atEnd = true;
	}
	
}
