/*
 * Compiles the Namespace and Pattern annotations of a format class into what XMLPatternRecognition
 * matches against: a symbol table of local element and PI names, the namespace URIs, and
 * priority-sorted arrays of element and PI patterns. doCompile works in five steps: read namespace
 * prefixes, collect named patterns from the class and its methods, expand $name references with
 * removeRef, turn each method pattern into an int path through changeToPath, then check handler
 * signatures and sort by priority. curPattern carries the pattern being built from doCompile into
 * changeToPath.
 */
package org.welrilor.xml;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.welrilor.util.ComputingCache;
import org.welrilor.util.UnaryFunction;

/**
 ** This is a class to store the compiled path patterns info.
 */


class XMLPatterns {

	/**
	 * Local names of elements and PI targets mapped to indices from 1, in the order changeToPath
	 * first meets them; the receiver encodes incoming names through this map.
	 */
	Map<String, Integer> symbolTable = new HashMap<>();
	private XMLPattern curPattern;
	// etlist and pilist are the real info, etPatterns and piPatterns are temp collectors.
	private ArrayList<XMLPattern> etPatterns = new ArrayList<>();
	private ArrayList<XMLPattern> piPatterns = new ArrayList<>();
	/**
	 * A URI's position plus one is its namespace number in bits 16 to 23 of a path value; null
	 * when no namespace is declared.
	 */
	String[] nsuri;
	/**
	 * Sorted by falling priority; each array stays null when no pattern of its kind exists.
	 */
	XMLPattern[] etlist;
	XMLPattern[] pilist;
	
	/**
	 * compile looks the class up in a ComputingCache whose function builds the result with
	 * doCompile.
	 */
	private static ComputingCache<Class,XMLPatterns> cache =
			new ComputingCache<Class,XMLPatterns>(new UnaryFunction<Class, XMLPatterns>() {
				@Override
				public XMLPatterns call(Class cls) {
					return doCompile(cls);
				}
			});

	static XMLPatterns compile(Class annotated) { return cache.get(annotated); }

