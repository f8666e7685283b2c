/*
 * Writes log lines to a PrintStream over a given stream, or over a file opened for appending.
 * log(kind, ...) formats the message, pads the kind name, prefixes a timestamp and passes the line
 * to writeLog, which drops kinds that willLog rejects. log(Throwable, ...) prints the exception
 * and its stack frames filtered by class name, without checking willLog.
 */
package org.welrilor.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Formatter;

import org.welrilor.datatypes.TypesRegistry;

/**
 * 写文件日志,或者写控制台日志
 */
public class FileLogger implements Logger {
	private final LogKinds kinds;
	private final PrintStream out;
	
	public FileLogger(LogKinds kinds,OutputStream out,String charset){
		// kinds may be null, meaning every kind is logged; a null charset becomes the platform
		// default.
		if( out==null )
			throw new IllegalArgumentException("LogKinds and OutputStream both can not be null");
		
		this.kinds = kinds;

		if(charset==null)
			charset = Charset.defaultCharset().name();
		
		try {
			this.out = new PrintStream(out,false,charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public FileLogger(LogKinds kinds,File file,String charset) throws FileNotFoundException{
		// Appends to an existing file; output is flushed after each write, so buffering does not
		// hold lines back.
		this(kinds,new BufferedOutputStream(new FileOutputStream(file,true)),charset);
	}
	
	@Override
	public boolean willLog(LogKind kind) {
		return kinds == null || kinds.contains(kind);
	}
	
	@Override
	public void log(Throwable e,String stackFilter){
		StringBuffer eBuf = new StringBuffer();
		StackTraceElement[] es = e.getStackTrace();
		eBuf.append(e.toString());
		StackTraceElement ele = null;
		for (int i = 0; i < es.length; i++) {
			ele = es[i];
			// The first frame is always kept; "^prefix" keeps frames whose class starts with
			// prefix, any other text keeps classes containing it, and a blank filter keeps all
			// frames.
			if(stackFilter!=null && stackFilter.trim().length()>0 && i>0){
				if(stackFilter.indexOf("^")==0){
					if(!ele.getClassName().startsWith(stackFilter.substring(1)))
						continue;
				}else if( ele.getClassName().indexOf(stackFilter)<0 ){
					continue;
				}
			}
			eBuf.append("\n\tat ").append(ele.getClassName()+"."+ele.getMethodName()).append("(")
			.append(ele.getFileName()+":"+ele.getLineNumber()+")") ;
		}
		out.print(eBuf.toString()+"\n");
		out.flush();
	}
	
	public String formatLogMessage(String msg,Object ... args){
		// msg is used as a pattern only when args are given, so a lone '%' in a plain message is
		// left intact.
		if( args.length > 0){
			StringBuffer wholeMsg = new StringBuffer();
			Formatter formatter = new Formatter(wholeMsg);
			formatter.format(msg, args);
			formatter.close();
			return  wholeMsg.toString();
		}else{
			return msg;
		}
		
	}
	
	public String formatLogMessagePart(String kindName,String msg,Object ... args){
		String logMsg =formatLogMessage(msg, args);		
		// The kind name is left-justified to seven characters, e.g. "INFO" gives "INFO   |text".
		return String.format("%1$-7s",kindName)+"|"+logMsg;
	}
	
	public String formatLogMessageFull(String msg){
		return TypesRegistry.typeOf("date(Y,f)").format(new Date())+"|"+msg+"\n";
	}
	
	@Override
	public void log(LogKind kind, String msg, Object ... args) {
	
		String logMessage = formatLogMessagePart(kind.name, msg,args);
		String fullMessage = formatLogMessageFull(logMessage);
		writeLog(kind,fullMessage);		
	}
	
	public void writeLog(LogKind kind,String logMessage){
	
		if ( !willLog(kind) )
			return;	
		out.print(logMessage);		
		out.flush();
	}
	
	public void close() throws IOException{
		if(out==System.out || out==System.err)
			return;
		out.close();
	}

}
