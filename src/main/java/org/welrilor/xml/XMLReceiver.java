package org.welrilor.xml;

/**
 ** XML Receiver interface.
 */

public interface XMLReceiver {

	/**
	 ** SAX elem start event handler.
	 * @param xe - A representation for current element.
	 * @throws Exception
	 */
	
	public void element(XMLElement xe) throws Exception;

	/**
	 ** SAX character event handler.
	 * @param content - Character string.
	 * @throws Exception
	 */
	
	public void text(String content) throws Exception;

	/**
	 ** SAX elem end event handler.
	 * @throws Exception
	 */
	
	public void end() throws Exception;

	/**
	 ** SAX processing instruction event handler.
	 * @param piTarget - PI target name.
	 * @param piData - PI content.
	 * @throws Exception
	 */
	
	public void pi(String piTarget, String piData) throws Exception;
	
}