	private static XMLPatterns doCompile(Class annotated) {

		XMLPatterns patterns = new XMLPatterns();
		Namespace ns = (Namespace) annotated.getAnnotation(Namespace.class);
		Map<String,String> nsMap = null;
		String text = null;
		
		if (ns != null) {
			nsMap = new HashMap<>();
			String[] values = ns.value();
			for(int i = 0; i<values.length; i++) {
				text = values[i];
				// Each value is prefix=URI: a missing or leading '=' is rejected, and split must
				// give exactly two parts, so 'x=' or a URI holding '=' also throws.
				if (text.indexOf("=") <= 0) {
					throw new IllegalArgumentException("invalid pattern: '" + text + "'");
				} else {
					String[] arr = text.split("=");
					if (arr.length != 2) {
						throw new IllegalArgumentException("invalid pattern: '" + text + "'");
					}
					nsMap.put(arr[0], arr[1]);
					text = null;
				}
			}
			// install the namespace info
			if (! nsMap.isEmpty()) {
				int num = 0;
				patterns.nsuri = new String[nsMap.size()];
				// Numbers follow the HashMap's value order; a URI bound to two prefixes appears
				// twice, and getNsIndex returns the first.
				for (String s : nsMap.values()) {
					patterns.nsuri[num++] = s; 
				}
			}
		}
		
		// 1. get pattern declared on class : name ==> patternBody
		//    if has priority declared, it will be retained.
		Map<String,String> namedPatterns = new HashMap<>();
		Pattern classPattern = (Pattern) annotated.getAnnotation(Pattern.class);
		text = null;
		// Matches an optional {N} or {priority=N} prefix followed by non-blank text; group 2 holds
		// the digits and end(1) is the index after '}'. For '{5}a=/x/y', end(1) is 3.
		java.util.regex.Pattern priorityRegex = java.util.regex.Pattern.compile("(\\{(?:priority=)?(\\d+)\\})?\\S+$");
		int idx = -1;
		if (classPattern != null) {
			String[] values = classPattern.value();
			for(int i = 0; i<values.length; i++) {
				text = values[i];
				if (text.indexOf("=") <= 0) {
					throw new IllegalArgumentException("invalid pattern: '" + text + "'");
				} else {
					if (text.startsWith("{")) {
						Matcher matcher = priorityRegex.matcher(text);
						// A class-level name may not start with a priority: if the prefix parses
						// as one, idx stays -1 and the value is rejected. A priority goes after
						// '=', as in 'a={5}/x', and stays in the stored body.
						if (matcher.matches() && matcher.group(1) == null) {
							idx = text.indexOf("=");
						}
					} else idx = text.indexOf("=");

					if (idx <= 0) {
						throw new IllegalArgumentException("invalid pattern: '" + text + "'");						
					} else {
						namedPatterns.put(text.substring(0,idx), text.substring(idx+1));
					}
					idx = -1 ;
				}
			}
		}

		// 2.get pattern declared on method and merge all Pattern info.  : name ==> patternBody
		Method[] methods = annotated.getDeclaredMethods();
		idx = -1;
		for(int i = 0; i< methods.length; i++) {
			Pattern patternAnn = methods[i].getAnnotation(Pattern.class);
			if (patternAnn != null) {
				String[] values = patternAnn.value();
				for(int j = 0; j<values.length; j++) {
					text = values[j];
					if (text.startsWith("{")) {
						Matcher matcher = priorityRegex.matcher(text);
						// Method values holding '=' also define named patterns, stored with any
						// leading priority stripped, so '{3}foo=/a/b' stores foo as '/a/b'; such a
						// name replaces a class-level one of the same name. A value starting with
						// '{' that does not match the regex defines no name.
						if (matcher.matches()) { // a name after the priority, as step 4 reads it
							text = text.substring(matcher.group(1) == null ? 0 : matcher.end(1));
							idx = text.indexOf("=");
						}
					} else {
						idx = text.indexOf("=");
					}
					if (idx > 0) {
						namedPatterns.put(text.substring(0,idx), text.substring(idx+1));
					} 
					idx = -1;
				}
			}
		}
		
		// 3. distill the referenced pattern body, exclude deal with loop and invalid reference in the same time.
		patterns.removeRef(namedPatterns);
		String spec = null;
		idx = -1;
		text = null;
		String temp = null;
		
		// 4.change pattern.
		for(int i = 0; i< methods.length; i++) {
			Pattern patternAnn = methods[i].getAnnotation(Pattern.class);
			if (patternAnn != null) {
				String[] values = patternAnn.value();
				for(int j = 0; j<values.length; j++) {
					patterns.curPattern = new XMLPattern();
					patterns.curPattern.method = methods[i];
					// get pattern true body.
					text = values[j];
					Matcher matcher = null;
					// A leading priority sets curPattern.priority and idx marks where the body
					// starts; without one the priority stays 0 for autoSetPriority to fill.
					if (text.startsWith("{")) {
						matcher = priorityRegex.matcher(text);
						if (matcher.matches()) {
							String priority = matcher.group(2);
							if (priority != null) {
								idx = matcher.end(1);
								patterns.curPattern.priority =  Integer.valueOf(priority);
							}
						} 
					} 
					// A body not starting with '/' is given '//' below so it matches at any depth,
					// e.g. 'item/^' becomes '//item/^'.
					spec = idx > 0 ? text.substring(idx) : text;
					
					// A definition 'name=body' is also installed as a handler pattern for its own
					// method, using the body as resolved by removeRef.
					if (spec.indexOf("=") >= 0) {
						spec = namedPatterns.get(spec.substring(0, spec.indexOf("=")));
					} else if (spec.startsWith("$")) {
						idx = -1;
						int slashIdx = spec.indexOf("/");
						temp = slashIdx > 0 ? spec.substring(1, slashIdx) : spec.substring(1); 
						if (namedPatterns.get(temp) == null) {
							throw new IllegalArgumentException("invalid pattern: '" + text + "'");
						}
						temp = patterns.removeSuffix(namedPatterns.get(temp));

						// Only a bare reference takes the referenced pattern's own priority, and
						// that replaces any priority written on the method value.
						if (slashIdx < 0 && temp.startsWith("{")) {
							matcher = priorityRegex.matcher(temp);
							if (matcher.matches()) {
								String priority = matcher.group(2);
								if (priority != null) {
									idx = matcher.end(1);
									patterns.curPattern.priority =  Integer.valueOf(priority);
								}
							} 
						}
						
						temp = idx > 0 ? temp.substring(idx) : temp;							
						spec = slashIdx > 0?  spec.replace(spec.substring(0, slashIdx), temp) : temp;
						slashIdx = -1;
					}
					// parse the truth body.
					if (!spec.startsWith("/")) 
						spec = "//" + spec;
					// install element patterns.
					patterns.changeToPath(spec, nsMap);
					// reset temp vars here.
					temp = null;
					spec = null;
					idx = -1;
					text = null;
				}
			} 
		}
		
		// 5.sort etpattern and pipattern.
		if (patterns.etPatterns.size() > 0){
			// autoSetPriority fills defaults before the sort; Arrays.sort on objects is stable, so
			// equal priorities keep the order in which methods and values were read.
			patterns.etlist = patterns.toArray(patterns.etPatterns, false);
			patterns.autoSetPriority(patterns.etlist);
			Arrays.sort(patterns.etlist);
		}
		if (patterns.piPatterns.size() > 0) {
			patterns.pilist = patterns.toArray(patterns.piPatterns, true);
			patterns.autoSetPriority(patterns.pilist);
			Arrays.sort(patterns.pilist);
		}
		return patterns;
	}

