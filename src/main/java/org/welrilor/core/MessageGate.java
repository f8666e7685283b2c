/*
 * Servlet front end that loads a gate configuration at startup and creates the configured
 * MessageService and MessageFormatFactory. GET under /mi returns a stored message-interface file.
 * POST runs one moduletId through the service: it looks up the interface, parses the body with the
 * input schema, starts supporting services, processes, and writes the output message. POST
 * failures become a status on an empty output message instead of an HTTP error, apart from the
 * case noted in the catch.
 */
package org.welrilor.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.security.auth.Subject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.welrilor.core.UID;

import org.welrilor.util.Config;
import org.welrilor.util.ConfigKey;
import org.welrilor.util.Resolver;
import org.welrilor.util.ResourceResolver;
import org.welrilor.util.Streams;
import org.welrilor.util.TlsService;

public class MessageGate extends HttpGate
{
    private static final long serialVersionUID = 1L;

    protected MessageService service;
    private MessageFormatFactory mff;
    private Config config;
    private Config serviceConfig;
    private String miPath; 
    /**
     * True when the configured mode equals 'dev' ignoring case, which is also the default; GET
     * responses are then marked no-cache.
     */
    protected boolean DEV_MODE;

    public void init() throws ServletException
    {
        // The config path goes through getResource, so it must begin with '/' or '@:/' and pass
        // that method's path rules.
        String path = this.getServletConfig().getInitParameter("config");
        if(path==null)
            throw new ServletException("'config path' can not be null");

        config = new Config();
        try
        {
            InputStream in = getResource(path);
            if(in==null)
            {
                log("'"+path+"' not found");
                throw new ServletException("'"+path+"' not found");
            }

            // Other resources named by the config load through a resolver built on the same
            // getResource and relativized to the config path.
            config.load(in,new ResourceResolver(new Resolver<InputStream>()
            {
                public InputStream resolve(String name) 
                {
                    return MessageGate.this.getResource(name);
                }
            },null).relativize(path));
        }
        catch(Exception e)
        {
            log("load '"+path.substring(1)+"' error");
            throw new ServletException(e);
        }
        
        ConfigKey gateKey = config.getKey("gate");
        if(gateKey==null)
            throw new ServletException("must has 'gate' key");
        
        String serviceName = gateKey.getStringValue("message-service");
        if(serviceName!=null)
        {
            try
            {
                // Both classes are created reflectively through a public no-argument constructor;
                // a missing key leaves the field null and fails just below.
                service = (MessageService) Class.forName(serviceName).newInstance();
            }
            catch(Exception e)
            {
                log("load service '"+serviceName+"' error");
                throw new ServletException(e);
            }
        }
        if(service==null)
            throw new ServletException("'message-service' can not be null");
        
        String mffClass = gateKey.getStringValue("message-format-factory");
        if(mffClass!=null)
        {
            try
            {
                mff = (MessageFormatFactory) Class.forName(mffClass).newInstance();
            }
            catch(Exception e)
            {
                log("load MessageFormatFactory '"+mffClass+"' error");
                throw new ServletException(e);
            }
        }
        if(mff==null)
            throw new ServletException("'message-format-factory' can not be null");

        miPath = gateKey.getStringValue("message-interface-path");
        if(miPath==null)
            throw new ServletException("'message-interface-path' can not be null");

        String mode = gateKey.getStringValue("mode","dev");
        log("gate mode:"+mode);
        DEV_MODE = "dev".equalsIgnoreCase(mode);

        // serviceConfig must be set before service.init, because the context handed to the service
        // reads its config through getConfig, which returns this field.
        serviceConfig = config.export("message-service");
        service.init(createServiceContext());
        
        log("bind org.welrilor.core.MessageService");
        // Publishes the initialized service as a servlet context attribute named after its
        // interface.
        getServletContext().setAttribute("org.welrilor.core.MessageService",service);
    }
    
    /**
     * Returns the section exported under 'message-service' in place of HttpGate's null.
     */
    public Config getConfig()
    {
        return serviceConfig;
    }

