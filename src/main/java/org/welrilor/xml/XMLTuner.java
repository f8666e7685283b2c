package org.welrilor.xml;

/**
 * Each end() sent to xr must close an earlier element(), since the recognizer pops one path level
 * per end().
 */
public interface XMLTuner {

	/**
	 ** An XML document tuner, implement some parser or something,
	 *    who is used to tune the XML source to XMLReceiver, you
	 *	  must provide it When XMLReceiver want get XML content.
	 *   
	 * @param xmlsrc -- A parameter that will be used to obtain XML content
	 * @param xr -- An XML content consumer
	 * @throws Exception
	 */
	public void tune(Object xmlsrc, XMLReceiver xr) throws Exception;
	
}