	// Copy the patterns into an array, checking the handler method parameters.
	private XMLPattern[] toArray(List<XMLPattern> list, boolean isPI) {
		
		// Element handlers must take exactly one String and PI handlers exactly two; any other
		// signature fails compilation of the whole class.
		int len = list.size();
		if (len == 0) return null;
		XMLPattern[] ps = new XMLPattern[len];
		for(int i = 0; i < len; i++) {
			XMLPattern xp = list.get(i);
			Class[] params = xp.method.getParameterTypes();
			if (isPI) {
				if (params.length != 2 || params[0] != String.class || params[1] != String.class) {
					throw new IllegalArgumentException("need two String argument");
				}
			} else {
				if (params.length != 1 || params[0] != String.class) {
					throw new IllegalArgumentException("need one String argument");
				}
			}
			ps[i] = xp;
		}
		return ps;
	}
	
	private XMLPatterns autoSetPriority(XMLPattern[] list) {
		boolean b1 = false, b2 = false, b = false;
		for(XMLPattern xp : list) {
			if (xp.priority == 0) {
				if (xp.target >= 0) {
					for (int step : xp.path) {
						if ((b1 || b2)
								&& ((step & 0x0000ffff) > 0 || ((step & 0x00ff0000) > 0))) {
							xp.priority = 0;
							b = true;
							break;
						} else if ((step & 0x0000ffff) > 0) {
							b1 = true;
						} else if ((step & 0x00ff0000) > 0) {
							b2 = true;
						}
					}
					if (!b) {
						if (!b1 && !b2)
							xp.priority = -3;
						else if (b1)
							xp.priority = -1;
						else if (b2)
							xp.priority = -2;
					}
				} else
					xp.priority = 0;
			}
			b1 = false;
			b2 = false;
			b = false;
		}
		return this;
	}
	