    public void doGet(HttpServletRequest req,HttpServletResponse rsp) throws IOException,ServletException
    {
        if(DEV_MODE)
            rsp.setHeader("Cache-Control", "no-cache");
        rsp.setContentType("text/xml");

        String path = req.getPathInfo();
        log("GET PATH'"+path+"'");
        if(path!=null && path.startsWith("/mi"))
        {
            // Finds the slash after '/mi'; everything after it, lower-cased, is the id plus an
            // extension. For example, '/mi/Shop.Order.xml' gives 'shop.order', which is read from
            // miPath + '/shop/order.mi'.
            int idx = path.indexOf("/",1);
            if(idx<0)
                throw new ServletException("path error: '"+path+"'");

            String moduletId = path.substring(idx+1).toLowerCase();
            // Without a dot there is no extension to strip, so the request is answered with 404.
            if(moduletId.lastIndexOf(".")<0)
            {
                rsp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            moduletId = moduletId.substring(0,moduletId.lastIndexOf("."));
            log("GET '"+moduletId+"'");

            String t = miPath+"/"+moduletId.replace('.','/')+".mi";
            InputStream in = getResource(t);
            if(in!=null)
            {
                java.io.OutputStream out = rsp.getOutputStream();
                Streams.copy(in,out);
                out.close();
            }
            else
            {
                log("'"+moduletId+"' messageinterface not exist");
                rsp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
            return;
        }
        
        // Any path not under /mi, including a missing path, fails with a ServletException.
        throw new ServletException("path error: '"+path+"'");
    }

    /**
     * Each step runs only while ecode is still null, so the first failure wins and later steps are
     * skipped. etext gets its own text only on interface lookup failure and otherwise defaults to
     * ecode.
     */
    public void doPost(HttpServletRequest req,HttpServletResponse rsp) throws IOException,ServletException
    {
        rsp.setContentType("text/xml");
        String moduletId = req.getPathInfo();
        // Drops the leading slash, so '/Shop.Order' becomes 'Shop.Order'; it is lower-cased before
        // the lookup.
        if(moduletId!=null)
            moduletId = moduletId.substring(1);
        log("POST PATH'"+moduletId+"'");

        MessageInterface msgInterface = null;

        Message input = null;
        Message output = null;
        MessageSchema outSchema = null;

        String ecode = null;
        String etext = null;

        TlsService tls = null;
        if(moduletId==null || moduletId.length()==0)
        {
            ecode = "NotAssignModuletId";
            log(ecode);
        }
        
        if(ecode==null)
        {
            String ct = req.getContentType();
            // Any content type containing 'xml', such as 'application/xml; charset=UTF-8', passes.
            if(ct==null || ct.indexOf("xml") < 0){
                ecode = "ContentTypeError:"+ct;
                log(ecode);
            }
        }
        
        if(ecode==null)
        {
            moduletId=moduletId.toLowerCase();
            log("POST '"+moduletId+"'");
            try
            {
                msgInterface = service.getModuletInterface(moduletId);
            }
            catch(Exception e)
            {
                etext = "'"+moduletId+"' msginterface error";
                ecode = "MessageInterfaceError";
                log(ecode, e);
            }
        }
        
        if(ecode==null)
        {
            try
            {
                // Annex names met while parsing are created by the service.
                input = mff.newMessageFormat(msgInterface.getInputSchema(),new org.welrilor.util.Resolver<org.welrilor.datatypes.Annex>()
                    {
                        public org.welrilor.datatypes.Annex resolve(String name)
                        {
                            return service.createAnnex(name);
                        }
                    }).parse(req.getInputStream());
            }
            catch(IOException e)
            {
                ecode = "IOError";
                log("IOError");
            }
            catch(Exception e)
            {
                ecode = "ParseInputMessageError";
                log(ecode,e);
            }
        }

        // Built even after a failure, but used only by the steps that run when nothing has failed.
        Subject subject = createSubject(req);
        if(ecode==null)
        {
            try
            {
                // A returned TlsService is ended in the finally block with the processing or
                // formatting exception, or with null on success.
                tls = service.startSupportingServices(moduletId,input,subject);
            }
            catch(Exception e)
            {
                ecode = "StartSupportingServicesError";
                log(ecode,e);
            }
        }

        OutputStream out = null;
        Exception err = null;

        try
        {
            // Errors go out as an ordinary response: an empty-schema message carrying the code and
            // text as its status, formatted like any other output.
            if(ecode!=null)
            {
                outSchema = new MessageSchema(new ArrayList<MessageSchema.Type>());
                output = new Message(outSchema);
                if(etext==null)
                    etext = ecode;
                
                output.setStatus(ecode,etext);
            }
            
            if(ecode==null)
            {
                outSchema = msgInterface.getOutputSchema();
                // Output is formatted with the interface's output schema, not with the schema of
                // the returned message.
                output = service.process(moduletId,input,subject);
            }
    
            out = rsp.getOutputStream();
            mff.newMessageFormat(outSchema,new org.welrilor.util.Resolver<org.welrilor.datatypes.Annex>()
            {
                public org.welrilor.datatypes.Annex resolve(String name)
                {
                    return service.createAnnex(name);
                }
            }).format(output,out);
        }
        catch(IOException e)
        {
            err = e;
            ecode = "IOError";
            log("IOError");
        }
        catch(Exception e)
        {
            ecode = "FormatOutputError";
            log(ecode,e);
            err = e;
            if(out == null) // the service failed: nothing was answered yet
                rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ecode);
        }
        finally
        {
            // Close failures are ignored so that tls.end still runs.
            if(out != null)
                try { out.close(); } catch(Exception e) {}

            if(tls != null)
                tls.end(err);
        }
    }

    /**
     * Hands shutdown to the service created in init.
     */
    public void destroy()
    {
        service.destroy();
    }


    /**
     * Turns a 'UID' request attribute into a Subject holding one UID principal, or returns null
     * without it. The method is protected, so a subclass may supply the subject another way.
     */
    protected Subject createSubject(HttpServletRequest req)
    {
        String uid = (String)req.getAttribute("UID");
        if(uid!=null)
        {
            Subject subject = new Subject();
            subject.getPrincipals().add(new UID(uid));
            return subject;
        }
        return null;
    }
}
