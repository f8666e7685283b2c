/*
 * Processes an input message into an output message, given its configuration.
 */
package net.welrilor.core;

import org.welrilor.core.Message;
import org.welrilor.util.Config;

public interface Modulet
{
	void process(Message input, Message output, Config params) throws Exception;
}
