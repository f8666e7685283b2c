/*
 * Calls remote modules over HTTP. invoke serializes an input message with the module's input
 * schema, posts it as XML to the service URL plus the module id, and parses a 200 response with
 * the output schema, throwing on any other status. The message interfaces that hold those schemas
 * are fetched from the service's mi path. They are kept in a two-level cache, keyed first by
 * normalized service URL and then by module id, and shared by all instances. Each call is logged
 * with its timing when info logging is on.
 */
package net.welrilor.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.welrilor.core.Message;
import org.welrilor.core.MessageFormat;
import org.welrilor.core.MessageInterface;
import org.welrilor.core.MessageSchemaFormat;
import org.welrilor.datatypes.Annex;
import org.welrilor.datatypes.BasicType;
import org.welrilor.datatypes.TypeDef;
import org.welrilor.datatypes.TypesRegistry;
import org.welrilor.util.ComputingCache;
import org.welrilor.util.HttpRequest;
import org.welrilor.util.HttpsRequest;
import org.welrilor.util.NamedException;
import org.welrilor.util.Resolver;
import org.welrilor.util.Strings;
import org.welrilor.util.UnaryFunction;

public class LWS_Client {
    Logger logger = Logger.getLogger(LWS_Client.class);
    
    /**
     * The function here supplies the per-module cache for a service URL that the outer cache has
     * not yet seen.
     */
    private static final ComputingCache<String, ComputingCache<String, MessageInterface>> miCaches =
    	new ComputingCache<>(new UnaryFunction<String, ComputingCache<String, MessageInterface>>() {
    		public ComputingCache<String, MessageInterface> call(String serviceURL) {
    			return createMiCache(serviceURL); } } );
    
    private final String serviceURL;
    
    private final ComputingCache<String, MessageInterface> miCache;
    
    // enum 类型按普通字符串（或字符串数组）处理
    private static final Resolver<BasicType> TYPE_RESOLVER = new Resolver<BasicType>() {
		public BasicType resolve(String s) {
			TypeDef def = TypeDef.parse(s);
			if (def.name.equalsIgnoreCase("enum")) {
				return ( def.mode == BasicType.ARRAY_MODE ? BasicType.STRING_ARRAY : BasicType.STRING );
			}
			else { return TypesRegistry.typeOf(s); }
		} };
    public LWS_Client(String serviceURL) {
    	this.serviceURL = normalize(serviceURL);
    	this.miCache = miCaches.get(this.serviceURL);
    }
    
    public Message createInput(String moduleId) throws Exception {
    	MessageInterface mi = miCache.get(moduleId); 
    	// A module whose interface could not be loaded yields null, which is reported here as a
    	// NamedException.
    	Assert(mi != null, "net.welrilor.message.getMessageInterfaceError");
        return mi.getInputSchema().newInstance();
    }
    
