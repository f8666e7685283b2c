/*
 * Holds the state of one modulet call: the input message, the modulet's info and the caller's
 * Subject, all fixed at construction, plus an error that can be set later. applySecurity reads the
 * info and input from it.
 */
package net.welrilor.core;

import javax.security.auth.Subject;

import org.welrilor.core.Message;
import org.welrilor.util.GeneralContext;

public class ModuletContext implements GeneralContext
{
	private Throwable error;
	final Message input;
	final ModuletInfo minf;
	final Subject subject;

	public ModuletContext(Message input, ModuletInfo minf, Subject subject)
	{
		this.input = input;
		this.minf = minf;
		this.subject = subject;
	}
	
    public void setError(Throwable error)
    {
    	this.error = error;
    }

    public Throwable getError()
    {
    	return error;
    }

	public ModuletInfo getModuletInfo()
	{
		return minf;
	}

	public Message getInputMessage()
	{
		return input;
	}
	
	public Subject getSubject()
	{
		return subject;
	}
}
