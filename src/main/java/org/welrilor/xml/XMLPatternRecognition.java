/*
 * Turns parser events into calls on the handler methods of an XMLFormat subclass, using the
 * patterns compiled from that class. element() pushes an encoded name onto elementPath and records
 * which pattern matched at that depth. text() and end() reuse that record, and end() pops the
 * depth. pi() tries the PI patterns one level below the current element. setElement keeps the
 * format's current element in step with the stack.
 */
package org.welrilor.xml;

/**
 ** This object recognize the element handler by the element path
 *   and call the handler method when the condition match.
 */

public class XMLPatternRecognition implements XMLReceiver {

	private int[] elementPath = new int[128];
	private int epi = -1;
	/**
	 * Per depth, the etlist index plus one of the matching pattern, so 0 means text and end events
	 * at that depth call nothing.
	 */
	private int[] matched = new int[128];	// previous etpatterns index + 1
	private XMLFormat format;
	private XMLPatterns patterns;
	private Object[] singleArg = new Object[1];
	private Object[] pairArgs = new Object[2];
	public XMLPatternRecognition() {
	}
	public XMLPatternRecognition(XMLFormat xf) throws Exception {
		format = xf;
		patterns = XMLPatterns.compile(format.getClass());
	}

	@Override
	public void element(XMLElement xe) throws Exception {
		format.setElement(xe);	// this is recommend for user, for pi.
		epi++;
		int pathValue = 0;
		String uri = xe.namespaceURI();
		int i = 0;
		// The value packs the namespace number into bits 16 to 23 and the symbol index into the
		// low 16 bits; a name no pattern uses gets all low bits set instead.
		pathValue  = geneNSValue(uri);
		if (patterns.symbolTable.get(xe.name()) == null) {
			pathValue = 0x0000ffff | pathValue;
		} else {
			pathValue += patterns.symbolTable.get(xe.name());
		}
		
		elementPath[epi] = pathValue;
        if (patterns.etlist == null) {
        	return;
        }
		for (i = 0; i < patterns.etlist.length; i++) {
			// etlist is sorted by falling priority, so the first match wins; the depth passed is
			// the element count epi+1.
			if (patterns.etlist[i].matches(elementPath, epi+1)) {
				matched[epi] = i+1;
				if ((0x00010000 & patterns.etlist[i].target) == 0x00010000) {
					try {
						patterns.etlist[i].call(format, singleArg);
					} catch (ChangeReceiverException e) {
						// A skip, which has a null target format, undoes this element's push
						// before rethrowing, leaving the stack as it was before the call.
						if (e.getFormat() == null) {
							elementPath[epi] = 0;
							matched[epi] = 0;
							epi--;
							format.setElement(format.xe.parent());
						}
						throw e;
					}
				}
				break;
			}
		}
	}

	@Override
	public void end() throws Exception {
		int patIndex = matched[epi];
		if (patIndex != 0) {
			if ((0x00020000 & patterns.etlist[patIndex - 1].target) == 0x00020000)
				patterns.etlist[patIndex - 1].call(format, singleArg);
		}
		elementPath[epi] = 0;
		matched[epi] = 0;
		epi--;
		format.setElement(format.xe.parent());
	}

	@Override
	public void text(String content) throws Exception {
		int patIndex = matched[epi];
		if (patIndex != 0) {
			if ((0x00040000 & patterns.etlist[patIndex - 1].target)== 0x00040000) {
				singleArg[0] = content;
				patterns.etlist[patIndex - 1].call(format, singleArg);
				singleArg[0] = null;
			}
		}
	}

	@Override
	public void pi(String target, String data) throws Exception {
		if (patterns.pilist == null) return;
		pairArgs[0] = target; pairArgs[1] = data;
		Integer idx = patterns.symbolTable.get(target);
		if (idx != null) {
			// The target sits for this call alone one slot past the current element, so matches()
			// gets epi+2; an unnamed target becomes ANY, which only a '?*' step equals.
			elementPath[epi+1] = idx;
		} else {
			// match PI with any target.
			elementPath[epi+1] = XMLPattern.ANY;
		}
		for (int i = 0; i < patterns.pilist.length; i++) {
			if (patterns.pilist[i].matches(elementPath, epi+2)) {
				patterns.pilist[i].call(format, pairArgs);
				break;
			}
		}
		elementPath[epi+1] = 0;
		pairArgs[0] = null; pairArgs[1] = null;
	}
	
	private int geneNSValue(String uri){
		if (uri != null && uri.length() != 0) {
			if (patterns.nsuri == null) return 0x00ff0000;
			for (int i = 0; i < patterns.nsuri.length; i++) {
				// The result is 1-based; an unknown non-empty URI gives 0x00ff0000 and an empty or
				// null one 0. On an equals hit the incoming instance is stored, so it hits the
				// identity test next time.
				if (patterns.nsuri[i] == uri) {
					return (i + 1) << 16;
				}
				if (patterns.nsuri[i].equals(uri)) {
					patterns.nsuri[i] = uri;
					return (i + 1) << 16;
				}
			}
			return 0x00ff0000;
		} 
		return 0;
	}

}