	/**
	 * this is a method to resolve path pattern references, and it checks
	 *   for loop references and references to undeclared patterns.
	 * @param map  : it is a map with all declared pattern
	 */
	private void removeRef(Map<String,String> map) {
		Set<String> set = new HashSet<>();
		Iterator<Map.Entry<String,String>> it = map.entrySet().iterator();
		String temp = null;
		java.util.regex.Pattern priorityRegex = java.util.regex.Pattern.compile("(\\{(?:priority=)?(\\d+)\\})?\\S+$");
		String prioritySpec = null;
		int idx = -1;
		while (it.hasNext()) {
			Map.Entry<String,String> entry = it.next();
			String name = entry.getKey();
			String value = entry.getValue();
			// A value starting with '{' must parse as priority plus body; when the braces are no
			// priority, group 1 is null and the value is kept whole.
			if (value.startsWith("{")) {
				Matcher matcher = priorityRegex.matcher(value);
				if (!matcher.matches() ) 
					throw new IllegalArgumentException("invalid pattern: '" + value + "'");
				prioritySpec = matcher.group(1);
				idx = matcher.end(1);
			}
			value = prioritySpec != null ? value.substring(idx) : value;
			boolean isRef = value.startsWith("$");
			set.add(name);
			// While the body starts with '$', its leading reference is replaced by the referenced
			// body minus its suffix. set holds the names visited for this entry, so a='$b', b='$a'
			// fails on reaching a again, and an unknown name fails at once. With a='/root/item',
			// b='$a/name' becomes '/root/item/name'.
			while(isRef) {
				int slash = value.indexOf("/");
				String refpn = slash > 0 ? value.substring(1, slash) : value.substring(1);
				if (map.get(refpn) == null) 
					throw new IllegalArgumentException("exist invalid refrence: '" + refpn +"'");
				else if (set.contains(refpn)) 
					throw new IllegalArgumentException("exist loop refrence");
				set.add(refpn);
				temp = removeSuffix(map.get(refpn));
				value = value.replace("$" + refpn, temp);
				isRef = value.startsWith("$");
				temp = null;
			}
            // The priority set aside is put back in front; put on an existing key does not disturb
            // the entry iterator.
            value = prioritySpec != null ? prioritySpec + value : value;
			map.put(name, value);
			set.clear();		//clear set
			prioritySpec = null;
			idx = -1;
		}
	}
	/**
	 * change pattern into path .
	 * @param spec              :it is a pattern which need be changed into a path.
	 * @param nsMap             :it is the namespace information and will be used when parse pattern into path.
	 */
	private void changeToPath(String spec, Map nsMap) {
		
		XMLChar10 xmlChar = new XMLChar10();
		int len = spec.length();
		String eName = "";
		ArrayList<Integer> plist = new ArrayList<>();
		int minDeep = 0;
		int target = 0;
		boolean last = false, isSuffix = false, isDim = false, isPI = false, isAbsolute = true;
		int nsBits = 0;
		int sep = -1;
		
		// Walks spec one step at a time. A '//' adds a FAR entry and makes the pattern relative; a
		// named step adds its symbol index ORed with namespace bits, '*' adds ANY, and 'p:*' adds
		// ANY with that namespace. Tracing '/a/b': path is [a, b] and target is start flag 0x10000
		// plus 2 with bit 31 set.
		for (int i = 0; i < len;) {
			// check the "//' group.
			if ((i + 1 < len) && ("/".equals(spec.substring(i + 1, i + 2)))) {
				i += 2;
				plist.add(XMLPattern.FAR);
				isAbsolute = false;
			} else {
				i++;
			}
			// A trailing '/', as in '/a/', is rejected here; an empty step such as the one in
			// '///a' is caught below.
			if (i == len) {
				throw new IllegalArgumentException("invalid pattern: '" + spec + "'");
			}

			nsBits = 0;
			sep = spec.substring(i).indexOf("/");
			if (sep < 0) {
				eName = spec.substring(i);
				last = true;
				if (eName.length() + i != len) {
					throw new IllegalArgumentException("invalid pattern: '" + spec + "'");
				}
			} else {
				eName = spec.substring(i, sep + i);
				if (eName.length() <= 0) {
					throw new IllegalArgumentException("invalid pattern: '" + spec + "'");
				}
			}
  
			// identify the pattern type.
			// 1.element   2.suffixpattern   3.namespaceAny    4.Any   5.PI
			if (!xmlChar.isName(eName)) {
				// '?' is only allowed first in a last step without a prefix: '?name' or '?*' makes
				// a PI pattern whose last entry is the target symbol or ANY, with no handler
				// flags.
				if (eName.indexOf("?") >=0) {
					if (eName.indexOf("?") == 0 && last 
							&& eName.indexOf(":") < 0) {
						isPI = true;
						eName = eName.substring(1);
						if (!xmlChar.isName(eName) && !"*".equals(eName))
							throw new IllegalArgumentException("invalid pattern: '" + spec + "'");
					} else {
						throw new IllegalArgumentException("invalid pattern: '" + spec + "'");
					}
				}
				if (eName.indexOf("*") >= 0) {
					if ("*".equals(eName)) {
						plist.add(XMLPattern.ANY | nsBits);
					} else {
						if (eName.indexOf(":") < 0) {
							throw new IllegalArgumentException("invalid pattern: '" + spec + "'");
						}
						int prefixIndex = eName.indexOf(":");
						if (!"*".equals(eName.substring(prefixIndex + 1, eName.length()))) {
							throw new IllegalArgumentException("invalid pattern: '" + spec + "'");
						}
						String prefix = eName.substring(0, prefixIndex);
						if (!xmlChar.isName(prefix)) {
							throw new IllegalArgumentException("invalid pattern: '" + spec + "'");
						}

						// deal with the namespace prefix here.
						int nsIndex = getNsIndex(prefix, nsMap);
						if (nsIndex < 0) {
							throw new IllegalArgumentException("invalid pattern: '" + spec + "'");
						}
						plist.add(XMLPattern.ANY | (nsIndex << 16) | nsBits );
					}
					isDim = true;
				} else if (!isPI) {
					if (!last)
						throw new IllegalArgumentException("invalid pattern: '" + spec + "'");
					
					// A last step that is no name must be a suffix: '//a/$' gives path [FAR, a],
					// end flag 0x20000 and minDeep 1, since a suffix adds neither an entry nor
					// depth.
					Map info = isSuffix(eName, true);
					isSuffix = (Boolean) info.get("issuffix");
					if (!isSuffix) {
						throw new IllegalArgumentException("invalid pattern: '" + spec + "'");
					} else {
						target |= (Integer) info.get("target");
					}
				}
			}
			
			// A last named step with no suffix means a start handler.
			if (last && !isSuffix && !isPI) {
				target |= 0x00010000;
			}

			if (!isDim && !isSuffix) {
				// in case of element, record the namespace then put symbol.
				if (eName.indexOf(":") >= 0) {
					int index = eName.indexOf(":");
					int perIndex = getNsIndex(eName.substring(0, index), nsMap);
					eName = eName.substring(index + 1, eName.length());
					nsBits |= perIndex << 16;
				}
				if (symbolTable.get(eName) == null) {
					symbolTable.put(eName, symbolTable.size() + 1);
				}
				plist.add((symbolTable.get(eName)) | nsBits);
			}

			if (!isSuffix)
				minDeep++;
			if (last)
				break;
			i += sep;
			isDim = false;
		}
		
		// PathPattern Instance is made here.
		int size = plist.size();
		int[] path = new int[size];
		for (int i = 0; i <size; i++) {
			path[i] = plist.get(i);
		}
		// The low 16 bits hold the number of non-suffix steps; with bit 31 set, XMLPattern.matches
		// needs exactly that depth, otherwise at least that depth.
		target += minDeep;
		if (isAbsolute) target |= 0x80000000;
		curPattern.target = target;
		curPattern.path = path;
		if (isPI) {
			piPatterns.add(curPattern);
		} else {
			etPatterns.add(curPattern);
		}
	}

