/*
 * Logs to standard output through FileLogger; null charset means platform default.
 */
package org.welrilor.util;

public class ConsoleLogger extends FileLogger{

	public ConsoleLogger(LogKinds kinds){
		this(kinds,null);
	}
	
	public ConsoleLogger(LogKinds kinds,String charset){
		super(kinds,Streams.noClose(System.out),charset);
	}
}