    public Message invoke(String moduleId, Message input) throws Exception {
    	LWS_MessageFormatFactory mff = new LWS_MessageFormatFactory();
    	Resolver<Annex> annexResolver = null;
    	MessageInterface mi = miCache.get(moduleId);
    	Assert(mi != null, "net.welrilor.message.getMessageInterfaceError");
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	// The input is formatted into a byte array first, so the request body is a fixed buffer.
    	mff.newMessageFormat(mi.getInputSchema(), annexResolver).format(input, bos); byte [] buf = bos.toByteArray();
    	HttpRequest hreq = new HttpRequest("POST",serviceURL + "/" +  moduleId);
		hreq.addRequestHeader("Content-Type", "text/xml");

		// Stays -1 if send throws, and the log in the finally block then reports the call as
		// Error.
		int rspcode=-1;
        Message output = null;
        String responseMsg = null;
        ByteArrayOutputStream out = null;
        ByteArrayOutputStream bout = null;
         
         
        boolean writeLogFlag = logger.isInfoEnabled();
        long beginTime = System.currentTimeMillis();
        InputStream response = null;
        try {
            response = hreq.send(new ByteArrayInputStream(buf), true);
            rspcode = hreq.getResponseCode();
            if(rspcode != 200) {
            	if(response != null){
            		out = new ByteArrayOutputStream();
            		byte [] bytes = new byte[1024];
            		int k =0;
            		while((k = response.read(bytes)) > 0){
            			out.write(bytes,0,k);
            		}
            		bytes = out.toByteArray();
            		responseMsg = new String(bytes, "UTF-8");
            	}else{
            		responseMsg = "Is Null";
            	}
            	// The body is decoded as UTF-8 into the exception message; the finally block still
            	// logs the call.
            	throw new Exception(String.format("ResponseCode:%s, Response:%s", rspcode, responseMsg));
            }else{
            	if(response != null){
            		out = new ByteArrayOutputStream();
            		byte [] bytes = new byte[1024];
            		int k =0;
            		while((k = response.read(bytes)) > 0){
            			out.write(bytes,0,k);
            		}
            		// The body is buffered so it can be parsed a second time for the log.
            		ByteArrayInputStream bin = new ByteArrayInputStream(out.toByteArray());
                    MessageFormat msgFormat = mff.newMessageFormat(mi.getOutputSchema(), annexResolver); 
                    output = msgFormat.parse(bin);
                    if(writeLogFlag){
                    	bout = new ByteArrayOutputStream();
                    	// a copy for the log: formatting reads the recordsets to their end
                    	msgFormat.format(mff.newMessageFormat(mi.getOutputSchema(), annexResolver).parse(new ByteArrayInputStream(out.toByteArray())), bout);
                    	bout.flush();
                    	responseMsg = new String(bout.toByteArray(), "UTF-8");
                    }
            	}
            }
        }finally{
        	if(writeLogFlag){
        		long endTime = System.currentTimeMillis();
        		logger.info(String.format("Call %s %s, Exec:%s ms, ResponseCode:%s, Response:%s", 
        				moduleId, (rspcode==200?"OK":"Error"), (endTime-beginTime), rspcode, responseMsg));
        	}
        	if(out != null) out.close();
        	if(bout != null) bout.close();
        	if(response != null) response.close();
        }
        // Null when a 200 response carries no stream.
        return output;
    }
    
    public static void clearCache(String serviceURL) {
    	// Empties the module cache so that interfaces are fetched again; a URL not seen before
    	// first gets a new, empty cache.
    	miCaches.get(normalize(serviceURL)).clear();
    }
    
    private static String normalize(String serviceURL) {
    	return serviceURL.trim().replaceFirst("/$", "");
    }
    
    private static ComputingCache<String, MessageInterface> createMiCache(String serviceURL) {
    	return new ComputingCache<String, MessageInterface>(new UnaryFunction<String, MessageInterface>() {
    		// Load errors are printed and turned into null, which createInput and invoke report
    		// through Assert.
    		public MessageInterface call(String moduleId) {
    			try {
    				return getMessageInterface(serviceURL, moduleId);
    			} catch (Exception e) {
    				e.printStackTrace();
    				return null;
    			}
    		} } );
    }

    public static MessageInterface getMessageInterface(String serviceURL, String moduleId) throws Exception{
    	InputStream input = null;
    	if(Strings.isNotEmpty(serviceURL)){
    		if (serviceURL.startsWith("https://")) {
    				input = HttpsRequest.GET(serviceURL + "/mi/" + moduleId + ".mi"); }
    			else {
    				input = HttpRequest.GET(serviceURL + "/mi/" + moduleId + ".mi"); }
    	}
        MessageInterface mi = null;
        if(input != null){
            MessageSchemaFormat msf = new MessageSchemaFormat(TYPE_RESOLVER);
            mi = msf.parse(input);
        }
        return mi;
    }
    
	public static void Assert(boolean expr, String errid, Object... o) throws NamedException {
		if ( ! expr ) throw new NamedException(errid, o);
	}
}