	/**
	 *	get the prefix's namespace mapping index. 
	 */
	private int getNsIndex(String prefix, Map nsMap) {
		// Returns the 1-based position of the prefix's URI in nsuri, the same number the
		// receiver's geneNSValue gives that URI.
		if (nsMap != null && nsMap.get(prefix) != null) {
			for (int i = 0; i < nsuri.length; i++) {
				if (nsuri[i].equals(nsMap.get(prefix))) {
					return i + 1; 
				}
			}
			throw new IllegalArgumentException("not declare namespace perfix: " + prefix);
		} else {
			throw new IllegalArgumentException("not declare namespace perfix: " + prefix);
		}
	}

	/**
	 * return the suffix flag and if it is a suffix return the positon info.
	 * @param eName              :it's the element's name in pattern.
	 * @param collect            :flag an action that getting position info.
	 * @return a map with "issuffix" and, for a suffix, "target".
	 */
	private Map isSuffix(String eName, boolean collect) {

		Map<String, Object> result = new HashMap<>();
		int target = 0;
		//check suffix type.
		int[] suffix = new int[3];
		// Each of '^' (start, bit 16), '$' (end, bit 17) and '%' (text, bit 18) may appear once,
		// in any order; any other or repeated char means no suffix. '^%' gives 0x50000, and with
		// collect false no flags are gathered.
		for (int j = 0;  j < eName.length(); j++) {
			if ('^' == eName.charAt(j) && suffix[0] == 0) {
				suffix[0]++;
				if (collect) target |= 0x00010000;
			} else if ('%' == eName.charAt(j) && suffix[1] == 0) {
				suffix[1]++;
				if (collect) target |= 0x00040000;
			} else if ('$' == eName.charAt(j) && suffix[2] == 0) {
				suffix[2]++;
				if (collect) target |= 0x00020000;
			} else {
				result.put("issuffix", false);
				return result;
			}
		}
		
		result.put("issuffix", true);
		result.put("target", target);
		return result;
		
	}

	/**
	 * if it is a suffix pattern, remove it.
	 * @param text               :path pattern
	 * @return the path pattern without its suffix.
	 */
	private String removeSuffix(String text){
		// Drops the last step when it is a suffix, so '/list/item/$' becomes '/list/item'; text
		// with no '/' comes back unchanged. An empty last step also counts, turning '/a/' into
		// '/a'.
		if (text.lastIndexOf("/") >= 0) {
			String suffix = text.substring(text.lastIndexOf("/") + 1, text.length());
			boolean isSuffix = (Boolean) isSuffix(suffix, false).get("issuffix");
			if (isSuffix) {
				text = text.substring(0, text.lastIndexOf("/"));
			}
		}
		return text;
	}
}
