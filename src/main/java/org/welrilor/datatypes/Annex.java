package org.welrilor.datatypes;

/**
 * 标注。
 * 
 */
public class Annex extends Record {
	public static final String NS_PREFIX = "http://www.welrilor.org/datatypes/annex#";
	
	private final String namespaceURI;

	/**
	 * constructs function.
	 * 
	 * @param t record type
	 * @param namespaceURI can not be null. 
	 * If starts at <code>#</code>, then it will be resolved as 
	 * http://www.welrilor.org/datatypes/annex#frag
	 */
	public Annex(RecordType t, String namespaceURI) {
		super(t);
		
		if (namespaceURI == null) {
			throw new IllegalArgumentException("namespaceURI can not be null");
		}
		
		// A leading '#' is read as a fragment under NS_PREFIX, so "#Foo" becomes NS_PREFIX +
		// "Foo". Any other value is stored exactly as given.
		if (namespaceURI.startsWith("#")) {
			this.namespaceURI = NS_PREFIX+namespaceURI.substring(1);
		}
		else {
			this.namespaceURI = namespaceURI;
		}
	}

	/**
	 * @return namespaceURI
	 */
	public String getNamespaceURI() {
		return this.namespaceURI;
	}
	
	/**
	 * create instance.
	 * @param nsuri namesapce uri
	 * @return if namespace uri is valid, return annex instance, otherwise return null.
	 * @throws IllegalArgumentException argument is illegal
	 */
	public static Annex newInstance(String nsuri) {
		if (!nsuri.startsWith(NS_PREFIX)) return null;
		// The text after the first '#' picks the class to load. For example, NS_PREFIX + "Foo"
		// loads org.welrilor.datatypes.FooAnnex through its no-arg constructor.
		String frag = nsuri.substring(nsuri.indexOf("#")+1);
		StringBuilder cname = new StringBuilder("org.welrilor.datatypes.").append(frag).append("Annex");
		Object obj = null;
		try {
			obj = Class.forName(cname.toString()).newInstance(); 
		}
		catch (InstantiationException e) {
			throw new IllegalArgumentException(e);
		}
		catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
		catch (ClassNotFoundException e) {
			// An unknown class, or a loaded class that is not an Annex, gives null. Only
			// instantiation and access failures throw.
			return null;
		}
		if (!(obj instanceof Annex)) {
			return null;
		}
		return (Annex) obj;
	}
}
