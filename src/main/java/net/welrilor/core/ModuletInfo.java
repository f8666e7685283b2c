/*
 * Describes one modulet: its id, config, database name, message interface and implementing class.
 * The constructor does not set id, dbName or clazz. getInstance creates a new instance on each
 * call and returns null if instantiation fails.
 */
package net.welrilor.core;

import org.welrilor.core.MessageInterface;
import org.welrilor.util.Config;

public class ModuletInfo
{
	String id;
	Config config;
	String dbName;
	MessageInterface mitf;
	Class clazz;
	
	public ModuletInfo(Config config, MessageInterface mitf)
	{
		this.config = config;
		this.mitf = mitf;
	}
	
	public Modulet getInstance()
	{
		try
		{
			return (Modulet)clazz.newInstance();
		}
		catch(InstantiationException e)
		{
			return null;
		}
		catch(IllegalAccessException e)
		{
			return null;
		}
	}
	
	public String getId()
	{
		return id;
	}
	
	public Config getConfig()
	{
		return config;
	}
	
	public String getDbName()
	{
		return dbName;
	}
	
	public MessageInterface getMessageInterface()
	{
		return mitf;
	}
}
